package com.ralsavel.keroncongkangmusmulyadi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist: what it is, and its tracks in order.
 */
public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String author;
    public String coverArt;
    public String category;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app. The file is one JSON
     * object: the playlist's fields, its tracks and the time it was written.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that was loaded or saved was written, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A loader found cancelled stops and returns null without throwing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or parsed
         */
        public Playlist load(Context context, String file) throws IOException
        {
            if (state == LoaderState.CANCELLED)
            {
                return null;
            }
            state = LoaderState.RUNNING;
            try
            {
                JSONObject o = new JSONObject(readAll(context.openFileInput(file)));
                Playlist p = new Playlist(o.optString("id", null), o.optString("title", null));
                p.description = o.optString("description", null);
                p.author = o.optString("author", null);
                p.coverArt = o.optString("coverArt", null);
                p.category = o.optString("category", null);
                JSONArray a = o.getJSONArray("tracks");
                for (int i = 0; i < a.length(); i++)
                {
                    if (state == LoaderState.CANCELLED)
                    {
                        return null;
                    }
                    JSONObject t = a.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("title", null), t.optString("location", null),
                            t.optString("description", null), t.optString("trackType", null)));
                }
                timestamp = o.getLong("timestamp");
                playlist = p;
            }
            catch (JSONException | IOException e)
            {
                throw failed(e);
            }
            if (state == LoaderState.CANCELLED)
            {
                return null;
            }
            state = LoaderState.DONE;
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the time of writing.
         */
        public void save(Context context, String file) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("coverArt", playlist.coverArt);
                o.put("category", playlist.category);
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("location", item.location);
                    t.put("description", item.description);
                    t.put("trackType", item.trackType);
                    a.put(t);
                }
                o.put("tracks", a);
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try
                {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException | IOException e)
            {
                throw failed(e);
            }
            state = LoaderState.DONE;
        }

        /**
         * Marks the loader FAILED and gives the exception to throw: an unreadable file is an
         * IOException.
         */
        private IOException failed(Exception e)
        {
            state = LoaderState.FAILED;
            return (e instanceof IOException) ? (IOException)e : new IOException(e);
        }

        /**
         * The playlist that was loaded (or given to be saved).
         */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        /**
         * The whole stream as UTF-8 text; the stream is closed.
         */
        static String readAll(InputStream in) throws IOException
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     * cancel() may come from another thread; addTracks then stops between tracks.
     */
    public static class PlaylistExpander
    {
        public String description;
        public String coverArt;
        public String author;
        public String category;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title)
        {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per entry of the arrays, in their order.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            if (state == PlaylistLoader.LoaderState.CANCELLED)
            {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++)
            {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                {
                    return this;
                }
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state != PlaylistLoader.LoaderState.CANCELLED)
            {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build()
        {
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
