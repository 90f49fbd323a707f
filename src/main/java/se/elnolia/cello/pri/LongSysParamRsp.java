/*
 * Decodes response signal 67199: a 16-bit count, then that many key, length and value fields of 32
 * bits each. Each group becomes a LongSysParamImpl in sysParList.
 */
package se.elnolia.cello.pri;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

public class LongSysParamRsp extends UnlinkedSignal {
	static final int SIG_NO=67199;
	private int noOfRef; 
	private LongSystemParameter sysParList[];
	long array[];
	
	public LongSysParamRsp(){
		super(SIG_NO);
	}
	
	public void initReceive() {
		SignalInputStream sis = null;
		if (System.getProperty("SIM", "false").equalsIgnoreCase("true") ||
				System.getProperty("LISIM", "false").equalsIgnoreCase("true"))
		{   sis = getSignalInputStream(false);  }
		else
		{   sis = getSignalInputStream(true);   }

		try {
			noOfRef = sis.readU16();
			// A count of 0 yields an empty array rather than null.
			sysParList= new LongSysParamImpl[noOfRef];
			for(int i=0;i<noOfRef;i++){
				long key=sis.readU32();
				long length=sis.readU32();
				long value=sis.readU32();
				sysParList[i]=new LongSysParamImpl(key, length, value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	 
	}
	public int getNoOfRef(){
		return noOfRef;
	}
	
	public LongSystemParameter[] getLongSysParams(){
		return sysParList;
	}
	@Override
	protected void initSend() {
	}
}
