/*
 * Decodes incoming signal 67963, which carries one string system parameter: a 32-bit key, a 16-bit
 * length, then that many single bytes. These are wrapped in a StringSysParamImpl, which
 * getStringSysParam returns.
 */
package se.elnolia.cello.pri;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

public class CelloPriGetStringSysParamRsp extends UnlinkedSignal {
  private static final int SIG_NO = 67963;
  private long key;
  private int stringLength;
  private String value=null;
	  private byte[] chars=null;
  private StringSystemParameter sysPar=null;

  public CelloPriGetStringSysParamRsp() {
    super(SIG_NO);
  }

  protected void initReceive() {
    SignalInputStream sis = null;

    // If the SIM or LISIM property is "true" in any case, the stream is opened with false;
    // otherwise it is opened with true.
    if (System.getProperty("SIM", "false").equalsIgnoreCase("true") ||
        System.getProperty("LISIM", "false").equalsIgnoreCase("true")) {
      sis = getSignalInputStream(false);
    } else {
      sis = getSignalInputStream(true);
    }
    try{
    	key = sis.readU32();
    	stringLength = sis.readU16();
    	chars=new byte[stringLength];
		for (int i=0; i < stringLength; i++)
			chars[i] = (byte) sis.readU8();
		// The bytes are decoded with the JVM's default charset, so non-ASCII content depends on
		// the running platform.
		value=new String(chars);
	} catch (IOException e) {
		e.printStackTrace();
	}
	 // This runs even after an IOException, so the parameter can hold a key and length of 0 and a
	 // null value.
	 sysPar = new StringSysParamImpl(key, stringLength, value) ;
	
  }
  
  public StringSystemParameter getStringSysParam(){
	  return sysPar;
  }
  protected void initSend() {
	  }

}
