/*
 * Holds one LO posting as a top-level type, account type and sequence number plus three nested
 * groups (operation, detail, authorization), which Translator turns into JSON through Gson.
 */
package com.asai.helpers;

/** A transaction posted to LO through ASAILOFW_POSTDATA, serialized with Translator. */
public class PostData {
	public String type;
	public String accountType;
	public String seqNumber;
	/**
	 * Gson names each JSON group after its field, so the test reads the groups as Operation,
	 * TransactionDetail and Authorization.
	 */
	public OperationInfo Operation;
	public TransactionDetailInfo TransactionDetail;
	public TransactionAuthorizationInfo Authorization;

	public class OperationInfo {
		public String SequenceNumber;
		public float Amount;
		public float BillDespensed;
		public String CardNumber;
		/**
		 * The test reads Completed or Denied here, the values that ContractStatus lists.
		 */
		public String Status;
		public String TicketData;
		public String HostIP;
		public String RegistrationDatetime;
	}

	public class TransactionDetailInfo {
		/**
		 * One of ContractTransactionTypes' values: the test reads Withdrawal and BalanceInquiry.
		 */
		public String TransactionType;
		public float Amount;
		public float ManualPay;
		public float DispensedTotal;
		/**
		 * The test expects 100 notes to be counted in BillCount_06 and 20 notes in BillCount_04.
		 */
		public int BillDenom_01, BillDenom_02, BillDenom_03, BillDenom_04, BillDenom_05, BillDenom_06;
		public int CoinDenom_01, CoinDenom_02, CoinDenom_03, CoinDenom_04;
		public int BillCount_01, BillCount_02, BillCount_03, BillCount_04, BillCount_05, BillCount_06;
		public int CoinCount_01, CoinCount_02, CoinCount_04;
	}

	public class TransactionAuthorizationInfo {
		public String AuthNumber;
		public float Fee;
		public String RegisterTime;
		public String OrderId;
		public long TransactionNumber;
		public String ErrorCode;
		public String ErrorDescription;
	}
}
