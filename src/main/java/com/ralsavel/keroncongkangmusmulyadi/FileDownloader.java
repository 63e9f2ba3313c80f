package com.ralsavel.keroncongkangmusmulyadi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads one URI at a time over HTTP into the path the cache gave it, and reports DOWNLOADING,
 * PROGRESS and then DOWNLOADED, ERROR or CANCELLED as local broadcasts. A failed or cancelled
 * download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.musicplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.musicplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.musicplayer.extra.";

    // Guarded by this service: the DOWNLOAD intents waiting in the queue by URI, the queued URIs
    // that were cancelled, and the URI being downloaded.
    private final Map<String, Intent> queued = new HashMap<String, Intent>();
    private final Set<String> cancelledQueued = new HashSet<String>();
    private String running;
    private volatile boolean runningCancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, so it reaches both a queued download and the one
     * running. A queued one is reported at once; the running one stops at its next read and is
     * reported by its thread once the partial file is gone.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            Intent queuedIntent = null;
            synchronized (this)
            {
                if (fromUri != null && fromUri.equals(running)) runningCancelled = true;
                else if (fromUri != null && queued.containsKey(fromUri))
                {
                    queuedIntent = queued.remove(fromUri);
                    cancelledQueued.add(fromUri);
                }
            }
            if (queuedIntent != null) send(broadcast("CANCELLED", queuedIntent));
        }
        else if (fromUri != null)
        {
            synchronized (this)
            {
                queued.put(fromUri, intent);
            }
        }
        // The cancel intent goes on to onHandleIntent too, which ignores it, so that the service
        // still stops when its last intent is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (this)
        {
            queued.remove(fromUri);
            if (cancelledQueued.remove(fromUri)) return;
            running = fromUri;
            runningCancelled = false;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(broadcast("DOWNLOADING", intent));
        String errorMessage;
        try
        {
            errorMessage = download(intent, file);
        }
        catch (IOException e)
        {
            errorMessage = e.toString();
        }
        boolean cancelled;
        synchronized (this)
        {
            // A cancel that comes after this point finds nothing running and is dropped.
            cancelled = runningCancelled;
            running = null;
        }
        if (cancelled || errorMessage != null) file.delete();
        if (cancelled)
        {
            send(broadcast("CANCELLED", intent));
        }
        else if (errorMessage != null)
        {
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
        }
        else
        {
            send(broadcast("DOWNLOADED", intent)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        }
    }

    /**
     * Fetches FROM_URI into file. Returns null on success (or when cancelled), else the reason
     * why nothing was saved.
     */
    private String download(Intent intent, File file) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try
        {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) return "HTTP " + code + " " + connection.getResponseMessage();
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                return "Unacceptable content type " + contentType;
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                long progress = 0;
                long lastReport = 0;
                for (int n; !runningCancelled && (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    progress += n;
                    // At most four PROGRESS broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250)
                    {
                        lastReport = now;
                        send(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            return null;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private Intent broadcast(String name, Intent from)
    {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", from.getStringExtra(EXTRA + "FROM_URI"));
        i.putExtra(EXTRA + "TO_PATH", from.getStringExtra(EXTRA + "TO_PATH"));
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", from.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void send(Intent i)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
