package com.veldevex.androidapp.framework.activities;

/**
 * Base type for everything passed to VeldevexSlidingActivity.post.
 */
public class Event {
    // Marker Class
}
