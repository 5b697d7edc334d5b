package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI per start intent, one after another, to TO_PATH (through TO_PATH.part, so an
 * unfinished file never lies at TO_PATH). Every broadcast carries the start intent's extras, so
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the sender.
 * The CANCEL action stops a running or queued download of FROM_URI that was started before the
 * cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.renmelin.maneledemanele.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** FROM_URI to the TIMESTAMP of a cancel that no download has taken up yet. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded at once, so that the download running now sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null)
            {
                // A cancel without a TIMESTAMP is dated Long.MAX_VALUE, so it stops any download
                // of this URI, whenever that download started.
                cancels.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The cancel is still queued, so onHandleIntent can report it if no download takes it up.
        return super.onStartCommand(intent, flags, startId);
    }

    /** True (and the cancel used up) when a cancel for fromUri came after the download's start. */
    private boolean takeCancel(String fromUri, long startTime)
    {
        Long cancelTime = cancels.get(fromUri);
        // The two-argument remove drops the cancel only if it was not replaced in the meantime. A
        // newer cancel stays for the next check.
        return cancelTime != null && cancelTime >= startTime && cancels.remove(fromUri, cancelTime);
    }

    private void broadcast(Intent request, String name, String errorMessage)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
        {
            intent.putExtras(request.getExtras());
        }
        if (errorMessage != null)
        {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // No download took the cancel up: report it, so the entry does not stay queued.
            if (fromUri != null && takeCancel(fromUri, Long.MIN_VALUE))
            {
                broadcast(intent, "CANCELLED", null);
            }
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
        {
            broadcast(intent, "ERROR", "Nothing to download");
            return;
        }
        // A request without a TIMESTAMP starts at 0, so any cancel dated 0 or later stops it.
        long startTime = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (takeCancel(fromUri, startTime))
        {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // Unless OVERWRITE is set, an existing target is reported as downloaded without touching
        // the network.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
        {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File part = new File(toPath + ".part");
        String error;
        try
        {
            error = download(intent, fromUri, startTime, part);
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        // After a successful rename the part file is gone and the delete below does nothing. On
        // any error it removes the partial file.
        if (error == null && !part.renameTo(target))
        {
            error = "Cannot write " + toPath;
        }
        //noinspection ResultOfMethodCallIgnored
        part.delete();
        if (error == null)
        {
            // A cancel that came too late to stop the download must not cancel the finished file.
            takeCancel(fromUri, startTime);
            broadcast(intent, "DOWNLOADED", null);
        }
        else if (error.isEmpty())
        {
            broadcast(intent, "CANCELLED", null);
        }
        else
        {
            // The failed download takes up any pending cancel, so the queued cancel intent does
            // not report CANCELLED after this ERROR.
            takeCancel(fromUri, startTime);
            broadcast(intent, "ERROR", error);
        }
    }

    /** Returns null when part holds the whole file, "" when cancelled, else the error. */
    private String download(Intent intent, String fromUri, long startTime, File part) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx status is accepted.
            if (code / 100 != 2)
            {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". The list entries are lowercased
                // too, so the match ignores case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String bad : unacceptable)
                {
                    if (mimeType.equals(bad.toLowerCase(Locale.US)))
                    {
                        return "Unacceptable content type " + mimeType;
                    }
                }
            }
            File folder = part.getParentFile();
            if (folder != null)
            {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }
            // This is -1 when the server sends no length. Then TOTAL_BYTES is reported as 0 and
            // the final length check is skipped.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // The cancel is checked once per chunk of up to 16384 bytes, so it stops the
                    // download within one read.
                    if (takeCancel(fromUri, startTime))
                    {
                        return "";
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported. After that
                    // there is at most one report per 500 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = now;
                        // A copy is used so the progress extras never end up on the start intent.
                        Intent progress = new Intent(intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", Math.max(total, 0));
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // When the length is known, a stream that ends early fails instead of leaving a
            // truncated file.
            if (total >= 0 && done != total)
            {
                return "Download ended after " + done + " of " + total + " bytes";
            }
            return null;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
