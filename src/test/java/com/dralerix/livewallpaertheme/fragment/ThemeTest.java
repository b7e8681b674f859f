/*
 * Exercises the caller-theme and live-wallpaper buttons against the local panel server. Downloaded
 * videos are expected in the app's files under "theams", and ringtones under the public Music
 * folder in "<app_name>/ringtone". Saved paths are checked in the "myprefs" preferences that
 * VideoWallpaperService also reads. A MediaProvider registered under the "media" authority plays
 * the device's MediaStore. A shadow can make system-setting writes throw, to check that the page
 * survives a missing permission. Downloads that fail, whether through a 404 or a connection cut
 * mid-body, must leave no file, no saved path and no open dialog.
 */
package com.dralerix.livewallpaertheme.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;

import com.dralerix.livewallpaertheme.R;
import com.dralerix.livewallpaertheme.model.Post;
import com.dralerix.livewallpaertheme.service.VideoWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class ThemeTest extends AppTest {

    /** The device's MediaStore: it knows the type of what it holds and stores what is written. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as MP3 audio, whatever it points at.
            return "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening a content URI maps it to a plain cache file in the requested mode, so bytes
            // the page writes can be read back by the test.
            return ParcelFileDescriptor.open(stored(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
        }

        static File stored(Context context, Uri uri) {
            return new File(context.getCacheDir(), "media-" + uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries return no cursor at all, so anything relying on a query result gets null
            // here.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts create nothing and return null.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A device where the app lacks WRITE_SETTINGS: writing a system setting is refused. */
    @Implements(Settings.System.class)
    public static class SettingsWithoutWritePermission {
        /**
         * Replacing putStringForUser makes every system-setting write that reaches it fail, as it
         * would on a device without WRITE_SETTINGS.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("not granted android.permission.WRITE_SETTINGS");
        }
    }

    @Before
    public void registerMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void callerThemeDownloadsTheVideoAndRingtoneAndSetsTheRingtone() throws IOException {
        startApp();
        VideosListF page = page(0);
        page.view.findViewById(R.id.caller_Theme).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one toast marks the end of the first download run.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("来电主题设置成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Page 0's post has the video ocean.mp4, which is kept under the app's files in "theams".
        File video = new File(activity.getFilesDir(), "theams/ocean.mp4");
        assertArrayEquals(served("videos/ocean.mp4"), Files.readAllBytes(video.toPath()));
        // "theamvideo" holds the absolute path of the downloaded video.
        assertEquals(video.getAbsolutePath(), prefs().getString("theamvideo", null));
        File ringtone = ringtoneFile("ocean.mp3");
        assertArrayEquals(served("ringtones/ocean.mp3"), Files.readAllBytes(ringtone.toPath()));
        // The ringtone file is handed to the media scanner after it is written.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(ringtone.getAbsolutePath()));

        // The scanner's callback, as the device makes it once the file is scanned.
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        // The scanner's callback is replayed by hand, with a URI served by MediaProvider.
        page.setAsRingtoneAndroid(ringtone, uri);
        // The default ringtone setting now points at the MediaStore URI, not at the file path.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // The ringtone's bytes were copied into the MediaStore entry, which here is
        // <cacheDir>/media-7.
        assertArrayEquals(served("ringtones/ocean.mp3"), Files.readAllBytes(MediaProvider.stored(activity, uri).toPath()));

        // With the video there already, a second click downloads the ringtone alone.
        assertTrue(video.setLastModified(1000));
        page.view.findViewById(R.id.caller_Theme).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The timestamp is unchanged, so the existing video was not downloaded or rewritten.
        assertEquals(1000, video.lastModified());
        assertEquals(video.getAbsolutePath(), prefs().getString("theamvideo", null));
    }

    @Test
    public void aRingtoneThePanelLacksWritesNoFileAndLeavesNoDialog() throws IOException {
        startApp();
        VideosListF page = page(0);
        // With the video there already, only the ringtone's download runs and closes the dialog.
        Files.write(new File(activity.getFilesDir(), "theams/ocean.mp4").toPath(), served("videos/ocean.mp4"));
        // The ringtone URL names a file the panel lacks, so the server answers 404.
        page.item = new Post(page.item.getTitle(), page.item.getOriginal(), panelUrl() + "panel/public_html/ringtones/missing.mp3");
        page.view.findViewById(R.id.caller_Theme).performClick();
        // The dialog must close even though the download failed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A 404 must leave no file behind, not even an empty one.
        assertFalse(ringtoneFile("missing.mp3").exists());
        // Nothing was handed to the media scanner, so no ringtone step follows the failure.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    @Config(shadows = SettingsWithoutWritePermission.class)
    public void aRingtoneTheAppMayNotSetIsWrittenWithoutCrashing() throws IOException {
        startApp();
        // The ringtone is placed directly in the cache, with no download involved.
        File ringtone = new File(activity.getCacheDir(), "ocean.mp3");
        Files.write(ringtone.toPath(), served("ringtones/ocean.mp3"));
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        page(0).setAsRingtoneAndroid(ringtone, uri);
        // The bytes still reach the MediaStore entry, even though the ringtone setting itself is
        // refused.
        assertArrayEquals(served("ringtones/ocean.mp3"), Files.readAllBytes(MediaProvider.stored(activity, uri).toPath()));
    }

    @Test
    public void aVideoCutShortIsNotKeptAndTheNextClickDownloadsItWhole() throws IOException {
        byte[] video = served("videos/forest.mp4");
        // A one-element array gives the handler lambda a flag it can change: true only for the
        // first request.
        boolean[] cut = {true};
        // The network drops halfway through the first download of a video whose name has an inner dot.
        panel.createContext("/panel/public_html/videos/forest.hd.mp4", exchange -> {
            // A length of 0 makes HttpServer send a chunked body, so the client cannot know the
            // size in advance.
            exchange.sendResponseHeaders(200, 0);
            if (cut[0]) {
                cut[0] = false;
                // Only the first half of the video is sent before the failure.
                exchange.getResponseBody().write(video, 0, video.length / 2);
                exchange.getResponseBody().flush();
                // Throwing from the handler breaks off the exchange without a proper end of the
                // chunked body.
                throw new IOException("network dropped");
            }
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        startApp();
        VideosListF page = page(1);
        // The page's player has taken its own video before the post changes.
        waitForPlayer(page);
        // The new name has an inner dot, so it checks handling of a name like "forest.hd.mp4".
        page.item = new Post(page.item.getTitle(), panelUrl() + "panel/public_html/videos/forest.hd.mp4", page.item.getRingtone());
        View button = page.view.findViewById(R.id.live_Wallpaper);
        button.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A cut download must not open the wallpaper picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // No path is saved for the wallpaper service to read.
        assertNull(prefs().getString("live_wall_path", null));
        // The partial file has been removed, leaving the folder empty.
        assertEquals(0, new File(activity.getFilesDir(), "theams").list().length);

        // On this second request the handler serves the whole video.
        button.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The saved path now points at a complete copy of the served bytes.
        assertArrayEquals(video, Files.readAllBytes(new File(prefs().getString("live_wall_path", null)).toPath()));
    }

    @Test
    public void liveWallpaperDownloadsTheVideoAndOpensThePicker() throws IOException {
        startApp();
        // Page 1's post has the video forest.mp4.
        page(1).view.findViewById(R.id.live_Wallpaper).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is asked to change the live wallpaper to VideoWallpaperService.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
        assertEquals(new ComponentName(activity, VideoWallpaperService.class),
                picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The fragment's index rides in the upper 16 bits of the request code.
        assertEquals(1003, picker.requestCode & 0xffff);
        // The dialog is closed by the time the picker opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File video = new File(activity.getFilesDir(), "theams/forest.mp4");
        assertArrayEquals(served("videos/forest.mp4"), Files.readAllBytes(video.toPath()));
        // "live_wall_path" is the key that VideoWallpaperService reads on surface creation.
        assertEquals(video.getAbsolutePath(), prefs().getString("live_wall_path", null));

        // Returning RESULT_OK from the picker to the activity produces the success toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals("壁纸设置成功!", ShadowToast.getTextOfLatestToast());
    }

    SharedPreferences prefs() {
        // These are the same preferences that the pages and VideoWallpaperService use.
        return activity.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
    }

    File ringtoneFile(String name) {
        // The file name is appended as "<app_name>/ringtone/<name>" under the public Music
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                activity.getString(R.string.app_name) + "/ringtone/" + name);
    }

    static byte[] served(String path) throws IOException {
        // The files are read from the same "stubs" root that PanelServer serves, so expected bytes
        // equal the served bytes.
        return Files.readAllBytes(new File("stubs/panel/public_html/" + path).toPath());
    }
}
