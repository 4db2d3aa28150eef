/*
 * Tracks which audio URIs are cached for the open cache file, and drives separate services that
 * download, save and load that cache, reacting to the local broadcasts they send back. Start
 * commands and bound clients change the current AudioCacheMap. The map's status listener
 * rebroadcasts each change and stamps lastChangedTime, which saveIfChanged compares with
 * lastSavedTime. Each queued download is added to pendingDownloads and counted in
 * activeDownloadCount, and it puts the service in the foreground with a progress notification;
 * when the count falls to zero, unsaved changes are saved and the notification is dropped. Maps
 * are kept per cache file name in a static registry, so the saver, the loader and merges can reach
 * maps other than the open one.
 */
package com.bellaria.laguevietamala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Set in onCreate. Every outgoing broadcast goes through it, so they stay within the app
     * process; the receivers below are registered on it too.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener listener;
    /**
     * Wall-clock milliseconds at which the saver last reported SAVED for pendingSaveFile; 0 until
     * then.
     */
    private long lastSavedTime;
    /**
     * Wall-clock milliseconds of the last map change seen here: status changes, position updates,
     * loads and merges.
     */
    private long lastChangedTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handed to every map this service adopts, so a map's own deletions are reported as DELETED on
     * success or as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (filename, path, success) -> {
        if (success) {
            sendDeleted(filename, path);
        } else {
            sendErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer can use deleteCallback because that field is declared, and so
     * assigned, above it. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Empty means no cache file is open. Its value is stamped into each download request and
     * compared again when the result arrives.
     */
    String currentFile = "";
    /**
     * Name of the save in flight. Saver broadcasts for any other name are ignored, and startSaver
     * skips a second request for this same name. It is null until onCreate sets it to "".
     */
    private String pendingSaveFile;
    private String pendingLoadFile;
    /**
     * When non-empty, this load is started by the saver receiver once the pending save ends,
     * whatever the outcome.
     */
    private String deferredLoadFile = "";
    /**
     * URIs whose end events should lower activeDownloadCount. It is set back to null rather than
     * left empty, and isDownloading treats null as "nothing tracked".
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only by enqueueDownload and lowered by the receivers. It is clamped at 0, and
     * reaching 0 triggers the save and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Shared by all instances and created on first registerMap. A map stays here after closeCache
     * or onDestroy, so late saves and merges can still find it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamping lastChangedTime here makes each status change count as unsaved. It then
     * rebroadcasts STATUS_CHANGE with the enum name and the URI, and tells the optional direct
     * listener.
     */
    private StatusListener mapStatusListener = (file, status) -> {
        lastChangedTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaria.laguevietamala.extra.STATUS", status.name());
        intent.putExtra("com.bellaria.laguevietamala.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    };

    /**
     * Handles AudioCacheUpdater results, which concern downloads recorded in a cache file that was
     * not open when they finished. SAVED fires any autoplay intent and reports DOWNLOADED. All
     * three outcomes lower the download count only for keys tracked in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bellaria.laguevietamala.extra.PATH");
                    if (intent.getBooleanExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaria.laguevietamala.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is swallowed, so autoplay is skipped
                                // and the DOWNLOADED report still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only tracked keys touch the counter, so an end event for a download this
                    // instance never counted cannot pull it down. An untracked key is still
                    // reported as DOWNLOADED.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloadCount--;
                        // Clamping keeps repeated end events from driving the count negative. For
                        // example, a count of 1 becomes 0, which saves unsaved changes and calls
                        // stopForeground(true), removing the progress notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts only for downloads stamped with the current cache file, or for
     * keys the current map already marks downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.bellaria.laguevietamala.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was stamped with the cache file that is open now.
            // Results stamped with another file pass the checks below only if the open map already
            // marks the key downloaded.
            boolean isCurrentFile = cacheFileName != null
                    && cacheFileName.equals(currentFile);

            // Tracking the key here lets later end events lower the counter. ArraySet ignores a
            // key that enqueueDownload already added.
            if ("com.bellaria.laguevietamala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.bellaria.laguevietamala.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", key);
                    localIntent.putExtra("com.bellaria.laguevietamala.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.bellaria.laguevietamala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.bellaria.laguevietamala.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the listener's
                        // STATUS_CHANGE broadcast goes out with the flag already recorded.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaria.laguevietamala.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isDownloading would
                        // answer false afterwards and the counter would never be lowered.
                        boolean updateCounter = isCurrentFile || isDownloading(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the download was counted here.
                        sendDownloaded(key, path);
                        if (updateCounter) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.bellaria.laguevietamala.extra.TO_PATH");
                        // When the result came from another file but the open map also had the
                        // key, both this block and the one above run. The open map is updated, and
                        // the owning file is updated through the updater.
                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (key == null || key.isEmpty()) {
                                return;
                            }
                            if (path == null || path.isEmpty()) {
                                return;
                            }
                            // The updater gets all the downloader's extras, including any autoplay
                            // ones, plus the owning file, KEY and PATH. It is started as a
                            // foreground service, and its SAVED result returns through
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.bellaria.laguevietamala.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bellaria.laguevietamala.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.bellaria.laguevietamala.extra.KEY", key);
                            updateIntent.putExtra("com.bellaria.laguevietamala.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.bellaria.laguevietamala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(key))) {
                    // Byte counts default to 0 when absent.
                    long progress = intent.getLongExtra("com.bellaria.laguevietamala.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bellaria.laguevietamala.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.bellaria.laguevietamala.extra.TO_PATH");
                    // Keeps the text after the last '/', or after the last '\\' if there is no
                    // '/'. For example, "/files/a/song.mp3" gives "song.mp3", and a path with
                    // neither separator is used whole.
                    String filename = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = path.substring(index + 1);
                        } else {
                            filename = path;
                        }
                    }
                    // Reuses the single builder, so each update rewrites the same notification
                    // rather than adding one.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in enqueueDownload, so progress replaces
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bellaria.laguevietamala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(key))) {
                    // The CANCELLED status is set for any accepted key, but the counter moves only
                    // for downloads of the open file or tracked keys.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bellaria.laguevietamala.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(key))) {
                    // The ERROR status goes through the map listener before the separate ERROR
                    // broadcast below.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE");
                    // A non-empty message travels under ERROR_MESSAGE with the URI in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        sendErrorMessage(key, errorMessage);
                    } else {
                        // Without a message the generic ERROR goes out, with FILE set to "" and no
                        // ERROR_MESSAGE.
                        sendError();
                    }
                    if (isCurrentFile || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows only the save named in pendingSaveFile. On each of its outcomes it clears that name
     * and starts any deferred load. SAVED also stamps lastSavedTime, so hasUnsavedChanges stays
     * false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamped when the result arrives, not when the save was requested.
                    lastSavedTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // Clearing the name lets startSaver accept the same file again. It is cleared
                    // before startLoader, which does not depend on it.
                    pendingSaveFile = "";
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoader(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendCancelled(filename);
                    pendingSaveFile = "";
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoader(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendError();
                    pendingSaveFile = "";
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoader(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result flagged MERGE_AND_DELETE folds another file's map into the open cache and
     * then removes that file. A plain LOADED result for the open file adopts its registered map
     * through switchFile. CANCELLED, FILE_NOT_FOUND and ERROR release the pending load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.bellaria.laguevietamala.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop the loaded file
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            // If no map was registered under the loaded name, nothing happens and
                            // no LOADED broadcast is sent.
                            AudioCacheMap tempCacheMap = findMap(filename);
                            if (tempCacheMap != null) {
                                if (tempCacheMap != null) {
                                    tempCacheMap.deleteCallback = deleteCallback;
                                    tempCacheMap.statusListener = mapStatusListener;
                                    if (tempCacheMap != cacheMap && cacheMap != null) {
                                        // The loaded map's merge is given the current map. The
                                        // merged map then becomes current and is rewired to this
                                        // service's callbacks.
                                        tempCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = tempCacheMap;
                                    // Registered under the open file's name, so saves of that file
                                    // write the merged map. When no file is open, registerMap
                                    // ignores the empty name.
                                    registerMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleter, and its
                                // result is not reported.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter task = new FileDeleter((success) -> {
                                    });
                                    task.execute(path);
                                }
                                // Records the merged file in preferences, so isMarkedNotFound
                                // answers true for it afterwards.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the merged file's registry entry, since its
                                        // contents now live in the current map.
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Makes the merge count as an unsaved change, so the next
                                // saveIfChanged writes it.
                                lastChangedTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Strict mode merges the map held so far into the map found in the
                        // registry before adopting it. If the two are the same object, no merge
                        // happens.
                        switchFile(filename, true);
                        if (filename.equals(deferredLoadFile)) {
                            deferredLoadFile = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Only this path clears pendingLoadFile; the merge path above leaves it
                        // unchanged.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    sendCancelled(filename);
                    pendingLoadFile = "";
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences and no error is
                // reported. Otherwise the error is reported only if this was the pending load.
                if (intent.getBooleanExtra("com.bellaria.laguevietamala.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadFile)) {
                    sendError();
                    pendingLoadFile = "";
                }
            } else if ("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
                // Errors while loading a file for merging are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.bellaria.laguevietamala.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(pendingLoadFile)) {
                    sendError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one is quiet: low importance,
        // hidden on the lock screen, and without badge, lights or vibration. Its id matches the
        // builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A closed service holds the shared EMPTY map. A fresh map is created here so the status
        // listener is not attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver registered here is unregistered and nulled in onDestroy. The filters carry
        // CATEGORY_DEFAULT, matching the category the senders add.
        if (downloaderReceiver == null) {
            IntentFilter downloadedIFilter = new IntentFilter("com.bellaria.laguevietamala.FileDownloader.broadcast.DOWNLOADED");
            downloadedIFilter.addAction("com.bellaria.laguevietamala.FileDownloader.broadcast.DOWNLOADING");
            downloadedIFilter.addAction("com.bellaria.laguevietamala.FileDownloader.broadcast.PROGRESS");
            downloadedIFilter.addAction("com.bellaria.laguevietamala.FileDownloader.broadcast.CANCELLED");
            downloadedIFilter.addAction("com.bellaria.laguevietamala.FileDownloader.broadcast.ERROR");
            downloadedIFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedIFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIFilter = new IntentFilter("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.SAVED");
            saverIFilter.addAction("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.CANCELLED");
            saverIFilter.addAction("com.bellaria.laguevietamala.AudioCacheSaver.broadcast.ERROR");
            saverIFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIFilter);
                // Starts with no save pending, so the first save request for any name is accepted.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIFilter = new IntentFilter("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.LOADED");
            loaderIFilter.addAction("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIFilter.addAction("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.CANCELLED");
            loaderIFilter.addAction("com.bellaria.laguevietamala.AudioCacheLoader.broadcast.ERROR");
            loaderIFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIFilter);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIFilter = new IntentFilter("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.SAVED");
            updaterIFilter.addAction("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIFilter.addAction("com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.ERROR");
            updaterIFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance and call the public methods
        // below directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Dispatches on the action. Every path returns START_NOT_STICKY, so the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.bellaria.laguevietamala.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.bellaria.laguevietamala.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
            // Falls back to the open file when FILENAME is missing. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless lastChangedTime is later than
            // lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bellaria.laguevietamala.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSave(filename);
            }
        } else if (action.equals("com.bellaria.laguevietamala.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bellaria.laguevietamala.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.bellaria.laguevietamala.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.bellaria.laguevietamala.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bellaria.laguevietamala.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bellaria.laguevietamala.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded; callers learn the outcome from the broadcasts.
            enqueueDownload(fromURI, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.bellaria.laguevietamala.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.bellaria.laguevietamala.extra.FROM_URI");
            // Outcomes arrive later as DELETED or ERROR broadcasts, or as a status change when the
            // file was already gone.
            deleteCachedFile(fromURI);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind again, when a client
        // binds after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast reaches this instance while its state is
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the open file if anything changed. With the saver receiver already
        // gone, this instance does not see the result.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can outlive the service in the static registry, so its callbacks into this
            // instance are cut.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFile; with no file open, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Closes filename when it is the open cache file. Its map stays registered, so a save or a
     * late download can still find it, but no longer reports to this service, which holds the
     * shared empty map until the next switchFile.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteCallback = null;
            }
            // The shared EMPTY map stands in until switchFile, and onCreate replaces it with a
            // fresh map.
            cacheMap = AudioCacheMap.EMPTY;
            currentFile = "";
        }
    }

    /**
     * Sets the saved play position of a cached item. A change counts as unsaved, so the next
     * saveIfChanged writes it.
     */
    public final void setPosition(String key, int position) {
        if (cacheMap != null && cacheMap.contains(key)) {
            cacheMap.setPosition(key, position);
            lastChangedTime = System.currentTimeMillis();
        }
    }

    /**
     * The full path of a file in the cache directory, or "" without a map.
     */
    public final String getFilePath(String filename) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), filename).getAbsolutePath();
        }
        return "";
    }

    /**
     * Saves the current map under the given name, which need not be the open file; the map is
     * registered under that name too.
     */
    final void requestSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under filename before the saver starts, and the intent carries only
     * the name. An empty name, a null map or a name already being saved is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);
            intent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", filename);
            pendingSaveFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Unlike the saver, the loader is started as an ordinary service. A deferred load for the same
     * name is cleared so it is not started a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", filename);
            pendingLoadFile = filename;
            startService(intent);
            if (filename.equals(deferredLoadFile)) {
                deferredLoadFile = "";
            }
        }
    }

    /**
     * Registers the map under filename, or removes the entry when cacheMap is null. An empty or
     * null name is ignored, and the table is created on first use.
     */
    public static void registerMap(String filename,
                                   AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * When no map is registered, a fresh one is registered and a load is started; the loader's
     * LOADED result for this same currentFile later calls switchFile again in strict mode. When a
     * map is found, it is wired to this service and adopted, merging the old map into it only in
     * strict mode.
     */
    final void switchFile(String filename, boolean strictMode) {
        AudioCacheMap tmpCacheMap = findMap(filename);
        if (tmpCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            tmpCacheMap.deleteCallback = deleteCallback;
            tmpCacheMap.statusListener = mapStatusListener;
            if (strictMode && cacheMap != null && tmpCacheMap != cacheMap) {
                tmpCacheMap.merge(cacheMap);
            }
            cacheMap = tmpCacheMap;
        }
        currentFile = filename;
    }

    /**
     * True when the map changed after the last save. Both times start at 0.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance has nothing unsaved until its first change. For
        // example, a change at 5000 ms after a save at 4000 ms gives true.
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * The set is created lazily because the receivers null it once it empties. Adding a key twice
     * has no effect.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Safe with a null URI or while no downloads are tracked.
     */
    final boolean isDownloading(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromURI) {
        return enqueueDownload(fromURI, false, false, null);
    }

    /**
     * Built once and reused for every download. Alert-once and ongoing keep progress updates
     * silent and the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already tracked, when its cached file still exists (marked
     * READY and reported as ALREADY_IN_CACHE), or when a download was started. It returns false
     * with no map, an empty URI or no connection.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite,
                                         boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloading(fromURI)) {
            return true;
        }
        boolean success = false;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // overwrite only skips this cache check; the request below always passes OVERWRITE
            // false to the downloader.
            if (!overwrite && cacheMap.contains(fromURI)) {
                String toPath = cacheMap.getPath(fromURI);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromURI);
                    intent.putExtra("com.bellaria.laguevietamala.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectionChecker.isAvailable()) {
                cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                String cacheDir = cacheMap.getDirectory();
                File cacheDirFile = new File(cacheDir);
                cacheDirFile.mkdirs();
                // A new target path is stored in the map before the intent is built, so TO_PATH
                // matches the map's entry.
                String currentLocation = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, currentLocation);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.TO_PATH", cacheMap.getPath(fromURI));
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", autoPlay);
                // Stamping the open file lets FileDownloaderReceiver tell whether a result still
                // belongs to the open cache file.
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.bellaria.laguevietamala.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.bellaria.laguevietamala.extra.OVERWRITE", false);
                // The downloader is told that a text/html response does not count as the requested
                // audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.bellaria.laguevietamala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked before the count is raised. The downloader's DOWNLOADING broadcast adds
                // the key again, which has no effect.
                addPendingDownload(fromURI);
                // Only a queued download is counted and puts the service in the foreground; the
                // receivers lower the count again when it ends.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloadCount++;
                // Each queued download calls startForeground with the same id, which refreshes the
                // one notification.
                startForeground(R.id.audio_download_notification, notification);
                success = true;
            }
        }
        return success;
    }

    /**
     * Needs a map, a non-empty URI known to the map and an available connection; otherwise it
     * returns false. It returns true even when the path is empty or the delete is still running.
     */
    public final boolean deleteCachedFile(String fromURI) {
        if (cacheMap != null
                && fromURI != null && fromURI.length() > 0 && ConnectionChecker.isAvailable()
                && cacheMap.contains(fromURI)) {
            String path = cacheMap.getPath(fromURI);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The delete runs in a FileDeleter. On success the item is kept in the map but
                    // no longer marked downloaded, then DELETED is broadcast; on failure ERROR
                    // carries a message naming the path.
                    FileDeleter task = new FileDeleter((success) -> {
                        if (success) {
                            cacheMap.setDownloaded(fromURI, false);
                            cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                            sendDeleted(fromURI, path);
                        } else {
                            sendErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    // A file that is already missing is only unmarked, and no DELETED broadcast is
                    // sent.
                    cacheMap.setDownloaded(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromURI);
        }
        return false;
    }

    public final boolean isInCache(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.contains(fromURI);
        }
        return false;
    }

    /**
     * The kept flag is stored as the map's downloaded flag.
     */
    public final void setKept(String fromURI, boolean kept) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, kept);
        }
    }

    public final void setProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(String fromURI, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    public final String getPath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromURI);
        }
        return "";
    }

    /**
     * Each send helper adds CATEGORY_DEFAULT so the local broadcast matches filters that require
     * it.
     */
    final void sendDownloaded(String fromURI, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendDeleted(String fromURI, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.bellaria.laguevietamala.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic errors carry FILE "" and no ERROR_MESSAGE, which is how listeners tell them
        // apart from sendErrorMessage.
        localIntent.putExtra("com.bellaria.laguevietamala.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.laguevietamala.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bellaria.laguevietamala.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the name in the private "AudioCacheService" preferences. apply
     * writes to disk asynchronously, and an empty or null name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * filename must not be null, since its length is read first. An empty name, or a name never
     * marked, gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean returnValue = false;
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            returnValue = prefs.getBoolean(
                    "notfound_" + filename, false);
        }
        return returnValue;
    }

}
