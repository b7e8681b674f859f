/*
 * Drives the pager and the player views the way a user would. Only the selected page's player has
 * playWhenReady set, a single tap toggles it, and the exo_play overlay's alpha is 1 while paused
 * and 0 while playing. Selecting position 2 switches the page's resize mode to fill and leads to
 * the host's ad toast.
 */
package com.dralerix.livewallpaertheme.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dralerix.livewallpaertheme.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class PlaybackTest extends AppTest {

    @Test
    public void theShownPagePlaysASwipePausesItAndTapsToggle() {
        startApp();
        VideosListF first = page(0), second = page(1);
        waitForPlayer(first);
        waitForPlayer(second);
        waitFor(() -> first.exoplayer.getPlayWhenReady());
        // The neighbouring page is built and prepared off screen, but it must not play.
        assertFalse(second.exoplayer.getPlayWhenReady());

        pager.setCurrentItem(1);
        waitFor(() -> second.exoplayer.getPlayWhenReady());
        assertFalse(first.exoplayer.getPlayWhenReady());
        // The page that was swiped away is paused with its play overlay fully shown.
        assertEquals(1f, playOverlayAlpha(first), 0);

        tap(second.playerView);
        assertFalse(second.exoplayer.getPlayWhenReady());
        // The first tap pauses and shows the overlay; the second tap below resumes and hides it.
        assertEquals(1f, playOverlayAlpha(second), 0);
        // Past the double-tap timeout, so the next tap is a single tap again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(second.playerView);
        assertTrue(second.exoplayer.getPlayWhenReady());
        assertEquals(0f, playOverlayAlpha(second), 0);
    }

    @Test
    public void selectingTheThirdPageShowsTheAd() {
        startApp();
        // Moving to position 1 first makes the pager create the page at position 2 as its
        // off-screen neighbour, so it can be fetched and awaited before it is selected.
        pager.setCurrentItem(1);
        VideosListF third = page(2);
        waitForPlayer(third);
        // Selecting position 2 runs onPageSelected, where isAdPage(2) is true and showAd is called
        // on this page.
        pager.setCurrentItem(2);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, third.playerView.getResizeMode());
        assertEquals("广告", ShadowToast.getTextOfLatestToast());
    }

    static float playOverlayAlpha(VideosListF page) {
        return page.playerView.findViewById(R.id.exo_play).getAlpha();
    }

    static void tap(View view) {
        // uptimeMillis follows Robolectric's looper clock, so the event times line up with the
        // gesture detector's timeouts.
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a single tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
