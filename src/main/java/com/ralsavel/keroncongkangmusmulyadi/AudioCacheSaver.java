package com.ralsavel.keroncongkangmusmulyadi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    // Not the cache service's id, so that stopForeground here leaves its notification alone.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The saver and the updater are started with startForegroundService, so they show this while
     * they work. The "audio_cache" channel is AudioCacheService's.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.writeTo(openFileOutput(filename, MODE_PRIVATE));
                result = "SAVED";
            }
            catch (IOException ignored)
            {
            }
        }
        Intent i = new Intent("com.example.musicplayer.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        stopForeground(true);
    }
}
