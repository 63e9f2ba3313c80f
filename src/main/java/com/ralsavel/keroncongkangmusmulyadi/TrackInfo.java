package com.ralsavel.keroncongkangmusmulyadi;

/**
 * What TrackInfoLoader found for a track: its tags, or null metadata when it has none.
 */
public class TrackInfo
{
    public final Metadata metadata;

    public TrackInfo(Metadata metadata)
    {
        this.metadata = metadata;
    }
}
