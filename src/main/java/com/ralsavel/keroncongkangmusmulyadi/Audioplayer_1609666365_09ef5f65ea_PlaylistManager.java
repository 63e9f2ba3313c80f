/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader. EXPAND builds a larger playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist back to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static status queries can answer from any ContextWrapper without
 * reaching the service. Results go out as in-process LocalBroadcastManager intents. A loaded or
 * expanded playlist is kept in a static field that other components read, and a CANCEL intent is
 * acted on in onStartCommand so it can reach the job already running.
 */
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

public class Audioplayer_1609666365_09ef5f65ea_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus. The worker reads it to fill the STATUS extra of error and
     * not-loaded broadcasts, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps; volatile
     * so the worker sees the write without locking.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the job in progress are volatile because onStartCommand and
     * onDestroy run on the main thread and cancel whatever the worker has stored here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Playlist shared across service instances and with other components through the static
     * accessors. It is replaced after each successful LOAD or EXPAND, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1609666365_09ef5f65ea_PlaylistManager() {
        super("Audioplayer_1609666365_09ef5f65ea_PlaylistManager");
    }
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, or finds the file
     * stale, missing or unreadable. Those cases set FRESH, STALE, NOT_FOUND or ERROR_LOADING; on
     * cancellation or a reported failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
        // Stored in the field before loading starts so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        final Playlist playlist;
        if (this.loader != null) {
            try {
                // The clock is read before the load, so the time the load itself takes is not
                // counted in the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled load falls through to return null without touching the status; the
                // caller then sees the cancellation and reports CANCELLED_LOADING.
                if (!this.loader.isCancelled()) {
                    if (this.loader.hasFailed()) {
                        return null;
                    }
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two days
                    // old, age is 172,800,000, which exceeds the maximum and yields STALE; a
                    // maximum of 0, as createLoadIntent sets, turns the check off.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects files older than it or dated in the future
                    if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Writes the playlist through a new loader built around it. A null playlist or a null or empty
     * name fails at once with ERROR_SAVING. Otherwise the status moves from SAVING to SAVED with a
     * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field; onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(fileName, null);
        }
    }
    
    /**
     * Builds a LOAD intent for this service. Its maximum age of 0 disables the staleness check,
     * whereas an intent without that extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.LOAD", null, context, Audioplayer_1609666365_09ef5f65ea_PlaylistManager.class);
        intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * The stored string must be a PlaylistStatus name; otherwise valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager", Context.MODE_PRIVATE);
        // When STATUS has never been written, UNKNOWN is returned without parsing anything.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    /**
     * EXPANDING counts as loading too, so callers treat an expansion in progress like a load.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a file write is under way, or while an expansion is running that may be followed
     * by one through SAVE_AFTER_EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Common start of every action and broadcast name used here; the extras use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.";
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        // Same preferences file that getStatus reads. commit writes synchronously, so the new
        // status is stored before the worker goes on to broadcast.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here so the in-memory field and the persisted copy stay
     * equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void sendSavedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is set before the
        // send methods use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, except while saving,
        // since the same loader field then holds the save job.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoading reports true for the whole read.
            if ("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day maximum age from
                // AlarmManager.INTERVAL_DAY.
                final long maxAgeMillisec = intent.getLongExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisec);
                // Any of the three cancellation signals turns the outcome into CANCELLED_LOADING,
                // even when a playlist was returned.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(fileName, null);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING still, when the loader reported failure.
                    notLoadedIntent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works only on the playlist that a previous LOAD or setCurrentPlaylist
                // left in the shared field.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Each of the four ids defaults to 0 when absent. Each must name a string-array
                // resource, since getStringArray throws Resources.NotFoundException for an id it
                // cannot find.
                final int filesResId = intent.getIntExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name. A null name still passes this test,
                // and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, then
                        // copies its description, cover art, author and category before tracks
                        // from the four arrays are added.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.coverArt = currentPlaylist.coverArt;
                            this.expander.author = currentPlaylist.author;
                            this.expander.category = currentPlaylist.category;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that lands during addTracks or build marks the expander cancelled, and
                // the built playlist is then discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the shared field is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion first; savePlaylist then moves the status on to SAVED or
                        // ERROR_SAVING with its own broadcast.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
            }
            else if ("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared playlist. savePlaylist sets SAVING again after its
                // checks, or ERROR_SAVING when there is no playlist or no name.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1609666365_09ef5f65ea_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.FILENAME"));
            }
            else {
                // CANCEL needs no work here, because onStartCommand already acted on it before
                // queuing.
                if ("com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.CANCEL".equals(action)) {
                    return;
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so cancellation reaches a job the worker is still running. The
        // intent is still passed to super and queued, where onHandleIntent ignores it.
        if (intent != null && "com.ralsavel.keroncongkangmusmulyadi.Audioplayer_1609666365_09ef5f65ea.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
