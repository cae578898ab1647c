package com.velrivel.CCCdmFW;

import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

/** Stand-in for one cassette's data: type, status, note value and notes left. */
public class CCCDMCUDATA {
	public USHORT usType = new USHORT(0);
	public USHORT usStatus = new USHORT(0);
	public ULONG ulValues = new ULONG(0);
	public ULONG ulCurrentTotalRemainingInCassette = new ULONG(0);
}
