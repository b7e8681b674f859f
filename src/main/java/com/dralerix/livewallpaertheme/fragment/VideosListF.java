/*
 * Shows one Post as a page of a vertical pager, playing its video in a looping ExoPlayer and
 * offering two actions that save it on the device. The player is built on a background executor
 * and then wired to the PlayerView on the main thread, while setMenuVisibility plays or pauses it
 * 200 ms after the page gains or loses focus. The caller-theme button makes sure the video sits in
 * the app's "theams" folder, saves that path under "theamvideo" in "myprefs", and downloads the
 * ringtone, which is scanned and set as default ringtone. The live-wallpaper button makes sure of
 * the video, saves "live_wall_path" and opens the system live wallpaper chooser for
 * VideoWallpaperService. The clicks leave isLive, videoName, selectName, ringtonePath and the
 * dialog in fields that the download tasks read when they run and finish.
 */
package com.dralerix.livewallpaertheme.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.dralerix.livewallpaertheme.Interfaces.FragmentCallBack;
import com.dralerix.livewallpaertheme.Interfaces.FragmentDataSend;
import com.dralerix.livewallpaertheme.R;
import com.dralerix.livewallpaertheme.model.Post;
import com.dralerix.livewallpaertheme.service.VideoWallpaperService;
import com.dralerix.livewallpaertheme.utils.Utils_Stroage;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * One pager page: a player for the post's video, a title, and two buttons whose downloads run as
 * inner AsyncTasks sharing this fragment's fields.
 */
public class VideosListF extends RootFragment implements Player.Listener, FragmentDataSend {

    public static String lastVideoPath;
    String filepath;
    View view;
    Context context;
    Post item;
    VerticalViewPager menuPager;
    public static FragmentCallBack videoListCallback;
    PlayerView playerView;
    TextView descTxt;
    ProgressBar pbar;
    RelativeLayout mainlayout;
    FragmentCallBack fragmentCallBack;
    LinearLayout videoInfoLayout;
    LinearLayout caller_Theme, live_Wallpaper;
    Dialog downloadable;
    RelativeLayout linerDownloadingDialog;
    /**
     * Static, so every page shares it and each download started from any page replaces the
     * reference.
     */
    static DownloadTask downloadTask;
    int fragmentContainerId;
    SharedPreferences sharedpreferences;
    SimpleExoPlayer exoplayer;
    boolean isVisibleToUser;
    CountDownTimer countDownTimer;
    boolean isAddAlreadyShow;
    ImageView imgLoading;
    /**
     * Static and shared by all pages; DownloadTask stores the Content-Length here, which is -1
     * when the server sends none, and then no progress is published.
     */
    static int fileLength;

    /**
     * folderpath is set once in initalize_views; videoName is set by each click and read later by
     * both download tasks, so it must hold the name of the post being downloaded.
     */
    String folderpath, videoName;
    String tag = "ONLINE_RINGTONE_ADAPTER";
    /**
     * Picks the branch that DownloadTask.onPostExecute takes: true finishes a live wallpaper,
     * false a caller theme.
     */
    boolean isLive = false;



    /**
     * The framework re-creates fragments through a public no-arg constructor; here item stays
     * null, so initializePlayer and setData return at once.
     */
    public VideosListF(){}
    boolean showad;
    /**
     * Stores the page's post, the pager, the callback used by showAd and the container id; showad,
     * menuPager and fragmentContainerId are only stored here.
     */
    public VideosListF(boolean showad, Post post, VerticalViewPager menuPager, FragmentCallBack fragmentCallBack, int fragmentContainerId){
        this.showad = showad;
        this.item = post;
        this.menuPager = menuPager;
        this.fragmentCallBack = fragmentCallBack;
        this.fragmentContainerId = fragmentContainerId;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {


        // The view must be assigned before the player setup's main-thread step runs, since that
        // step looks up the PlayerView through it.
        view=inflater.inflate(R.layout.item_home_layout, container,false);
        context=getContext();

        // Only starts the background build; the player is attached after this method has returned.
        initializePlayer();

        initalize_views();



        return view;
    }




    public void initalize_views() {

        // The same folder the clicks and DownloadTask build their file paths from, so a stored
        // path and the downloaded file agree.
        folderpath = Utils_Stroage.createFolderInAppPackage(context,"theams");
        // Runs from onCreateView, where the fragment is attached, so getActivity() is not null
        // here.
        sharedpreferences = getActivity().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        videoInfoLayout=view.findViewById(R.id.video_info_layout);
        mainlayout=view.findViewById(R.id.mainlayout);
        playerView=view.findViewById(R.id.playerview);
        descTxt=view.findViewById(R.id.desc_txt);
        pbar=view.findViewById(R.id.p_bar);
        caller_Theme=view.findViewById(R.id.caller_Theme);
        live_Wallpaper=view.findViewById(R.id.live_Wallpaper);





        // Caller theme: ensure the video file, record its path, then download the ringtone and
        // make it the default.
        caller_Theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Read by DownloadTask.onPostExecute once the video download ends.
                isLive = false;
                filepath = Utils_Stroage.createFolderInAppPackage(context,"theams");
                // The server URL may contain the panel path twice; collapse it before use
                String videoUrl = item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/");
                // Takes the last path segment without its extension, so ".../abc.def.mp4" gives
                // "abc.def", the name the stored preference uses. The URL's last segment must
                // contain a dot, or substring throws.
                videoName = videoUrl.substring(videoUrl.lastIndexOf("/")+1,videoUrl.lastIndexOf("."));





                // The dialog cannot be cancelled by the user; it stays until a download task or
                // its callback dismisses it.
                downloadable = new Dialog(getActivity());
                // Window features must be requested before setContentView.
                downloadable.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                downloadable.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                downloadable.setContentView(R.layout.custom_downloading_dailog);
                downloadable.setCancelable(false);
                linerDownloadingDialog = downloadable.findViewById(R.id.liner_downloading_dailog);
                downloadable.show();


                // selectName keeps the full URL, from which DownloadTask.onPostExecute later
                // derives the same file name as videoName.
                String videoUrl1 = item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/");
                selectName = videoUrl1;
                videoName = videoUrl1.substring(videoUrl1.lastIndexOf("/")+1,videoUrl1.lastIndexOf("."));

                // If the video is already in the folder, the empty branch falls through and the
                // path is stored right away below.
                File filelocation1 = new File(filepath + "/" + videoName + ".mp4");
                if(filelocation1.exists()){

                } else{
                    // execute() queues on AsyncTask's serial executor, so the ringtone download
                    // below starts only after the video's background work ends.
                    downloadTask = new DownloadTask();
                    downloadTask.execute(item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/"));

                    String ringtone = item.getRingtone();
                    // Keeps the ringtone's last segment without extension and adds ".mp3";
                    // ".../tone.m4a" gives "tone.mp3", the file name the ringtone task writes.
                    ringtonePath = ringtone.substring(ringtone.lastIndexOf("/") + 1, ringtone.lastIndexOf(".")) + ".mp3";

                    new DownloadTaskRingtone().execute(item.getRingtone());
                    // Returning leaves the "theamvideo" preference to DownloadTask.onPostExecute,
                    // which writes it once the download succeeds.
                    return;
                }

                // Like videoName, this keeps the whole last segment minus its extension, so
                // ".../abc.def.mp4" gives "abc.def".
                String theame = videoUrl.substring(videoUrl.lastIndexOf("/")+1,videoUrl.lastIndexOf("."));
                // theame equals videoName here, so the stored path names the very file found by
                // the exists check above.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("theamvideo", folderpath+"/"+theame+".mp4");
                editor.apply();


                String ringtone = item.getRingtone();
                ringtonePath = ringtone.substring(ringtone.lastIndexOf("/") + 1, ringtone.lastIndexOf(".")) + ".mp3";
                // The ringtone is fetched again on every click, even when the video was already
                // present.
                new DownloadTaskRingtone().execute(item.getRingtone());



            }
        });


        // Live wallpaper: ensure the video file, record it under "live_wall_path" and open the
        // system chooser.
        live_Wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before the file check, so it also covers the case where no download is
                // needed; the code below dismisses it.
                downloadable = new Dialog(getActivity());
                downloadable.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                downloadable.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                downloadable.setContentView(R.layout.custom_downloading_dailog);
                downloadable.setCancelable(false);
                linerDownloadingDialog = downloadable.findViewById(R.id.liner_downloading_dailog);
                downloadable.show();

                // Makes DownloadTask.onPostExecute run the wallpaper branch if a download is
                // started.
                isLive = true;
                filepath = Utils_Stroage.createFolderInAppPackage(context,"theams");
                String videoUrl = item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/");
                videoName = videoUrl.substring(videoUrl.lastIndexOf("/")+1,videoUrl.lastIndexOf("."));





                String videoUrl1 = item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/");
                selectName = videoUrl1;

                videoName = videoUrl1.substring(videoUrl1.lastIndexOf("/")+1,videoUrl1.lastIndexOf("."));

                File filelocation1 = new File(filepath + "/" + videoName + ".mp4");
                if(filelocation1.exists()){

                } else{
                    // After a download, DownloadTask.onPostExecute clears the wallpaper, stores
                    // the path and opens the chooser instead of the lines below.
                    downloadTask = new DownloadTask();
                    downloadTask.execute(item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/"));
                    return;
                }

                // clear() resets the current wallpaper to the system default; a failure is only
                // printed and the flow continues.
                WallpaperManager wpm = WallpaperManager.getInstance(context);
                try {
                    wpm.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String theame = videoUrl.substring(videoUrl.lastIndexOf("/")+1,videoUrl.lastIndexOf("."));

                // This action plus the component extra opens the system preview for the given live
                // wallpaper service.
                Intent intent2 = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("live_wall_path", folderpath + "/" + theame + ".mp4");
                // commit() writes synchronously, so the preference is on disk before the chooser
                // is started.
                editor.commit();

                intent2.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                       new ComponentName(context, VideoWallpaperService.class)
                );
                // Request code 1003 is the one onActivityResult checks to show the result toast.
                startActivityForResult(intent2, 1003);

                if (downloadable.isShowing()) {
                    downloadable.dismiss();
                }
            }
        });

        // The title is filled in 200 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                setData();
            }
        }, 200);




    }

    /**
     * Called from the media scanner's completion callback with the scanned file and the content
     * URI it got.
     */
    public void setAsRingtoneAndroid(File newFile, Uri uri) {

        Boolean isRingtone=true;
        Boolean isNotification=true;
        Boolean isAlarm=true;
        Boolean isMusic=false;

        // On Android Q and later the file's bytes are copied into the scanned URI through the
        // content resolver, then that URI becomes the default ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values=new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DATA, newFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, newFile.getName());
            values.put(MediaStore.MediaColumns.SIZE, newFile.length());
            values.put(MediaStore.MediaColumns.ARTIST, context.getString(R.string.app_name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, isRingtone);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, isNotification);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, isAlarm);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, isMusic);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri)) {
                    // The whole file is read into one array sized by its length, with a single
                    // read call.
                    int size = (int) newFile.length();
                    byte[] bytes = new byte[size];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(newFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        outputStream.write(bytes);
                        outputStream.close();
                        outputStream.flush();

                    } catch (IOException e) {
                        Log.e("asasasasasas", e.getMessage());
                    }
                }
                catch (Exception e) {
                    Log.e("asasasasasas", e.getMessage());
                }

                // Without the WRITE_SETTINGS permission this throws; it runs on the scanner's
                // thread, where an uncaught exception would end the app.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE ,uri);
                } catch (SecurityException e) {
                    Log.e(tag, "setAsRingtoneAndroid: " + e);
                }


            }

            // Returning keeps the legacy MediaStore insert below from running on Q and later.
            return;
        }

        Log.d(tag, "onClick:1 " +newFile.getAbsolutePath());


        // Before Q: any MediaStore row with the same file path is deleted, then a new row is
        // inserted, so a repeated download leaves one entry.
        ContentResolver resolver=context.getContentResolver();
        ContentValues values=new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.DATA, newFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, newFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, newFile.length());
        values.put(MediaStore.MediaColumns.ARTIST, context.getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, isRingtone);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, isNotification);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, isAlarm);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, isMusic);
        // Chooses the internal or external audio table from where the file path lies.
        Uri newuri=MediaStore.Audio.Media.getContentUriForPath(newFile.getAbsolutePath());
        Log.d(tag, "onClick: 3" +newuri);
        resolver.delete(newuri, MediaStore.MediaColumns.DATA + "=?", new String[]{newFile.getAbsolutePath()});
        Uri uri1=resolver.insert(newuri, values);
        Log.d(tag, "onClick:2 " +uri1);


        try {
            {
                // The flags list the file in the notification and alarm pickers too, but only the
                // ringtone default is changed; any error is swallowed by the catch.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri1);


            }
        }
        catch (Throwable t) {

        }
    }


    /**
     * Guards against a view not yet built or a page made without a post.
     */
    public void setData() {

        if(view==null || item==null){
            return;
        }


        descTxt.setText(item.getTitle());
    }


    /**
     * Builds the player once per page; a second call, or a page without a post, returns at once.
     */
    private void initializePlayer() {

        if(exoplayer!=null ||item==null)
        {
            return;
        }



        // Player construction runs off the main thread, so exoplayer stays null for a short while
        // after onCreateView returns. Callers check it for null, and a page destroyed meanwhile
        // releases the player once it is built.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Small buffers: playback may start with 500 ms buffered and at most about 1024 ms
                // is buffered ahead, with time thresholds taking priority over byte counts.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setAllocator(new DefaultAllocator(true, 16))
                        .setBufferDurationsMs(1024, 1024, 500, 1024)
                        .setTargetBufferBytes(C.LENGTH_UNSET)
                        .setPrioritizeTimeOverSizeThresholds(true).build();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
                try {


                    // If building throws, the exception is only logged and exoplayer stays null,
                    // which every later caller checks.
                    exoplayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector)
                            .setLoadControl(loadControl)
                            .build();

                } catch (Exception e) {

                    Log.d("Constants.tag", "Exception audio focus : " + e);

                }
                // The player is set up and the PlayerView attached on the UI thread. If building
                // failed, exoplayer is null and the view is left without a player.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment left its activity while the player was built, so the new
                        // player is released instead of attached.
                        if (getActivity() == null) {
                            releasePriviousPlayer();
                            return;
                        }
                        playerView = view.findViewById(R.id.playerview);
                        // The play icon is hidden here; later code shows or hides it only through
                        // its alpha.
                        playerView.findViewById(R.id.exo_play).setVisibility(View.GONE);
                        if (exoplayer != null) {
                            // Produces DataSource instances through which media data is loaded.
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.getContext(), context.getString(R.string.app_name));
                            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                                             .createMediaSource(Uri.parse(item.getOriginal().replaceAll("panel/public_html/panel/public_html/","panel/public_html/")));
                            // The player is built on the executor thread but set up and driven here
                            // on the main thread, where its events arrive; the wrong-thread check is
                            // turned off.
                            exoplayer.setThrowsWhenUsingWrongThread(false);
                            exoplayer.addMediaSource(mediaSource);
                            exoplayer.prepare(mediaSource);
                            // Registers this fragment, so onPlayerStateChanged toggles the
                            // progress bar while buffering.
                            exoplayer.addListener(VideosListF.this);
                            // The single source loops forever.
                            exoplayer.setRepeatMode(Player.REPEAT_MODE_ALL);


                            // The true flag makes the player manage audio focus itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                                                          .setUsage(C.USAGE_MEDIA)
                                                                          .setContentType(C.CONTENT_TYPE_MOVIE)
                                                                          .build();
                                exoplayer.setAudioAttributes(audioAttributes, true);
                            }
                            playerView.setPlayer(exoplayer);
                        }


                        // Fills the height and crops or pads the width; showAd switches to FILL.
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);

                    }
                });
            }
        });


    }

    /**
     * Pager adapters call this as a page becomes or stops being the current one, so it drives play
     * and pause per page.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);



        this.isVisibleToUser = visible;

        // The 200 ms delay gives the background player build time to finish. At run time, the
        // latest isVisibleToUser decides: the page shown plays, a page left pauses.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(exoplayer != null){
                    setPlayer(isVisibleToUser);
                }
            }
        }, 200);


    }




    /**
     * Plays or pauses, and on each call installs a new touch listener that replaces the previous
     * one.
     */
    public void setPlayer(boolean isSet){

        if(exoplayer != null) {

            if(exoplayer != null) {
                if (isSet) {
                    exoplayer.setPlayWhenReady(true);
                } else {
                    exoplayer.setPlayWhenReady(false);
                    playerView.findViewById(R.id.exo_play).setAlpha(1.0f);
                }
            }

            // The listener consumes every touch on the player and hands it to the gesture
            // detector.
            playerView.setOnTouchListener(new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        super.onFling(e1, e2, velocityX, velocityY);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        super.onSingleTapUp(e);
                        // A single tap toggles: resuming hides the play icon and starts the timer,
                        // pausing stops the timer and shows the icon.
                        if (!exoplayer.getPlayWhenReady()) {
                            exoplayer.setPlayWhenReady(true);
                            playerView.findViewById(R.id.exo_play).setAlpha(0.0f);
                            countdownTimer(true);
                        } else {
                            countdownTimer(false);
                            exoplayer.setPlayWhenReady(false);
                            playerView.findViewById(R.id.exo_play).setAlpha(1.0f);

                        }


                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // A double tap also fires onSingleTapUp for its first tap; on a playing
                        // video that tap pauses and this call resumes it, so playback continues.
                        if (!exoplayer.getPlayWhenReady()) {
                            exoplayer.setPlayWhenReady(true);
                        }
                        return super.onDoubleTap(e);
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);

                    // Returning true keeps the touch from reaching any other handler on the view.
                    return true;
                }
            });
        }
    }


    /**
     * Stretches the video to fill, sends the "showad" action through the callback given in the
     * constructor, and starts the timer.
     */
    public void showAd( ){



        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        Bundle bundle=new Bundle();
        bundle.putString("action","showad");
        fragmentCallBack.onResponce(bundle);

        countdownTimer(true);
    }


    /**
     * Any running timer is cancelled first, so at most one exists per page.
     */
    public void countdownTimer(boolean isStart){

        if(countDownTimer != null)
            countDownTimer.cancel();

        if(isStart) {

            // Ticks once a second for up to 100 s; e.g. started at position 0, the tick after
            // playback passes 7000 ms, about the eighth, cancels it early.
            countDownTimer = new CountDownTimer(100000, 1000) {

                public void onTick(long millisUntilFinished) {

                    if(exoplayer != null && exoplayer.getCurrentPosition() > 7000){
                        countdownTimer(false);
                    }
                }

                public void onFinish() {

                }
            }.start();
        }
    }

    /**
     * Plays when shown, pauses and shows the play icon when hidden; does nothing while the player
     * is not built.
     */
    public void mainMenuVisibility(boolean isVisible){
        if(exoplayer != null && isVisible) {
            exoplayer.setPlayWhenReady(true);
        }else if(exoplayer != null && !isVisible){
            exoplayer.setPlayWhenReady(false);
            playerView.findViewById(R.id.exo_play).setAlpha(1.0f);
        }
    }

    /**
     * Nulling the field makes every later null check skip the released player.
     */
    public void releasePriviousPlayer(){
        if (exoplayer != null){
            exoplayer.removeListener(this);
            exoplayer.release();
            exoplayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePriviousPlayer();
        super.onDestroy();
    }

    /**
     * Leaving the screen pauses playback and shows the play icon; onStop repeats the same.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (exoplayer != null) {
            exoplayer.setPlayWhenReady(false);
            playerView.findViewById(R.id.exo_play).setAlpha(1.0f);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (exoplayer != null) {
            exoplayer.setPlayWhenReady(false);
            playerView.findViewById(R.id.exo_play).setAlpha(1.0f);
        }
    }

    /**
     * Only request 1003, sent by both live-wallpaper paths, is handled, and only RESULT_OK shows a
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1003) {

            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(context, "壁纸设置成功!", Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * Buffering shows the spinner and ready hides it; idle and ended states leave it as it is.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if(playbackState == Player.STATE_BUFFERING){
            pbar.setVisibility(View.VISIBLE);
        }else if(playbackState == Player.STATE_READY){
            pbar.setVisibility(View.GONE);
        }
    }


    /**
     * Downloads one URL into "theams" as videoName plus ".mp4"; doInBackground returns null on
     * success and a message or exception text on failure.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        HttpURLConnection connection;
        HttpURLConnection connection2 = null;

        public DownloadTask() {
            Log.e("dd", "");
        }

        /**
         * The stream fields input and output used here belong to the fragment, not to this task.
         */
        @Override
        public String doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                Log.d("str", "doInBackground: connectioncode " + connection.getResponseCode());

                // A non-200 response returns a message instead of writing a file; onPostExecute
                // then only closes the dialog.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Please Enter Valid Name";
                }

                // May be -1 when the length is unknown, which turns progress reporting off below.
                fileLength = connection.getContentLength();

                input = connection.getInputStream();

                // videoName is read here, at run time, from the field the click set.
                String folderPath = Utils_Stroage.createFolderInAppPackage(context,"theams");
                // lastVideoPath is static and holds the path of the most recent video download.
                lastVideoPath = folderPath+"/"+videoName+".mp4";
                output = new FileOutputStream(folderPath+"/"+videoName+".mp4");


                byte[] data = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {

                    // A cancelled task gets onCancelled, not onPostExecute, so this null never
                    // reaches the success branch.
                    if (isCancelled()) {
                        input.close();

                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ignored) {
                            Log.e("dd", "");
                        }

                        if (connection != null)
                            connection.disconnect();
                        return null;
                    }

                    total += count;

                    if (fileLength > 0) {
                        // Computed in long before dividing; e.g. 2048000 of 4096000 bytes gives
                        // 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    e.printStackTrace();
                    Log.e("dd", "");
                }
                // A partial file would pass the click handlers' exists check as a finished download.
                new File(filepath + "/" + videoName + ".mp4").delete();

                if (connection2 != null)
                    connection2.disconnect();

                // The non-null text sends onPostExecute to its failure branch; the finally block
                // still runs and disconnects.
                return e.toString();
            } finally {
                // Runs after every return above, so streams and connection are closed on success
                // and on failure.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    Log.e("dd", "");
                }

                if (connection != null)
                    connection.disconnect();
            }


            // null reports success to onPostExecute.
            return null;
        }

        /**
         * Closes the non-cancelable dialog, since onPostExecute is not called after a cancel.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            if (downloadable.isShowing()) {
                downloadable.dismiss();
            }
        }

        /**
         * The click has usually shown the dialog already; this only shows it if it is not showing.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (!downloadable.isShowing()) {
                downloadable.show();
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the main thread with doInBackground's return value.
         */
        @Override
        public void onPostExecute(String result) {

            // Only a finished download (null) stores its path or opens the picker.
            if (result != null) {
                if (downloadable != null)
                    downloadable.dismiss();
                return;
            }
            // Wallpaper path: clear, store the video path, close the dialog and open the chooser,
            // as the click does when no download is needed.
            if(isLive) {
                WallpaperManager wpm = WallpaperManager.getInstance(context);
                try {
                    wpm.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String theame = selectName.substring(selectName.lastIndexOf("/")+1,selectName.lastIndexOf("."));
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("live_wall_path", folderpath+"/"+theame+".mp4");
                editor.apply();



                if(downloadable!=null)
                            downloadable.dismiss();
                Intent intent2 = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                editor.putString("live_wall_path", folderpath+"/"+theame+".mp4");
                intent2.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(context, VideoWallpaperService.class)
                );
                startActivityForResult(intent2,1003);
            }else {
                String theame = selectName.substring(selectName.lastIndexOf("/")+1,selectName.lastIndexOf("."));
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("theamvideo", folderpath+"/"+theame+".mp4");
                editor.apply();


                if(downloadable!=null)
                            downloadable.dismiss();
            }

        }
    }
    /**
     * selectName starts empty and is set by each click; ringtonePath is the file name the ringtone
     * task writes.
     */
    String selectName="",ringtonePath;
    OutputStream output = null;
    InputStream input = null;
    /**
     * Required by FragmentDataSend; messages sent to this page are ignored.
     */
    @Override
    public void onDataSent(String message) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Downloads the ringtone into the folder returned by createFolderWithSubFolder under Music;
     * returns that folder on success, a message on a non-200 response and null on an I/O error.
     */
    class DownloadTaskRingtone extends AsyncTask<String, Integer, String> {
        public DownloadTaskRingtone() {
        }

        @Override
        public String doInBackground(String... sUrl) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();

            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                connection.connect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            String rootFolder = null;
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // A local that hides the static field, so ringtone downloads leave that field
                    // unchanged.
                    int fileLength = connection.getContentLength();
                    InputStream input = connection.getInputStream();
                    rootFolder = Utils_Stroage.createFolderWithSubFolder(context.getResources().getString(R.string.app_name), "ringtone", Environment.DIRECTORY_MUSIC);

                    // The file name comes from ringtonePath, set by the click before this task was
                    // queued.
                    FileOutputStream output = new FileOutputStream(rootFolder + File.separator + ringtonePath);
                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {

                        if (isCancelled()) {
                            input.close();

                            try {
                                output.close();
                                if (input != null)
                                    input.close();
                                if (connection != null)
                                    connection.disconnect();
                            } catch (IOException ignored) {
                                return ignored.toString();
                            }

                            return null;
                        }

                        total += count;
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }

                        output.write(data, 0, count);
                    }

                    try {
                        output.close();
                        if (input != null)
                            input.close();
                        if (connection != null)
                            connection.disconnect();
                    } catch (IOException ignored) {
                        return ignored.toString();
                    }


                } else {
                    if (connection != null)
                        connection.disconnect();
                    return "Please Enter Valid Name";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // null makes onPostExecute skip the ringtone step and only close the dialog.
                return null;
            }
            // The folder path lets onPostExecute rebuild the file path with ringtonePath.
            return rootFolder;
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        /**
         * Runs after the video task when both were queued, so the video file check below sees that
         * download's result.
         */
        @Override
        public void onPostExecute(String rootFolder) {

            if (rootFolder != null) {
                final File file = new File(rootFolder + File.separator + ringtonePath);

                if (file.exists()) {
                    // With no MIME types given the scanner infers the type from the extension; its
                    // callback delivers the content URI used to set the ringtone.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            setAsRingtoneAndroid(file,uri);
                        }
                    });

                    // Success is told only when the ringtone and the theme's video are both on disk.
                    if (new File(filepath + "/" + videoName + ".mp4").exists())
                        Toast.makeText(context, "来电主题设置成功!", Toast.LENGTH_SHORT).show();
                }
            }

            // The dialog is dismissed whatever the download outcome.
            if(downloadable.isShowing())
                downloadable.dismiss();
        }


    }


}
