package com.asai.helpers;

/** Transaction types of an LO posting's detail. */
public class ContractTransactionTypes {
	public final String BalanceInquiry = "BalanceInquiry";
	public final String Withdrawal = "Withdrawal";
	public final String Transfer = "Transfer";
}
