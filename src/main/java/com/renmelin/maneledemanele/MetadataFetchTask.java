package com.renmelin.maneledemanele;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page of a live stream's SHOUTcast-style server, the 7.html beside the stream's
 * address, and parses it into a ShoutcastInfo. The page's body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /**
     * Receives the result on the main thread. onError gets the stream URL and a code: -1 when the
     * server answered with no status page, -2 when it could not be reached (worth another try),
     * -3 when the stream URL gives no status page address. For -1 and -3 asking again is useless.
     */
    interface ResultListener
    {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int NO_STATUS_PAGE_ADDRESS = -3;
    private static final int TIMEOUT_MS = 10000;
    /** A status page is short; a longer answer (a stream, say) is no status page. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final ResultListener listener;
    private String url;
    /**
     * This is read only when the result is null. It is set on the background thread before
     * onPostExecute runs.
     */
    private int error;

    MetadataFetchTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        // Only the first URL is used. It is kept for onError.
        url = urls[0];
        URL statusPage;
        try
        {
            // The relative address replaces the last path segment. A stream at /live/stream gives
            // /live/7.html, and one at /live/ also gives /live/7.html.
            statusPage = new URL(new URL(url), "7.html");
        }
        catch (MalformedURLException e)
        {
            error = NO_STATUS_PAGE_ADDRESS;
            return null;
        }
        // This also covers https. Any other scheme gets -3.
        if (!statusPage.getProtocol().startsWith("http"))
        {
            error = NO_STATUS_PAGE_ADDRESS;
            return null;
        }
        String page;
        try
        {
            page = read(statusPage);
        }
        catch (IOException e)
        {
            error = UNREACHABLE;
            return null;
        }
        // An error status or an overlong answer also counts as no status page (-1).
        ShoutcastInfo info = page == null ? null : parse(page);
        if (info == null)
        {
            error = NOT_A_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info != null)
        {
            listener.onResult(info);
        }
        else
        {
            listener.onError(url, error);
        }
    }

    /** The page's text, or null when the server answers with an error or more than a status page. */
    private static String read(URL statusPage) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stream instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                // Reading stops at the first chunk past the limit instead of draining an endless
                // stream.
                if (out.size() > MAX_PAGE_BYTES)
                {
                    return null;
                }
            }
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** Parses a status page, or returns null when it is none. */
    private static ShoutcastInfo parse(String page)
    {
        String lower = page.toLowerCase();
        // The tags are found in any case, and the indices found in lower are then applied to page.
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start)
        {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the title
        // "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Six numbers are required. A missing title becomes "".
        if (fields.length < 6)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }
}
