/*
 * Serializable bean for a named friend group owned by one party, with its members held as a set of
 * friend ids.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;
import java.util.Set;

/**
 * A group of friends as the server keeps it.
 */
public class FriendGroupDto implements Serializable {

	private Integer id;
	private String name;
	private Integer ownerId;
	/**
	 * A Set, so each friend id appears at most once. The setter stores the caller's set itself, so
	 * later changes to that set show here.
	 */
	private Set<Integer> friendIds;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}

	public Set<Integer> getFriendIds() {
		return friendIds;
	}

	public void setFriendIds(Set<Integer> friendIds) {
		this.friendIds = friendIds;
	}
}
