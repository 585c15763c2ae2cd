/*
 * Event carrying a user id plus either a bitmap or a blank-avatar flag, depending on which
 * constructor is used. The bitmap constructor leaves blankAvatar null, and the flag constructor
 * leaves avatar null, so a reader has to check which one is set.
 */
package com.veldevex.androidapp.business.events;

import android.graphics.Bitmap;

import com.veldevex.androidapp.framework.activities.Event;

public class AvatarReadyEvent
		extends Event
{
	private Integer userId;

	private Bitmap avatar;

	private Boolean blankAvatar;

	public AvatarReadyEvent(Integer userId, Bitmap avatar)
	{
		this.userId = userId;
		this.avatar = avatar;
	}

	public AvatarReadyEvent(Integer userId, Boolean blankAvatar)
	{
		this.userId = userId;
		this.blankAvatar = blankAvatar;
	}

	public Integer getUserId()
	{
		return userId;
	}

	public Bitmap getAvatar()
	{
		return avatar;
	}

	public Boolean getBlankAvatar()
	{
		return blankAvatar;
	}
}
