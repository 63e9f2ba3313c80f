package com.ralsavel.keroncongkangmusmulyadi;

/**
 * Told by the playlist managers, from their worker threads, about the playlists they load and
 * expand. This part of the app plays nothing: it keeps the last playlist it was told about.
 */
public class AudioService
{
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist p)
    {
        playlist = p;
    }

    public static void onPlaylistExpanded(Playlist p)
    {
        playlist = p;
    }
}
