package com.ralsavel.keroncongkangmusmulyadi;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's tags on a worker thread and reports them on the main thread: onStatus with
 * code -3 when the track has no tags or -1 when it can't be read, then onTrackInfo with the
 * result, null on failure. Nothing is reported once the loader is cancelled.
 */
public class TrackInfoLoader
{
    public interface Listener
    {
        void onTrackInfo(TrackInfo result);
        void onStatus(String message, int code);
    }

    private final Context context;
    private final String source;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public TrackInfoLoader(Context context, String source, Listener listener)
    {
        this.context = context.getApplicationContext();
        this.source = source;
        this.listener = listener;
    }

    public void start()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                TrackInfo result = read();
                report(result, null, 0);
            }
        }).start();
    }

    public void cancel()
    {
        cancelled = true;
    }

    private TrackInfo read()
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (source.startsWith("http")) retriever.setDataSource(source, new HashMap<String, String>());
            else retriever.setDataSource(source);
            Metadata metadata = new Metadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (metadata.artist == null && metadata.album == null && metadata.year == null)
            {
                report(null, context.getString(R.string.track_has_no_tags), -3);
                return new TrackInfo(null);
            }
            return new TrackInfo(metadata);
        }
        catch (RuntimeException e)
        {
            report(null, context.getString(R.string.unable_to_read_track), -1);
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Posts a status when a message is given, else the result.
     */
    private void report(final TrackInfo result, final String message, final int code)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (cancelled) return;
                if (message != null) listener.onStatus(message, code);
                else listener.onTrackInfo(result);
            }
        });
    }
}
