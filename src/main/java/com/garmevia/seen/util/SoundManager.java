/*
 * Keeps a registry of MediaPlayer objects keyed by a storage key, together with each key's
 * requested volume. The singleton is created lazily by map(). The global pause, resume and stop
 * methods return early while the singleton is null. A clip's life runs through prepare, which
 * registers it, then play, pause or setVolume, and finally stop, its completion listener or
 * recycle, which release it. The effective volume is the stored value, or 0 while the manager is
 * muted. getSound builds prepared players from app assets or from an external story directory.
 */
package com.garmevia.seen.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SoundManager {

    private static SoundManager instance = null;
    public Map<String, MediaPlayer> map = new HashMap<>();
    private Map<String, Float> volumes = new HashMap<>();
    private boolean muted;
    private boolean paused;
    /**
     * Holds the keys paused by pauseAll, so that resumeAll restarts only those players.
     */
    private List<String> pausedFiles = new ArrayList<>();

    private SoundManager() {

    }

    /**
     * Any static access through this method creates the singleton, so later instance dereferences
     * in this class rely on map() having run first.
     */
    public static Map<String, MediaPlayer> map() {
        if (instance == null) instance = new SoundManager();
        return instance.map;
    }

    public static boolean isPrepared(String storageKey) {
        return map().containsKey(storageKey);
    }

    public static void prepare(MediaPlayer mp, String storageKey, boolean loop, float volume) {
        prepare(mp, storageKey, loop, volume, 0);
    }

    /**
     * If a player is already registered under the key, the call changes nothing, and the passed
     * player is neither registered nor released.
     */
    public static void prepare(MediaPlayer mp, String storageKey, boolean loop, float volume, int seek) {
        if (mp != null && !map().containsKey(storageKey)) {
            mp.setVolume(volume, volume);
            mp.setLooping(loop);
            mp.seekTo(seek);
            // When a clip finishes without looping, it stops and releases itself and drops its
            // key, so isClipStopped becomes true.
            mp.setOnCompletionListener(mediaPlayer -> stop(storageKey));
            map().put(storageKey, mp);
            instance.volumes.put(storageKey, volume);
        }
    }

    public static void play(String storageKey) {
        MediaPlayer mp = map().get(storageKey);
        if (mp != null) {
            // Playback starts at the effective volume, which is 0 while muted even though the
            // stored volume is kept.
            float v = getRealVolume(storageKey);
            mp.setVolume(v, v);
            mp.start();
        }
    }

    public static void pause(String storageKey) {
        MediaPlayer mp = map().get(storageKey);
        if (mp != null) mp.pause();
    }

    public static void stop(String storageKey) {
        MediaPlayer mp = map().get(storageKey);
        if (mp != null) {
            mp.stop();
            mp.release();
            map().remove(storageKey);
            instance.volumes.remove(storageKey);
        }
    }

    /**
     * The stored volume changes only for a registered key, so a value set before prepare is
     * ignored.
     */
    public static void setVolume(String storageKey, float volume) {
        MediaPlayer mp = map().get(storageKey);
        if (mp != null) {
            instance.volumes.put(storageKey, volume);
            volume = getRealVolume(storageKey);
            mp.setVolume(volume, volume);
        }
    }

    /**
     * Reapplies the effective volume to every registered player. Muting sets them all to 0 and
     * unmuting restores each stored value.
     */
    public static void setMuted(boolean muted) {
        Map<String, MediaPlayer> smap = map();
        instance.muted = muted;

        if (!smap.isEmpty()) {
            Iterator setIterator = smap.entrySet().iterator();
            while(setIterator.hasNext()) {
                Map.Entry me = (Map.Entry)setIterator.next();
                float v = getRealVolume((String) me.getKey());
                ((MediaPlayer)me.getValue()).setVolume(v, v);
            }
        }
    }

    public static boolean isClipPlaying(String storageKey) {
        MediaPlayer mp = map().get(storageKey);
        return mp != null && mp.isPlaying();
    }

    public static boolean isClipStopped(String storageKey) {
        // A key counts as stopped once it has left the map, whether through stop, completion or
        // recycle, or if it was never prepared.
        return map().get(storageKey) == null;
    }

    public static boolean isPaused() {
        return instance != null && instance.paused;
    }

    public static void pauseAll() {
        if (instance == null) return;

        Map<String, MediaPlayer> smap = instance.map;
        instance.pausedFiles.clear();

        if (!smap.isEmpty()) {
            Iterator setIterator = smap.entrySet().iterator();
            while(setIterator.hasNext()) {
                Map.Entry me = (Map.Entry)setIterator.next();
                MediaPlayer mp = (MediaPlayer) me.getValue();

                // Looping players are recorded even when they are not playing at that moment, so
                // resumeAll starts them as well.
                if(mp.isPlaying() || mp.isLooping()) {
                    instance.pausedFiles.add((String) me.getKey());
                    mp.pause();
                }
            }
        }

        instance.paused = true;
    }

    public static void resumeAll() {
        if (instance == null) return;

        // Keys released between pauseAll and resumeAll are no longer in the map and are skipped.
        for(String s : instance.pausedFiles) {
            MediaPlayer mp = instance.map.get(s);
            if (mp != null) mp.start();
        }
        instance.pausedFiles.clear();
        instance.paused = false;
    }

    public static void stopAll() {
        if (instance == null) return;

        // Every registered player is stopped and released before the map is cleared.
        for(MediaPlayer mp : instance.map.values()) {
            mp.stop();
            mp.release();
        }

        instance.map.clear();
        instance.pausedFiles.clear();
        instance.paused = false;
    }

    /**
     * Releases every player and empties the map. Unlike stopAll, it leaves the volume entries and
     * the paused flag as they are.
     */
    public static void recycle() {
        if (instance == null) return;

        Map<String, MediaPlayer> smap = instance.map;
        instance.pausedFiles.clear();

        if(!smap.isEmpty()) {
            Iterator setIterator = smap.entrySet().iterator();
            while(setIterator.hasNext()) {
                Map.Entry me = (Map.Entry)setIterator.next();
                MediaPlayer mp = (MediaPlayer) me.getValue();
                mp.stop();
                mp.release();
            }
        }

        instance.map.clear();
    }

    /**
     * Releases the single player under the key but, unlike stop, keeps its stored volume.
     */
    public static void recycle(String key) {
        if (instance == null) return;

        MediaPlayer mp = map().get(key);
        if(mp != null) {
            mp.stop();
            mp.release();
            map().remove(key);
        }
    }

    /**
     * The result is 0 when the key has no stored volume or while muted. Otherwise it is the stored
     * volume, for example 0.8.
     */
    private static float getRealVolume(String storageKey) {
        return instance != null && instance.volumes.containsKey(storageKey) && !instance.muted
                ? getVolume(storageKey)
                : 0;
    }

    public static float getVolume(String storageKey) {
        return instance != null && instance.volumes.containsKey(storageKey)
                ? instance.volumes.get(storageKey)
                : 0;
    }

    public static MediaPlayer getSoundByFile(String file) {
        return map().get(file);
    }

    /**
     * A location starting with '@' marks an external story, and anything else is read from the
     * bundled assets. An empty storyLoc throws StringIndexOutOfBoundsException from charAt.
     */
    public static MediaPlayer getSound(Context context, String storyLoc, String fileLoc) {
        return storyLoc.charAt(0) == '@' ?
                getExternalSound(context, storyLoc, fileLoc) :
                getInternalSound(context, fileLoc);
    }

    private static MediaPlayer getInternalSound(Context context, String fileLoc) {
        AssetFileDescriptor afd;

        try {
            // Bundled sounds are looked up under the "story/" assets folder. On an IOException the
            // method returns null.
            afd = context.getAssets().openFd("story/" + fileLoc);
            MediaPlayer media = new MediaPlayer();
            media.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            media.prepare();
            return media;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static MediaPlayer getExternalSound(Context context, String storyLoc, String fileLoc) {
        try {
            String storyDir = Story.getStoryDirectory(context, storyLoc);
            MediaPlayer media = new MediaPlayer();
            // The player is fed a path under the directory that Story resolves for the location,
            // and returns null on an IOException.
            media.setDataSource(storyDir + File.separator + fileLoc);
            media.prepare();
            return media;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
