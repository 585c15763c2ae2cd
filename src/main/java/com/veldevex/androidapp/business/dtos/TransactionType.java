/*
 * Two transaction kinds, DEBIT and CREDIT, with ordinals 0 and 1.
 */
package com.veldevex.androidapp.business.dtos;

public enum TransactionType
{
	DEBIT,
	CREDIT
}
