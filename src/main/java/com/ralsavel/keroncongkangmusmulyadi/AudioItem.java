/*
 * Holds one playlist track's title, location, description and type as public fields, all set
 * together by the constructor.
 */
package com.ralsavel.keroncongkangmusmulyadi;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public String title;
    /**
     * The activity uses this as the track's cache key.
     */
    public String location;
    public String description;
    public String trackType;

    public AudioItem(String title, String location, String description, String trackType)
    {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
