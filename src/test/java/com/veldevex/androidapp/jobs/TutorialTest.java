/*
 * Steps TutorialActivity's pager from page 0 to page 8 by clicking Next. The indicator is checked
 * by drawing it onto a bitmap canvas and reading where its filled dot lands. LEGACY graphics mode
 * makes the shadow canvas record drawn circles, which filledDotX relies on. After each click,
 * showFrames advances the looper and the pager's scroll so the page change has finished before it
 * is asserted.
 */
package com.veldevex.androidapp.jobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.components.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: the tutorial pages through nine layouts with Next, and the indicator's filled dot follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TutorialTest extends AppTestBase {

    /** The x of the indicator's filled dot, the last circle it draws. */
    private static float filledDotX(View indicator) {
        // The indicator draws its filled dot after the others, so the last recorded circle is that
        // dot and its centre x gives the dot's position.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1).centerX;
    }

    /** Lets the pager's scroll run its course, as the frames that follow a tap do. */
    private static void showFrames(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();   // the scroll's last step: the pager and the indicator reach the page
        pager.computeScroll();   // the scroll settles
    }

    @Test
    public void nextTurnsTheNinePagesAndTheIndicatorFollows() {
        useSession(createUser("Tia"));
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        View indicator = tutorial.findViewById(R.id.tutorial_pager_indicator);
        View next = tutorial.findViewById(R.id.next_button);
        assertEquals(9, pager.getAdapter().getCount());
        float firstDot = filledDotX(indicator), secondDot = 0;
        for (int page = 1; page < 9; page++) {
            // Next must stay enabled on every page before the last.
            assertTrue(next.isEnabled());
            next.performClick();
            showFrames(pager);
            assertEquals(page, pager.getCurrentItem());
            if (page == 1) {
                secondDot = filledDotX(indicator);
                controller.pause().resume();   // the screen turned off and on: the page and its menu state stay
                assertEquals(1, pager.getCurrentItem());
                assertFalse(tutorial.getSlidingMenu().isSlidingEnabled());
            }
        }
        // On the ninth page, item 8, Next is disabled.
        assertFalse(next.isEnabled());
        assertTrue(secondDot > firstDot);
        // The dots are evenly spaced, so page 8's dot sits eight steps of the first spacing past
        // page 0's: with dots at 20 and 32, page 8's is expected at 116.
        assertEquals(firstDot + 8 * (secondDot - firstDot), filledDotX(indicator), 0.01f);
    }
}
