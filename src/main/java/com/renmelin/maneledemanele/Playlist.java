package com.renmelin.maneledemanele;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a cursor (the current index), the order and repeat mode that
 * move the cursor, and the playback state last seen for it. The activity, its playlist manager and
 * AudioService share one object.
 */
public class Playlist
{
    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    /**
     * Indexes left by moving through a shuffled list, newest last, so that previous() goes back
     * the way the shuffle came. One history is shared, as one list plays at a time.
     */
    private static final List<Integer> shuffleHistory = new ArrayList<Integer>();
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    /** Asset folder that the paths of asset tracks are relative to; may be null or empty. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback state of this list as AudioService last reported it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Indexes already played in the current shuffle round. */
    private final List<Integer> shufflePlayed = new ArrayList<Integer>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Clears the shared shuffle history. Callers do this before they hand a playlist's position
     * over to another list, so that the restored index is not taken for a step back.
     */
    public static void checkState()
    {
        synchronized (shuffleHistory)
        {
            shuffleHistory.clear();
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when the index is out of range. */
    public String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Moves the cursor to index; an index out of range is refused and leaves the cursor. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            if (index != currentIndex)
            {
                remember(currentIndex);
            }
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; item != null && i < items.size(); i++)
        {
            if (item.isSameAs(items.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri)
    {
        for (int i = 0; uri != null && i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, though maybe another object or other tracks. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /**
     * Moves the cursor on and tells whether it moved. A track that ended is played again under
     * ONE_TRACK. At the end of the list (in shuffle: when every track has been played) the
     * cursor starts over only under ALL_TRACKS; otherwise a manual step stays put and an ended
     * track leaves the cursor at -1 (nothing more to play).
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        int next;
        if (playbackOrder == PlaybackOrder.SHUFFLE)
        {
            next = nextShuffled();
        }
        else
        {
            next = currentIndex + 1;
            if (next >= items.size())
            {
                next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
            }
        }
        if (next == -1)
        {
            if (reason == AdvanceReason.TRACK_ENDED)
            {
                currentIndex = -1;
            }
            return false;
        }
        remember(currentIndex);
        currentIndex = next;
        return true;
    }

    /**
     * Moves the cursor back and tells whether it moved: in shuffle to the track played before, in
     * order to the one above, and from the first track to the last only under ALL_TRACKS.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE)
        {
            synchronized (shuffleHistory)
            {
                while (!shuffleHistory.isEmpty())
                {
                    int index = shuffleHistory.remove(shuffleHistory.size() - 1);
                    if (isValidIndex(index) && index != currentIndex)
                    {
                        currentIndex = index;
                        return true;
                    }
                }
            }
        }
        int index = currentIndex - 1;
        if (index < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    private void remember(int index)
    {
        if (playbackOrder == PlaybackOrder.SHUFFLE && isValidIndex(index))
        {
            synchronized (shuffleHistory)
            {
                shuffleHistory.add(index);
            }
            if (!shufflePlayed.contains(index))
            {
                shufflePlayed.add(index);
            }
        }
    }

    /** A random track not yet played in this round, or -1 when the round is over and not repeated. */
    private int nextShuffled()
    {
        if (isValidIndex(currentIndex) && !shufflePlayed.contains(currentIndex))
        {
            shufflePlayed.add(currentIndex);
        }
        List<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (!shufflePlayed.contains(i))
            {
                left.add(i);
            }
        }
        if (left.isEmpty())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            shufflePlayed.clear();
            for (int i = 0; i < items.size(); i++)
            {
                if (i != currentIndex || items.size() == 1)
                {
                    left.add(i);
                }
            }
        }
        return left.get(random.nextInt(left.size()));
    }
}
