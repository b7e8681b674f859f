/*
 * Runs a VideoWallpaperService engine outside any wallpaper host. The video's path is stored in
 * "myprefs" before the surface is created, because the engine reads it only there. The test then
 * checks that the player plays that file, loops it muted, and pauses when hidden.
 */
package com.dralerix.livewallpaertheme.service;

import static com.dralerix.livewallpaertheme.fragment.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperServiceTest {

    @Test
    public void theEngineLoopsTheStoredVideoMutedAndPausesWhileHidden() throws IOException {
        VideoWallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
        File video = new File(service.getFilesDir(), "city.mp4");
        Files.copy(Paths.get("stubs/panel/public_html/videos/city.mp4"), video.toPath());
        // commit writes synchronously, so the path is in place before onSurfaceCreated reads it.
        service.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
                .putString("live_wall_path", video.getAbsolutePath()).commit();

        // The cast is needed to reach the engine's player field, since onCreateEngine returns the
        // general Engine type.
        VideoWallpaperService.VideoEngine engine = (VideoWallpaperService.VideoEngine) service.onCreateEngine();
        // A SurfaceView's holder supplies the surface the player draws on.
        engine.onSurfaceCreated(new SurfaceView(service).getHolder());
        // Reporting the engine visible sets playWhenReady on the player just built.
        engine.onVisibilityChanged(true);
        Player player = engine.exoplayer;
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // The media item is the file URI built from the stored path.
        assertEquals(Uri.fromFile(video), player.getCurrentMediaItem().playbackProperties.uri);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertEquals(0f, player.getVolume(), 0);
        assertTrue(player.getPlayWhenReady());

        engine.onVisibilityChanged(false);
        // Hiding the engine only pauses the same player; it is not released.
        assertFalse(player.getPlayWhenReady());
    }
}
