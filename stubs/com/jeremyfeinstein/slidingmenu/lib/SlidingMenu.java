/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library), written
 * for this app from its callers (VeldevexSlidingActivity, TutorialActivity). Only what they use:
 * setBehindOffset, showMenu, showContent, isMenuShowing, setSlidingEnabled, and View's own
 * setEnabled, which here turns the swipe gesture on and off.
 *
 * One FrameLayout holds the menu ("behind") and the content ("above", in front). While the content
 * shows, the menu is INVISIBLE, so its rows can't be clicked. showMenu() makes the menu visible
 * and shifts the content right by (width - behind offset): the menu takes the left part, and the
 * behind offset of the content stays in view at the right edge. showContent() puts the content
 * back and hides the menu. A right swipe opens the menu and a left swipe closes it when sliding is
 * enabled (setSlidingEnabled and setEnabled both true); a tap on the visible strip of content
 * closes the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout behindFrame;
    private final FrameLayout aboveFrame;
    private View menu;
    private View content;

    private int behindOffset;
    private boolean menuShowing;
    private boolean slidingEnabled = true;

    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behindFrame = new FrameLayout(context);
        behindFrame.setVisibility(INVISIBLE);
        aboveFrame = new FrameLayout(context);
        addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Replaces the content (front) view. */
    public void setContent(View view) {
        content = view;
        aboveFrame.removeAllViews();
        if (view != null) {
            addInto(aboveFrame, view);
        }
    }

    public View getContent() {
        return content;
    }

    /** Replaces the menu (behind) view. */
    public void setMenu(View view) {
        menu = view;
        behindFrame.removeAllViews();
        if (view != null) {
            addInto(behindFrame, view);
        }
    }

    public View getMenu() {
        return menu;
    }

    private static void addInto(FrameLayout frame, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        frame.addView(view, params);
    }

    /** Pixels of the content that stay in view at the right edge while the menu shows. */
    public void setBehindOffset(int offsetPixels) {
        behindOffset = Math.max(0, offsetPixels);
        LayoutParams params = (LayoutParams) behindFrame.getLayoutParams();
        params.rightMargin = behindOffset;
        behindFrame.setLayoutParams(params);
        applyPosition();
    }

    public int getBehindOffset() {
        return behindOffset;
    }

    public void showMenu() {
        // The menu appears at once with no slide animation; the library's showMenu() and
        // showContent() animate the change.
        menuShowing = true;
        behindFrame.setVisibility(VISIBLE);
        applyPosition();
    }

    public void showContent() {
        menuShowing = false;
        behindFrame.setVisibility(INVISIBLE);
        applyPosition();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Turns the swipe gesture on or off; showMenu() and showContent() work either way. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    private void applyPosition() {
        int shift = menuShowing ? Math.max(0, getWidth() - behindOffset) : 0;
        aboveFrame.setTranslationX(shift);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shift depends on the width, known only once laid out.
        applyPosition();
    }

    private boolean canSlide() {
        return slidingEnabled && isEnabled();
    }

    private boolean onContentStrip(float x) {
        return menuShowing && x >= aboveFrame.getTranslationX();
    }

    private boolean startsDrag(float dx) {
        if (!canSlide() || Math.abs(dx) <= touchSlop) {
            return false;
        }
        // Right opens a closed menu, left closes an open one.
        return menuShowing ? dx < 0 : dx > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // While the menu shows, the strip of content only closes the menu.
                return onContentStrip(downX);
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev.getX() - downX)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The content does not follow the finger; in the library it moves with the drag,
                // while here the state only switches on release.
                if (!dragging && startsDrag(ev.getX() - downX)) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (menuShowing) {
                        showContent();
                    } else {
                        showMenu();
                    }
                } else if (onContentStrip(downX)) {
                    showContent();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
