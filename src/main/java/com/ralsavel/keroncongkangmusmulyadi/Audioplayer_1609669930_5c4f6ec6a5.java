/*
 * Lists the playlist's tracks, lets each row's button download, cancel or delete the track's cache
 * entry through AudioCacheService, and shows a track's tags in a dialog. onCreate registers local
 * receivers, starts and binds the cache service and asks the playlist manager to load the playlist
 * file; if the load fails, the base playlist is expanded from resource arrays instead. Binding
 * yields a CacheControl that the adapter asks for each row's label, and cache status changes just
 * redraw the list. For track info, showTrackInfo shows progress dialog 3 and starts a
 * TrackInfoLoader, whose listener sends the result to one of three handlers. Those handlers fill
 * the info fields that onCreateDialog reads to build dialog 2, or show a toast on failure.
 */
package com.ralsavel.keroncongkangmusmulyadi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The start: lists the playlist's tracks, downloads them into the audio cache and shows their
 * info.
 */
public class Audioplayer_1609669930_5c4f6ec6a5 extends AppCompatActivity
{
    /**
     * Prefix for the extras of the expand intent sent to the playlist manager; intents to
     * AudioCacheService use CACHE_EXTRA instead.
     */
    private static final String PLAYLIST_EXTRA = "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.";
    private static final String CACHE_EXTRA = "com.example.musicplayer.extra.";
    /**
     * Id of the single options menu item, checked in onOptionsItemSelected.
     */
    private static final int MENU_SETTINGS = 1;

    /**
     * Latest loader message whose code was -3 or -1. showTrackInfo clears it for each new track,
     * and applyStatusMessage copies it into infoComment when set.
     */
    String statusMessage;
    /**
     * The info fields are written by the result handlers before showDialog(2), and read by
     * onCreateDialog when it builds that dialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Stays false until a handler has filled the fields; dialog 2 is built only once it is true.
     */
    boolean infoLoaded;

    /**
     * The running loader, if any; stopTrackInfoLoader cancels it before a new one starts and when
     * the activity is destroyed.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Null until the service connects and after it disconnects; actionText and showTrackInfo test
     * for null before using it.
     */
    private CacheControl cacheControl;
    /**
     * Backs the adapter, so an adapter position indexes this list; showPlaylist replaces its
     * contents.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service's binder is expected to be a ServiceBinder whose service is a
            // CacheControl.
            cacheControl = (CacheControl)((ServiceBinder<?>)binder).getService();
            // Lets cache status changes redraw the rows; onDestroy sets the listener back to null.
            cacheControl.setStatusListener(statusListener);
            cacheControl.selectCache(getString(R.string.audio_cache_file));
            // Labels drawn before the connection fell back to Download because cacheControl was
            // null, so they are recomputed now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Labels computed from now on fall back to Download until a new connection.
            cacheControl = null;
        }
    };

    private final CacheControl.StatusListener statusListener = new CacheControl.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState state)
        {
            // The whole list is redrawn because this method has no mapping from a changed key to
            // its row.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows the playlist once it is loaded or expanded; when it can't be loaded, the base
     * playlist is expanded from res and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A failed load leads to expanding the base playlist; LOADED and EXPANDED both show
            // the manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) expandPlaylist();
            else showPlaylist(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getCurrentPlaylist());
        }
    };

    /**
     * Shows the cache's state again once its index is loaded, which may end after the playlist's load.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Redraws so that each row's label reflects the loaded cache.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView list = findViewById(R.id.tracks);
        // A grid of one column, so each track takes a full row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        // The playlist actions are built on the manager's own prefix, so they match whatever
        // prefix it uses.
        String broadcast = Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        // An intent filter matches only when it lists every category the broadcast carries, and
        // the senders add CATEGORY_DEFAULT, so without this line no broadcast would arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        IntentFilter cacheFilter = new IntentFilter("com.example.musicplayer.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);

        // The receivers are registered before these calls so that no early result is missed.
        // Starting the service as well as binding it keeps it alive even after unbindService in
        // onDestroy.
        startService(new Intent("com.example.musicplayer.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Loads the same file that expandPlaylist later names for saving.
        startService(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        if (cacheControl != null) cacheControl.setStatusListener(null);
        unbindService(connection);
        stopTrackInfoLoader(this);
        super.onDestroy();
    }

    private void expandPlaylist()
    {
        // The base playlist holds only the header fields from resources; it is made current before
        // the expand request, which fills in the tracks.
        Playlist base = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        base.description = getString(R.string.playlist_description);
        base.author = getString(R.string.playlist_author);
        base.category = getString(R.string.playlist_category);
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(base);
        Intent intent = new Intent(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.class);
        // Four parallel resource arrays are passed by id, one per track field.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file));
        // With FILENAME set to the loaded file's name, the expanded playlist is saved where the
        // next launch's load will look.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist)
    {
        // Null when the manager has no current playlist; the list is left as it is.
        if (playlist == null) return;
        // Clearing first keeps repeated LOADED or EXPANDED broadcasts from duplicating rows.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * Download, Cancel or Delete, following the state of the track's cache item.
     */
    private int actionText(String uri)
    {
        // The checks run in priority order. A downloaded item gets Delete whatever its state, an
        // item that is QUEUED or DOWNLOADING but not downloaded gets Cancel, and any other item
        // gets Download.
        if (cacheControl == null) return R.string.download;
        if (cacheControl.isDownloaded(uri)) return R.string.delete;
        CacheItem.ItemState state = cacheControl.getItem(uri).state;
        if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) return R.string.cancel;
        return R.string.download;
    }

    private void onTrackAction(String uri)
    {
        // The action is worked out again from the current cache state instead of the button's
        // text, so a row drawn before a state change still does the right thing.
        int action = actionText(uri);
        if (action == R.string.cancel)
        {
            // cacheControl is not null here, because actionText returns cancel only after its null
            // check has passed.
            cacheControl.cancelDownload(uri);
        }
        else if (action == R.string.delete)
        {
            startService(new Intent("com.example.musicplayer.AudioCache.action.DELETE", null, this, AudioCacheService.class)
                    .putExtra(CACHE_EXTRA + "FROM_URI", uri));
        }
        else
        {
            // The overwrite setting defaults to false when the user never set it.
            boolean overwrite = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overwrite", false);
            startService(new Intent("com.example.musicplayer.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                    .putExtra(CACHE_EXTRA + "FROM_URI", uri)
                    .putExtra(CACHE_EXTRA + "OVERWRITE", overwrite));
        }
    }

    /**
     * Shows dialog 3 while the tags of the cached file, or else of the track's location, are read.
     */
    private void showTrackInfo(AudioItem item)
    {
        // Cancels any earlier lookup so that its late result cannot replace the dialog for this
        // track.
        stopTrackInfoLoader(this);
        // Cleared so that a message from the previous track cannot end up in this track's comment.
        statusMessage = null;
        showDialog(3);
        String source = item.location;
        // A downloaded track is read from its cached file, for example its path under the audio
        // folder; any other track is read from its location.
        if (cacheControl != null && cacheControl.isDownloaded(item.location)) source = cacheControl.getItemPath(item.location);
        trackInfoLoader = new TrackInfoLoader(this, source, new TrackInfoListener(this, item));
        trackInfoLoader.start();
    }

    /**
     * Hands the loader's result on: the tags, the track without tags, or the failure.
     */
    static void handleTrackInfo(Audioplayer_1609669930_5c4f6ec6a5 activity, AudioItem item, TrackInfo info)
    {
        // A null result means failure. A result with metadata shows the tags, and any other result
        // shows the track with blank tag fields.
        if (info == null) new ShowTrackInfoFailure(activity).run();
        else if (info.metadata != null) new ShowTrackTags(activity, item).onMetadata(info.metadata);
        else new ShowTrackWithoutTags(activity, item).run();
    }

    /**
     * Puts the kept status message, if any, into the info dialog's comment.
     */
    static void applyStatusMessage(Audioplayer_1609669930_5c4f6ec6a5 activity)
    {
        // This runs after the handlers blank infoComment, so a kept message replaces the blank
        // comment and an empty comment otherwise stays blank.
        if (activity.statusMessage != null) activity.infoComment = activity.statusMessage;
    }

    static void stopTrackInfoLoader(Audioplayer_1609669930_5c4f6ec6a5 activity)
    {
        // Safe to call when no loader runs; the field is nulled in either case.
        if (activity.trackInfoLoader != null) activity.trackInfoLoader.cancel();
        activity.trackInfoLoader = null;
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it again from the fields.
     */
    static void removeInfoDialog(Audioplayer_1609669930_5c4f6ec6a5 activity)
    {
        // showDialog reuses a dialog once built and does not call onCreateDialog again, so without
        // this the first track's text would appear for every later track.
        activity.removeDialog(2);
    }

    /**
     * Passes track info on to the activity and keeps only selected status messages.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener
    {
        final Audioplayer_1609669930_5c4f6ec6a5 outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo result) {
            // Forwards the result unchanged; handleTrackInfo chooses what the user sees.
            handleTrackInfo(this.outer, this.item,
                    result);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only codes -3 and -1 replace the activity's status message; every other code is ignored.
            if (code == -3 || code == -1) {
                this.outer.statusMessage = message;
            }
        }
    }

    /**
     * Fills the activity's info fields from the metadata and swaps dialog 3 for dialog 2.
     */
    static final class ShowTrackTags implements MetadataCallback
    {
        final Audioplayer_1609669930_5c4f6ec6a5 outer;
        final AudioItem item;

        ShowTrackTags(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadata(final Metadata metadata) {
            // The progress dialog is removed and the loader stopped before dialog 2 appears.
            this.outer.removeDialog(3);
            stopTrackInfoLoader(this.outer);
            this.outer.infoTitle = this.item.title;
            // Without metadata the fields are blanked, so the dialog never shows values left from an
            // earlier track.
            if (metadata != null) {
                this.outer.infoArtist = metadata.artist;
                this.outer.infoAlbum = metadata.album;
                this.outer.infoYear = metadata.year;
            }
            else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            // The comment starts blank; applyStatusMessage may fill it next.
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            applyStatusMessage(this.outer);
            // infoLoaded is set before showDialog, so the dialog is built from the fields just filled.
            this.outer.infoLoaded = true;
            // Removed only after the fields are set, so that showDialog(2) rebuilds the dialog
            // with this track's values.
            removeInfoDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Fallback when no metadata is fetched: shows dialog 2 with only title and location, other fields
     * blank.
     */
    static final class ShowTrackWithoutTags implements Runnable
    {
        final Audioplayer_1609669930_5c4f6ec6a5 outer;
        final AudioItem item;

        ShowTrackWithoutTags(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            stopTrackInfoLoader(this.outer);
            // The old info dialog is dropped first, so showDialog(2) below builds a new one.
            removeInfoDialog(this.outer);
            // Every field is reset so nothing from a previous track remains.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            applyStatusMessage(this.outer);
            this.outer.infoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Failure path: dialog 3 is dismissed and a toast is shown instead of the info dialog.
     */
    static final class ShowTrackInfoFailure implements Runnable
    {
        final Audioplayer_1609669930_5c4f6ec6a5 outer;

        ShowTrackInfoFailure(Audioplayer_1609669930_5c4f6ec6a5 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The failure message replaces the info dialog; the info fields keep their earlier
            // values.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is an indeterminate spinner shown while the tags load.
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Builds dialog 2 only when infoLoaded is true; any other id goes to the default handling.
        if (id == 2 && infoLoaded)
        {
            // One labelled line per field, in the form label, colon, value, with label text from
            // resources; a null field appears as "null".
            String message = getString(R.string.info_artist) + ": " + infoArtist
                    + "\n" + getString(R.string.info_album) + ": " + infoAlbum
                    + "\n" + getString(R.string.info_year) + ": " + infoYear
                    + "\n" + getString(R.string.info_comment) + ": " + infoComment
                    + "\n" + getString(R.string.info_location) + ": " + infoLocation;
            // The OK button has no listener and only dismisses the dialog.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the settings item is handled here; other items go to the default handling.
        if (item.getItemId() != MENU_SETTINGS) return super.onOptionsItemSelected(item);
        // Adding to the back stack lets Back remove the settings and return to the list.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * The app's settings, laid over the track list.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            // The activity's list stays in the same content container under the fragment, so an
            // opaque background keeps it from showing through.
            view.setBackgroundColor(Color.WHITE);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView title;
        final Button action;
        final Button info;

        TrackHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.track_title);
            action = row.findViewById(R.id.track_action);
            info = row.findViewById(R.id.track_info);
            // Both buttons share this listener, and onClick tells them apart.
            action.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAdapterPosition();
            // The position is NO_POSITION while the rows are being rebound after a data change;
            // such a click is ignored instead of indexing tracks with it.
            if (position == RecyclerView.NO_POSITION) return;
            AudioItem item = tracks.get(position);
            // The info button opens the tag dialog; any other view, which here is the action
            // button, runs the track's cache action.
            if (view == info) showTrackInfo(item);
            else onTrackAction(item.location);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The row is inflated with attachToRoot set to false because RecyclerView adds the row
            // to the parent itself.
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The label is computed again on every bind, so each notifyDataSetChanged call brings
            // all rows up to date.
            holder.action.setText(actionText(item.location));
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
