/*
 * Decodes response signal 67017 for a service initiation. It reads two unsigned 32-bit fields in
 * order, a signal revision and then a selected PV, and the getters return them.
 */
package se.elnolia.cello.pri;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

public class CelloPriInitiateServiceRsp extends UnlinkedSignal {
	private static final int SIG_NO = 67017;
	
	private long signalRevision;
	private long selectedPV;
	
	public  CelloPriInitiateServiceRsp (){
		super(SIG_NO);
		  }
	
	 protected void initReceive() {
		    SignalInputStream sis = null;

		    if (System.getProperty("SIM", "false").equalsIgnoreCase("true") ||
		        System.getProperty("LISIM", "false").equalsIgnoreCase("true")) {
		      sis = getSignalInputStream(false);
		    } else {
		      sis = getSignalInputStream(true);
		    }
		    // If a read fails, only the stack trace is printed, and any field not yet read stays
		    // 0.
		    try{
		        signalRevision = sis.readU32();
		        selectedPV = sis.readU32();
		    	}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	 
	//Getter methods
	 
	public long getSignalRevision(){
		 return signalRevision;
	 }
	 public long getSelectedPV(){
		 return selectedPV;
	 }

	@Override
	protected void initSend() {
		
	}

}
