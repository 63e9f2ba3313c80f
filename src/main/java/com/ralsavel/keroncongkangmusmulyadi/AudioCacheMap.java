package com.ralsavel.keroncongkangmusmulyadi;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by file URI. It holds at most capacity items: when one more comes, the
 * least recently used one goes and its file is deleted. The saver, loader and updater threads read
 * and write maps too, so the item table is only touched under the map's lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * Reports the deletion of an evicted item's file: from is its URI, to its path.
         */
        void onDelete(String from, String to, boolean result);
    }

    /**
     * One shared map that stands for "no cache".
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public CacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every get or put makes an item the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path)
    {
        if (path == null || path.length() <= 0) return;
        File file = new File(path);
        if (!file.exists()) return;
        boolean result = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onDelete(key, path, result);
    }

    /**
     * Takes in the other map's items that this one lacks; this map's own items win.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this) return;
        Map<String, CacheItem> otherItems;
        synchronized (other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The folder of the app's downloaded tracks on external storage.
     */
    public String getDirectory()
    {
        File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralsavel.keroncongkangmusmulyadi/files/audio");
        return directory.getAbsolutePath();
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) return CacheItem.empty();
        return item;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * A new path in getDirectory() named after the URI's last segment, that no other item and no
     * existing file has: "a.mp3", else "a-1.mp3", "a-2.mp3" and so on.
     */
    public synchronized String allocatePath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isTaken(key, file.getAbsolutePath()); n++)
        {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(String key, String path)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!key.equals(entry.getKey()) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    public synchronized CacheItem.ItemState getState(String key)
    {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.ItemState state)
    {
        synchronized (this)
        {
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    public void setStateWithSize(String key, int size, CacheItem.ItemState state)
    {
        synchronized (this)
        {
            CacheItem item = item(key);
            item.size = size;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setSize(String key, int size)
    {
        item(key).size = size;
    }

    /**
     * Sets the item's downloaded flag.
     */
    public synchronized void setFlag(String key, boolean flag)
    {
        item(key).downloaded = flag;
    }

    public synchronized boolean isDownloaded(String key)
    {
        return getItem(key).downloaded;
    }

    /**
     * The file name of the item's path, or "" without a path.
     */
    public synchronized String getName(String key)
    {
        String path = getPath(key);
        if (path == null || path.length() <= 0) return "";
        return new File(path).getName();
    }

    private void notifyStatus(String key, CacheItem.ItemState state)
    {
        CacheControl.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    /**
     * The item for key, made and added when missing (which may evict another).
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.uri = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the items, least recently used first, as a JSON array, and closes the stream.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            synchronized (this)
            {
                for (CacheItem item : items.values())
                {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("path", item.path);
                    object.put("state", item.state.name());
                    object.put("downloaded", item.downloaded);
                    object.put("size", item.size);
                    array.put(object);
                }
            }
            out.write(array.toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Adds the items that writeTo wrote, in their order, and closes the stream. Listeners are not
     * called.
     */
    public void readFrom(InputStream in) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray(Playlist.PlaylistLoader.readAll(in));
            synchronized (this)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.uri = object.getString("uri");
                    item.path = object.optString("path");
                    item.state = CacheItem.ItemState.valueOf(object.getString("state"));
                    item.downloaded = object.optBoolean("downloaded");
                    item.size = object.optInt("size");
                    items.put(item.uri, item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
