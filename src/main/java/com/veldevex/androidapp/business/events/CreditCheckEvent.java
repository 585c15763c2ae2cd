/*
 * Event carrying a user's credit figures. It is built either from a user id and a credit count or
 * by copying four values from a CreditCheckDto. The two-argument constructor leaves
 * creditsRequired and recipients null, so a listener must allow for null from those getters.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.business.dtos.CreditCheckDto;
import com.veldevex.androidapp.framework.activities.Event;

public class CreditCheckEvent
		extends Event
{
	private Integer userId;

	private Integer credits;

	private Integer creditsRequired;

	private Integer recipients;

	public CreditCheckEvent(Integer userId, Integer credits)
	{
		this.userId = userId;
		this.credits = credits;
	}

	/**
	 * Maps personId to userId, credit to credits, creditNeeded to creditsRequired and
	 * veldevexBombNumber to recipients.
	 */
	public CreditCheckEvent(CreditCheckDto creditCheckDto)
	{
		this.userId = creditCheckDto.getPersonId();
		this.credits = creditCheckDto.getCredit();
		this.creditsRequired = creditCheckDto.getCreditNeeded();
		this.recipients = creditCheckDto.getVeldevexBombNumber();
	}

	public Integer getUserId()
	{
		return userId;
	}

	public Integer getCredits()
	{
		return credits;
	}

	public Integer getCreditsRequired()
	{
		return creditsRequired;
	}

	public Integer getRecipients()
	{
		return recipients;
	}
}
