/*
 * Serializable bean for one person record exchanged with the server. It holds identity and login
 * fields, contact details, friendship state, an alarm count, an avatar id and a credit balance.
 * Values pass through plain getters and setters, and no setter checks or changes its input. All
 * fields are boxed, so each may be null.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * A person as the server sends it: a contact match, a friend, or the user's own profile.
 */
public class ContactDto implements Serializable {

	private Integer id;
	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private String mobile;
	/**
	 * Kept as the FriendshipStatus enum here. DBFriend stores the same state as the status's name
	 * in a String column.
	 */
	private FriendshipStatus friendshipStatus;
	/**
	 * A Long, the same type DBFriend.friendshipApprovalDate stores. It may be null.
	 */
	private Long friendshipApprovalDate;
	private Integer alarmNumber;
	/**
	 * Boxed, so it may be null. DBFriend.setActive takes the same Boolean type and reads null as
	 * active.
	 */
	private Boolean active;
	private Integer avatarId;
	private Integer credit;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public FriendshipStatus getFriendshipStatus() {
		return friendshipStatus;
	}

	public void setFriendshipStatus(FriendshipStatus friendshipStatus) {
		this.friendshipStatus = friendshipStatus;
	}

	public Long getFriendshipApprovalDate() {
		return friendshipApprovalDate;
	}

	public void setFriendshipApprovalDate(Long friendshipApprovalDate) {
		this.friendshipApprovalDate = friendshipApprovalDate;
	}

	public Integer getAlarmNumber() {
		return alarmNumber;
	}

	public void setAlarmNumber(Integer alarmNumber) {
		this.alarmNumber = alarmNumber;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Integer getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(Integer avatarId) {
		this.avatarId = avatarId;
	}

	public Integer getCredit() {
		return credit;
	}

	public void setCredit(Integer credit) {
		this.credit = credit;
	}
}
