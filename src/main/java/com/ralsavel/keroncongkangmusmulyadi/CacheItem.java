package com.ralsavel.keroncongkangmusmulyadi;

/**
 * One track in the audio cache: where it comes from, where its file is, and how far it got.
 */
public class CacheItem
{
    public enum ItemState
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String uri = "";
    public String path = "";
    public ItemState state = ItemState.READY;
    public boolean downloaded;
    public int size;

    /**
     * The answer for a URI that the cache lacks.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
