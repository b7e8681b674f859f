/*
 * The service hands out a new VideoEngine for each request, and each engine owns its own player.
 * The player exists only between onSurfaceCreated and onSurfaceDestroyed. The video's path is read
 * from the "myprefs" preferences when the surface is created, so a path saved later is picked up
 * by the next surface, not by the current one. Visibility changes only toggle playWhenReady, so
 * the prepared media and its position are kept while the wallpaper is hidden.
 */
package com.dralerix.livewallpaertheme.service;

import android.content.Context;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;

/**
 * The live wallpaper: plays the video stored under "live_wall_path" on the wallpaper's surface,
 * looping and muted, and pauses while the wallpaper is not visible.
 */
public class VideoWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {

        SimpleExoPlayer exoplayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The path is read here, on each surface creation, rather than once when the service
            // starts.
            String path = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("live_wall_path", "");
            exoplayer = new SimpleExoPlayer.Builder(VideoWallpaperService.this).build();
            exoplayer.setVideoSurface(holder.getSurface());
            exoplayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
            exoplayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoplayer.setVolume(0f);
            // Starting from isVisible() keeps a surface that is created while hidden paused until
            // onVisibilityChanged reports it shown.
            exoplayer.setPlayWhenReady(isVisible());
            exoplayer.prepare();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The check matters because visibility can change before a surface exists or after its
            // player has been released.
            if (exoplayer != null) {
                exoplayer.setPlayWhenReady(visible);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (exoplayer != null) {
                exoplayer.release();
                // Clearing the field makes later visibility changes skip the released player
                // instead of calling into it.
                exoplayer = null;
            }
            // The player is released before the superclass tears down the surface it was drawing
            // on.
            super.onSurfaceDestroyed(holder);
        }
    }
}
