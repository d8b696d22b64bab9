/*
 * A RecyclerView that owns a LibraryAdapter and forwards its overlay messages to an attached
 * overlay view. init starts a StoryCollectionTask, which reports back through load; load shows the
 * overlay, gathers the active download tasks of the "stories" storage reference and hands both to
 * the adapter.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.StoryCollectionTask;
import com.garmevia.seen.util.StoryCollector;
import com.garmevia.seen.xml.Story;

import java.util.List;
import java.util.Map;

public class LibraryRecyclerView extends RecyclerView implements StoryCollector {
    private WorldOverlayView overlay;

    /**
     * Sets no adapter or layout manager; only the attribute constructor does.
     */
    public LibraryRecyclerView(Context context) {
        super(context);
    }

    public LibraryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new LibraryAdapter(this));
        setHasFixedSize(true);
        // Predictive item animations are turned off.
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
    }

    @Override
    public LibraryAdapter getAdapter() {
        return (LibraryAdapter) super.getAdapter();
    }

    public void attachOverlay(WorldOverlayView overlay) {
        this.overlay = overlay;
    }

    /**
     * Does nothing until attachOverlay has been called.
     */
    public void showOverlay(boolean show, String text) {
        if (overlay != null)
            overlay.show(show, text);
    }

    public void init() {
        Context context = getContext();
        new StoryCollectionTask(context, this, true).execute();
    }

    @Override
    public void load(Map<String, Story.Loader> localStories) {
        // Shown without text while the adapter loads; the adapter hides it when all reads are in.
        showOverlay(true, null);
        StorageReference storageRef = WorldFragment.getStorageRef("stories");
        List<FileDownloadTask> downloads = storageRef.getActiveDownloadTasks();
        getAdapter().init(localStories, downloads);
    }

}
