package com.dralerix.livewallpaertheme.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.dralerix.livewallpaertheme.MainActivity;
import com.dralerix.livewallpaertheme.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import panel.PanelServer;

/**
 * Starts the panel stand-in on the port of the app's setting, and MainActivity as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    HttpServer panel;
    MainActivity activity;
    VerticalViewPager pager;

    @Before
    public void startPanel() throws IOException {
        panel = PanelServer.start(new File("stubs"), Uri.parse(panelUrl()).getPort());
    }

    @After
    public void stopPanel() {
        panel.stop(0);
    }

    static String panelUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.panel_url);
    }

    void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.pager);
    }

    VideosListF page(int position) {
        return (VideosListF) pager.getAdapter().instantiateItem(pager, position);
    }

    /** Waits, without moving the clock, until the page's player is built and handed to its view. */
    static void waitForPlayer(VideosListF page) {
        for (int i = 0; i < 1000 && (page.exoplayer == null || page.playerView.getPlayer() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue(page.playerView.getPlayer() != null);
    }

    /** Moves the main looper's clock 10 ms at a time, letting background threads run, until done. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        }
        assertTrue(done.getAsBoolean());
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
