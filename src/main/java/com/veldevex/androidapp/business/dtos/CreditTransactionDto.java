/*
 * Serializable bean the app fills in to describe one credit transaction. It holds how many credits
 * move, the money paid, the party, a reference number, the CreditSource and the TransactionType.
 * It has no logic: values pass through its getters and setters unchanged, and any of them may be
 * left null.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Reports a credit purchase or use to the server.
 */
public class CreditTransactionDto implements Serializable {

	private Integer amount;
	private String description;
	/**
	 * Money is held as BigDecimal, so decimal amounts keep their exact value. The credit count in
	 * amount is a whole Integer instead.
	 */
	private BigDecimal paidAmount;
	private Integer partyId;
	private String referenceNumber;
	private CreditSource source;
	private TransactionType transactionType;

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(BigDecimal paidAmount) {
		this.paidAmount = paidAmount;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public CreditSource getSource() {
		return source;
	}

	public void setSource(CreditSource source) {
		this.source = source;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}
}
