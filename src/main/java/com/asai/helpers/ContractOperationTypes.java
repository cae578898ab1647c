package com.asai.helpers;

/** Operation types of an LO posting. */
public class ContractOperationTypes {
	public final String OperationTypes_ATM = "ATM";
}
