package com.ralsavel.keroncongkangmusmulyadi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, saving and expanding in a background
 * service.
 * <p/>
 * Results are reported as local broadcasts; listen for them with
 * appropriate intent filters. The current status is also kept in the
 * SharedPreferences so that other classes can query it.
 */
public class Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager extends IntentService {
    /**
     * The default actions to perform.
     */
    private static final String ACTION_LOAD =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.action.CANCEL";
    /**
     * Intent extras for the actions.
     */
    private static final String EXTRA_FILENAME =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extras of the broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * SharedPreferences names for saving the above information to and
     * restoring it from Android's SharedPreferences framework, for use in
     * other classes.
     */
    protected static final String PREFS_KEY =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_KEY + ".";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Playlist shared between the Activity and
     * the PlaylistManager.
     */
    private static Playlist currentPlaylist = null;
    private static final String ACTION_PLAYLIST_SAVED =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            "com.example.keroncongkangmusmulyadi.Audioplayer_1609669930_5c4f6ec6a5.PlaylistManager.broadcast.ERROR";
    /**
     * The current actual status of the PlaylistManager that we can use
     * in other classes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reference to the loader used for reading and writing playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Reference to the current playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Default flag to check if the entire intent service has been
     * cancelled by the user.
     */
    private volatile boolean cancelled;
    /*
     * Reference to the local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager() {
        super("Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context Calling context
     * @param file    Filename to load
     * @return Intent to pass to context.startService()
     */
    static Intent createLoadIntent(Context context, String file) {
        // This is an explicit intent for this service, so only this class receives it, whatever
        // the action string says.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 turns the age check in loadPlaylist off; if this extra were left out,
        // onHandleIntent would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist, check its age, and
     * return it.
     *
     * @param file           to load
     * @param maxAgeMillisec maximum file age, not checked if not positive
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisec) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // The time is taken before load() runs, so the time spent reading the file does not
            // count toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, file);
            // A cancelled or failed load throws nothing and returns null. In that case the status
            // stays at the LOADING set by onHandleIntent.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A negative age means the file's timestamp is later than the start of the load.
                // When a limit is set, this counts as stale, just like an old file. Example: with
                // a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the status
                // becomes STALE and the result is null.
                if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                    updateStatus(PlaylistStatus.STALE);
                    return p;
                }
                p = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists, and before onHandleIntent makes
                // the playlist current and broadcasts it.
                AudioService.onPlaylistLoaded(p);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Read the status from SharedPreferences.
     *
     * @param wrap Context
     * @return PlaylistStatus representing the current status
     */
    static PlaylistStatus readStatus(ContextWrapper wrap) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = wrap.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        // If no status has been written yet, the result is UNKNOWN.
        if (p != null && p.contains(PREFS_STATUS)) {
            // saveStatus stores name(), so valueOf maps the value back. Any string that is not a
            // constant name makes valueOf throw IllegalArgumentException.
            s = PlaylistStatus.valueOf(p.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Returns the prefix used by this class for SharedPreferences and
     * some other variable namings.
     *
     * @return prefix
     */
    public static String getActionPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Sets the current playlist, shared statically with the other
     * components of the app.
     *
     * @param p Playlist being managed
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves a playlist on PlaylistManager's background thread.
     *
     * @param p        playlist
     * @param fileName file name to save as
     */
    private void savePlaylist(Playlist p, String fileName) {
        // A null playlist, or a null or empty file name, fails before any file is touched. The
        // error broadcast carries the file name only when it is non-null.
        boolean fail = (p == null || fileName == null || "".equals(fileName));
        if (fail) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader running, so a save in
            // progress is not cut off.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so receivers that call readStatus see the
                // final state.
                updateStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
    }

    /**
     * Sets the current status and writes it to the SharedPreferences
     * framework. Should be used everywhere.
     *
     * @param s New status to use
     */
    private void updateStatus(PlaylistStatus s) {
        // The field is set first because the broadcasts read it. Callers must call updateStatus
        // before sending a broadcast so the right status goes out.
        this.status = s;
        saveStatus(PREFS_STATUS, s);
    }

    /**
     * Sends a broadcast with the file name that was saved.
     *
     * @param fileName file name that was saved to
     */
    private void sendPlaylistSavedBroadcast(String fileName) {
        /*
         * Broadcast that the saving is complete.
         */
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the given status in the SharedPreferences framework.
     *
     * @param key    String key for the preference value
     * @param status new PlaylistStatus
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_KEY,
                MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so other components that call readStatus see the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        /*
         * Broadcast the failure together with the current status.
         */
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent here is whatever updateStatus last set; every caller sets the error
        // status before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether a Playlist is being expanded/parsed.
     *
     * @param wrap ContextWrapper, Activity or Service
     * @return true if status is EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper wrap) {
        // This reads the stored preference, not the field, so it works from any component and
        // still shows the last value after this service has been destroyed.
        PlaylistStatus s = readStatus(wrap);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a Playlist is being loaded or expanded.
     *
     * @param wrap ContextWrapper, Activity or Service
     * @return true if status is LOADING or EXPANDING, false otherwise
     */
    static boolean isLoading(ContextWrapper wrap) {
        PlaylistStatus s = readStatus(wrap);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a Playlist is saving or expanding,
     * since one is contingent to the other
     *
     * @param wrap ContextWrapper, Activity or Service
     * @return true if status is SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper wrap) {
        PlaylistStatus s = readStatus(wrap);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled on destroy, but a save is left alone. The expander is cancelled
        // regardless of the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so the status goes from
                // LOADING to ERROR_LOADING when the name is null or empty.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent always passes 0, which
                // means no limit.
                final long maxAgeMilliSec = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMilliSec);
                    // The cancelled flag and the cancel calls come from onStartCommand on the main
                    // thread while this worker thread runs; that is why these fields are volatile.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else {
                        if (p != null) {
                            /*
                             * Broadcast that the loading is complete.
                             */
                            Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_PLAYLIST_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(p);
                            brIntent.putExtra(EXTRA_FILENAME, fileName);
                            brIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(brIntent);
                        } else {
                            /*
                             * Broadcast that the loading failed.
                             */
                            Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            brIntent.putExtra(EXTRA_STATUS, status.name());
                            brIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(brIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // Each resource id defaults to 0 when its extra is missing. 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check. In that case savePlaylist rejects it and
                    // sets ERROR_SAVING after the expansion has finished.
                    boolean saveAfter = !"".equals(fileName)
                            &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.id);
                        expanded = null;
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = p.description;
                                expander.coverArt = p.coverArt;
                                expander.author = p.author;
                                expander.category = p.category;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expanded = expander.addTracks(files, titles, descs, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Cancellation is checked after build(), so a cancel that arrives during
                    // addTracks wins over a result that was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before currentPlaylist is
                        // replaced with it below.
                        AudioService.onPlaylistExpanded(expanded);
                        /*
                         * Broadcast that the expansion is complete.
                         */
                        Intent brIntent = new Intent();
                        brIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        brIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(brIntent);
                        // The save runs on this same worker thread after the expanded broadcast.
                        // The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the
                // cancel reaches work that is already running in onHandleIntent. Nothing in this
                // class resets the flag, so it stays set for the rest of this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no id stops the service even if intents are still queued.
                // onDestroy then cancels whatever is running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
