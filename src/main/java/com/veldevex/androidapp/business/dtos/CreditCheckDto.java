/*
 * Serves as both the body sent to checkCredit and the reply it returns, so the request and the
 * response share these four fields. All of them are Integer and stay null until set.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

public class CreditCheckDto implements Serializable{

	private Integer personId;
	
	/**
	 * Sent alongside the person id in the credit check.
	 */
	private Integer veldevexBombNumber;

	private Integer credit;
	
	private Integer creditNeeded;
	
	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Integer getVeldevexBombNumber() {
		return veldevexBombNumber;
	}

	public void setVeldevexBombNumber(Integer veldevexBombNumber) {
		this.veldevexBombNumber = veldevexBombNumber;
	}

	public Integer getCredit() {
		return credit;
	}

	public void setCredit(Integer credit) {
		this.credit = credit;
	}

	public Integer getCreditNeeded() {
		return creditNeeded;
	}

	public void setCreditNeeded(Integer creditNeeded) {
		this.creditNeeded = creditNeeded;
	}
	
	
}
