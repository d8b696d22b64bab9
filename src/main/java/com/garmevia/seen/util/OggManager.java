/*
 * Caches one MediaPlayer per raw resource id; players are created on load and reused by the play,
 * pause, stop and volume calls. Those calls ignore ids that were never loaded. Per-sound volumes
 * are scaled by the master volume, and flush releases every player and drops the map.
 */
package com.garmevia.seen.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages MediaPlayer sounds keyed by their resource id.
 */

public class OggManager {
    private Map<Integer, MediaPlayer> map;
    private Context context;
    private float masterVolume = 1f;

    public OggManager(Context context, int... ids) {
        this.context = context;
        map = new HashMap<>();

        for (int id : ids)
            load(id);
    }

    public MediaPlayer getSound(int id) {
        return map.get(id);
    }

    public void flush() {
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            ((MediaPlayer) it.next()).release();
        }
        map.clear();
        map = null;
    }

    public void load(int id) {
        load(id, masterVolume);
    }

    /**
     * Loading an id that is already present changes nothing, including its volume. For a new id,
     * master 0.5 and volume 0.8 give 0.4 on each channel.
     */
    public void load(int id, float volume) {
        if (!map.containsKey(id)) {
            MediaPlayer mp = MediaPlayer.create(context, id);
            volume *= masterVolume;
            mp.setVolume(volume, volume);
            map.put(id, mp);
        }
    }

    public void play(int id) {
        MediaPlayer mp = getSound(id);
        if (mp != null)
            mp.start();
    }

    public void pause(int id) {
        MediaPlayer mp = getSound(id);
        if (mp != null)
            mp.pause();
    }

    public void stop(int id) {
        MediaPlayer mp = getSound(id);
        if (mp != null)
            mp.stop();
    }

    /**
     * Scales the same way as load: master 0.5 and volume 0.6 give 0.3.
     */
    public void setVolume(int id, float volume) {
        MediaPlayer mp = getSound(id);
        volume *= masterVolume;
        if (mp != null)
            mp.setVolume(volume, volume);
    }

    /**
     * Sets every loaded player to the master value itself, replacing any per-sound volume set
     * earlier.
     */
    public void setMasterVolume(float volume) {
        masterVolume = volume;
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            ((MediaPlayer) it.next()).setVolume(masterVolume, masterVolume);
        }
    }
}
