package com.velrivel.CCCdmFW;

import com.velrivel.util.SHORT;
import com.velrivel.util.USHORT;

/** Stand-in for the cash dispenser's device status, filled by CCCdmFW.GetStatus. */
public class CCCDMSTATUS {
	public SHORT sDevice = new SHORT((short) 0);
	public SHORT sSafeDoor = new SHORT((short) 0);
	public USHORT usTransportWay = new USHORT(0);
	public SHORT sCashUnits = new SHORT((short) 0);
}
