package com.veldevex.androidapp.business.dtos;

/**
 * addCredit posts to the creditTransaction/CREDIT path, which matches CREDIT here.
 */
public enum CreditType {
	/** Credit: User received credit. Debit: deduct from user */

	DEBIT, CREDIT
}
