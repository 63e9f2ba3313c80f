package com.ralsavel.keroncongkangmusmulyadi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME, writes the file and broadcasts SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.example.musicplayer.extra.";
    // Not the cache service's id, so that stopForeground here leaves its notification alone.
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.example.musicplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent i;
        try
        {
            // The map registered under the file's name when there is one, else the file itself.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) map.readFrom(openFileInput(filename));
            }
            map.setFlag(key, true);
            map.setPath(key, path);
            // The state is set on the item itself, not through setState: a registered map may
            // still carry the service's status listener, which must not hear of another cache
            // file's items, nor from this thread.
            map.getItem(key).state = CacheItem.ItemState.DOWNLOADED;
            map.writeTo(openFileOutput(filename, MODE_PRIVATE));
            i = new Intent("com.example.musicplayer.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra(EXTRA + "PATH", path);
            i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            i = new Intent("com.example.musicplayer.AudioCacheUpdater.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        stopForeground(true);
    }
}
