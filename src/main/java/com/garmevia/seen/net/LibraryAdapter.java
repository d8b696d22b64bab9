/*
 * Lists the user's downloaded and downloading stories below a single header row. The public init
 * merges local stories with active storage download tasks, then fires four single-value database
 * reads (title, author, authorId, rev) for each new id. Each answer or failure is recorded by the
 * private init(newId, code, obj); once every map has one entry per id, the ids are sorted by title
 * and the list appears. Binding derives a state per story from these maps, and that state drives
 * the texts, buttons and thumbnail. The header counts pending updates and starts them through
 * update, whose download success extracts the zip.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.StoryPickerActivity;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.GlideUtils;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 is always the header, so a story row at position p shows uids.get(p - 1).
     */
    private static final int HEADER = 1, STORY = 2;
    /**
     * Marks a field whose read failed or came back empty; a missing map entry instead means the
     * read is still pending.
     */
    private static final String NULL = "[null]";

    /**
     * While false, getItemCount reports 0, so not even the header is shown.
     */
    private boolean loaded;
    private LibraryRecyclerView recycler;
    /**
     * Read once in the constructor; isUserGenerated looks for "@" + uid in it.
     */
    private String[] ugsLocs;
    /**
     * progressRegs holds the uids whose download task already has listeners from a bind, so
     * rebinding the row does not stack more of them.
     */
    private List<String> uids, progressRegs;
    private Map<String, String> sharedTitles, sharedAuthors, sharedAuthorIds;
    /**
     * Keyed by uid without the "@" prefix that local story keys carry.
     */
    private Map<String, Story.Loader> stories;
    private Map<String, Integer> sharedRevs;
    /**
     * A key here marks the uid as downloading; StoryVH tells finished from running by the task's
     * success.
     */
    private Map<String, FileDownloadTask> downloadTasks;
    private int accentColor;

    public LibraryAdapter(LibraryRecyclerView r) {
        recycler = r;

        ugsLocs = MakerFragment.getStoryLocations(recycler.getContext());
        reset();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case HEADER:
                View v = layoutInflater.inflate(R.layout.view_library_header, parent, false);
                viewHolder = new HeaderVH(v);
                break;

            case STORY:
                v = layoutInflater.inflate(R.layout.view_library_story, parent, false);
                viewHolder = new StoryVH(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For example, position 3 binds uids.get(2).
        if (holder instanceof StoryVH) ((StoryVH) holder).load(uids.get(position - 1));
        else if (holder instanceof HeaderVH) ((HeaderVH) holder).load();
    }

    @Override
    public int getItemCount() {
        // The extra item is the header row.
        return loaded ? (uids.size() + 1) : 0;
    }

    /**
     * A uid is pending when its shared title is real, it has no download task, it is not a maker
     * story, and its local build number is below the shared rev or there is no local loader.
     * Example: local build 3 and rev 5 gives pending; build 5 does not. A missing rev counts as 0,
     * so any loaded story then counts as up to date.
     */
    private String[] getPendingUpdates() {
        Context context = recycler.getContext();
        List<String> list = new ArrayList<>();

        for (String uid : uids) {
            int newRev = sharedRevs.containsKey(uid) ? sharedRevs.get(uid) : 0;
            String sharedTitle = sharedTitles.get(uid);
            Story.Loader loader = stories.get(uid);

            boolean isUgs = sharedTitle == null || sharedTitle.equals(NULL);
            boolean isDownloading = downloadTasks.get(uid) != null;
            boolean isUpdated = loader != null && loader.buildNumber() >= newRev;

            if (!isUgs && !isDownloading && !isUpdated && !MakerFragment.isUserGeneratedStory(context, "@" + uid))
                list.add(uid);
        }

        return list.toArray(new String[list.size()]);
    }

    private void reset() {
        // Nothing is shown again until the reload has every field, and the list is told so.
        loaded = false;
        notifyDataSetChanged();
        uids = new LinkedList<>();
        stories = new HashMap<>();

        sharedTitles = new HashMap<>();
        sharedAuthors = new HashMap<>();
        sharedAuthorIds = new HashMap<>();
        sharedRevs = new HashMap<>();

        stories = new LinkedHashMap<>();
        downloadTasks = new HashMap<>();

        progressRegs = new ArrayList<>();
    }

    /**
     * Codes 0 to 3 store the title, author, authorId and rev. Each of the four reads per id calls
     * this exactly once, on success or failure, so completion is detected by every map size
     * reaching uids.size().
     */
    private void init(final String newId, int code, Object obj) {
        switch (code) {
            case 0: sharedTitles.put(newId, (String) obj); break;
            case 1: sharedAuthors.put(newId, (String) obj); break;
            case 2: sharedAuthorIds.put(newId, (String) obj); break;
            case 3: sharedRevs.put(newId, (int) obj); break;
        }

        // All four fields of every story have arrived
        if (sharedTitles.size() == uids.size() && sharedAuthors.size() == uids.size()
            && sharedAuthorIds.size() == uids.size() && sharedAuthors.size() == uids.size()
            && sharedRevs.size() == uids.size()) {

            // Sorting happens before loaded is set, so the first bind already sees the sorted
            // order.
            sortByTitle();
            loaded = true;
            notifyDataSetChanged();
            recycler.showOverlay(false, null);
        }
    }

    /**
     * With no ids, no read is started and loaded stays false, so only the "No downloads" overlay
     * is shown.
     */
    private void init(String[] ids) {
        if (ids.length == 0)
            recycler.showOverlay(true, "No downloads");

        for (final String newId : ids) {
            // Ids already listed are skipped, so each uid gets one set of four reads and one entry
            // per map.
            if (!uids.contains(newId)) {
                uids.add(newId);

                String sub = "stories/" + newId + "/";

                DatabaseReference dbTitle = WorldFragment.getDatabaseRef(sub + "title");
                DatabaseReference dbAuthor = WorldFragment.getDatabaseRef(sub + "author");
                DatabaseReference dbAuthorId = WorldFragment.getDatabaseRef(sub + "authorId");
                DatabaseReference dbRev = WorldFragment.getDatabaseRef(sub + "rev");

                dbTitle.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An absent value goes through onCancelled and is stored as NULL; left
                        // unrecorded, the map sizes would never match and the list would never
                        // load.
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            onCancelled(null);
                            return;
                        }

                        init(newId, 0, dataSnapshot.getValue());
                    }

                    @Override
                    public void onCancelled(@Nullable DatabaseError databaseError) {
                        init(newId, 0, NULL);
                    }
                });

                dbAuthor.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            onCancelled(null);
                            return;
                        }

                        init(newId, 1, dataSnapshot.getValue());
                    }

                    @Override
                    public void onCancelled(@Nullable DatabaseError databaseError) {
                        init(newId, 1, NULL);
                    }
                });

                dbAuthorId.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            onCancelled(null);
                            return;
                        }

                        init(newId, 2, dataSnapshot.getValue());
                    }

                    @Override
                    public void onCancelled(@Nullable DatabaseError databaseError) {
                        init(newId, 2, NULL);
                    }
                });

                dbRev.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            onCancelled(null);
                            return;
                        }

                        // The rev is read as an Integer; a failed read stores 0 instead.
                        init(newId, 3, dataSnapshot.getValue(Integer.class));
                    }

                    @Override
                    public void onCancelled(@Nullable DatabaseError databaseError) {
                        init(newId, 3, 0);
                    }
                });
            }
        }
    }

    /**
     * Download ids come first, then local stories not already among them. Each load clears the
     * earlier state through reset.
     */
    public void init(Map<String, Story.Loader> localStories, List<FileDownloadTask> tasks) {
        reset();

        List<String> _uids = new LinkedList<>();
        for (FileDownloadTask task : tasks) {
            // A storage name such as "abc.zip" gives index 3 and uid "abc"; i > 0 rejects names
            // with an empty prefix or without ".zip".
            String name = task.getSnapshot().getStorage().getName();
            int i = name.indexOf(".zip");

            // Cancelled tasks are ignored.
            if (i > 0 && !task.isCanceled()) {
                String uid = name.substring(0, i);
                _uids.add(uid);
                downloadTasks.put(uid, task);
            }
        }
        for (Map.Entry<String, Story.Loader> entry : localStories.entrySet()) {
            // Local keys start with "@", so "@abc" becomes "abc".
            String uid = entry.getKey().substring(1);
            stories.put(uid, entry.getValue());
            if (!_uids.contains(uid)) _uids.add(uid);
        }

        init(_uids.toArray(new String[_uids.size()]));
    }

    /**
     * The index is taken before removal so the row notified is i + 1, past the header. The header
     * is refreshed for its new counts. Returns whether the uid was listed.
     */
    public boolean remove(String uid) {
        int i = uids.indexOf(uid);
        if (i >= 0) {
            // Removes by value, since uid is a String and not an index.
            uids.remove(uid);

            sharedTitles.remove(uid);
            sharedAuthors.remove(uid);
            sharedRevs.remove(uid);
            stories.remove(uid);
            downloadTasks.remove(uid);
            progressRegs.remove(uid);

            notifyItemRemoved(i + 1);
            notifyItemChanged(0);
        }

        return i >= 0;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        // Rebinds only once the list is showing.
        if (loaded) notifyDataSetChanged();
    }

    /**
     * Starts from the shared titles and uses the local story name where the shared title is
     * missing or NULL. Sorting compares trimmed titles with String.compareTo, which is
     * case-sensitive, so "Zed" sorts before "apple". uids is then rebuilt in that order.
     */
    private void sortByTitle() {
        Map<String, String> map = new HashMap<>(sharedTitles);

        for (Map.Entry<String, Story.Loader> entry : stories.entrySet()) {
            String key = entry.getKey();
            String val = sharedTitles.get(key);
            if (val == null || val.equals(NULL))
                map.put(key, entry.getValue().name());
        }

        List<Map.Entry<String, String>> sorted = new LinkedList<>(map.entrySet());

        Collections.sort(sorted, (t1, t2) -> t1.getValue().trim().compareTo(t2.getValue().trim()) );

        uids = new LinkedList<>();
        for (Map.Entry entry : sorted)
            uids.add((String) entry.getKey());
    }

    /**
     * Needs a local zip target and a real authorId; the file is fetched from
     * stories/<authorId>/<uid>.zip. Storing the task and rebinding row i, which is offset by the
     * header, moves the row to the downloading state.
     */
    private void update(Context context, String uid) {
        File zip = WorldStoryActivity.getZip(context, uid);
        String authorId = sharedAuthorIds.get(uid);
        int i = uids.indexOf(uid) + 1;

        if (zip != null && authorId != null && !authorId.equals(NULL)) {
            String loc = "stories/" + authorId + "/" + uid + ".zip";
            FileDownloadTask task = WorldFragment.getStorageRef(loc).getFile(zip);

            // On success, work is posted to a Handler on the current looper. It deletes the cached
            // loader file, extracts the zip, runs the "download" SharedFunction when the result is
            // null or does not start with '0', and refreshes the header.
            task.addOnSuccessListener(taskSnapshot -> new Handler().post(() -> {
                Story.getCacheLoaderFile(context, "@" + uid).delete();
                String result = StoryPickerActivity.extractStory(context, zip);
                if (result == null || result.charAt(0) != '0')
                    new SharedFunction("download", new Object[]{uid}).execute();
                notifyItemChanged(0);
            }));

            downloadTasks.put(uid, task);
            notifyItemChanged(i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position > 0 ? STORY : HEADER;
    }

    /**
     * Shows the story count and the number of pending updates, with a button that starts them.
     */
    private class HeaderVH extends RecyclerView.ViewHolder {
        private TextView txtHeader, txtFooter, txtBtnUpdate;

        public HeaderVH(View v) {
            super(v);

            txtHeader = v.findViewById(R.id.txtVlhHeader);
            txtFooter = v.findViewById(R.id.txtVlhFooter);
            txtBtnUpdate = v.findViewById(R.id.txtVlhUpdate);

            txtBtnUpdate.setOnClickListener(button -> {
                // load() shows the button only while updates are pending.
                button.setVisibility(View.INVISIBLE);
                // The list is recomputed at click time; each started download adds a task, so
                // those uids leave later counts.
                String[] updates = getPendingUpdates();
                for (String uid : updates) update(recycler.getContext(), uid);
            });
        }

        public void load() {
            String[] updates = getPendingUpdates();
            txtHeader.setText("Stories (" + uids.size() + ")");
            txtFooter.setText("Pending updates (" + updates.length + ")");
            txtBtnUpdate.setVisibility(updates.length > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * uid and state are reset on every bind because holders are reused for other rows.
     */
    private class StoryVH extends RecyclerView.ViewHolder {
        private TextView txtTitle, txtAuthor, txtStatus;
        private ImageView imgIcon, imgBtnUpdate, imgBtnDel;
        private ProgressBar prgBar;
        private FrameLayout frame;
        private String uid;
        private int state;

        public StoryVH(View v) {
            super(v);

            txtTitle = v.findViewById(R.id.txtVlsTitle);
            txtAuthor = v.findViewById(R.id.txtVlsAuthor);
            txtStatus = v.findViewById(R.id.txtVlsStatus);

            imgIcon = v.findViewById(R.id.imgVls);
            imgBtnUpdate = v.findViewById(R.id.imgVlsUpdate);
            imgBtnDel = v.findViewById(R.id.imgVlsDel);

            prgBar = v.findViewById(R.id.prgVlsUpdate);
            frame = v.findViewById(R.id.frmVlsUpdate);
        }

        public void load(String uid) {
            this.uid = uid;

            Context context = itemView.getContext();

            Story.Loader loader = stories.get(uid);
            String title = loader == null ? null : loader.name();
            String author = loader == null ? null : loader.author();
            int revision = loader == null ? 0 : loader.buildNumber();
            String sharedTitle = sharedTitles.get(uid);
            String sharedAuthor = sharedAuthors.get(uid);
            int newRev = sharedRevs.containsKey(uid) ? sharedRevs.get(uid) : 0;

            // After this, a failed read and an absent one are treated the same.
            if (sharedTitle != null && sharedTitle.equals(NULL)) sharedTitle = null;
            if (sharedAuthor != null && sharedAuthor.equals(NULL)) sharedAuthor = null;

            // States: 2 maker story, 3 no shared title, 4 downloading, 5 download finished, 1
            // update available, 0 up to date. The order of checks matters; for example, a maker
            // story with a running download is still state 2. Example: no task, local build 2 and
            // rev 4 give state 1.
            if (isUserGenerated())
                state = 2;
            else if (sharedTitle == null)
                state = 3;
            else if (downloadTasks.containsKey(uid)) {
                FileDownloadTask task = downloadTasks.get(uid);
                // A key with a null or unfinished task gives 4.
                if (task != null && task.isSuccessful()) state = 5;
                    else state = 4;
            }
            else if (loader == null || loader.buildNumber() < newRev)
                state = 1;
            else
                state = 0;

            String status;

            switch (state) {
                case 0:
                case 2:
                case 3:
                    // A maker story keeps its local author; states 0 and 3 use the shared one,
                    // which state 3 then replaces with a message.
                    if (state != 2) author = sharedAuthor;

                    status = "Revision " + revision;

                    if (state == 2) {
                        status = "On Story Maker";
                        sharedAuthor = author;
                    }
                    else if (state == 3) {
                        status = "";
                        sharedAuthor = "Not found on Story World";
                    }
                    else
                        sharedAuthor = author;
                    break;

                case 1:
                case 4:
                case 5:
                    // For example "Revision 2 (new 4)" in state 1.
                    status = "Revision " + revision + " (new " + newRev + ")";

                    if (state == 4) {
                        status = "Downloading rev. " + newRev + " (0%)";

                        // Listeners are added once per uid. The progress text is set only if this
                        // holder still shows that uid, because the holder may have been rebound
                        // since.
                        if (!progressRegs.contains(uid)) {
                            progressRegs.add(uid);
                            downloadTasks.get(uid)
                                    .addOnProgressListener(taskSnapshot -> {
                                float n = taskSnapshot.getBytesTransferred();
                                float d = taskSnapshot.getTotalByteCount();
                                // For example, 512 of 2048 bytes gives 25 and the text "(25%)".
                                float pct = n * 100 / d;
                                String progTxt = String.format("Downloading rev. %s (%.0f%%)", newRev, pct);
                                if (uid.equals(this.uid))
                                    txtStatus.setText(progTxt);
                            })
                                    .addOnSuccessListener(taskSnapshot -> {
                                        // Rebinding on success lets the row reach state 5.
                                        notifyItemChanged(getAdapterPosition());
                            });
                        }
                    }
                    else if (state == 5)
                        status = "Revision " + newRev;

                    // States 1, 4 and 5 show the shared title, not the local one.
                    title = sharedTitle;
                    break;

                default:
                    status = "[Error]";
                    title = sharedAuthor = "[Error]";
                    break;
            }

            // Leaving state 4 clears the registration, so a later download of this uid gets fresh
            // listeners.
            if (state != 4 && progressRegs.contains(uid))
                progressRegs.remove(uid);

            txtTitle.setText(title);
            txtAuthor.setText(sharedAuthor);
            txtStatus.setText(status);

            loadButtons(context);
            loadThumbnail(context);

            // The shared title is read at click time, not at bind, and only a real one opens the
            // story page.
            itemView.setOnClickListener(v -> {
                String currentSharedTitle = sharedTitles.get(uid);
                if (currentSharedTitle != null && !currentSharedTitle.equals(NULL)) {
                    Intent intent = new Intent(context, WorldStoryActivity.class);
                    intent.putExtra("storyid", uid);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * Delete is hidden for maker stories, and becomes a clear icon in state 4. The update
         * button appears only in state 1; the progress frame is hidden in every state except 1 and
         * 4.
         */
        private void loadButtons(Context context) {
            imgBtnDel.setVisibility(state == 2 ? View.INVISIBLE : View.VISIBLE);
            imgBtnDel.setImageResource(state == 4 ? R.drawable.ic_clear : R.drawable.ic_delete);
            imgBtnDel.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            // The listener is cleared because holders are reused across states.
            frame.setVisibility(View.VISIBLE);
            imgBtnUpdate.setVisibility(View.INVISIBLE);
            imgBtnUpdate.setOnClickListener(null);

            if (state == 1) {
                prgBar.setVisibility(View.INVISIBLE);
                imgBtnUpdate.setVisibility(View.VISIBLE);
                imgBtnUpdate.setOnClickListener(v -> update(context, uid));
            }
            else if (state == 4) {
                prgBar.setVisibility(View.VISIBLE);
                // Cancelling drops the task. A uid with no local copy has nothing left to show, so
                // its row goes; otherwise the rebind falls back to state 0 or 1.
                imgBtnDel.setOnClickListener(v -> {
                    FileDownloadTask task = downloadTasks.get(uid);
                    if (task != null) {
                        task.cancel();
                        downloadTasks.remove(uid);
                        Story.Loader loader = stories.get(uid);
                        if (loader == null) remove(uid);
                        else notifyItemChanged(getAdapterPosition());
                    }
                });
            }
            else {
                frame.setVisibility(View.INVISIBLE);
                // Deletes the local "@" + uid folder and drops the row.
                imgBtnDel.setOnClickListener(v -> {
                    if (uid != null) {
                        MakerFragment.deleteStoryFolder(context, "@" + uid);
                        remove(uid);
                    }
                });
            }
        }

        /**
         * States 2 and 3 load thumbnail.png from the local story folder; all others load <uid>.jpg
         * from stories/<authorId> in storage, and only when GlideUtils.validate passes and the
         * authorId is known.
         */
        private void loadThumbnail(Context context) {
            String authorId = sharedAuthorIds.get(uid);

            if (state == 2 || state == 3) {
                String dir = Story.getStoryDirectory(context, uid);
                File file = new File(dir, "thumbnail.png");
                GlideApp.with(context)
                        .load(file)
                        .placeholder(R.drawable.sw_story)
                        .into(imgIcon);
            }
            else {
                if (GlideUtils.validate(context) && authorId != null) {
                    GlideApp.with(context)
                            .load(WorldFragment.getStorageRef("stories")
                                    .child(authorId)
                                    .child(uid + ".jpg"))
                            .placeholder(R.drawable.sw_story)
                            .into(imgIcon);
                }
            }
        }

        /**
         * An absent or empty location list means no story counts as user generated.
         */
        private boolean isUserGenerated() {
            if (ugsLocs != null && ugsLocs.length > 0)
                return Arrays.asList(ugsLocs).contains("@" + uid);
            return false;
        }
    }
}
