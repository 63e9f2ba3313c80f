package com.ralsavel.keroncongkangmusmulyadi;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheControl
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }

    String getCacheDirectory();
    boolean requestDownload(String fileUri);
    boolean startDownload(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String fileUri);
    boolean deleteCache(String fileUri);
    void mergeAndDeleteCache(String filename);
    CacheItem getItem(String fileUri);
    boolean isDownloaded(String fileUri);
    boolean hasItem(String fileUri);
    String getItemPath(String fileUri);
    String getItemName(String fileUri);
    void setItemSize(String fileUri, int size);
    void setItemStateWithSize(String fileUri, int size, CacheItem.ItemState state);
    void setItemState(String fileUri, CacheItem.ItemState state);
    void setItemFlag(String fileUri, boolean flag);
    void selectCache(String filename);
    void setStatusListener(StatusListener listener);
}
