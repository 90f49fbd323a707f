/**
 * Prints one fixed identification string to standard output; command-line arguments are ignored.
 */
public class What {
  public static void main(String args[]) {
	 System.out.println("@(#)/repo/cpp.sub.3/control/control_dm/java_j9_support_jvm_lm java_j9_support_jvm_lm jvm\n@(#)CXC1733266 R108AX1 2022-04-21 14:19:38 CEST 0a78c577-c7933375-4bd9\n@(#)git-rev:04da59200b07adca09587353ebcf1dff391828ca");
  }
}
