/*
 * Static helper for video ads, with one shared receiver and one cached video file. init stores the
 * application context, registers a single VideoCallbackReceiver for a local broadcast action, and
 * starts a thread that copies a bundled asset video into the cache directory. The send methods
 * publish player events to that action, each tagged with a video id and an event type.
 * registerCallback and unregisterCallback edit the receiver's map of ids, so they only have an
 * effect between init and release.
 */
package com.zeus.ads.api.f;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.log.api.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class VideoAdHelper {
    private static final String TAG = "VideoAdHelper";
    private static Context appContext;
    /**
     * Appended to the app cache directory; ensureDirectory later strips the file name to get the
     * folder to create.
     */
    private static String videoPathSuffix = (File.separator + "zeus_ads" + File.separator + "zeus_ads_video.mp4");
    private static VideoCallbackReceiver receiver;

    public static String getVideoCachePath(Context context) {
        if (context != null) {
            return context.getCacheDir().getAbsolutePath() + videoPathSuffix;
        }
        return null;
    }

    /**
     * Cuts off the last separator and everything after it, so "a/b/c.mp4" gives "a/b". A path with
     * no separator, or a null or empty one, is returned unchanged.
     */
    public static String getParentPath(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        int lastIndexOf  = path.lastIndexOf(File.separator);
        if (lastIndexOf  != -1) {
             path = path.substring(0, lastIndexOf );
        }
        return  path;
    }

    /**
     * All send methods use the action and the id and event_type extras that
     * VideoCallbackReceiver.onReceive checks; a broadcast with an empty id is sent but ignored
     * there.
     */
    public static void sendClickBroadcast(Context context, String videoId) {
        Intent intent = new Intent();
        intent.setAction("zeus_ads_video_callback_action");
        intent.putExtra("zeus_ads_video_id", videoId);
        intent.putExtra("event_type", "video_click");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The code and message travel as extras; the receiver substitutes -1 if the code is absent.
     */
    public static void sendPlayErrorBroadcast(Context context, String videoId, int code, String msg) {
        Intent intent = new Intent();
        intent.setAction("zeus_ads_video_callback_action");
        intent.putExtra("zeus_ads_video_id", videoId);
        intent.putExtra("event_type", "video_play_error");
        intent.putExtra("extra_code", code);
        intent.putExtra("extra_msg", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Silently ignored before init, after release, or for an empty id or null callback;
     * registering the same id again replaces the earlier callback.
     */
    public static void registerCallback(String videoId, VideoPlayCallback videoPlayCallback) {
        if (!TextUtils.isEmpty(videoId) && videoPlayCallback != null && receiver != null) {
            receiver.addCallback(videoId, videoPlayCallback);
        }
    }

    /**
     * Dropping the receiver also drops every registered callback, so callers must register again
     * after the next init. appContext is kept.
     */
    public static void release() {
        if (appContext != null && receiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
            LogUtils.d(TAG, "[video player callback receiver unregister] ");
        }
        receiver = null;
    }

    /**
     * A repeated call keeps the existing receiver but starts another copy thread each time.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            // LocalBroadcastManager keeps one instance per application, so release can unregister
            // through appContext even if a different context registered here.
            if (receiver == null) {
                receiver = new VideoCallbackReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("zeus_ads_video_callback_action");
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
                LogUtils.d(TAG, "[video player callback receiver register] ");
            }
            // 将assets中的视频拷贝到缓存目录
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread reads appContext when it runs, not when it was started.
                    if (appContext != null) {
                        // The asset is copied only when the platform reports that packaging is
                        // needed.
                        if (ZeusPlatform.getInstance().isNeedPackage()) {
                            try {
                                String videoCachePath = getVideoCachePath(appContext);
                                if (!TextUtils.isEmpty(videoCachePath)) {
                                    File file = new File(videoCachePath);
                                    // An existing file means the copy is already done, so it is
                                    // never copied twice.
                                    if (!file.exists()) {
                                        // The result is ignored; if the folder can't be made,
                                        // opening the output stream throws and the catch below
                                        // handles it.
                                        ensureDirectory(videoCachePath);
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                                             InputStream input = appContext.getAssets().open("zeus_ads_video.mp4")) {
                                            byte[] buffer = new byte[1024];
                                            while (true) {
                                                int read = input.read(buffer);
                                                // read returns -1 at the end of the asset, which
                                                // ends the 1 KB copy loop.
                                                if (read <= 0) {
                                                    break;
                                                }
                                                fileOutputStream.write(buffer, 0, read);
                                            }
                                            fileOutputStream.flush();
                                        } catch (IOException e) {
                                            // A partial copy is removed, so the next init copies
                                            // again.
                                            file.delete();
                                            throw e;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // Failures are only printed. Because init returns before the
                                // thread finishes, the cache file may not exist yet when a player
                                // asks for it.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public static void sendCloseBroadcast(Context context, String videoId) {
        Intent intent = new Intent();
        intent.setAction("zeus_ads_video_callback_action");
        intent.putExtra("zeus_ads_video_id", videoId);
        intent.putExtra("event_type", "video_close");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns true when the parent folder already exists as a directory or mkdirs creates it, and
     * false for an empty path. If the parent exists as a plain file, mkdirs fails and false is
     * returned.
     */
    public static boolean ensureDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String folderName = getParentPath(path);
        File file = new File(folderName);
        LogUtils.d(TAG, "[folderName] " + folderName);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        return file.mkdirs();
    }

    public static void sendPlayFinishBroadcast(Context context, String videoId) {
        Intent intent = new Intent();
        intent.setAction("zeus_ads_video_callback_action");
        intent.putExtra("zeus_ads_video_id", videoId);
        intent.putExtra("event_type", "video_play_finish");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Ignored for an empty id or when no receiver is registered.
     */
    public static void unregisterCallback(String videoId) {
        if (!TextUtils.isEmpty(videoId) && receiver != null) {
            receiver.removeCallback(videoId);
        }
    }

    public static void sendPlayStartBroadcast(Context context, String videoId) {
        Intent intent = new Intent();
        intent.setAction("zeus_ads_video_callback_action");
        intent.putExtra("zeus_ads_video_id", videoId);
        intent.putExtra("event_type", "video_play_start");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
