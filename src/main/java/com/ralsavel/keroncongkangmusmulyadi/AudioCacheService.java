/*
 * Keeps one current map of downloaded audio items, tied to a named cache file, and drives separate
 * downloader, loader, saver and updater services through intents. It then reacts to their local
 * broadcasts by updating item states and sending its own AudioCache broadcasts. A download flows
 * from startDownload to FileDownloader, then back through FileDownloaderReceiver. A download meant
 * for another cache file goes on to AudioCacheUpdater and returns through
 * AudioCacheUpdaterReceiver. Maps are handed between services by file name through the static
 * cacheRegistry. activeDownloads and pendingUrls together decide when the foreground notification
 * is dropped and the cache saved. onCreate must run before any handler, because every broadcast
 * goes through the broadcastManager it sets.
 */
package com.ralsavel.keroncongkangmusmulyadi;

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
 * Clients reach the service in two ways: action intents handled in onStartCommand, or the binder
 * from onBind for direct calls. Both act on currentCache, and most public methods fall back to an
 * empty or false result when it is null.
 */
public class AudioCacheService extends Service implements CacheControl
{
    /**
     * Name of the cache file the saver is writing, or empty when none is. Saver broadcasts for any
     * other name are ignored. A second save of the same name is dropped while this is set.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or empty when idle. It is matched against the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts, and it stops a duplicate load of
     * the same name.
     */
    private String loadingFilename;
    /**
     * A cache file waiting to be loaded. Whichever way the running save ends, the saver receiver
     * starts its load; startLoading clears it when that name is loaded.
     */
    private String pendingFilename;
    /**
     * File the current map belongs to, empty until the first selection. It is stamped on download
     * and cancel intents, so the returned broadcasts can be told apart after the cache changes.
     */
    private String currentFilename;
    private NotificationManager notificationManager;
    /**
     * Counts showForegroundNotification calls not yet matched by a finished, cancelled or failed
     * download. Each handler decrements it; when it reaches 0 or below, it is clamped to 0, the
     * cache is saved if changed and foreground mode ends.
     */
    private int activeDownloads;
    /**
     * Built once on first use and reused. The start notification and every progress update share
     * its title, channel and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created in the constructor so it is never null before onCreate; set to null in onDestroy.
     */
    private AudioCacheMap currentCache;

    /**
     * All four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so none is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock time of the last status change, load or merge; compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when startSaving launches the saver and copied to lastSaveTime on SAVED. Example: a save
     * starts at 1000, an item changes at 1500, SAVED arrives at 2000. lastSaveTime becomes 1000,
     * which is below 1500, so the change still counts as unsaved.
     */
    private long savingStartTime;

    /**
     * URIs whose download has been started or reported as running. The set is reset to null when
     * its last entry is removed, so every reader checks for null.
     */
    private Set<String> pendingUrls;

    /**
     * Obtained in onCreate. All broadcasts this service sends or receives go through it, so they
     * stay within the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates or activates. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String from, String to, boolean result)
        {
            if (result)
            {
                broadcastDeleted(from, to);
            }
            else
            {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Static, so entries outlive one service instance. It is created lazily by putCache, so
     * getCache returns null until something has been put.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Both file names start empty, meaning no cache file is selected. The status listener is
     * attached to this map later, in onCreate.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentFilename = "";
        pendingFilename = "";
    }

    /**
     * A null or empty name is ignored. A null value removes the entry, so passing null unregisters
     * a file's map.
     */
    public static void putCache(String filename, AudioCacheMap value)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry != null)
        {
            if (value != null) cacheRegistry.put(filename, value);
            else cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when the name has no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Writes the flag "notfound_" plus the name into the private "AudioCacheService" preferences.
     * mergeAndDeleteCache reads the same key and skips any name flagged here. apply() writes in
     * the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * The saver intent carries only the file name, so the map is published in the registry under
     * that name just before the saver starts. A different name overwrites savingFilename, and
     * broadcasts from the earlier save are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cache);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Makes the map registered for filename the current one. With none registered, an empty map
     * (with withOldStuff, the previous map and its items) becomes current at once and the file is
     * loaded in the background; the loader's LOADED broadcast calls this again. With withOldStuff,
     * items from the previous map are merged into the selected one. Merging a map into itself is
     * skipped.
     */
    private void activateCache(String filename, boolean withOldStuff)
    {
        AudioCacheMap selectedCache = AudioCacheService.getCache(filename);
        if (selectedCache == null)
        {
            // When old items are kept and a map exists, that same map object is registered under
            // the new name rather than copied, so it goes on collecting state until the load
            // finishes.
            if (!withOldStuff || currentCache == null) currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
            // Without this listener, state changes in the new map would set no lastChangeTime and
            // send no STATUS_CHANGE.
            currentCache.statusListener = statusListener;
            AudioCacheService.putCache(filename, currentCache);
            startLoading(filename);
        }
        else
        {
            // Every activated map reports to this service's listeners, whichever code placed it in
            // the registry.
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusListener = statusListener;
            if (withOldStuff && currentCache != null && selectedCache != currentCache)
            {
                selectedCache.mergeFrom(currentCache);
            }
            currentCache = selectedCache;
        }
        // Set in both branches. Later download intents carry this name, and the loader's LOADED
        // handler activates only a name equal to it.
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename only if something changed since the last
     * confirmed save. It runs when the last tracked download ends and on destroy.
     */
    private void saveIfChanged()
    {
        if (!hasUnsavedChanges()) return;
        System.currentTimeMillis();
        startSaving(currentFilename, currentCache);
    }

    /**
     * Sent instead of starting a download when the item's file is already on disk.
     */
    private void broadcastAlreadyInCache(String fileUri, String filePath)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.ALREADY_IN_CACHE";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
        i.putExtra("com.example.musicplayer.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Holds at most one outside listener; setStatusListener replaces it rather than adding a
     * second.
     */
    private CacheControl.StatusListener externalListener;

    /**
     * Every status change in an activated map passes through here. It stamps lastChangeTime, which
     * marks the cache unsaved, broadcasts STATUS_CHANGE with the state name and key, then forwards
     * the change to the outside listener.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState state)
        {
            lastChangeTime = System.currentTimeMillis();

            String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.STATUS_CHANGE";
            Intent i = new Intent();
            i.setAction(broadcastAction);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.example.musicplayer.extra.STATUS", state.name());
            i.putExtra("com.example.musicplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * lastChangeTime moves on every status change and after a load or merge. lastSaveTime moves
     * only when the saver reports SAVED for savingFilename, to the time that save started, so a
     * change made while it ran is still unsaved. Both start at 0, so a fresh service has nothing
     * to save.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes currentCache, whatever map is registered under the given name.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * Every call posts under the same notification id, so concurrent downloads share one
     * notification while each adds to the count.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Because it is a set, adding a URI that is already pending changes nothing.
     */
    private void addPending(String fromUri)
    {
        if (pendingUrls == null) pendingUrls = new ArraySet<String>();
        pendingUrls.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a ServiceBinder built around this instance, through which they call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must come first, because receiver registration and every broadcast below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions the builder's
        // channel id goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // A fresh map replaces a missing map or the shared static AudioCacheMap.emptyCache, so the
        // listener below is never set on that shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.musicplayer.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.musicplayer.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.musicplayer.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.musicplayer.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.musicplayer.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.example.musicplayer.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.musicplayer.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.musicplayer.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in progress, so the first save of any name is accepted.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.musicplayer.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.musicplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.musicplayer.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.musicplayer.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in progress, so the first load of any name is accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.example.musicplayer.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.musicplayer.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.musicplayer.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Because START_NOT_STICKY is returned, the system does not restart this service with a
        // null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.musicplayer.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.musicplayer.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
            // An empty name falls back to currentFilename. If both are empty, startSaving receives
            // an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // Defaults to false, so a plain SAVE_CACHE saves even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.musicplayer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.example.musicplayer.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.example.musicplayer.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.musicplayer.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.musicplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.musicplayer.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and fired when the DOWNLOADED
            // broadcast reports autoplay.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicplayer.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.musicplayer.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before saveIfChanged, so the outcome broadcast of this
        // final save reaches no receiver of this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null)
        {
            // The map may still be in the static registry, so detaching the listeners stops it
            // from calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Null-safe on both the set and the URI; it returns false whenever the set has been reset to
     * null.
     */
    boolean isPending(String fileUri)
    {
        return (pendingUrls != null && fileUri != null && pendingUrls.contains(fileUri));
    }

    /**
     * Returns an empty string when no map exists.
     */
    public String getCacheDirectory()
    {
        if (currentCache != null) return currentCache.getDirectory();
        return "";
    }

    public boolean requestDownload(String fileUri)
    {
        return startDownload(fileUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, without starting a second request, and true
     * when the file is already on disk. Otherwise it needs the network: it starts the download and
     * returns true, or returns false when offline or when the map or URI is missing.
     */
    public boolean startDownload(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fileUri)) return true;
        if (currentCache == null || fileUri == null || fileUri.length() <= 0)
        {
            return false;
        }
        // With overwrite set, this check is skipped. An item whose recorded file no longer exists
        // also falls through to a new download.
        if (!overwrite && currentCache.hasItem(fileUri))
        {
            String filePath = currentCache.getPath(fileUri);
            if (new File(filePath).exists())
            {
                currentCache.setState(fileUri, CacheItem.ItemState.READY);
                broadcastAlreadyInCache(fileUri, filePath);
                return true;
            }
        }
        if (NetworkChecker.isAvailable())
        {
            // The item is marked QUEUED first, then its directory is created and a path is
            // allocated and stored, so TO_PATH below reads the stored path.
            currentCache.setState(fileUri, CacheItem.ItemState.QUEUED);
            new File(currentCache.getDirectory()).mkdirs();
            String filePath = currentCache.allocatePath(fileUri);
            currentCache.setPath(fileUri, filePath);
            Intent startIntent = new Intent(this, FileDownloader.class);
            startIntent.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
            startIntent.putExtra("com.example.musicplayer.extra.TO_PATH", currentCache.getPath(fileUri));
            startIntent.putExtra("com.example.musicplayer.extra.ACCEPT_HEADER", "audio/*");
            startIntent.putExtra("com.example.musicplayer.extra.AUTOPLAY", autoplay);
            // Tells the downloader which cache file this belongs to. The receiver compares it with
            // currentFilename to decide whether the result is for the current map.
            startIntent.putExtra("com.example.musicplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startIntent.putExtra("com.example.musicplayer.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) startIntent.putExtra("com.example.musicplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether the on-disk shortcut above is skipped.
            startIntent.putExtra("com.example.musicplayer.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            startIntent.putStringArrayListExtra("com.example.musicplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raises activeDownloads by one. That is matched by a decrement only when a later
            // DOWNLOADED, CANCELLED or ERROR broadcast finds the URI pending or for the current
            // file.
            showForegroundNotification(notification);
            startService(startIntent);
            // Added after the start, so a repeated request for this URI returns true at the top
            // without starting again.
            addPending(fileUri);
            return true;
        }
        return false;
    }

    /**
     * Acts only on items in the QUEUED or DOWNLOADING state. The result comes back as the
     * downloader's CANCELLED broadcast, which sets the state and releases the foreground count.
     */
    public void cancelDownload(String fileUri)
    {
        if (currentCache == null || fileUri == null || fileUri.length() <= 0) return;
        CacheItem.ItemState itemState = currentCache.getState(fileUri);
        if (itemState != CacheItem.ItemState.QUEUED && itemState != CacheItem.ItemState.DOWNLOADING) return;
        Intent cancelIntent = new Intent(
                "com.example.musicplayer.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class
        );
        cancelIntent.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
        cancelIntent.putExtra("com.example.musicplayer.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.example.musicplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);
    }

    /**
     * Returns false with no map, an empty URI, no network, or an unknown item. It returns true
     * when the item has no path, or once deletion has been scheduled or the state reset. The
     * outcome of an actual deletion arrives later through the callback.
     */
    public boolean deleteCache(final String fileUri)
    {
        if (currentCache == null || fileUri == null || fileUri.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) return false;
        if (!currentCache.hasItem(fileUri)) return false;
        final String filePath = currentCache.getPath(fileUri);
        if (filePath == null || filePath.length() <= 0) return true;
        if (new File(filePath).exists())
        {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    if (result)
                    {
                        // On success the flag is cleared and the state returns to READY before
                        // DELETED is broadcast, so listeners see the updated item.
                        currentCache.setFlag(fileUri, false);
                        currentCache.setState(fileUri, CacheItem.ItemState.READY);
                        broadcastDeleted(fileUri, filePath);
                    }
                    else broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
                }
            });
            fileDeleteTask.execute(filePath);
        }
        else
        {
            // With no file on disk, the item is reset immediately and no DELETED broadcast is
            // sent.
            currentCache.setFlag(fileUri, false);
            currentCache.setState(fileUri, CacheItem.ItemState.READY);
        }
        return true;
    }

    /**
     * Skips empty names, names flagged by markNotFound, and the current file. Otherwise it asks
     * the loader to read the file with MERGE_AND_DELETE set, and the LOADED handler does the merge
     * and deletion.
     */
    public void mergeAndDeleteCache(String filename)
    {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound) return;
        if (filename.equals(currentFilename)) return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        i.putExtra("com.example.musicplayer.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * With no current map, it returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String fileUri)
    {
        if (currentCache != null) return currentCache.getItem(fileUri);
        return CacheItem.empty();
    }

    /**
     * Returns false when no map exists.
     */
    public boolean isDownloaded(String fileUri)
    {
        if (currentCache != null) return currentCache.isDownloaded(fileUri);
        return false;
    }

    public boolean hasItem(String fileUri)
    {
        if (currentCache != null) return currentCache.hasItem(fileUri);
        return false;
    }

    /**
     * Returns an empty string when no map exists, matching getCacheDirectory and getItemName.
     */
    public String getItemPath(String fileUri)
    {
        if (currentCache != null) return currentCache.getPath(fileUri);
        return "";
    }

    public String getItemName(String fileUri)
    {
        if (currentCache != null) return currentCache.getName(fileUri);
        return "";
    }

    /**
     * Like the other setters below, it does nothing when no map exists.
     */
    public void setItemSize(String fileUri, int size)
    {
        if (currentCache != null) currentCache.setSize(fileUri, size);
    }

    public void setItemStateWithSize(String fileUri, int size, CacheItem.ItemState state)
    {
        if (currentCache != null) currentCache.setStateWithSize(fileUri, size, state);
    }

    public void setItemState(String fileUri, CacheItem.ItemState state)
    {
        if (currentCache != null) currentCache.setState(fileUri, state);
    }

    public void setItemFlag(String fileUri, boolean flag)
    {
        if (currentCache != null) currentCache.setFlag(fileUri, flag);
    }

    public void setStatusListener(CacheControl.StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Selecting the current name does nothing. The first selection, when no file is selected yet,
     * keeps the items gathered so far. Otherwise the old map is registered and saved under its old
     * name, and the new file starts without old items. Example: selecting "b" while "a" is current
     * saves "a" and activates "b" alone.
     */
    public void selectCache(String filename)
    {
        if (filename.length() <= 0) return;
        if (currentCache != null)
        {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0)
            {
                activateCache(filename, true);
                return;
            }
            // The old map is registered under its old name so that reselecting it later finds it
            // without a load.
            AudioCacheService.putCache(currentFilename, currentCache);
            saveCache(currentFilename);
        }
        activateCache(filename, false);
    }

    /**
     * The intent carries only the name. Only a LOADED broadcast for a name still equal to
     * currentFilename activates the result.
     */
    final void startLoading(String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(i);
        // A waiting load of this same name is now under way, so it must not be started again after
        // the next save.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Used for both saver and loader cancellations; the file name is the only extra.
     */
    final void broadcastCancelled(String filename)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.CANCELLED";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * FILE carries either an item URI or a cache file name, depending on the caller.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.ERROR";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.musicplayer.extra.FILE", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries no message and an empty FILE, for failures that have no detail.
     */
    final void broadcastError()
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.ERROR";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fileUri, String filePath)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.DELETED";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
        i.putExtra("com.example.musicplayer.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fileUri, String filePath)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.DOWNLOADED";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
        i.putExtra("com.example.musicplayer.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.LOADED";
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * forCurrent is true when the broadcast's cache file name equals currentFilename. Without it,
     * each action still updates currentCache when the map reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.musicplayer.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = false;
            if (filename != null && filename.equals(currentFilename)) forCurrent = true;
            if ("com.example.musicplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (forCurrent || currentCache.isDownloaded(fileUri))
                {
                    String filePath = intent.getStringExtra("com.example.musicplayer.extra.TO_PATH");
                    currentCache.setState(fileUri, CacheItem.ItemState.DOWNLOADING);
                    // Marks the URI pending, so the later DOWNLOADED, CANCELLED or ERROR broadcast
                    // takes it back out of activeDownloads.
                    addPending(fileUri);
                    String broadcastAction = "com.example.musicplayer.AudioCache.broadcast.DOWNLOADING";
                    Intent i = new Intent();
                    i.setAction(broadcastAction);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.musicplayer.extra.FROM_URI", fileUri);
                    i.putExtra("com.example.musicplayer.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if ("com.example.musicplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (forCurrent || currentCache.isDownloaded(fileUri))
                {
                    String filePath = intent.getStringExtra("com.example.musicplayer.extra.TO_PATH");
                    // The flag is set before the state changes, so STATUS_CHANGE listeners already
                    // see the item flagged.
                    currentCache.setFlag(fileUri, true);
                    currentCache.setState(fileUri, CacheItem.ItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.musicplayer.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.musicplayer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // Computed before the URI is removed from the set; after removal, isPending
                    // would always return false.
                    boolean isPending = (forCurrent || isPending(fileUri));
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fileUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fileUri, filePath);
                    // Only downloads counted by showForegroundNotification or this file decrement
                    // the count. Reaching zero saves the cache and removes the notification
                    // through stopForeground(true).
                    if (isPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!forCurrent)
                {
                    // the download belongs to another cache file, so let the updater record it there
                    final String filePath = intent.getStringExtra("com.example.musicplayer.extra.TO_PATH");
                    // Every value is required, because the updater needs the file name, key and
                    // path to record the item.
                    if (filename != null && !filename.isEmpty() && fileUri != null && !fileUri.isEmpty() && filePath != null && !filePath.isEmpty())
                    {
                        Intent setIntent = new Intent(
                                "com.example.musicplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        // All downloader extras, including autoplay and its PendingIntent, are
                        // copied first, and the updater-specific ones are then set on top.
                        if (intent != null) setIntent.putExtras(intent.getExtras());
                        setIntent.putExtra("com.example.musicplayer.extra.AUDIO_CACHE_FILENAME", filename);
                        setIntent.putExtra("com.example.musicplayer.extra.KEY", fileUri);
                        setIntent.putExtra("com.example.musicplayer.extra.PATH", filePath);
                        // The updater's outcome returns as an AudioCacheUpdater broadcast, handled
                        // by AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                    }
                }
            }
            else if ("com.example.musicplayer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (forCurrent || currentCache.isDownloaded(fileUri))
                {
                    // Both values default to 0, and total 0 with progress 0 yields an empty bar.
                    long progress = intent.getLongExtra("com.example.musicplayer.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.musicplayer.extra.TOTAL_BYTES", 0);
                    String filePath = "";
                    // Only the last path segment is shown. Example: "/cache/x.mp3" becomes
                    // "x.mp3". A backslash is searched only when no slash is found.
                    String intentPath = intent.getStringExtra("com.example.musicplayer.extra.TO_PATH");
                    if (intentPath != null)
                    {
                        filePath = intentPath;
                        int lastSlashPos = filePath.lastIndexOf('/');
                        if (lastSlashPos < 0) lastSlashPos = filePath.lastIndexOf('\\');
                        if (lastSlashPos >= 0) filePath = filePath.substring(lastSlashPos + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.musicplayer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (forCurrent || currentCache.isDownloaded(fileUri))
                {
                    // No broadcast of its own is sent; listeners learn of the cancellation through
                    // the status listener's STATUS_CHANGE.
                    currentCache.setState(fileUri, CacheItem.ItemState.CANCELLED);
                    if (forCurrent || isPending(fileUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.musicplayer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (forCurrent || currentCache.isDownloaded(fileUri))
                {
                    // The ERROR state is set first, then the downloader's message is rebroadcast
                    // when present, otherwise a bare error.
                    currentCache.setState(fileUri, CacheItem.ItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(fileUri, errorMessage);
                    }
                    else broadcastError();
                    if (forCurrent || isPending(fileUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores outcomes for any name other than savingFilename. Each accepted outcome clears
     * savingFilename and then starts the waiting load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.musicplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // The start time is recorded, not the arrival time; see savingStartTime.
                    lastSaveTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.example.musicplayer.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.musicplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.musicplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded into a non-current cache file. Outcomes for URIs not
     * pending here change no count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.musicplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) return;
                String filePath = intent.getStringExtra("com.example.musicplayer.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.musicplayer.extra.AUTOPLAY", false);
                // Autoplay is fired here for downloads that went through the updater; the
                // PendingIntent arrived in the extras copied from the downloader broadcast.
                if (autoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.musicplayer.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }
                }
                if (isPending(fileUri))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fileUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    // DOWNLOADED is sent whether or not the URI was pending; only the count
                    // handling differs.
                    broadcastDownloaded(fileUri, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(fileUri, filePath);
                }
            }
            else if ("com.example.musicplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (isPending(fileUri))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fileUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.musicplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("com.example.musicplayer.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) return;
                if (isPending(fileUri))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fileUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads of the current file and merge-and-delete loads of older files. Other
     * broadcasts are ignored unless their names match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.musicplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicplayer.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, the map loaded for the old file absorbs currentCache and
                // then becomes current under currentFilename. The old file is then deleted,
                // flagged not found, and removed from the registry.
                if (mergeAndDelete)
                {
                    boolean result = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        AudioCacheMap map = AudioCacheService.getCache(filename);
                        if (map != null)
                        {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != currentCache && currentCache != null)
                            {
                                map.mergeFrom(currentCache);
                            }
                            currentCache = map;
                            // The merged map replaces whatever was registered under the current
                            // name, so later lookups return it.
                            AudioCacheService.putCache(currentFilename, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the old cache file is deleted from.
                            File fileToDelete = getFileStreamPath(filename);
                            final String fileToDeletePath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists())
                            {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onResult(boolean result)
                                    {
                                    }
                                });
                                fileDeleteTask.execute(fileToDeletePath);
                            }
                            // The flag is set even when the file was already gone, so
                            // mergeAndDeleteCache never requests this name again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null)
                            {
                                cacheRegistry.remove(filename);
                            }
                            result = true;
                        }
                    }
                    if (result)
                    {
                        // Marks the merged map unsaved, so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename))
                {
                    // If the loader left a different map registered under this name, items
                    // gathered meanwhile in currentCache are merged into it. If the registry still
                    // holds currentCache itself, the merge is skipped.
                    activateCache(filename, true);
                    if (filename.equals(pendingFilename)) pendingFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last, so another load of this name can be started afterwards.
                    loadingFilename = "";
                }
            }
            else if ("com.example.musicplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.musicplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicplayer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // During merge-and-delete, a missing file is flagged only, so no error is
                    // broadcast and later merges skip it.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.musicplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicplayer.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped silently.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
