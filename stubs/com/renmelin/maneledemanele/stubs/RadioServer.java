/*
 * Stand-in for the stations' SHOUTcast-style radio servers, which cannot be reached from here.
 * One server on 127.0.0.1 hosts all thirteen stations, each under /radio<N>/:
 *   stream          an endless WAV stream (a tone it synthesises, 8 kHz 16-bit mono = 128 kbit/s)
 *   7.html          the status page, computed from its own state: connected listeners, status,
 *                   peak, configured maximum (-Dradio.maxListeners, default 100; more are refused),
 *                   unique listeners (distinct addresses), bitrate and the title it is playing
 *                   (the song changes every SONG_SECONDS)
 *   stream.pls      a .pls playlist naming the stream's URL
 *   stream.m3u      an .m3u playlist naming the stream's URL
 *   files/<name>.wav a plain audio file (a few seconds of tone) for download
 * Start: java -cp target/classes com.renmelin.maneledemanele.stubs.RadioServer
 * (port from -Dradio.port, default 8765). Tests start it in-process with new RadioServer(0).
 */
package com.renmelin.maneledemanele.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer
{
    public static final String[] STATIONS = {"164297", "164298", "164300", "164302", "164303",
            "164304", "164305", "164306", "164307", "164308", "164309", "164310", "203373"};
    static final String[] FILES = {"jingle", "intro"};
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = Integer.getInteger("radio.maxListeners", 100);
    static final int SONG_SECONDS = 180;
    static final String[] SONGS = {"Dor de casa", "Inima mea", "Noaptea la mare", "Banii vorbesc",
            "Printesa mea", "Viata de golan", "Te iubesc", "La multi ani"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "RadioServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Station> stations = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();

    /** One station's state. */
    private final class Station
    {
        final int number;
        final Map<String, Integer> listeners = new HashMap<>();
        int current;
        int peak;

        Station(int number)
        {
            this.number = number;
        }

        /** Counts a listener in, or returns false when the station is full. */
        synchronized boolean connect(String address)
        {
            if (current >= MAX_LISTENERS)
            {
                return false;
            }
            Integer n = listeners.get(address);
            listeners.put(address, n == null ? 1 : n + 1);
            current++;
            peak = Math.max(peak, current);
            return true;
        }

        synchronized void disconnect(String address)
        {
            int n = listeners.get(address);
            if (n == 1)
            {
                listeners.remove(address);
            }
            else
            {
                listeners.put(address, n - 1);
            }
            current--;
        }

        int song()
        {
            return (int) ((System.currentTimeMillis() - startedAt) / 1000 / SONG_SECONDS + number);
        }

        String title()
        {
            return "Radio " + STATIONS[number] + " - " + SONGS[song() % SONGS.length];
        }

        synchronized String status()
        {
            // Stream status is always 1 in this stub; a SHOUTcast server reports 0 while no source
            // feeds it.
            return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + SAMPLE_RATE * 16 / 1000 + "," + title();
        }
    }

    public RadioServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        for (int i = 0; i < STATIONS.length; i++)
        {
            stations.put("radio" + STATIONS[i], new Station(i));
        }
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, e.g. url("/radio164297/stream"). */
    public String url(String path)
    {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public static void main(String[] args) throws IOException
    {
        RadioServer radio = new RadioServer(Integer.getInteger("radio.port", 8765));
        radio.start();
        System.out.println("Radio stand-in on " + radio.url("/radio<N>/") + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Station station = parts.length >= 3 ? stations.get(parts[1]) : null;
        // The playlists name the stream at the address the client reached this server by.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
                + (station == null ? "" : parts[1]);
        try
        {
            if (station == null)
            {
                send(exchange, 404, "text/plain", "No such station");
            }
            else if (parts.length == 3 && parts[2].equals("7.html"))
            {
                send(exchange, 200, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + station.status() + "</body></html>");
            }
            else if (parts.length == 3 && parts[2].equals("stream.pls"))
            {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "/stream\nTitle1=Radio " + STATIONS[station.number] + "\nLength1=-1\nVersion=2\n");
            }
            else if (parts.length == 3 && parts[2].equals("stream.m3u"))
            {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio " + STATIONS[station.number]
                        + "\n" + base + "/stream\n");
            }
            else if (parts.length == 3 && parts[2].equals("stream"))
            {
                stream(exchange, station);
            }
            else if (parts.length == 4 && parts[2].equals("files") && isFile(parts[3]))
            {
                byte[] wav = wav(SAMPLE_RATE * 3, 440 + 110 * station.number);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            }
            else
            {
                send(exchange, 404, "text/plain", "Not found");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static boolean isFile(String name)
    {
        for (String file : FILES)
        {
            if (name.equals(file + ".wav"))
            {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends the station's tone until the listener goes away, counting it while it listens. */
    private void stream(HttpExchange exchange, Station station) throws IOException
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!station.connect(address))
        {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", "Radio " + STATIONS[station.number]);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 16 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header(Integer.MAX_VALUE - 36));
            long sample = 0;
            long next = System.nanoTime();
            while (true)
            {
                int song = station.song();
                out.write(samples(sample, SAMPLE_RATE / 10, 220 + 55 * (song % 8)));
                out.flush();
                sample += SAMPLE_RATE / 10;
                next += 100000000L;
                long wait = (next - System.nanoTime()) / 1000000L;
                if (wait > 0)
                {
                    Thread.sleep(wait);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went away, or the server stops.
        }
        finally
        {
            station.disconnect(address);
        }
    }

    /** A whole WAV file of the given number of samples. */
    static byte[] wav(int count, int frequency)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = header(count * 2);
        out.write(header, 0, header.length);
        byte[] data = samples(0, count, frequency);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** The RIFF/WAVE header of 8 kHz 16-bit mono PCM with dataBytes of samples. */
    private static byte[] header(int dataBytes)
    {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataBytes);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        h[32] = 2;
        h[34] = 16;
        put(h, 36, "data");
        putInt(h, 40, dataBytes);
        return h;
    }

    /** count little-endian 16-bit samples of a sine tone, starting at sample number first. */
    private static byte[] samples(long first, int count, int frequency)
    {
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++)
        {
            short s = (short) (8000 * Math.sin(2 * Math.PI * frequency * (first + i) / SAMPLE_RATE));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    private static void put(byte[] b, int at, String ascii)
    {
        for (int i = 0; i < ascii.length(); i++)
        {
            b[at + i] = (byte) ascii.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value)
    {
        for (int i = 0; i < 4; i++)
        {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
