package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.veldevex.androidapp.business.events.AvatarReadyEvent;
import com.veldevex.androidapp.business.managers.AvatarManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

/**
 * Veldevex Avatar Widget.
 * This is a Subclass of the {@link com.veldevex.androidapp.components.widgets.RoundedImageView}
 * And makes working with user avatars easier.  Just constuct it in your layout code and provide
 * the {@code userId} via the {@link #setUserId(Integer)} method, and it will take care of the rest!
 */
public class AvatarWidget extends RoundedImageView {

    private static final String TAG = "AvatarWidget";

    private AvatarManager avatarManager;

    private Integer mUserId;

    public AvatarWidget (Context context) {
        super(context);
        init();
    }

    public AvatarWidget (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarWidget (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        avatarManager = AvatarManager.getInstance();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while shown, so onEventMainThread receives avatars that arrive after
        // setUserId.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public Integer getUserId() {
        return mUserId;
    }

    /**
     * Sets the UserId in this widget.
     * If the userId is null, the default avatar is used
     * If the userId is valid, the avatar is looked up in the avatarManager,
     *   If the Avatar is available, it is shown.
     *   If the Avatar is not available, the default avatar is shown until an
     *   AvatarReadyEvent for this user arrives.
     * @param userId the user whose avatar is shown, or null
     */
    public void setUserId(Integer userId) {
        // Stored before the lookup so a later AvatarReadyEvent is matched against this id.
        mUserId = userId;

        if(userId == null) {
            Log.i(TAG, "userId: null");
            setImageBitmap(avatarManager.getBlankAvatarBitmap());    // load default
        } else {
            Log.i(TAG, "userId: " +userId.toString());
            Bitmap avatar = avatarManager.getAvatarBitmap(mUserId);
            if(avatar != null) {
                Log.i(TAG, "avatar Retrieved");

                setImageBitmap(avatar); // User was found in cache
            } else {
                Log.i(TAG, "avatar null");

                // The blank image stays until an AvatarReadyEvent with the same userId arrives.
                setImageBitmap(avatarManager.getBlankAvatarBitmap()); // default while loading!
            }
        }
    }

    /**
     * Handle the {@link com.veldevex.androidapp.business.events.AvatarReadyEvent}.
     * Check the avatar to see if it matches our {@code userId}, and load it into the view.
     * @param avatarReadyEvent the event carrying the avatar
     */
    public void onEventMainThread(AvatarReadyEvent avatarReadyEvent) {
        // A widget with a null userId matches no event; an event with a null userId throws here.
        if(avatarReadyEvent.getUserId().equals(mUserId)) {
            // Order of precedence: the blank flag, then the bitmap carried by the event, then the
            // manager cache.
            if(avatarReadyEvent.getBlankAvatar()) {
                setImageBitmap(avatarManager.getBlankAvatarBitmap()); // display DEFAULT
            } else if (avatarReadyEvent.getAvatar() != null) {
                // use the AvatarReadyEvent bitmap
                setImageBitmap(avatarReadyEvent.getAvatar());
            } else {    // try to use the avatarManager cache
                // The cache may return null as well, and that null is passed to setImageBitmap.
                setImageBitmap(avatarManager.getAvatarBitmap(avatarReadyEvent.getUserId()));
            }
        }
    }
}
