package com.velrivel.CCCdmFW;

import com.velrivel.util.SHORT;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

/**
 * Stand-in for the terminal's cash dispenser framework. It reports the device from the system
 * property cdm.status ("device,safeDoor,transportWay,cashUnits") and cassette n, 0 to 11, from
 * cdm.cassette.n ("type,status,value,remaining"); a value not set reads 0.
 */
public class CCCdmFW {

	public int GetStatus(CCCDMSTATUS status, Object reserved) {
		long[] v = Setting("cdm.status");
		status.sDevice = new SHORT((short) v[0]);
		status.sSafeDoor = new SHORT((short) v[1]);
		status.usTransportWay = new USHORT((int) v[2]);
		status.sCashUnits = new SHORT((short) v[3]);
		return 0;
	}

	public int GetCUInfo(CCCDMCUINFO info) {
		for (int i = 0; i < info.Cassette.length; i++) {
			long[] v = Setting("cdm.cassette." + i);
			CCCDMCUDATA cassette = info.Cassette[i];
			cassette.usType = new USHORT((int) v[0]);
			cassette.usStatus = new USHORT((int) v[1]);
			cassette.ulValues = new ULONG(v[2]);
			cassette.ulCurrentTotalRemainingInCassette = new ULONG(v[3]);
		}
		return 0;
	}

	private static long[] Setting(String name) {
		long[] values = new long[4];
		String[] parts = System.getProperty(name, "").split(",");
		for (int i = 0; i < parts.length && i < 4; i++) {
			if (!parts[i].isBlank()) {
				values[i] = Long.parseLong(parts[i].trim());
			}
		}
		return values;
	}
}
