/*
 * Starts each playlist manager as a plain IntentService with Robolectric and hears its results
 * through LocalBroadcastManager: expand then save then load, age checks, missing files, save and
 * load errors, and cancelling before a load. The two managers use their own action prefixes (from
 * getActionPrefix) and extra prefixes, so each helper takes the class or prefix to build intents
 * and read extras. Broadcasts land in the shared received list; await idles the main looper and
 * polls that list, because the services do their work on worker threads. setUp clears both
 * managers' static playlists before each test.
 */
package com.ralsavel.keroncongkangmusmulyadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Both playlist managers, started as Android starts them, heard through their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final Class<Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager> M1 =
            Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.class;
    private static final Class<Audioplayer_1609666365_09ef5f65ea_PlaylistManager> M2 =
            Audioplayer_1609666365_09ef5f65ea_PlaylistManager.class;
    /**
     * The action prefixes come from the managers themselves, and the extras' prefixes below are
     * given separately because the two may differ.
     */
    private static final String P1 = Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getActionPrefix();
    private static final String P2 = Audioplayer_1609666365_09ef5f65ea_PlaylistManager.getActionPrefix();
    /** The extras' prefixes, as written in each manager. */
    private static final String X1 = "com.example.keroncongkangmusmulyadi.PlaylistManager.extra.";
    private static final String X2 = "com.ralsavel.keroncongkangmusmulyadi.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; await removes each entry it returns.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609666365_09ef5f65ea_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter only matches an intent whose categories are all in the filter, so
        // DEFAULT is added in case the managers' broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"SAVED", "LOADED", "EXPANDED", "NOT_LOADED"})
        {
            filter.addAction(P1 + "broadcast.PLAYLIST_" + name);
            filter.addAction(P2 + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(P1 + "broadcast.ERROR");
        filter.addAction(P2 + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(Class<? extends IntentService> cls, String action)
    {
        // Any class other than M1 gets the second manager's prefix.
        return new Intent((cls == M1 ? P1 : P2) + "action." + action, null, app, cls);
    }

    private <T extends IntentService> ServiceController<T> start(Class<T> cls, Intent intent)
    {
        // Create then startCommand hands the intent to the IntentService, which handles it on its
        // worker thread, so results arrive only later as broadcasts.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Waits for the next broadcast (prefix + "broadcast." + name) and returns it. */
    private Intent await(String prefix, String name) throws InterruptedException
    {
        // 500 rounds with a 10 ms sleep give each broadcast roughly five seconds to arrive.
        for (int i = 0; i < 500; i++)
        {
            // Local broadcasts are delivered through the main looper, so it must be idled before
            // new intents reach received.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : received)
            {
                if (b.getAction().equals(prefix + "broadcast." + name))
                {
                    // Removing the match means a later await for the same name needs a new
                    // broadcast; returning right after the removal keeps the loop from iterating a
                    // changed list.
                    received.remove(b);
                    return b;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the null is never returned.
        fail("no broadcast " + name);
        return null;
    }

    private String status(String prefix, String name, String x) throws InterruptedException
    {
        return await(prefix, name).getStringExtra(x + "STATUS");
    }

    private Playlist basePlaylist()
    {
        Playlist p = new Playlist(app.getString(R.string.playlist_id), app.getString(R.string.playlist_title));
        p.author = app.getString(R.string.playlist_author);
        p.category = app.getString(R.string.playlist_category);
        return p;
    }

    private Intent expandIntent(Class<? extends IntentService> cls, String x, String file)
    {
        // Besides the four res array ids, the filename and save flag make the expand also save, so
        // a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        return intent(cls, "EXPAND").putExtra(x + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(x + "FILENAME", file).putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    /** The res arrays' tracks, in order, with the base playlist's category. */
    private void assertExpanded(Playlist p)
    {
        assertNotNull(p);
        String[][] res = {app.getResources().getStringArray(R.array.playlist_files),
                app.getResources().getStringArray(R.array.playlist_titles),
                app.getResources().getStringArray(R.array.playlist_descriptions),
                app.getResources().getStringArray(R.array.playlist_track_types)};
        // Each track's four fields are joined and ended with '|', e.g. two tracks give
        // "loc1title1desc1type1|loc2title2desc2type2|", so a wrong order, a missing track or an
        // extra one all show up as one string mismatch.
        StringBuilder want = new StringBuilder();
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < res[0].length; i++)
        {
            want.append(res[0][i]).append(res[1][i]).append(res[2][i]).append(res[3][i]).append('|');
        }
        for (AudioItem t : p.tracks)
        {
            got.append(t.location).append(t.title).append(t.description).append(t.trackType).append('|');
        }
        assertEquals(want.toString(), got.toString());
        assertEquals(app.getString(R.string.playlist_category), p.category);
    }

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception
    {
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(basePlaylist());
        start(M1, expandIntent(M1, X1, "p1.json"));
        assertEquals("base", await(P1, "PLAYLIST_EXPANDED").getStringExtra(X1 + "PLAYLIST_ID"));
        assertExpanded(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getCurrentPlaylist());
        // The expanded playlist is also expected to be handed to AudioService.
        assertExpanded(AudioService.playlist);
        assertEquals("p1.json", await(P1, "PLAYLIST_SAVED").getStringExtra(X1 + "FILENAME"));

        // Cleared so the loaded playlist checked below must come from p1.json.
        Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.setCurrentPlaylist(null);
        start(M1, Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.createLoadIntent(app, "p1.json"));
        assertEquals("base", await(P1, "PLAYLIST_LOADED").getStringExtra(X1 + "PLAYLIST_ID"));
        assertExpanded(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadChecksAgeAndReportsMissingAndNoFileName() throws Exception
    {
        new Playlist.PlaylistLoader(basePlaylist()).save(app, "old.json");
        // A one minute limit accepts a file saved moments ago.
        start(M1, intent(M1, "LOAD").putExtra(X1 + "FILENAME", "old.json").putExtra(X1 + "MAX_AGE_MILLISECS", 60000L));
        await(P1, "PLAYLIST_LOADED");
        // The pause makes the file older than the 5 ms limit below, so that load reports STALE.
        Thread.sleep(20);
        start(M1, intent(M1, "LOAD").putExtra(X1 + "FILENAME", "old.json").putExtra(X1 + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", status(P1, "PLAYLIST_NOT_LOADED", X1));
        start(M1, Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("NOT_FOUND", status(P1, "PLAYLIST_NOT_LOADED", X1));
        // A LOAD without FILENAME gets an ERROR broadcast with ERROR_LOADING rather than
        // PLAYLIST_NOT_LOADED.
        start(M1, intent(M1, "LOAD"));
        assertEquals("ERROR_LOADING", status(P1, "ERROR", X1));
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception
    {
        // setUp left no current playlist, so saving must fail and write no file.
        start(M1, intent(M1, "SAVE").putExtra(X1 + "FILENAME", "s.json"));
        assertEquals("ERROR_SAVING", status(P1, "ERROR", X1));
        assertFalse(app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void cancelMakesTheNextLoadCancelled() throws Exception
    {
        new Playlist.PlaylistLoader(basePlaylist()).save(app, "c.json");
        // CANCEL goes in with start id 1 and the LOAD with start id 2 to the same service, so the
        // worker handles the cancel first and the load then ends as CANCELLED_LOADING with no load
        // still running.
        start(M1, intent(M1, "CANCEL"))
                .withIntent(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.createLoadIntent(app, "c.json"))
                .startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", status(P1, "ERROR", X1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1609669930_5c4f6ec6a5_PlaylistManager.isLoading(app));
    }

    @Test
    public void secondManagerExpandsAndLoads() throws Exception
    {
        // Same flow for the second manager, through its own prefixes; its loaded broadcast is
        // checked for FILENAME and its status is read with getStatus.
        Audioplayer_1609666365_09ef5f65ea_PlaylistManager.setCurrentPlaylist(basePlaylist());
        start(M2, expandIntent(M2, X2, "p2.json"));
        await(P2, "PLAYLIST_EXPANDED");
        assertExpanded(AudioService.playlist);
        await(P2, "PLAYLIST_SAVED");
        Audioplayer_1609666365_09ef5f65ea_PlaylistManager.setCurrentPlaylist(null);
        start(M2, Audioplayer_1609666365_09ef5f65ea_PlaylistManager.createLoadIntent(app, "p2.json"));
        assertEquals("p2.json", await(P2, "PLAYLIST_LOADED").getStringExtra(X2 + "FILENAME"));
        assertExpanded(Audioplayer_1609666365_09ef5f65ea_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609666365_09ef5f65ea_PlaylistManager.getStatus(app));
    }
}
