/*
 * Starts two play screens directly and checks what they show. GraphicsPlayActivity's drawing is
 * recorded twice, 400 ms of main-looper time apart, and InAppPurchasePlayActivity's layout must
 * carry its title as its first child.
 */
package com.veldevex.androidapp.jobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.components.activities.GraphicsPlayActivity;
import com.veldevex.androidapp.components.activities.InAppPurchasePlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: the two screens nothing in the app starts open when started directly; the bomb drawing moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PlayScreensTest extends AppTestBase {

    /**
     * Draws the view onto a 500 by 300 bitmap and returns the canvas shadow's text record of the
     * draw calls, so positions can be compared as strings. The class runs in LEGACY graphics mode,
     * where the shadow keeps this record.
     */
    private static String drawing(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void theBombDrawingMovesLeftAndThePurchaseLayoutShows() {
        GraphicsPlayActivity graphics = Robolectric.buildActivity(GraphicsPlayActivity.class).setup().get();
        // The first child of the content view is the drawing view itself.
        View cracker = ((ViewGroup) graphics.findViewById(android.R.id.content)).getChildAt(0);
        String first = drawing(cracker);
        // Advancing the main looper by 400 ms lets the drawing's scheduled updates run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        String later = drawing(cracker);
        // Only the last draw call in each record is checked. From x 394 to 386 at the same y, the
        // bomb moved 8 pixels left over the 400 ms.
        assertTrue(first, first.endsWith("veldevex_bomb at (394,88)"));
        assertTrue(later, later.endsWith("veldevex_bomb at (386,88)"));

        InAppPurchasePlayActivity purchase = Robolectric.buildActivity(InAppPurchasePlayActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("In-app purchases", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
