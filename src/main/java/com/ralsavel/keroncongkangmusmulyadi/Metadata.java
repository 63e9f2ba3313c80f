package com.ralsavel.keroncongkangmusmulyadi;

/**
 * The tags read from a track.
 */
public class Metadata
{
    public String artist;
    public String album;
    public String year;
}
