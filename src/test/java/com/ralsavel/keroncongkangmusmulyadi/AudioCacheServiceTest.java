/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server on a free port, whose
 * bodies are fixed per path, so downloaded files can be checked byte for byte. A local broadcast
 * receiver gathers every cache, downloader and loader broadcast into received, and the tests wait
 * on those with runUntil. runUntil takes each service the cache starts off Robolectric's queue,
 * runs it on one instance per class and idles the main looper. Each test begins with a freshly
 * started service whose static map registry is cleared by reflection.
 */
package com.ralsavel.keroncongkangmusmulyadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String CACHE = "com.example.musicplayer.AudioCache.";
    private static final String X = "com.example.musicplayer.extra.";
    private static final String FD_CANCELLED = "com.example.musicplayer.FileDownloader.broadcast.CANCELLED";
    private static final String LOADER_LOADED = "com.example.musicplayer.AudioCacheLoader.broadcast.LOADED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<?>> workers = new HashMap<>();
    /**
     * Holds the "/slow" response open until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    /**
     * The service's own object seen through its binder; tests call it directly as a bound client
     * would.
     */
    private CacheControl cache;
    /**
     * Starts at 1 because startCacheService uses start id 1, so command and runStarted hand out 2,
     * 3 and so on.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in ".html" are served as text/html and the rest as audio/mpeg;
            // refusesHtmlAutoplaysAndDeletes relies on this to get a page refused.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow"))
            {
                // Part of the body, then a stall until the test lets go.
                exchange.sendResponseHeaders(200, 1 << 20);
                out.write(new byte[4096]);
                out.flush();
                // The wait gives up after five seconds, so a stalled test cannot hold a server
                // thread forever.
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            else
            {
                exchange.sendResponseHeaders(200, body(path).length);
                out.write(body(path));
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(FD_CANCELLED);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
        {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addAction(LOADER_LOADED);
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown()
    {
        // Lets any "/slow" handler still waiting finish, so the server can stop.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Starts AudioCacheService as the app does (START, then bind) and keeps its CacheControl; as
     * in a new process, no maps are registered yet.
     */
    private void startCacheService() throws Exception
    {
        Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
        registry.setAccessible(true);
        // The field is static, so null is passed as the instance.
        registry.set(null, null);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        // Assumes onBind returns a ServiceBinder whose service is a CacheControl; the Intent
        // passed is not looked at here.
        cache = (CacheControl)((ServiceBinder<?>)controller.get().onBind(new Intent())).getService();
    }

    private void command(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static byte[] body(String path)
    {
        byte[] bytes = new byte[40000];
        // Worked example: byte 0 is the low byte of path.hashCode() and byte 1 adds 31 to it, so
        // paths with different hashes give different bodies.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)(i * 31 + path.hashCode());
        return bytes;
    }

    /** Runs the services started so far, one instance per class as the system keeps them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStarted() throws Exception
    {
        // getNextStartedService removes the intent it returns, so each started intent is run once;
        // the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = i.getComponent().getClassName();
            ServiceController c = workers.get(name);
            // The first intent for a class also builds its instance; later intents for that class
            // reuse it.
            if (c == null) workers.put(name, c = Robolectric.buildService((Class<Service>)Class.forName(name), i).create());
            c.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until done holds, for 5 s at most. */
    private void runUntil(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (true)
        {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after one round of services and looper, so runUntil(()
            // -> true) serves as a single pump.
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private Intent find(String action)
    {
        // Returns the first matching broadcast, so later ones of the same action are only seen
        // through count.
        for (Intent i : received) if (i.getAction().equals(action)) return i;
        return null;
    }

    private int count(String action)
    {
        int n = 0;
        for (Intent i : received) if (i.getAction().equals(action)) n++;
        return n;
    }

    private void runUntil(String action) throws Exception
    {
        runUntil(() -> find(action) != null);
    }

    private Intent download(String uri)
    {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private static AudioCacheMap read(String filename) throws Exception
    {
        // A map of its own, filled from the saved file, shows what was written without touching
        // the service's registry.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(RuntimeEnvironment.getApplication().openFileInput(filename));
        return map;
    }

    @Test
    public void downloadsTracksAndReportsToBoundClient() throws Exception
    {
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((key, state) -> heard.add(key + " " + state));
        String a = base + "/a/song.mp3";
        String b = base + "/b/song.mp3";
        assertTrue(cache.startDownload(a, false, false, null));
        command(download(b));
        // Waits for two DOWNLOADED broadcasts, one from the bound call and one from the start
        // command.
        runUntil(() -> count(CACHE + "broadcast.DOWNLOADED") == 2);

        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(a).state);
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(b).state);
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), cache.getItemPath(a));
        // Both URLs end in song.mp3, so the second file to be named gets a suffix: song.mp3 for a,
        // song-1.mp3 for b.
        assertEquals("song-1.mp3", cache.getItemName(b));
        assertArrayEquals(body("/a/song.mp3"), Files.readAllBytes(new File(cache.getItemPath(a)).toPath()));
        assertArrayEquals(body("/b/song.mp3"), Files.readAllBytes(new File(cache.getItemPath(b)).toPath()));
        assertTrue(heard.contains(a + " QUEUED") && heard.contains(a + " DOWNLOADED"));

        command(download(a));
        runUntil(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(cache.getItemPath(a), find(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Asking again for a cached URL only broadcasts ALREADY_IN_CACHE and starts no download.
        assertTrue("no download runs, so no foreground notification", shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAutoplaysAndDeletes() throws Exception
    {
        String page = base + "/page.html";
        String song = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(page));
        command(download(song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        runUntil(() -> find(CACHE + "broadcast.ERROR") != null && find(CACHE + "broadcast.DOWNLOADED") != null);

        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getItemPath(page)).exists());
        // The PendingIntent given with AUTOPLAY is sent once the song is downloaded; Robolectric
        // records its broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        command(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", song));
        runUntil(CACHE + "broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(song));
        assertEquals(file.getPath(), find(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() throws Exception
    {
        String slow = base + "/slow.mp3";
        String queued = base + "/queued.mp3";
        cache.startDownload(slow, false, false, null);
        cache.startDownload(queued, false, false, null);
        File part = new File(cache.getItemPath(slow));
        // A non-empty partial file shows the slow download is running and stalled, while queued
        // still waits behind it.
        runUntil(() -> part.length() > 0);

        cache.cancelDownload(queued);
        runUntil(FD_CANCELLED);
        assertEquals(queued, find(FD_CANCELLED).getStringExtra(X + "FROM_URI"));
        cache.cancelDownload(slow);
        // Delivers the cancel request to the downloader before release lets the stalled body
        // finish.
        runStarted();
        release.countDown();
        runUntil(() -> count(FD_CANCELLED) == 2);
        // The sleep and one more pump give any late broadcast time to arrive, so the count of two
        // is checked after everything has settled.
        Thread.sleep(200);
        runUntil(() -> true);

        assertEquals(2, count(FD_CANCELLED));
        assertFalse(part.exists());
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(slow).state);
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(queued).state);
    }

    @Test
    public void evictsLeastRecentlyUsedAndMergesKeepingOwnItems() throws Exception
    {
        // Created with 2, this map holds two entries here: after u1 and u2 are set, adding u3
        // evicts one of them.
        AudioCacheMap small = new AudioCacheMap(2, null);
        AudioCacheService.putCache("small.json", small);
        cache.selectCache("small.json");
        File dir = new File(cache.getCacheDirectory());
        File busy = new File(dir, "busy");
        // u1's path is a directory with a file inside it, unlike u2's plain file.
        assertTrue(new File(busy, "inside").mkdirs());
        File one = new File(dir, "one.mp3");
        assertTrue(one.createNewFile());
        small.setPath("u1", busy.getPath());
        small.setPath("u2", one.getPath());
        // Reading u1 marks it as used, which leaves u2 as the least recently used entry and the
        // one evicted for u3.
        cache.getItem("u1");
        cache.setItemState("u3", CacheItem.ItemState.READY);
        runUntil(CACHE + "broadcast.DELETED");
        assertEquals("u2", find(CACHE + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(one.exists());
        assertTrue(cache.hasItem("u1") && !cache.hasItem("u2"));

        cache.setItemState("u4", CacheItem.ItemState.READY);
        // Adding u4 evicts u1 next; the test expects an ERROR broadcast naming busy's path instead
        // of a deletion.
        runUntil(CACHE + "broadcast.ERROR");
        assertTrue(find(CACHE + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(busy.getPath()));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("u3", CacheItem.ItemState.ERROR);
        other.setState("u9", CacheItem.ItemState.QUEUED);
        AudioCacheMap mine = new AudioCacheMap(8, null);
        mine.setState("u3", CacheItem.ItemState.DOWNLOADED);
        // Merging keeps this map's own state for a shared key (DOWNLOADED over ERROR for u3) and
        // adds keys it lacks (u9).
        mine.mergeFrom(other);
        assertEquals(CacheItem.ItemState.DOWNLOADED, mine.getState("u3"));
        assertEquals(CacheItem.ItemState.QUEUED, mine.getState("u9"));
    }

    @Test
    public void savesAndLoadsInNewService() throws Exception
    {
        cache.selectCache("a.json");
        // a.json does not exist yet, so selecting it produces an ERROR broadcast, which the test
        // waits out before going on.
        runUntil(CACHE + "broadcast.ERROR");
        cache.setItemStateWithSize("k", 5, CacheItem.ItemState.DOWNLOADED);
        command(new Intent(CACHE + "action.SAVE_CACHE"));
        runUntil(CACHE + "broadcast.SAVED");
        command(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so the ONLY_IF_CHANGED request starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        // A new service with an empty registry, so the loaded values can only come from a.json.
        startCacheService();
        command(new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "a.json"));
        runUntil(LOADER_LOADED);
        cache.selectCache("a.json");
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem("k").state);
        assertEquals(5, cache.getItem("k").size);
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception
    {
        AudioCacheMap b = new AudioCacheMap(8, null);
        b.setState("kb", CacheItem.ItemState.READY);
        b.writeTo(app.openFileOutput("b.json", 0));
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState("ko", CacheItem.ItemState.READY);
        old.writeTo(app.openFileOutput("old.json", 0));
        // k0 goes into the map in use before a.json is selected, and the assertion at 618 expects
        // a.json to hold it.
        cache.setItemState("k0", CacheItem.ItemState.READY);
        cache.selectCache("a.json");
        runUntil(CACHE + "broadcast.ERROR");
        cache.setItemState("ka", CacheItem.ItemState.READY);

        cache.selectCache("b.json");
        runUntil(() -> find(CACHE + "broadcast.SAVED") != null && find(CACHE + "broadcast.LOADED") != null);
        assertTrue("kept from before the first selection", read("a.json").hasItem("k0"));
        assertTrue(read("a.json").hasItem("ka"));
        assertTrue(cache.hasItem("kb") && !cache.hasItem("ka"));

        // Clears the LOADED from the switch to b.json, so the next wait sees only the merge's
        // broadcast.
        received.clear();
        cache.mergeAndDeleteCache("old.json");
        // Waits both for the merged map to load and for old.json to be deleted.
        runUntil(() -> find(CACHE + "broadcast.LOADED") != null && !app.getFileStreamPath("old.json").exists());
        assertTrue(cache.hasItem("ko") && cache.hasItem("kb"));
    }

    @Test
    public void updaterRecordsDownloadForAnotherCacheFile() throws Exception
    {
        String song = base + "/song.mp3";
        cache.selectCache("a.json");
        runUntil(CACHE + "broadcast.ERROR");
        cache.startDownload(song, false, false, null);
        // Takes the downloader's intent off the queue so it does not run until a.json has been
        // swapped out for b.json.
        Intent downloader = shadowOf(app).getNextStartedService();
        cache.selectCache("b.json");
        runUntil(CACHE + "broadcast.SAVED");

        // Starting the held intent now makes the download finish while b.json is the selected
        // cache.
        controller.get().startService(downloader);
        runUntil(CACHE + "broadcast.DOWNLOADED");
        AudioCacheMap a = read("a.json");
        assertTrue(a.isDownloaded(song));
        assertEquals(CacheItem.ItemState.DOWNLOADED, a.getState(song));
        assertEquals(a.getPath(song), find(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(a.getPath(song)).exists());
        // The result is written to a.json, and the map in use, loaded from b.json, never gets the
        // song.
        assertFalse(cache.hasItem(song));
    }
}
