/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity (the SlidingMenu
 * library), written for this app from its caller VeldevexSlidingActivity and that class's
 * subclasses: an Activity whose window holds one SlidingMenu with the menu (setBehindContentView)
 * behind and the content (setContentView) in front. findViewById looks in the content, then in
 * the menu, then in the rest of the window, so the menu rows are found before or after
 * setContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    /** Puts the sliding container in the window the first time either view is set. */
    private SlidingMenu attachedMenu() {
        // Nothing checks that both views get set; the library's SlidingActivity throws
        // IllegalStateException after onCreate when either the menu or the content view is
        // missing.
        SlidingMenu menu = getSlidingMenu();
        if (menu.getParent() == null) {
            super.setContentView(menu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return menu;
    }

    public void setBehindContentView(int layoutResId) {
        SlidingMenu menu = attachedMenu();
        menu.setMenu(getLayoutInflater().inflate(layoutResId, menu, false));
    }

    public void setBehindContentView(View view) {
        attachedMenu().setMenu(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        SlidingMenu menu = attachedMenu();
        menu.setContent(getLayoutInflater().inflate(layoutResId, menu, false));
    }

    @Override
    public void setContentView(View view) {
        attachedMenu().setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        attachedMenu().setContent(view);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (slidingMenu != null) {
            View found = null;
            View content = slidingMenu.getContent();
            if (content != null) {
                found = content.findViewById(id);
            }
            View menu = slidingMenu.getMenu();
            if (found == null && menu != null) {
                found = menu.findViewById(id);
            }
            if (found != null) {
                @SuppressWarnings("unchecked")
                T view = (T) found;
                return view;
            }
        }
        return super.findViewById(id);
    }
}
