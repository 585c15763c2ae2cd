/*
 * Six states that can tag a contact's relation to the user.
 */
package com.veldevex.androidapp.business.dtos;

public enum FriendshipStatus {
	INCOMING_REQUEST, OUTGOING_REQUEST, APPROVED, ALL, MATCHED, ME
}
