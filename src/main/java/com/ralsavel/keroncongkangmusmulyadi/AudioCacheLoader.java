package com.ralsavel.keroncongkangmusmulyadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. Every broadcast carries FILENAME and
 * the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.musicplayer.extra.FILENAME");
        String result;
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(openFileInput(filename));
            AudioCacheService.putCache(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent i = new Intent("com.example.musicplayer.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.musicplayer.extra.FILENAME", filename);
        i.putExtra("com.example.musicplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.musicplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
