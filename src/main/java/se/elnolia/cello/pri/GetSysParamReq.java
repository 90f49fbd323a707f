/*
 * Encodes request signal 67198, which asks for system parameters by key. The payload is a 32-bit
 * zero, a 16-bit key count, then each key as 32 bits.
 */
package se.elnolia.cello.pri;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

public class GetSysParamReq extends UnlinkedSignal {
	static final int SIG_NO=67198;
	private long keys[];

	public GetSysParamReq(long[] keys){
		super(SIG_NO);
		this.keys=keys;
	}
	
	public void initSend() {
		SignalOutputStream sos = null;
		if (    System.getProperty("SIM", "false").equalsIgnoreCase("true") ||
				    System.getProperty("LISIM", "false").equalsIgnoreCase("true")   )   
		{	sos = getSignalOutputStream(false); }
		else
		{	sos = getSignalOutputStream(true); }

		try {
			sos.writeU32(0);
			// The count precedes the keys so the reader knows how many 32-bit values follow. A
			// null keys array throws an uncaught NullPointerException here.
			sos.writeU16(keys.length);
			for (int i=0; i<keys.length; i++)
				sos.writeU32(keys[i]);
			sos.flush();
		}
		catch (IOException e){
			e.printStackTrace();
		}	
	}
	public void initReceive(){
	}	
}
