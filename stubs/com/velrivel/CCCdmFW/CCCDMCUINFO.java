package com.velrivel.CCCdmFW;

/** Stand-in for the dispenser's cash unit information: 12 cassettes, none null. */
public class CCCDMCUINFO {
	public CCCDMCUDATA[] Cassette = new CCCDMCUDATA[12];

	public CCCDMCUINFO() {
		for (int i = 0; i < Cassette.length; i++) {
			Cassette[i] = new CCCDMCUDATA();
		}
	}
}
