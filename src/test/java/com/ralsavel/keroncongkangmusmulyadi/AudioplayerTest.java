/*
 * Checks the player screen end to end under Robolectric: startup fills the track list from
 * resources and writes playlist.json, Download fetches a track from a local HTTP server, rows
 * follow a cache index that loads late, the info button shows tags or a toast, tablets get more
 * columns in landscape, and the settings' overwrite preference travels with the download request.
 * Each test resets the static playlist and audio cache in setUp, then calls start() and uses
 * host.runUntil to wait for background work to show on screen.
 */
package com.ralsavel.keroncongkangmusmulyadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerTest
{
    /**
     * Points at the same host and port that the download test's server binds, so the first row's
     * download reaches it.
     */
    private static final String TRACK = "http://localhost:8000/track1.mp3";
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        // The cache and the current playlist are static, so both are cleared here; otherwise one
        // test's cached tracks or loaded playlist would carry into the next.
        AudioCacheService.putCache("audio_cache.json", null);
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
    }

    private Audioplayer_1609669930_5c4f6ec6a5 start() throws Exception
    {
        Audioplayer_1609669930_5c4f6ec6a5 activity = Robolectric.buildActivity(Audioplayer_1609669930_5c4f6ec6a5.class).setup().get();
        // Three rows is the number of tracks in the resource playlist; waiting for them means
        // row() can find every holder.
        host.runUntil(() -> list(activity).getChildCount() == 3);
        return activity;
    }

    private static RecyclerView list(Audioplayer_1609669930_5c4f6ec6a5 activity)
    {
        return (RecyclerView)activity.findViewById(R.id.tracks);
    }

    /**
     * Only works for rows already laid out; start() waits for all three.
     */
    private static TextView row(Audioplayer_1609669930_5c4f6ec6a5 activity, int position, int id)
    {
        return (TextView)list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void startExpandsThePlaylistFromResThenLoadsItsFile() throws Exception
    {
        Audioplayer_1609669930_5c4f6ec6a5 activity = start();
        assertEquals("Track One", row(activity, 0, R.id.track_title).getText().toString());
        assertEquals("Track Three", row(activity, 2, R.id.track_title).getText().toString());
        assertEquals("Download", row(activity, 0, R.id.track_action).getText().toString());
        // Expanding from resources ends with the playlist saved to this file.
        host.runUntil(() -> host.app.getFileStreamPath("playlist.json").exists());

        // Clearing the in-memory playlist makes the second start read playlist.json instead of
        // expanding again, which should leave the status FRESH.
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.readStatus(activity));
    }

    @Test
    public void downloadFetchesTheTrackAndTurnsTheButtonToDelete() throws Exception
    {
        byte[] track = "not really an mp3, but bytes all the same".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent up front so the response body is exactly the track's bytes.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(track);
            }
        });
        server.start();
        try
        {
            Audioplayer_1609669930_5c4f6ec6a5 activity = start();
            row(activity, 0, R.id.track_action).performClick();
            host.runUntil(() -> "Delete".equals(row(activity, 0, R.id.track_action).getText().toString()));
            assertArrayEquals(track, Files.readAllBytes(Paths.get(host.cache.getItemPath(TRACK))));
        }
        finally
        {
            // Frees port 8000 even when an assertion fails, so other tests can bind it.
            server.stop(0);
        }
    }

    @Test
    public void rowsFollowTheCacheIndexThatLoadsAfterThePlaylist() throws Exception
    {
        start();
        // Marks track one as cached and has the service write the index, so audio_cache.json
        // exists for the fresh start below.
        host.cache.setItemFlag(TRACK, true);
        host.app.startService(new Intent("com.example.musicplayer.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runUntil(() -> host.app.getFileStreamPath("audio_cache.json").exists() && host.app.getFileStreamPath("playlist.json").exists());

        // Clears the static state and makes a new host; the cache then comes only from the saved
        // file.
        setUp();
        // While this holds the loader's class name, the test expects the cache loader's start to
        // be kept back, so the rows first show "Download"; starting host.held.get(0) then lets the
        // index load and turn row one into "Delete".
        host.holding = AudioCacheLoader.class.getName();
        Audioplayer_1609669930_5c4f6ec6a5 activity = start();
        assertEquals("Download", row(activity, 0, R.id.track_action).getText().toString());
        host.holding = null;
        host.app.startService(host.held.get(0));
        host.runUntil(() -> "Delete".equals(row(activity, 0, R.id.track_action).getText().toString()));
        // Only track one was flagged, so row two stays "Download".
        assertEquals("Download", row(activity, 1, R.id.track_action).getText().toString());
    }

    private String info(Audioplayer_1609669930_5c4f6ec6a5 activity, int position) throws Exception
    {
        // Resetting both shadows means the checks below see only what this click produced.
        ShadowDialog.reset();
        ShadowToast.reset();
        row(activity, position, R.id.track_info).performClick();
        host.runUntil(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A toast wins over a dialog; otherwise the dialog's message view holds the text.
        if (ShadowToast.shownToastCount() > 0) return ShadowToast.getTextOfLatestToast();
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void infoShowsTheTagsOrTitleAndLocationOrAToast() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");
        // Track three's retriever throws, which should give the failure toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/track3.mp3"), new IllegalArgumentException("bad file"));
        Audioplayer_1609669930_5c4f6ec6a5 activity = start();

        String tags = info(activity, 0);
        assertTrue(tags, tags.contains("Artist: Some Artist") && tags.contains("Year: 1970") && tags.contains("Location: " + TRACK));
        assertEquals("Track One", activity.infoTitle);

        String none = info(activity, 1);
        // Track two has no metadata, so its fields are empty and the comment falls back to the
        // no-tags text.
        assertTrue(none, none.contains("Artist: \n") && none.contains("Comment: This track has no tags"));
        assertEquals("Track Two", activity.infoTitle);

        assertEquals("Unable to get the track info", info(activity, 2));
    }

    @Test
    public void tabletInLandscapeGetsMoreColumnsThanInPortrait() throws Exception
    {
        RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-port");
        // Each start() builds a new activity under the current qualifiers, so portrait and
        // landscape are measured separately.
        int portrait = ((ColumnGridLayoutManager)list(start()).getLayoutManager()).getSpanCount();
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        int landscape = ((ColumnGridLayoutManager)list(start()).getLayoutManager()).getSpanCount();
        assertEquals(1, portrait);
        assertTrue(landscape + " columns", landscape > portrait);
    }

    @Test
    public void settingsShowTheWrappedPreferenceAndItsValueGoesWithDownload() throws Exception
    {
        Audioplayer_1609669930_5c4f6ec6a5 activity = start();
        // Menu item 1 opens the settings fragment, found later in android.R.id.content.
        shadowOf(activity).clickMenuItem(1);
        host.runUntil(() -> activity.findViewById(android.R.id.title) != null);
        TextView title = (TextView)activity.findViewById(android.R.id.title);
        assertEquals("Download tracks again even when they are already in the cache", title.getText().toString());
        // More than one line shows the long preference title wraps rather than being cut off.
        assertTrue(title.getLineCount() > 1);

        Fragment settings = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((PreferenceFragmentCompat)settings).getListView().getChildAt(0).performClick();
        row(activity, 0, R.id.track_action).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals("com.example.musicplayer.AudioCache.action.DOWNLOAD", download.getAction());
        // The click on the first preference row turned the overwrite setting on, so the download
        // intent should carry true.
        assertTrue(download.getBooleanExtra("com.example.musicplayer.extra.OVERWRITE", false));
    }
}
