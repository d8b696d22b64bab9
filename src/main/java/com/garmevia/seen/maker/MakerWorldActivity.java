/*
 * Lets the signed-in author publish, revise or unpublish the story that is open in the maker, as a
 * shared online record. onResume starts a chain in a fixed order: loadProfile reloads the Firebase
 * user and fetches its profile, then loadStory fetches the shared record, then plugStory fills the
 * form. publish checks the story's content and a server-side publish interval, runs MakerSaveTask
 * and then push. push uploads the zipped story, then pushThumbnail uploads a thumbnail if there is
 * one, then pushDbInfo calls the "pushStory" server function. The fields author, story, localStory
 * and zipSize carry state between these asynchronous steps, and the overlay blocks the form until
 * a step succeeds or fails.
 */
package com.garmevia.seen.maker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.net.SharedFunction;
import com.garmevia.seen.net.SharedProfile;
import com.garmevia.seen.net.SharedProfileTask;
import com.garmevia.seen.net.SharedStory;
import com.garmevia.seen.net.SharedStoryTask;
import com.garmevia.seen.net.WorldOverlayView;
import com.garmevia.seen.util.MakerSaveTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.StoryLabelView;
import com.garmevia.seen.view.StoryView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.Story;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MakerWorldActivity extends MakerActivity {
    private TextView txtStoryId, txtRev, txtUrev, txtAname, txtBtnAction;
    private Spinner spinnerGenre;
    private CheckBox cbxNsfw;
    private SnackView snack;
    /**
     * Covers the form while data loads or after a load error; its refresh listener is re-pointed
     * to whichever step last ran, so a retry resumes from that step.
     */
    WorldOverlayView overlay;
    private StoryLabelView slvWip, slvDiscont, slvComplete
            , slvLinear, slvBranching, slvOther
            , slvHasPhotos, slvHasSounds, slvHasRt;
    private RadioGroup ragColor;
    private View circColor;
    private AppCompatRadioButton radAuthor, radCustom;

    private MenuItem menuItemDel;

    /**
     * Shared record fetched by loadStory; stays null while the story has never been published, and
     * getStoryID prefers its ID when set.
     */
    private SharedStory story;
    /**
     * Profile of the signed-in user; set in loadProfile before loadStory runs, and dereferenced by
     * plugStory, refreshColor and publish.
     */
    SharedProfile author;
    private Story localStory;
    private FirebaseUser user;

    /**
     * Color.TRANSPARENT is 0, the same value a shared record uses for "use the author's color", so
     * it means no custom color has been picked.
     */
    private int storyColor = Color.TRANSPARENT;
    /**
     * Byte length of the uploaded archive, kept in a field because the upload progress listeners
     * and pushDbInfo read it after push has returned.
     */
    private long zipSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_world);
        toolbar.setTitle(R.string.activity_maker_world_title);

        txtStoryId = findViewById(R.id.txtMwStoryId);
        txtRev = findViewById(R.id.txtMwRev);
        txtUrev = findViewById(R.id.txtMwUrev);
        txtAname = findViewById(R.id.txtMwAname);
        spinnerGenre = findViewById(R.id.spinnerMwGenre);
        cbxNsfw = findViewById(R.id.cbxMwNsfw);
        txtBtnAction = findViewById(R.id.txtBtnMwPublish);
        snack = findViewById(R.id.snackView);
        overlay = findViewById(R.id.overlayMw);

        slvWip = findViewById(R.id.slvMwWip);
        slvDiscont = findViewById(R.id.slvMwDiscont);
        slvComplete = findViewById(R.id.slvMwComplete);

        slvLinear = findViewById(R.id.slvMwLinear);
        slvBranching = findViewById(R.id.slvMwBranching);
        slvOther = findViewById(R.id.slvMwOther);

        slvHasPhotos = findViewById(R.id.slvMwHasPhotos);
        slvHasSounds = findViewById(R.id.slvMwHasSounds);
        slvHasRt = findViewById(R.id.slvMwHasRt);

        circColor = findViewById(R.id.circColorMw);
        ragColor = findViewById(R.id.ragColorMw);
        radAuthor = findViewById(R.id.radColor1Mw);
        radCustom = findViewById(R.id.radColor2Mw);

        // A label view's enabled flag serves as its selected flag; plugStory and makeRadioLabels
        // set it, and pushDbInfo reads it back.
        slvWip.initState(SharedStory.STATE_WIP);
        slvDiscont.initState(SharedStory.STATE_DISCONTINUED);
        slvComplete.initState(SharedStory.STATE_COMPLETE);

        slvLinear.initFlow(SharedStory.FLOW_LINEAR);
        slvBranching.initFlow(SharedStory.FLOW_BRANCHING);
        slvOther.initFlow(SharedStory.FLOW_OTHER);

        slvHasPhotos.initLabel("hpics");
        slvHasSounds.initLabel("hsound");
        slvHasRt.initLabel("hrt");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while any of the three is missing, so resuming after a complete load keeps
        // the user's edits in the form.
        if(author == null || story == null || localStory == null)
            loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maker_world, menu);
        // plugStory sets this item's visibility, so the menu must exist before a story lookup
        // completes.
        menuItemDel = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_delete) {
            // Asks for confirmation first; the progress dialog cannot be cancelled and is
            // dismissed by unpublish in each of its outcomes.
            new MaterialDialog.Builder(this).title(R.string.mw_unpubl_title)
                    .content(R.string.mw_unpubl_desc)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> {
                        MaterialDialog prog = new MaterialDialog.Builder(MakerWorldActivity.this)
                                .content("Unpublishing...")
                                .progress(true, 0)
                                .autoDismiss(false).cancelable(false).show();
                        unpublish(prog);
                    })
                    .show();
        }

        // Every item, including delete, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void loadProfile() {
        localStory = MakerStoryActivity.story();
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Set before any network call so that a retry from the overlay restarts the whole
        // profile-then-story chain.
        overlay.setOnRefreshListener(this::loadProfile);
        overlay.show(true);
        if(user == null) {
            overlay.show(true, getString(R.string.mw_not_signed_in));
        } else {
            // reload refreshes the verification flag before it is read; a user whose display name
            // is null skips the verification check.
            user.reload().addOnCompleteListener(task -> {
                if(user.getDisplayName() != null
                        && !user.isEmailVerified())
                    overlay.show(true, "Account is not verified yet");
                else {
                    new SharedProfileTask(user.getUid(), new SharedProfileTask.OnRetrieveProfileListener() {
                        @Override
                        public void onRetrieve(SharedProfile profile) {
                            if(profile == null) {
                                // A missing profile leaves the overlay up with a generic error
                                // code, and loadStory is not called.
                                overlay.show(true, getString(R.string.fbex_default_code, "MWA_76"));
                            } else {
                                author = profile;
                                loadStory();
                            }
                        }

                        @Override
                        public void onDownloadPicture(Bitmap bm) {}

                        @Override
                        public void onDatabaseError(DatabaseError e) {
                            overlay.show(true, WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, e));
                        }
                    }).run(false);
                }
            });
        }
    }

    final void loadStory() {
        final String storyID = getStoryID();
        // author is already loaded here, so a retry repeats only the story lookup.
        overlay.setOnRefreshListener(this::loadStory);
        txtStoryId.setText(storyID);
        new SharedStoryTask(this, storyID, new SharedStoryTask.OnRetrieveStoryListener() {
            @Override
            public void onRetrieve(SharedStory s) {
                // A null record means the story has not been published yet.
                plugStory(localStory, s);
            }

            @Override
            public void onRetrieveError(DatabaseError e) {
                overlay.show(true, WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, e));
            }
        }).run(false);
    }

    /**
     * The story parameter is the local Story, while s is the shared record; s is also stored in
     * the story field before anything else.
     */
    private void plugStory(Story story, SharedStory s) {
        this.story = s;
        if(s != null) {
            // Both the username and the user ID must match; on a mismatch the overlay stays up
            // with the message and nothing below runs, including the listener wiring.
            if(!s.author.equals(author.username) ||
                    !s.authorId.equals(author.getID())) {
                overlay.show(true, getString(R.string.mw_story_taken));
                return;
            } else {
                spinnerGenre.setSelection(s.genre);
                cbxNsfw.setChecked(s.nsfw);

                txtBtnAction.setText(R.string.mw_revise);
                txtUrev.setText(String.valueOf(s.rev));
                menuItemDel.setVisible(true);

                // A record without a stored state or flow (0) is shown as work in progress and
                // linear.
                if(s.state == 0)
                    s.state = SharedStory.STATE_WIP;

                if(s.flow == 0)
                    s.flow = SharedStory.FLOW_LINEAR;

                switch (s.state) {
                    case SharedStory.STATE_WIP: slvWip.setEnabled(true); break;
                    case SharedStory.STATE_DISCONTINUED: slvDiscont.setEnabled(true); break;
                    case SharedStory.STATE_COMPLETE: slvComplete.setEnabled(true); break;
                }

                switch (s.flow) {
                    case SharedStory.FLOW_LINEAR: slvLinear.setEnabled(true); break;
                    case SharedStory.FLOW_BRANCHING: slvBranching.setEnabled(true); break;
                    case SharedStory.FLOW_OTHER: slvOther.setEnabled(true); break;
                }

                // With a null or empty label list, the three tag views keep whatever enabled state
                // they already have.
                if(s.labels != null && !s.labels.isEmpty()) {
                    slvHasPhotos.setEnabled(s.labels.contains("hpics"));
                    slvHasSounds.setEnabled(s.labels.contains("hsound"));
                    slvHasRt.setEnabled(s.labels.contains("hrt"));
                }

                (s.color == 0 ? radAuthor : radCustom).setChecked(true);
                // A stored 0 equals Color.TRANSPARENT, so an author-colored story keeps storyColor
                // unset.
                storyColor = s.color;
            }
        } else {
            txtBtnAction.setText(R.string.mw_publish);
            txtUrev.setText(R.string.mw_not_published);
            menuItemDel.setVisible(false);
            slvWip.setEnabled(true);
            slvLinear.setEnabled(true);

            radAuthor.setChecked(true);
        }

        ragColor.setOnCheckedChangeListener((radioGroup, i) -> refreshColor());
        // Checking the custom radio opens the picker. Confirming stores the color; cancelling with
        // no earlier custom color switches back to the author radio, while cancelling with an
        // earlier color keeps it.
        radCustom.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(!isChecked) return;

            SpectrumDialog.Builder builder = new SpectrumDialog.Builder(this)
                    .setColors(SharedProfile.getAvailableColors())
                    .setOnColorSelectedListener((positive, color) -> {
                        if(positive) {
                            storyColor = color;
                            refreshColor();
                        } else if(storyColor == Color.TRANSPARENT) {
                            compoundButton.setChecked(false);
                            radAuthor.setChecked(true);
                        }
                    });

            // Reopening the picker starts from the color chosen before.
            if(storyColor != Color.TRANSPARENT)
                builder.setSelectedColor(storyColor);

            builder.build().show(getSupportFragmentManager(), "ColorPickerMW");
        });

        refreshColor();

        // Makes each three-label group behave like a radio group, which pushDbInfo relies on when
        // it picks the first enabled label.
        makeRadioLabels(slvWip, slvDiscont, slvComplete);
        makeRadioLabels(slvLinear, slvBranching, slvOther);

        slvHasPhotos.setClickable(null);
        slvHasSounds.setClickable(null);
        slvHasRt.setClickable(null);

        // story here is the local Story parameter, which shadows the field; the revision shown is
        // its build number plus one, e.g. build 4 shows 5.
        txtRev.setText(String.valueOf(story.getBuildNumber() + 1));
        txtAname.setText(author.username);
        overlay.show(false);
    }

    /**
     * Uses the author's profile color unless the custom radio is checked and a custom color has
     * been chosen.
     */
    private void refreshColor() {
        int color = author.getColor();

        if(radCustom.isChecked() && storyColor != Color.TRANSPARENT)
            color = storyColor;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        circColor.setBackground(shape);
    }

    /**
     * Clicking any label disables every other label in the same group; what the clicked view does
     * to itself is left to StoryLabelView. For (Wip, Discont, Complete), clicking Complete
     * disables Wip and Discont.
     */
    private void makeRadioLabels(StoryLabelView... labelViews) {
        for(int i = 0; i < labelViews.length; i++) {
            final int i0 = i;
            labelViews[i].setClickable(() -> {
                for(int j = 0; j < labelViews.length; j++)
                    if(j != i0)
                        labelViews[j].setEnabled(false);
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Takes a View so the layout can bind it as a click handler; it runs the standard back
     * behaviour.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    public void onClickUrevInfo(View view) {
        new MaterialDialog.Builder(MakerWorldActivity.this).content(R.string.mw_urev_info)
                .positiveText(R.string.dlgOk)
                .show();
    }

    public void onClickAnameInfo(View view) {
        new MaterialDialog.Builder(MakerWorldActivity.this).content(R.string.mw_aname_info)
                .positiveText(R.string.dlgOk)
                .show();
    }

    /**
     * Rejects invalid content before any network call; a retry from the overlay reruns the whole
     * check, including the interval lookup.
     */
    public void publish(final View view) {
        if(!isLocalStoryValid()) {
            popError(R.string.mw_invalid_story);
            return;
        }

        overlay.show(true);
        overlay.setOnRefreshListener(() -> publish(view));

        final DatabaseReference pubref = WorldFragment.getDatabaseRef("pubinterval");
        pubref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                getTimestamp(new TimestampListener() {
                    @Override
                    public void onRetrieve(long timestamp) {
                        // The stored interval is cast from the snapshot's Object, so it must be a
                        // whole number. The limit message uses integer division into hours, e.g.
                        // 5400000 ms shows 1.
                        long pubInterval = (long) snap.getValue();
                        // A publish is allowed only when at least pubInterval milliseconds have passed
                        // since the author's last publish, measured against the server clock
                        // rather than the device clock.
                        if (timestamp - author.lastpubtime >= pubInterval) {
                            // The local author name is replaced by the profile username for the
                            // save, then restored inside the callback after push has been started.
                            final String authorBak = localStory.author;
                            localStory.author = author.username;
                            new MakerSaveTask(MakerWorldActivity.this, () -> {
                                push();
                                localStory.author = authorBak;
                            }).execute();
                            // The overlay is hidden as soon as the save starts; the upload dialog
                            // created in push reports progress from then on.
                            overlay.show(false);
                        } else
                            popError(getString(R.string.mw_hour_limit, (int) (pubInterval / 3600000)));
                    }

                    @Override
                    public void onError(DatabaseError e) {
                        popError(WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, e));
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError e) {
                popError(WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, e));
            }
        });
    }

    public void push() {
        String cacheDir = getCacheDir().getAbsolutePath();
        String fullPath;
        // compressStory returns an error string on failure and null on success. The archive is
        // then read from the cache directory as "Seen Story <id>.zip".
        String errorString = StoryView.compressStory(this, localStory.getLocation(), cacheDir);
        if(errorString != null)
            popError(errorString);
        else {
            // Archive and thumbnail share the folder stories/<author ID>/, named <story ID>.zip
            // and <story ID>.jpg.
            StorageReference ref = WorldFragment.getStorageRef("stories").child(author.getID())
                    .child(getStoryID() + ".zip");

            FileInputStream fis;
            long size;

            try {
                fullPath = cacheDir + "/Seen Story " + getStoryID();
                File zip = new File(fullPath + ".zip");
                fis = new FileInputStream(zip);
                size = zip.length();
            } catch (IOException e) {
                // A missing archive file raises FileNotFoundException, which is an IOException, so
                // it ends here with an error code.
                popError(getString(R.string.fbex_default_code, "MWA_258F"));
                return;
            }

            final MaterialDialog prog = new MaterialDialog.Builder(this)
                    .content("Uploading... (0%)").progress(true, 0)
                    .autoDismiss(false).cancelable(false).show();

            // Looks the thumbnail up with an "@" prefix, the same prefix getStoryID strips from
            // local locations.
            Bitmap thumb = Story.getThumbnail(this, "@" + getStoryID());
            zipSize = size;
            ref.putStream(fis)
                    .addOnSuccessListener(this, taskSnapshot -> {
                        // The steps run one after another: archive, then thumbnail if one exists,
                        // then the database record.
                        if(thumb == null)
                            pushDbInfo(prog);
                        else {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The thumbnail is sent as JPEG at quality 93.
                            thumb.compress(Bitmap.CompressFormat.JPEG, 93, stream);
                            pushThumbnail(prog, stream.toByteArray());
                        }
                    })
                    .addOnFailureListener(this, exception -> {
                        prog.dismiss();
                        // An archive above 31457280 bytes (30 MiB) reports a likely size limit
                        // instead of the storage exception's text.
                        if(zipSize > 31457280L)
                            popError("Story may have exceeded size limit");
                        else
                            popError(WorldFragment.getExceptionDesc(MakerWorldActivity.this, exception));
                    })
                    .addOnProgressListener(taskSnapshot -> {
                        // The total adds the thumbnail's in-memory bitmap size, not its JPEG size.
                        // With a 1000000-byte zip, a 200000-byte bitmap and 500000 bytes sent, the
                        // dialog shows 41.67, formatted as "42%".
                        long thumbByteSize = (thumb == null) ? 0 : thumb.getByteCount();
                        float progress = taskSnapshot.getBytesTransferred() * 100.0F
                                / (zipSize + thumbByteSize);
                        prog.setContent(String.format("Uploading... (%.0f%%)", progress));
                    });
        }
    }

    /**
     * Uploads the JPEG bytes and goes on to pushDbInfo. Progress continues from the finished
     * archive: with zipSize 1000000, 50000 bytes of JPEG and 25000 of them sent, it shows 97.6,
     * formatted as "98%".
     */
    private void pushThumbnail(MaterialDialog prog, byte[] bytes) {
        WorldFragment.getStorageRef("stories").child(author.getID())
                .child(getStoryID() + ".jpg")
                .putBytes(bytes)
                .addOnSuccessListener(this, taskSnapshot -> pushDbInfo(prog))
                .addOnFailureListener(this, exception -> {
                    prog.dismiss();
                    popError(WorldFragment.getExceptionDesc(MakerWorldActivity.this, exception));
                })
                .addOnProgressListener(taskSnapshot -> {
                    // The archive is already uploaded, so its size counts as transferred
                    float progress = (taskSnapshot.getBytesTransferred() + zipSize) * 100.0F
                            / (zipSize + bytes.length);
                    prog.setContent(String.format("Uploading... (%.0f%%)", progress));
                });
    }

    /**
     * Builds the record from the form. In each group the first enabled label wins; if none is
     * enabled, the value set by the SharedStory constructor stays. Tag labels are added only when
     * their view is enabled.
     */
    private void pushDbInfo(final MaterialDialog prog) {
        int genre = spinnerGenre.getSelectedItemPosition();
        final SharedStory story = new SharedStory(localStory, author, genre, zipSize);
        story.setID(getStoryID());
        story.nsfw = cbxNsfw.isChecked();

        if(slvWip.isEnabled()) story.state = SharedStory.STATE_WIP;
        else if(slvDiscont.isEnabled()) story.state = SharedStory.STATE_DISCONTINUED;
        else if(slvComplete.isEnabled()) story.state = SharedStory.STATE_COMPLETE;

        if(slvLinear.isEnabled()) story.flow = SharedStory.FLOW_LINEAR;
        else if(slvBranching.isEnabled()) story.flow = SharedStory.FLOW_BRANCHING;
        else if(slvOther.isEnabled()) story.flow = SharedStory.FLOW_OTHER;

        if(slvHasPhotos.isEnabled()) story.labels.add("hpics");
        if(slvHasSounds.isEnabled()) story.labels.add("hsound");
        if(slvHasRt.isEnabled()) story.labels.add("hrt");

        // Stores 0, meaning the author's color, unless the custom radio is checked and a color was
        // actually picked.
        if(!radCustom.isChecked() || storyColor == Color.TRANSPARENT)
            story.color = 0;
        else story.color = storyColor;

        prog.setContent("Finalizing...");
        // On success, loadProfile reloads the profile and the record so the form shows the
        // published state; each of the three outcomes dismisses the progress dialog.
        new SharedFunction("pushStory", story).execute(o -> {
            snack.setColorByLevel(SnackView.LEVEL_POSITIVE);
            snack.pop(R.string.mw_successful_pub);
            loadProfile();
            prog.dismiss();
        }, dbe -> {
            popError(WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, dbe));
            prog.dismiss();
        }, e -> {
            popError(e);
            prog.dismiss();
        });
    }

    /**
     * Asks the "deleteStory" server function to remove the record with this story's ID; on success
     * the activity finishes.
     */
    private void unpublish(final MaterialDialog prog) {
        new SharedFunction("deleteStory", new Object[]{getStoryID()}).execute(o -> {
            Utils.toast(MakerWorldActivity.this, "Story unpublished", true);
            finish();
            prog.dismiss();
        }, dbe -> {
            popError(WorldFragment.getDatabaseErrorDesc(MakerWorldActivity.this, dbe));
            prog.dismiss();
        }, e -> {
            popError(e);
            prog.dismiss();
        });

    }

    private void popError(int messageID) { popError(getString(messageID)); }

    /**
     * Hides the overlay so the form stays usable after the error is shown.
     */
    private void popError(String message) {
        snack.setColorByLevel(SnackView.LEVEL_NEGATIVE);
        snack.pop(message);
        overlay.show(false);
    }

    private String getStoryID() {
        if(story != null) return story.getID();
        String loc = localStory.getLocation();
        return loc.charAt(0) == '@' ? loc.substring(1) : loc;
    }

    /**
     * Valid only if there is at least one chapter and each chapter has a message with non-empty
     * core messages. The labelled continue moves on to the next chapter as soon as one such
     * message is found. A chapter with no messages, or whose last message is reached without a
     * match, falls through and makes the result false.
     */
    private boolean isLocalStoryValid() {
        List<Chapter> clist = localStory.chapterList;
        boolean storyIsValid = !clist.isEmpty();
        loop:
        for(Chapter chapter : clist) {
            List<Message> mlist = chapter.getMessageList();
            int msize = mlist.size();
            if(msize > 0) {
                for(int i = 0; i < msize; i++)
                    if(!mlist.get(i).getCoreMessages().isEmpty())
                        continue loop;
                    else if(i == msize - 1)
                        break;
            }
            storyIsValid = false;
            break;
        }
        return storyIsValid;
    }

    // Writes the server timestamp and reports it once it has been resolved
    public static void getTimestamp(final TimestampListener tl) {
        // The listener is attached before the write so it sees the resolved value. It removes
        // itself on the first positive timestamp, so onRetrieve runs at most once per call.
        final DatabaseReference tsRef = WorldFragment.getDatabaseRef("timestamp");
        tsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                long timestamp = (long) snap.getValue();
                // Non-positive values are ignored, and the listener stays attached until a
                // positive one arrives.
                if(timestamp > 0) {
                    tsRef.removeEventListener(this);
                    tl.onRetrieve(timestamp);
                }
            }

            @Override
            public void onCancelled(DatabaseError e) {
                tl.onError(e);
            }
        });
        tsRef.setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Receives either the resolved server time in milliseconds or the database error from
     * getTimestamp.
     */
    public static abstract class TimestampListener {
        public abstract void onRetrieve(long timestamp);
        public abstract void onError(DatabaseError e);
    }
}
