/*
 * Keeps one audio cache map in memory and drives helper services for loading, saving, downloading
 * and updating it, all linked by local broadcasts. Commands arrive through onStartCommand or a
 * bound ServiceBinder and start AudioCacheLoader, AudioCacheSaver, FileDownloader or
 * AudioCacheUpdater. Four inner receivers take their replies, update item statuses in cacheMap and
 * re-broadcast AudioCache events to the UI. A static registry of maps keyed by file name lets
 * those helpers hand maps to and from this service. Running downloads are tracked in
 * pendingDownloads and downloadCount, which keep the service in the foreground until the count
 * returns to zero. onCreate must run first, because it sets up the broadcast manager, the
 * notification channel and the receivers.
 */
package id.raltedor.sholawatrebana;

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

/**
 * Audio Background Cache Service
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the private SharedPreferences file that holds only the "not found" flags written by
     * markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Joined to a cache file name to form a boolean preference key; for example the name "songs"
     * gives the key "notfound_songs".
     */
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // Static Audio Cache Maps
    private static Map<String,AudioCacheMap> audioCacheMaps = null;
    /**
     * A non-null map replaces any entry under the name, and a null map removes it; null or empty
     * names are ignored. The registry is static, so every instance in the process shares it, and
     * it is created on first use as a ConcurrentHashMap because helper services look maps up by
     * name from their own threads.
     */
    public static void registerMap(String strName, AudioCacheMap cacheMap) {
        if (strName != null && strName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(strName, cacheMap);
                } else {
                    audioCacheMaps.remove(strName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when no map was ever registered, or when the
     * name has no entry; loadFile takes null to mean that no map exists yet for the name.
     */
    public static AudioCacheMap findMap(String strName) {
        AudioCacheMap retval = null;
        if (strName != null && strName.length() > 0 && audioCacheMaps != null) {
            retval = audioCacheMaps.get(strName);
        }
        return retval;
    }

    /**
     * Reads the flag that markNotFound writes and returns false for an empty name or a flag that
     * was never set. It calls length() on the name without a null check, so callers must pass a
     * non-null name.
     */
    static boolean wasNotFound(Context ctx, String strName) {
        boolean bRetval = false;
        int length = strName.length();
        if (length > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                bRetval = prefs.getBoolean((PREFS_NOTFOUND_PREFIX + strName), false);
            }
        }
        return bRetval;
    }

    /**
     * Writes a true flag for the name through apply(), which updates memory at once and writes to
     * disk in the background. The loader receiver calls it after an update file has been merged or
     * reported missing, so later wasNotFound calls report that file as handled.
     */
    private static void markNotFound(Context ctx, String strName) {
        if (strName != null && strName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean((PREFS_NOTFOUND_PREFIX + strName), true);
                    editor.apply();
                }
            }
        }
    }
    // End Static Audio Cache Maps

    AudioCacheMap cacheMap;                 // Saved Currently Loaded Cache Map
    /**
     * Name under which the current map is loaded and saved. SAVE_CACHE and LOAD_CACHE fall back to
     * it when the intent has no name, and each download carries it so receivers can tell whether a
     * reply belongs to this map.
     */
    String currentFilename = "";            // Saved Reference to the Current Map's File Name

    /**
     * Guard in startSaver: another save request for the same name is dropped until the saver
     * receiver sees SAVED, CANCELLED or ERROR and resets this to "". It starts as null, and
     * onCreate sets it to "".
     */
    private String savingFilename;          // The filename that we are currently saving (""=none)

    /**
     * Guard in startLoader: it blocks a repeat load of the same name until the loader receiver
     * resets it on a completed load, a cancel, a missing file or an error.
     */
    private String loadingFilename;         // The filename that we are currently loading (""=none)

    /**
     * Read after a save ends: the saver receiver starts a load for this name and clears it.
     * startLoader and the loader receiver also clear it once that name is loaded.
     */
    private String queuedFilename = "";     // The next file to be loaded once saving completes

    /**
     * Stamped by every status change through itemListener and by each merge or load; compared with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;            // Saved last Map Change
    /**
     * Stamped only when the saver confirms SAVED for the name in savingFilename; a cancelled or
     * failed save leaves it unchanged.
     */
    private long lastSaveTime;              // Saved last Map Save
    /**
     * True when the latest change is newer than the latest confirmed save. For example, a change
     * at 1000 and a save at 900 give true, and a SAVED at 1200 turns it false. Both start at 0, so
     * a fresh service reports false until something changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Given to each map this service adopts. A successful deletion becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds one builder on the "audio_cache" channel the first time it is needed and then reuses
     * it, so the start of a download and each PROGRESS update edit the same notification.
     * setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloaderReceiver;  // Inner Broadcast Receiver of FileDownloader broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;    // Inner Broadcast Receiver of AudioCacheLoader broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;  // Inner Broadcast Receiver of AudioCacheUpdater broadcasts
    private AudioCacheSaverReceiver saverReceiver;      // Inner Broadcast Receiver of AudioCacheSaver broadcasts

    private int downloadCount;  // Counts the number of pending downloads
    /**
     * Keys of downloads in flight. Every completion path sets the set back to null once its last
     * key is removed, so isPending works whether the set exists or not.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Sets ignore duplicates, so a key added by download() and again
     * on the DOWNLOADING broadcast is stored once.
     */
    private void trackPendingDownload(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    /**
     * False for a null key or when no set exists. download() returns early on true so the same key
     * is never started twice, and the receivers use it to decide whether a finished download may
     * lower downloadCount.
     */
    final boolean isPending(String cacheKey) {
        boolean bRetval = false;
        if (pendingDownloads != null) {
            if (cacheKey != null) {
                if (pendingDownloads.contains(cacheKey)) {
                    bRetval = true;
                }
            }
        }
        return bRetval;
    }

    /**
     * Carries the source URI and the destination path. It is sent through LocalBroadcastManager,
     * so only receivers in this process get it.
     */
    final void broadcastDownloaded(String strUrl, String strPath) {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", strUrl);
        intent.putExtra("id.raltedor.sholawatrebana.extra.TO_PATH", strPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as the DOWNLOADED broadcast; both the map's delete listener and delete() send
     * it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", fromUri);
        intent.putExtra("id.raltedor.sholawatrebana.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file has been loaded or an update file merged, with that file's name.
     */
    final void broadcastLoaded(String strFileName) {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", strFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves; listeners can tell them apart only by the
     * file name.
     */
    final void broadcastCancelled(String strFileName) {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", strFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain error with an empty FILE extra and no ERROR_MESSAGE extra, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but it adds the message text and the URI or file it
     * concerns.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.raltedor.sholawatrebana.extra.ERROR_MESSAGE", msg);
        intent.putExtra("id.raltedor.sholawatrebana.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips null or empty names and the name already being loaded. loadingFilename is set before
     * startService, so a repeat request made before the loader replies is dropped. The result
     * comes back to AudioCacheLoaderReceiver as a broadcast.
     */
    final void startLoader(String strFileName) {
        if (strFileName != null && strFileName.length() > 0 && !strFileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", strFileName);
            loadingFilename = strFileName;
            startService(intent);
            if (strFileName.equals(queuedFilename)) {
                queuedFilename = "";    // just got loaded now.. so.. forget queue
            }
        }
    }

    /**
     * Makes the map registered under strFileName the current one. If none is registered, a new
     * empty map is registered under that name at once and a loader is started to fill it.
     * Otherwise the registered map takes this service's listeners; when bMerge is true and another
     * map is current, merge is called on it with that map before it replaces cacheMap.
     * currentFilename is set in both cases.
     */
    final void loadFile(String strFileName, boolean bMerge) {
        AudioCacheMap loadedMap = findMap(strFileName);
        if (loadedMap == null) {
            // Nothing was Loaded from File.. so create an empty map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerMap(strFileName, cacheMap);
            startLoader(strFileName);
        } else {
            loadedMap.deleteListener = mapListener;
            loadedMap.statusListener = itemListener;
            // The identity check skips the merge when the registered map is already the current
            // one, so a map is never merged into itself.
            if (bMerge && cacheMap != null && loadedMap != cacheMap) {
                loadedMap.merge(cacheMap);
            }
            cacheMap = loadedMap;
        }
        currentFilename = strFileName;
    }

    /**
     * Each status change on the current map stamps lastChangeTime, which makes hasUnsavedChanges
     * true. It then broadcasts STATUS_CHANGE with the enum name and the key, and passes the change
     * on to the optional extra listener.
     */
    private CacheController.StatusListener itemListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("id.raltedor.sholawatrebana.extra.STATUS", status.name());
            intent.putExtra("id.raltedor.sholawatrebana.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);    // Default listener
            if (listener != null) {
                listener.onStatusChanged(key, status);         // Extra listener
            }
        }
    };

    // public AudioCacheService Interface

    public final void setItemValue(String cacheKey, int value) {
        // Dropped when no map is current, which is the case after onDestroy sets cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setValue(cacheKey, value);
        }
    }

    /**
     * Passes the status to the current map, and does nothing when no map is current.
     */
    @Override
    public final void setStatus(String cacheKey, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(cacheKey, status);
        }
    }

    // End public AudioCacheService Interface

    @SuppressWarnings("unused")
    public final CacheItem getItem(String cacheKey) {
        // Returns CacheItem.empty() instead of null when no map is current, so callers need no
        // null check.
        if (cacheMap != null) {
            return cacheMap.getItem(cacheKey);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False when no map is current; otherwise the current map's answer.
     */
    @SuppressWarnings("unused")
    public final boolean hasEntry(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(cacheKey);
        } else {
            return false;
        }
    }

    /**
     * False when no map is current; otherwise the current map decides from its cached flag for the
     * key.
     */
    @SuppressWarnings("unused")
    public final boolean isCached(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.isCached(cacheKey);
        } else {
            return false;
        }
    }

    /**
     * Gives "" when no map is current, so callers can test the length without checking for null.
     */
    @SuppressWarnings("unused")
    public final String getFilePath(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(cacheKey);
        } else {
            return "";
        }
    }

    // public CacheController Interface

    @SuppressWarnings("WeakerAccess")
    public final boolean downloadFile(String strFileName) {
        // Shorthand for download() with no overwrite, no autoplay and no autoplay intent; a key
        // that is already pending or already cached is not fetched again.
        return download(strFileName, false, false, null);
    }

    /**
     * Optional second receiver of status changes; itemListener calls it only when it is non-null,
     * after the STATUS_CHANGE broadcast.
     */
    private CacheController.StatusListener listener;

    /**
     * Removes the downloaded file for fromUri. It needs a current map, a non-empty URI and
     * Connectivity.isConnected(), and only entries marked cached are handled. An existing file is
     * deleted in the background by FileDeleter, whose callback clears the cached flag, resets the
     * status to READY and broadcasts DELETED, or else broadcasts an error. If the file is already
     * gone, the map is updated at once. It returns true for any cached entry and false otherwise.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    public final boolean delete(final String fromUri) {
        boolean bRetval = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && Connectivity.isConnected()) {
            if (cacheMap.isCached(fromUri)) {  // can only delete downloaded files
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback reads the cacheMap field when it runs, so if another map
                        // has become current by then, that map is the one updated.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleter.execute(path);
                        bRetval = true;
                    } else {
                        // file node gone, so lets update database
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        bRetval = true; // its actually already deleted!
                    }
                }
                bRetval = true;
            }
        }
        return bRetval;
    }

    /**
     * A key that is already pending returns true with no new work. Without bOverwrite, a cached
     * entry whose file still exists is set to READY and announced with ALREADY_IN_CACHE.
     * Otherwise, and only while connected, it raises downloadCount, goes to the foreground, marks
     * the key QUEUED, prepares the target path and starts FileDownloader. It returns false when no
     * map is current, the URI is empty, or the device is offline.
     */
    @Override
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted", "unused"})
    public final boolean download(String fromUri, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent) {
        boolean bRetval = false;
        if (isPending(fromUri)) {
            bRetval = true; // Already Pending Download
        }
        if (!bRetval && cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With bOverwrite the cache check is skipped. A cached entry whose file has vanished
            // falls through to a new download.
            if (!bRetval && !bOverwrite && cacheMap.isCached(fromUri)) {
                // Already Downloaded
                final String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    bRetval = true;
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", fromUri);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
            if (!bRetval) {
                if (Connectivity.isConnected()) {
                    // Built with empty content text, so the notification shows only the title
                    // until the first PROGRESS update sets the file name.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // downloadCount counts started downloads, which hold the foreground
                    // notification; each finished, cancelled or failed download lowers it and at
                    // zero the notification is removed.
                    downloadCount++;
                    // Each start reuses the same notification id, and PROGRESS updates use it too,
                    // so only one download notification exists however many downloads run at once.
                    startForeground(R.id.audio_download_notification, notification);    // Foreground!
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // mkdirs() returns false and does nothing when the folder already exists.
                    File folder = new File(cacheMap.getFolderPath());
                    folder.mkdirs();    // Create cache folder as needed
                    // The path is created and stored in the map before the downloader starts, and
                    // the TO_PATH extra reads it back from the map, so the map and the downloader
                    // agree on the target.
                    final String strToPath = cacheMap.createFilePath(fromUri);
                    cacheMap.setFilePath(fromUri, strToPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", fromUri);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("id.raltedor.sholawatrebana.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", bAutoplay);
                    // Tags the download with the file name current at its start.
                    // FileDownloaderReceiver compares it with currentFilename to set fileInUse
                    // and, if another file has become current since, sends the result to
                    // AudioCacheUpdater as well.
                    intent.putExtra("id.raltedor.sholawatrebana.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("id.raltedor.sholawatrebana.extra.OVERWRITE", false);
                    // Passed to FileDownloader as the list of rejected response types; only
                    // text/html is listed.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("id.raltedor.sholawatrebana.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                    bRetval = true;
                    // Added after startService. The DOWNLOADING broadcast adds the same key again,
                    // and the set ignores the duplicate.
                    trackPendingDownload(fromUri);
                }
            }
        }
        return bRetval;
    }

    /**
     * Sets the current map's cached flag for the key, and does nothing when no map is current.
     */
    @Override
    public final void setSaved(String cacheKey, boolean save) {
        if (cacheMap != null) {
            cacheMap.setCached(cacheKey, save);
        }
    }

    // End public CacheController Interface

    // private AudioCacheService Interface

    final void requestSave(String strFileName) {
        // Begin Save operation --- request saver
        startSaver(strFileName, cacheMap);
    }

    /**
     * Drops requests with a null or empty name, a null map, or a name already being saved. The map
     * is registered under the name before the saver starts so that the saver can find it.
     * ContextCompat uses startForegroundService on API 26 and later, and the result comes back to
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String strFileName, AudioCacheMap map) {
        if (strFileName != null && strFileName.length() > 0 && map != null) {
            if (!strFileName.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(strFileName, map);   // for retrieval by the save service
                intent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", strFileName);
                savingFilename = strFileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // End private AudioCacheService Interface

    public AudioCacheService() {
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, through which clients call the
     * public cache methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters: the broadcast manager is set first, because every later step may
     * broadcast or register. The channel is created next, before any notification uses
     * "audio_cache". Then a map is made ready and the four receivers are registered. Each
     * registration is guarded by a null check, so repeated setup does not register a receiver
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any download or delete runs, because both call Connectivity.isConnected().
        Connectivity.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, stays hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channels for this app
            final NotificationChannel cacheChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);
            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(cacheChannel);
        }

        // Make sure there is a usable cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A map made here is not registered under any name, and currentFilename stays "" until
            // loadFile runs, so saveIfChanged can't save it yet.
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Attached even to an existing map, so its status changes reach the STATUS_CHANGE
        // broadcast and stamp lastChangeTime.
        cacheMap.statusListener = itemListener;

        // Setup Audio Cache Service

        // FileDownloaderReceiver -- In
        if (downloaderReceiver == null) {
            IntentFilter filter;
            // FileDownloader replies for every download, whatever map it was started for; the
            // receiver sorts them by URL and file name.
            filter = new IntentFilter("id.raltedor.sholawatrebana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.raltedor.sholawatrebana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.raltedor.sholawatrebana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.raltedor.sholawatrebana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.raltedor.sholawatrebana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // AudioCacheSaverReceiver -- In
        if (saverReceiver == null) {
            IntentFilter filter;
            // Saver replies; only the reply whose name matches savingFilename is acted on.
            filter = new IntentFilter("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The field starts as null; setting "" here gives startSaver and the saver
                // receiver a defined idle value to compare against.
                savingFilename = "";
            }
        }
        // AudioCacheLoaderReceiver -- In
        if (loaderReceiver == null) {
            IntentFilter filter;
            // Loader replies, both for normal loads and for update files that arrive with
            // MERGE_AND_DELETE.
            filter = new IntentFilter("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Gives startLoader and the loader receiver the idle value "" in place of the
                // initial null.
                loadingFilename = "";
            }
        }
        // AudioCacheUpdaterReceiver -- In
        if (updaterReceiver == null) {
            IntentFilter filter;
            // Updater replies for downloads whose file was not current when they finished; they
            // arrive keyed by KEY, not FROM_URI.
            filter = new IntentFilter("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        // end Setup Audio Cache Service
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches the map while it is being
     * released. saveIfChanged runs before cacheMap is set to null, because startSaver needs the
     * map and registers it so that the saver can still reach it afterwards. Listeners are then
     * detached so the map no longer calls back into this service.
     */
    @Override
    public void onDestroy() {

        // Shutdown Audio Cache Service
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset so that a later onCreate starts from the idle value.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Returns early when nothing changed since the last confirmed save.
        saveIfChanged();    // Save if needed
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        // End Shutdown Audio Cache Service

        super.onDestroy();
    }

    /**
     * Saves under currentFilename only when there are unsaved changes. startSaver ignores an empty
     * name, so nothing is saved before a file has been loaded.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);   // Begin Save operation
        }
    }

    /**
     * Only calls the superclass; the cache map is kept in memory under low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which must be present because equals is called on it
     * directly. START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no name is given, and DOWNLOAD and DELETE pass
     * their extras to download() and delete().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.START")) {

            // No-op

        } else if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.SAVE_CACHE")) {

            // With ONLY_IF_CHANGED true, the save runs only when hasUnsavedChanges() holds. For
            // example, no change since the last save means no saver is started.
            boolean bOnlyIfChanged = intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.ONLY_IF_CHANGED", false);
            String strSaveFilename = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
            if ((strSaveFilename == null || strSaveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                strSaveFilename = currentFilename;
            }
            if (!bOnlyIfChanged || hasUnsavedChanges()) {
                requestSave(strSaveFilename);
            }

        } else if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.LOAD_CACHE")) {

            // An empty name with an empty currentFilename reaches startLoader, which ignores it.
            String strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
            if ((strFileName == null || strFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                strFileName = currentFilename;
            }
            startLoader(strFileName);   // Start Loading a Cache File

        } else if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.SET_ITEM")) {

            // No-op

        } else if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.DOWNLOAD")) {

            // Download File
            download(intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI"),
                    intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.OVERWRITE", false),
                    intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY_INTENT"));
            // end Download File

        } else if (action.equals("id.raltedor.sholawatrebana.AudioCache.action.DELETE")) {
            // Delete File
            delete(intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI"));
            // end Delete File
        }
        return Service.START_NOT_STICKY;    // AudioCacheService will need to be reactivated manually
    }
    // end Command Processors

    /**
     * FileDownloaderReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Registered in onCreate for the DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
         * actions of FileDownloader. It turns each into status updates on the current map,
         * notification updates and AudioCache broadcasts.
         */
        public FileDownloaderReceiver() {
        }

        /**
         * FileDownloaderReceiver.onReceive()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the current file name. Otherwise an
            // event still updates the map when the current map already has an entry for the URL.
            boolean fileInUse = (audioCacheFileName != null && audioCacheFileName.equals(currentFilename));
            String strUrl, strPath;
            PendingIntent pendingIntent;
            boolean done = false;
            if ("id.raltedor.sholawatrebana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI");
                if (strUrl != null && strUrl.length() > 0) { // always match up URLs
                    // Events for URLs the current map doesn't know, from downloads tagged with
                    // another file, are ignored here.
                    if (fileInUse || cacheMap.hasEntry(strUrl)) {  // make sure its a valid key inside the map
                        strPath = intent.getStringExtra("id.raltedor.sholawatrebana.extra.TO_PATH");
                        cacheMap.setStatus(strUrl, CacheItem.CacheStatus.DOWNLOADING);
                        // Re-marks the key as pending, so the matching DOWNLOADED, CANCELLED or
                        // ERROR reply passes the isPending check.
                        trackPendingDownload(strUrl);
                        // Broadcast update to UI
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", strUrl);
                        downloadingIntent.putExtra("id.raltedor.sholawatrebana.extra.TO_PATH", strPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // DOWNLOADED returns at the end of its branch, so the PROGRESS, CANCELLED and ERROR
            // checks below are skipped.
            if ("id.raltedor.sholawatrebana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI");
                if (strUrl != null && strUrl.length() > 0) { // always match up URLs
                    if (fileInUse || cacheMap.hasEntry(strUrl)) {
                        strPath = intent.getStringExtra("id.raltedor.sholawatrebana.extra.TO_PATH");
                        cacheMap.setCached(strUrl, true);
                        cacheMap.setStatus(strUrl, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay intent fires only after the entry is marked cached and
                        // DOWNLOADED; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", false)) {
                            pendingIntent = intent.getParcelableExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Worked out before the key is removed, since removing it would make
                        // isPending false.
                        done = fileInUse || isPending(strUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(strUrl, strPath);
                        if (done) {
                            // downloadCount is clamped at zero, so extra decrements can't push it
                            // negative. When it reaches zero, pending changes are saved and the
                            // foreground notification is removed. For example, with two downloads
                            // the count goes from 2 to 1 to 0, and only the second completion
                            // saves and leaves the foreground.
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs apart from the block above. When the download was tagged with another
                    // cache file, AudioCacheUpdater receives every original extra plus the file
                    // name, key and path so that file records the download, and its reply arrives
                    // at AudioCacheUpdaterReceiver.
                    if (!fileInUse) {  // Update the download's own cache file in the background
                        strPath = intent.getStringExtra("id.raltedor.sholawatrebana.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            if (strUrl != null && !strUrl.isEmpty()) {
                                if (strPath != null && !strPath.isEmpty()) {
                                    Intent updateIntent = new Intent(
                                            "id.raltedor.sholawatrebana.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("id.raltedor.sholawatrebana.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updateIntent.putExtra("id.raltedor.sholawatrebana.extra.KEY", strUrl);
                                    updateIntent.putExtra("id.raltedor.sholawatrebana.extra.PATH", strPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("id.raltedor.sholawatrebana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI");
                if (strUrl != null && strUrl.length() > 0) {
                    if (fileInUse || cacheMap.hasEntry(strUrl)) {
                        long lDownloadedBytes = intent.getLongExtra("id.raltedor.sholawatrebana.extra.PROGRESS_BYTES", 0);
                        long lTotalBytes = intent.getLongExtra("id.raltedor.sholawatrebana.extra.TOTAL_BYTES", 0);
                        String strFile = intent.getStringExtra("id.raltedor.sholawatrebana.extra.TO_PATH");
                        String strTicker = "";
                        if (strFile != null) {
                            strTicker = strFile;
                            // Keeps only the last path segment for the notification text, trying
                            // '/' and then '\'. For example, "/data/cache/a.mp3" becomes "a.mp3",
                            // and a path with no separator is used whole.
                            int iSlash = strTicker.lastIndexOf('/');
                            if (iSlash < 0) {
                                iSlash = strTicker.lastIndexOf('\\');
                            }
                            if (iSlash >= 0) {
                                strTicker = strTicker.substring(iSlash + 1);    // extract file name
                            }
                        }
                        // Byte counts arrive as longs and are cast to int, because setProgress
                        // takes int values; missing extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(strTicker)
                                .setProgress((int)lTotalBytes, (int)lDownloadedBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("id.raltedor.sholawatrebana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI");
                if (strUrl != null && strUrl.length() > 0) {
                    if (fileInUse || cacheMap.hasEntry(strUrl)) {
                        // The status is set even when the download isn't pending; the pending set
                        // and downloadCount change only when it is done.
                        cacheMap.setStatus(strUrl, CacheItem.CacheStatus.CANCELLED);
                        done = fileInUse || isPending(strUrl);
                        if (done) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(strUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("id.raltedor.sholawatrebana.FileDownloader.broadcast.ERROR".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FROM_URI");
                if (strUrl != null && strUrl.length() > 0) {
                    if (fileInUse || cacheMap.hasEntry(strUrl)) {
                        cacheMap.setStatus(strUrl, CacheItem.CacheStatus.ERROR);
                        // When the downloader supplies a message, it is forwarded in the FILE
                        // extra; otherwise broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("id.raltedor.sholawatrebana.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("id.raltedor.sholawatrebana.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        done = fileInUse || isPending(strUrl);
                        if (done) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(strUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * AudioCacheLoaderReceiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Registered in onCreate for loader replies; a reply with MERGE_AND_DELETE concerns an
         * update file that is merged into the current map, and any other reply concerns a normal
         * load.
         */
        public AudioCacheLoaderReceiver() {
        }

        /**
         * AudioCacheLoaderReceiver.onReceive()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String strFileName;
            if ("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                if (strFileName != null && strFileName.length() > 0) {
                    // Loaded File Name Result from AudioCacheLoader broadcast
                    boolean mergeAndDismiss = intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.MERGE_AND_DELETE", false);
                    // An update file is merged only when its name differs from currentFilename and
                    // the loader has registered a map under it; otherwise nothing happens and
                    // nothing is broadcast.
                    if (mergeAndDismiss) {
                        // Trying to load an Update File
                        boolean success = false;
                        if ((strFileName != null && strFileName.length() > 0)
                                && !strFileName.equals(currentFilename)) {
                            // Valid map, not current..
                            AudioCacheMap loadedMap = findMap(strFileName);
                            if (loadedMap != null) {
                                // Make Updater Loaded Map the new static map
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = mapListener;
                                    loadedMap.statusListener = itemListener;
                                    // Merge with original loaded map
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        // merge is called on the update's map with the current
                                        // map; then the update's map takes its place and is
                                        // registered under currentFilename, so later lookups of
                                        // that name find the merged result.
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    registerMap(currentFilename, cacheMap);
                                }
                                // Delete the Update File on a Background Thread
                                File file = getFileStreamPath(strFileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // no-op
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // Record that we merged the file
                                markNotFound(AudioCacheService.this, strFileName);
                                success = true;
                                // Its registry entry is removed after the merge, since the same
                                // map now sits under currentFilename.
                                if (strFileName != null && strFileName.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(strFileName);     // Remove update file reference
                                }
                            }
                        }
                        if (success) {
                            // Update merge succeeded
                            lastChangeTime = System.currentTimeMillis();    // Save later
                            broadcastLoaded(strFileName);
                        }
                    } else if (strFileName.equals(currentFilename)) {
                        // Perform Cache Load Operation
                        loadFile(strFileName, true);    // Main Thread
                        if (strFileName.equals(queuedFilename)) {
                            queuedFilename = "";    // just got loaded now.. so.. forget queue
                        }
                        // Marks the freshly loaded state as changed, so the next save writes it.
                        lastChangeTime = System.currentTimeMillis();   // save later
                        broadcastLoaded(strFileName);   // trigger update to observers
                        loadingFilename = "";   // set idle
                    }
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                // Only the load in progress is cancelled; a reply for any other name leaves
                // loadingFilename set.
                if (strFileName != null && strFileName.equals(loadingFilename)) {
                    broadcastCancelled(strFileName);
                    loadingFilename = "";
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                // mergeAndDismiss means an update file was expected but is missing
                boolean mergeAndDismiss = intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.MERGE_AND_DELETE", false);
                // A missing update file is flagged as handled; a missing main file becomes an
                // ERROR broadcast only if it is the load in progress.
                if (mergeAndDismiss) {
                    // Record we are done merging this file.
                    markNotFound(AudioCacheService.this, strFileName);
                } else if (strFileName != null && strFileName.equals(loadingFilename)) {
                    broadcastError();   // Notify observers
                    loadingFilename = "";
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                boolean mergeAndDismiss = intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.MERGE_AND_DELETE", false);
                // errors while merging an update file are ignored
                if (!mergeAndDismiss) {
                    // Initial load operation failed
                    if (strFileName != null && strFileName.equals(loadingFilename)) {
                        // Only failures of the load in progress are broadcast, and the guard is
                        // reset so the same name can be loaded again.
                        broadcastError();   // Notify observers
                        loadingFilename = "";
                    }
                }
            }
        }

    }
    // end AudioCacheLoaderReceiver onReceive() Receiver

    /**
     * AudioCacheUpdaterReceiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives AudioCacheUpdater replies for downloads that finished while another file was
         * current. A SAVED reply triggers autoplay and a DOWNLOADED broadcast. Each reply type
         * releases the key and lowers downloadCount when the key is still pending.
         */
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * AudioCacheUpdaterReceiver.onReceive()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String strUrl, strPath;
            PendingIntent pendingIntent;

            if ("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.KEY");
                if (strUrl != null && strUrl.length() > 0) {
                    strPath = intent.getStringExtra("id.raltedor.sholawatrebana.extra.PATH");
                    if (intent.getBooleanExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // If the key is pending, it is released and the count lowered; either way
                    // DOWNLOADED is broadcast, so listeners hear about the download once.
                    boolean done = isPending(strUrl);
                    if (done) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(strUrl, strPath);
                        downloadCount--;
                        // At zero the service saves pending changes and leaves the foreground, as
                        // the FileDownloader completion paths do.
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(strUrl, strPath);
                    }
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.KEY");
                if (strUrl != null && strUrl.length() > 0) {
                    // A cancelled update sends no broadcast here; it only releases the pending
                    // key.
                    boolean done = isPending(strUrl);
                    if (done) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                strUrl = intent.getStringExtra("id.raltedor.sholawatrebana.extra.KEY");
                if (strUrl != null && strUrl.length() > 0) {
                    // An update error is not re-broadcast; it only releases the pending key and
                    // the foreground count.
                    boolean done = isPending(strUrl);
                    if (done) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * AudioCacheSaverReceiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Registered in onCreate for saver replies; each is handled only when its name matches
         * savingFilename, and each outcome then starts a queued load if one is waiting.
         */
        public AudioCacheSaverReceiver() {
        }

        /**
         * AudioCacheSaverReceiver.onReceive()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String strFileName;

            if ("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                if (strFileName != null && strFileName.equals(savingFilename)) {
                    // Perform Save Operation
                    lastSaveTime = System.currentTimeMillis();  // Done saving
                    Intent saved_intent = new Intent();
                    saved_intent.setAction("id.raltedor.sholawatrebana.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", strFileName);
                    localBroadcastManager.sendBroadcast(saved_intent);
                    // The saving guard is cleared before the queued load starts, so a save
                    // requested by that load is not dropped.
                    savingFilename = "";    // set idle
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load next file (if queued)
                        startLoader(queuedFilename);
                        queuedFilename = "";    // set idle
                    }
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                if (strFileName != null && strFileName.equals(savingFilename)) {
                    // Sends the shared CANCELLED broadcast, the same one a cancelled load sends.
                    broadcastCancelled(strFileName); // back to idle
                    savingFilename = "";    // set idle
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load next file (if queued)
                        startLoader(queuedFilename);
                        queuedFilename = "";    // set idle
                    }
                }
            } else if ("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                strFileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
                if (strFileName != null && strFileName.equals(savingFilename)) {
                    // A failed save sends only the generic error, without the file name.
                    broadcastError();   // back to idle
                    savingFilename = "";    // set idle
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load next file (if queued)
                        startLoader(queuedFilename);
                        queuedFilename = "";    // set idle
                    }
                }
            }
        }

    }
    // end AudioCacheSaverReceiver onReceive() Receiver

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind(Intent) is called when new clients bind
        return true;
    }

    /**
     * Only calls the superclass, so removing the app's task does not stop this service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
