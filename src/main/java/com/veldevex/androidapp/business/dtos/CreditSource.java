package com.veldevex.androidapp.business.dtos;

/**
 * Each constant names the channel that granted the credit.
 */
public enum CreditSource {
	/** GOOGLE IAP is In App Purchase */
	GOOGLE_IAP, APPLE_IAP, FRIEND_INVITE
}
