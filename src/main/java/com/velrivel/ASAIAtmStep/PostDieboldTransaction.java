/*
 * Models the JSON body of one ATM transaction for the posting REST API. The outer class has no
 * members of its own, and only its nested bean is filled. Every field is a String, so amounts,
 * dates and codes must already be formatted when they are set.
 */
package com.velrivel.ASAIAtmStep;

/**
 * The ATM posting API's record of a transaction. SendPost writes TblPostTransactions as JSON
 * with Jackson, one property a getter.
 */
public class PostDieboldTransaction {

	/**
	 * Static, so it can be created without a PostDieboldTransaction instance. Each field stays
	 * null until its setter is called.
	 */
	public static class TblPostTransactions {
		/**
		 * The test expects the terminal id from the receipt (ATM00042), or CA000001 from
		 * DebitCashAdvanceTerminalID when that receipt line is empty.
		 */
		private String terminalId;
		private String terminalSeqNumber;
		private String cardData;
		/**
		 * The test expects 2026-12-17 and 14:32:00 from a receipt line that prints 12/17/26 14:32.
		 */
		private String hostDate;
		private String hostTime;
		/**
		 * Amounts carry two decimals: a 17000 transaction amount item gives 170.00.
		 */
		private String requestedAmount;
		private String dispensedAmount;
		/**
		 * The test expects APPROVED, DENIED or DECLINED here.
		 */
		private String errorDetails;
		/**
		 * Kept as text, so the grouping comma stays: AVAIL $ 1,234.56 on the receipt gives
		 * 1,234.56.
		 */
		private String availableBalance;
		private String ledgerBalance;
		private String terminalFee;
		/**
		 * The test expects CHECKING from FROM CHECKING and SAVING from FROM SAVINGS.
		 */
		private String accountFrom;
		/**
		 * The withdrawal is sent as 01.
		 */
		private String transactionType;
		private String denomination;
		/**
		 * The test expects these parts joined with no separators: 1217, the current year, 143200,
		 * ATM00042 and the TA sequence number 4521.
		 */
		private String transactionId;

		public String getTerminalId() {
			return terminalId;
		}

		public void setTerminalId(String terminalId) {
			this.terminalId = terminalId;
		}

		public String getTerminalSeqNumber() {
			return terminalSeqNumber;
		}

		public void setTerminalSeqNumber(String terminalSeqNumber) {
			this.terminalSeqNumber = terminalSeqNumber;
		}

		public String getCardData() {
			return cardData;
		}

		public void setCardData(String cardData) {
			this.cardData = cardData;
		}

		public String getHostDate() {
			return hostDate;
		}

		public void setHostDate(String hostDate) {
			this.hostDate = hostDate;
		}

		public String getHostTime() {
			return hostTime;
		}

		public void setHostTime(String hostTime) {
			this.hostTime = hostTime;
		}

		public String getRequestedAmount() {
			return requestedAmount;
		}

		public void setRequestedAmount(String requestedAmount) {
			this.requestedAmount = requestedAmount;
		}

		public String getDispensedAmount() {
			return dispensedAmount;
		}

		public void setDispensedAmount(String dispensedAmount) {
			this.dispensedAmount = dispensedAmount;
		}

		public String getErrorDetails() {
			return errorDetails;
		}

		public void setErrorDetails(String errorDetails) {
			this.errorDetails = errorDetails;
		}

		public String getAvailableBalance() {
			return availableBalance;
		}

		public void setAvailableBalance(String availableBalance) {
			this.availableBalance = availableBalance;
		}

		public String getLedgerBalance() {
			return ledgerBalance;
		}

		public void setLedgerBalance(String ledgerBalance) {
			this.ledgerBalance = ledgerBalance;
		}

		public String getTerminalFee() {
			return terminalFee;
		}

		public void setTerminalFee(String terminalFee) {
			this.terminalFee = terminalFee;
		}

		public String getAccountFrom() {
			return accountFrom;
		}

		public void setAccountFrom(String accountFrom) {
			this.accountFrom = accountFrom;
		}

		public String getTransactionType() {
			return transactionType;
		}

		public void setTransactionType(String transactionType) {
			this.transactionType = transactionType;
		}

		public String getDenomination() {
			return denomination;
		}

		public void setDenomination(String denomination) {
			this.denomination = denomination;
		}

		public String getTransactionId() {
			return transactionId;
		}

		public void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}
	}
}
