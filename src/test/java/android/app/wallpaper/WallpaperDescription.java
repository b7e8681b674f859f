package android.app.wallpaper;

/**
 * Host placeholder: Robolectric's ShadowWallpaperManager names this API-36 class, which the
 * SDK 35 android-all lacks; without it WallpaperManager.getInstance fails under Robolectric.
 */
public class WallpaperDescription {
}
