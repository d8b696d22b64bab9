/*
 * Shows one story from the shared online catalogue, looked up by the ID in the launching intent,
 * and lets the user download, update, play, vote on, comment on, report and moderate it. onCreate
 * fills the header from intent extras and fetches the story; setStory redraws the screen from it,
 * reattaches or picks the download state, and starts the author fetch. setAuthor then loads this
 * user's votes and the last two comments, and hides the loading overlay once both vote reads have
 * ended. Download state is kept in two static fields shared by every instance: activeID gates
 * progress and failure callbacks to the story on a started screen, and downloadZips maps each
 * running download to its cache file.
 */
package com.garmevia.seen.net;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.StoryPickerActivity;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.util.StoryTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.CommentTextView;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.SpoilerView;
import com.garmevia.seen.view.StoryLabelView;
import com.garmevia.seen.view.StoryPickerView;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most instance fields are null or zero until the story and then its author arrive, so handlers
 * that need them either check author first or can only be reached after loading.
 */
public class WorldStoryActivity extends AppCompatActivity {
    /**
     * Values of actionMode, dispatched by onClickAction. The field starts at -1 so the first
     * setActionMode call is never skipped by its equality check.
     */
    private static final int
            ACTION_INSTALL      = 0,
            ACTION_INSTALLING   = 1,
            ACTION_UPDATE       = 2;

    /**
     * Intent extra keys. STORY_ID is required; the other three only fill the header while the full
     * story is being fetched.
     */
    public static final String
            STORY_ID    = "storyid",
            TITLE       = "title",
            AUTHOR_NAME = "author_name",
            GENRE       = "genre";

    /**
     * ID of the story on screen, shared across instances because it is static. It is set in
     * setStory and onStart and cleared in onStop, so isActive rejects download callbacks while the
     * screen is stopped.
     */
    private static String activeID = null;
    /**
     * Cache file of each running download by story ID, so a reattached task extracts what it wrote.
     */
    private static final Map<String, File> downloadZips = new HashMap<>();

    private Toolbar toolbar;
    private ImageView imgThumb;
    private TextView txtTitle, txtAuthor, txtGenre, txtBadge, txtBtnAction, txtBtnPlay;
    private TextView txtDownloads, txtLikes, txtDislikes, txtDescLabel, txtPostDesc;
    private ImageView imgDownloads, imgLikes, imgDislikes;
    private HorizontalScrollView scrLabels;
    private LinearLayout llyLabels;
    private NumberProgressBar progBar;
    private LinearLayout llyDesc;

    private TextView txtCommentsLabel, txtCommentsNone;
    private EditText etxComment;
    private ImageView imgSendComment;
    private LinearLayout llyComments;
    private RelativeLayout rlyComment2;
    private ImageView imgComment1, imgComment2;
    /**
     * Comment author labels, filled from each comment's author profile in tryGetComments.
     */
    private SharedProfileLabelView txtAuthorC1, txtAuthorC2;
    private CommentTextView txtContentC1, txtContentC2;

    private ImageView imgAuthor;
    private TextView txtAuthorF, txtAuthorBio, txtAuthorBadge;

    private LinearLayout llySimilar;
    private TextView txtSimilarLabel;
    private SharedStoryRecyclerView ssrvSimilar;
    /**
     * Shown in onCreate and hidden by syncReactionInfo or tryFinishSync after the author's profile
     * has loaded.
     */
    private WorldOverlayView overlay;
    private SnackView snack;

    /**
     * Signed-in user read once in onCreate; null when nobody is signed in, which disables vote
     * reads, voting and block checks.
     */
    private FirebaseUser user;
    /**
     * Null until SharedStoryTask delivers a story; setStory ignores a null result, so it then
     * stays null.
     */
    private SharedStory story;
    /**
     * Set from this user's stored votes and flipped after each successful like or dislike call;
     * each one being true blocks the opposite vote.
     */
    private boolean liked, disliked;
    /**
     * Null until the author's profile loads; openComments, postComment, openAuthorProfile and
     * colorCircle do nothing while it is null.
     */
    private SharedProfile author;
    /**
     * Accent colour: the story's own colour when non-zero, otherwise the author's. Stays 0 until
     * setColor runs.
     */
    private int storyColor;
    private int actionMode = -1;
    /**
     * Number of finished vote reads, reset to 0 per sync and set to -1 once the overlay has been
     * hidden.
     */
    private int syncCount;
    /**
     * Download of the story zip, either started here or reattached from a task still running for
     * the same storage path; null when there is none, which makes isActive false.
     */
    private FileDownloadTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_story);
        MenuActivity.initAppodeal(this);

        toolbar = findViewById(R.id.toolbarWst);
        toolbar.setBackgroundColor(SharedProfile.COLOR_DEFAULT);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.activity_search);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just been called, so getSupportActionBar returns the toolbar's
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow behaves like the back button rather than navigating to a parent screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        imgThumb = findViewById(R.id.imgWstoryThumb);
        txtTitle = findViewById(R.id.txtWstoryTitle);
        txtAuthor = findViewById(R.id.txtWstoryAuthor);
        txtGenre = findViewById(R.id.txtWstoryGenre);
        txtBadge = findViewById(R.id.txtWstoryBadge);
        txtBtnAction = findViewById(R.id.txtBtnWstoryAction);
        txtBtnPlay = findViewById(R.id.txtBtnWstoryPlay);
        progBar = findViewById(R.id.progressWstory);
        txtDownloads = findViewById(R.id.txtWstoryInfoDl);
        txtLikes = findViewById(R.id.txtWstoryInfoUp);
        txtDislikes = findViewById(R.id.txtWstoryInfoDown);
        imgDownloads = findViewById(R.id.imgWstoryInfoDl);
        imgLikes = findViewById(R.id.imgWstoryInfoUp);
        imgDislikes = findViewById(R.id.imgWstoryInfoDown);
        txtDescLabel = findViewById(R.id.txtWstoryDescLabel);
        txtPostDesc = findViewById(R.id.txtWstoryPostDesc);
        llyDesc = findViewById(R.id.llyWstoryDesc);
        scrLabels = findViewById(R.id.scrWstoryLabels);
        llyLabels = findViewById(R.id.llyWstoryLabels);
        txtCommentsLabel = findViewById(R.id.txtWstoryCommentsLabel);
        txtCommentsNone = findViewById(R.id.txtWstoryCommentsNone);
        etxComment = findViewById(R.id.etxWstoryComment);
        imgSendComment = findViewById(R.id.imgWstorySendComment);
        llyComments = findViewById(R.id.llyWstoryCommentsMain);
        rlyComment2 = findViewById(R.id.rlyWstoryC2);
        imgComment1 = findViewById(R.id.imgWstoryC1Author);
        imgComment2 = findViewById(R.id.imgWstoryC2Author);
        txtAuthorC1 = findViewById(R.id.txtWstoryC1Author);
        txtAuthorC2 = findViewById(R.id.txtWstoryC2Author);
        txtContentC1 = findViewById(R.id.txtWstoryC1Content);
        txtContentC2 = findViewById(R.id.txtWstoryC2Content);
        imgAuthor = findViewById(R.id.imgWstoryAuthor);
        txtAuthorF = findViewById(R.id.txtWstoryAuthorF);
        txtAuthorBio = findViewById(R.id.txtWstoryAuthorBio);
        txtAuthorBadge = findViewById(R.id.txtWstoryAuthorBadge);
        llySimilar = findViewById(R.id.llyWstorySimilar);
        txtSimilarLabel = findViewById(R.id.txtWstorySimilarLabel);
        ssrvSimilar = findViewById(R.id.ssrvWstorySimilar);
        overlay = findViewById(R.id.overlayWst);
        snack = findViewById(R.id.snackView);

        user = FirebaseAuth.getInstance().getCurrentUser();

        // Both buttons are wired before the story loads; playStory is only reachable once the play
        // button is made visible by ACTION_UPDATE.
        txtBtnAction.setOnClickListener(this::onClickAction);
        txtBtnPlay.setOnClickListener(this::playStory);

        final Intent i = getIntent();

        String id = i.getStringExtra(STORY_ID);
        // Without an ID there is nothing to fetch, so the screen closes at once.
        if (id == null) { finish(); return; }

        String title = i.getStringExtra(TITLE);
        String authorName = i.getStringExtra(AUTHOR_NAME);
        // A missing genre extra falls back to 0.
        int genre = i.getIntExtra(GENRE, 0);

        // Nested scrolling is turned off so the similar list scrolls with the page; the adapter is
        // capped at 5 stories with a side margin of 10.
        ssrvSimilar.setNestedScrollingEnabled(false);
        ssrvSimilar.getAdapter().maxStories = 5;
        ssrvSimilar.getAdapter().dpMarginLR = 10;
        ssrvSimilar.resultListener = new SharedStoryRecyclerView.ResultListener() {
            @Override
            public void onResult(int resultSize) {
                // The whole similar section is hidden when the query returns nothing or a
                // non-positive count.
                llySimilar.setVisibility(resultSize <= 0 ? View.GONE : View.VISIBLE);
            }
        };

        // Provisional header from the intent, replaced by setStory once the real story arrives.
        toolbar.setTitle(title);
        txtTitle.setText(title);
        txtAuthor.setText(authorName);
        txtAuthorF.setText(authorName);
        txtGenre.setText(WorldFragment.getGenre(this, genre));

        overlay.show(true);
        // Fetches the story and loads its thumbnail into imgThumb. The author fetch only starts
        // when setStory accepted a non-null story, so a missing story never reaches
        // retrieveAuthorInfo.
        new SharedStoryTask(this, id, imgThumb, new SharedStoryTask.OnRetrieveStoryListener() {
            @Override
            public void onRetrieve(SharedStory sharedStory) {
                setStory(sharedStory);
                if (story != null) retrieveAuthorInfo();
            }

            @Override
            public void onRetrieveError(DatabaseError databaseError) {
                // On failure the error is shown as a toast and the overlay is left up.
                snack.pop();
                Toast.makeText(WorldStoryActivity.this, WorldFragment.getDatabaseErrorDesc(WorldStoryActivity.this, databaseError), Toast.LENGTH_LONG).show();
            }
        }).run(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back on screen, download callbacks count for this story again.
        if (story != null) activeID = story.getID();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the shared ID so isActive is false for every instance's callbacks while this
        // screen is stopped.
        activeID = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_world_story, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the flag item is handled here; other items, including home, fall through to the
        // superclass.
        if (item.getItemId() == R.id.action_flag) {
            report();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A download started earlier for the same storage path can still be running, for example when
     * the screen was closed and reopened. Such a task is reattached with its cache file so
     * progress and extraction resume; otherwise the button shows install or update.
     */
    private void init() {
        List<FileDownloadTask> activeDTs = WorldFragment.getStorageRef("stories").child(story.authorId)
                .child(story.getID() + ".zip").getActiveDownloadTasks();
        if (activeDTs.size() > 0) {
            // Only the first running task is reattached, with the cache file it writes to.
            downloadTask = activeDTs.get(0);
            attachDownloadTask(downloadZips.get(story.getID()));
        } else {
            postInit();
        }
    }

    /**
     * Installed stories get UPDATE (with the play button), others get INSTALL.
     */
    private void postInit() {
        if (WorldFragment.isStoryInstalled(this, story.getID()))
            setActionMode(ACTION_UPDATE);
        else
            setActionMode(ACTION_INSTALL);
    }

    /**
     * A null story is ignored. Otherwise it redraws the header, sets activeID so download
     * callbacks apply, resolves the download state, requests the server timestamp and adds label
     * chips in the order state, flow, then each custom label.
     */
    private void setStory(SharedStory s) {
        if (s == null) return;
        story = s;
        activeID = story.getID();

        toolbar.setTitle(story.title);
        txtTitle.setText(story.title);
        txtAuthor.setText(story.author);
        txtAuthorF.setText(story.author);
        txtGenre.setText(WorldFragment.getGenre(this, story.genre));

        // NSFW takes precedence over featured; a story with neither has its badge hidden.
        if (story.nsfw) {
            txtBadge.setText("NSFW");
            txtBadge.setBackgroundColor(Color.parseColor("#CC0000"));
        } else if (story.isFeatured()) {
            txtBadge.setText("FEATURED");
            txtBadge.setBackgroundColor(Color.parseColor("#EBCA3F"));
        } else {
            txtBadge.setVisibility(View.GONE);
        }

        txtDownloads.setText(WorldFragment.simplifyInt(story.downloads));
        txtLikes.setText(WorldFragment.simplifyInt(story.up));
        txtDislikes.setText(WorldFragment.simplifyInt(story.down));

        // Must run after story is set, because init and getZipReference build the storage path
        // from story.authorId and the ID.
        init();
        // A failed timestamp read is passed on as 0, which onRetrieveTimestamp treats as an error.
        MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
            @Override
            public void onRetrieve(long timestamp) {
                onRetrieveTimestamp(timestamp);
            }

            @Override
            public void onError(DatabaseError error) {
                onRetrieveTimestamp(0);
            }
        });

        if (story.state > 0) {
            StoryLabelView slv = new StoryLabelView(this);
            slv.initState(story.state);
            llyLabels.addView(slv);
        }

        if (story.flow > 0) {
            StoryLabelView slv = new StoryLabelView(this);
            slv.initFlow(story.flow);
            llyLabels.addView(slv);
        }

        if (story.labels != null && story.labels.size() > 0) {
            for (String label : story.labels) {
                StoryLabelView slv = new StoryLabelView(this);
                slv.initLabel(label);
                llyLabels.addView(slv);
            }
        }

        // The label row stays hidden unless at least one chip was added.
        if (llyLabels.getChildCount() > 0) {
            scrLabels.setVisibility(View.VISIBLE);
        }

        // Only a non-zero story colour is applied here; a zero colour leaves setAuthor to use the
        // author's colour, and the description is only laid out inside setColor.
        if (story.color != 0) {
            setColor(story.color);
        }

        // The supplier is evaluated by the query, which then has the current story ID as its one
        // argument.
        ssrvSimilar.getAdapter().setQuery(new SharedQuery("similar", () -> new Object[] {story.getID()}));
        ssrvSimilar.newQuery();

        txtTitle.setOnLongClickListener(v -> {
            // The mod kit opens only when Utils reports the moderator role; the long press is
            // consumed either way.
            if (Utils.modHasRole(this)) {
                showModKitDialog();
            }

            return true;
        });

        // A long press on the dislike count asks the server to check the moderator role.
        txtDislikes.setOnLongClickListener(v -> {
            modCheckRole();
            return true;
        });
    }

    /**
     * Strips one trailing "###" separator from new text, trims it and stores it back in
     * story.desc; a null argument keeps the current description. The text is then split on "###"
     * and each piece added to llyDesc in the given colour.
     */
    private void setDescription(String descText, int color) {
        if (descText != null) {
            String desc = descText.endsWith("###") ? descText.substring(0, descText.length() - 3) : descText;
            story.desc = desc.trim();
        }

        // Example: "Intro###secret###Outro" splits into three pieces shown as plain, spoiler,
        // plain. Java's split drops trailing empty pieces, so a description ending in separators
        // adds no empty views.
        String[] bodyParsed = story.desc.split("###");
        // Base spacing of 10 converted to pixels; side margins and inner bottom margins are twice
        // that.
        int margin = Utils.toPxInt(10);

        // Sections alternate between plain text and spoilers; seg is advanced inside the loop
        for (int seg = 0; seg < bodyParsed.length; ) {
            String section = bodyParsed[seg];
            // seg is incremented before the test, so indexes 0, 2, 4 give odd counts (plain text)
            // and indexes 1, 3, 5 give even counts (spoilers).
            boolean isSpoiler = ++seg % 2 == 0;

            View v = null;
            if (isSpoiler) {
                v = new SpoilerView(this, section, color);
            } else {
                TextView txtSec = new TextView(this);
                txtSec.setText(section);
                txtSec.setLinkTextColor(color);
                // Web addresses and email addresses in plain sections become tappable links in the
                // accent colour.
                Linkify.addLinks(txtSec, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                v = txtSec;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = margin * 2;

            // seg already points past this section, so only the last section gets the smaller
            // bottom margin.
            if (seg < bodyParsed.length)
                params.bottomMargin = margin * 2;
            else
                params.bottomMargin = margin;

            // The k-th section is inserted at child index k, keeping sections in order after the
            // first existing child; this needs llyDesc to hold at least one child beforehand.
            llyDesc.addView(v, seg, params);
        }
    }

    /**
     * A null profile is ignored, which leaves votes, comments and the overlay untouched. Otherwise
     * it fills the author card, enables the comment box, falls back to the author's colour, then
     * loads votes and comments; author must be set before those calls because colorCircle returns
     * early while it is null.
     */
    private void setAuthor(SharedProfile profile) {
        if (profile == null) return;
        author = profile;
        txtAuthorBio.setText(profile.bio);
        etxComment.setEnabled(true);

        String badgeText = author.getBadgeFullText();
        int badgeColor = author.getBadgeColor();
        if (badgeText != null) {
            txtAuthorBadge.setVisibility(View.VISIBLE);
            txtAuthorBadge.setText(badgeText);
            txtAuthorBadge.setBackgroundColor(badgeColor);
        } else {
            txtAuthorBadge.setVisibility(View.GONE);
        }

        if (story.color == 0)
            setColor(author.getColor());

        syncReactionInfo();

        tryGetComments();

        // No block check is made when nobody is signed in or the author is the world account.
        if (user == null || Utils.getWorldUid().equals(profile.getID())) return;
        // Each check shows its own warning when it reports true.
        profile.isBlockedByUser(b -> {
            if (b)
                Utils.message(this, R.string.warning, R.string.block_by_user_msg);
        });
        profile.isBlockedBySelf(b -> {
            if (b)
                Utils.message(this, R.string.warning, R.string.block_by_self_msg);
        });
    }

    /**
     * Stores the colour for later dialogs and intents, tints every accented view, then builds the
     * description in that colour.
     */
    private void setColor(int color) {
        storyColor = color;
        txtBtnAction.setTextColor(color);
        txtBtnPlay.setTextColor(color);
        toolbar.setBackgroundColor(color);
        txtDescLabel.setBackgroundColor(color);
        txtCommentsLabel.setBackgroundColor(color);
        imgSendComment.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progBar.setReachedBarColor(color);
        progBar.setProgressTextColor(color);
        txtSimilarLabel.setBackgroundColor(color);
        ssrvSimilar.getAdapter().setAccentColor(color);
        setDescription(story.desc, color);
    }

    /**
     * Repeated calls with the current mode return at once, so the progress listener can call it on
     * every update without redoing the views. Negative modes hide the action button.
     */
    private void setActionMode(int mode) {
        if (actionMode == mode) return;
        switch (mode) {
            case ACTION_INSTALL:
                txtBtnAction.setText("DOWNLOAD");
                txtBtnPlay.setVisibility(View.GONE);
                progBar.setVisibility(View.INVISIBLE);
                break;
            case ACTION_INSTALLING:
                txtBtnAction.setText("STOP");
                txtBtnPlay.setVisibility(View.GONE);
                progBar.setVisibility(View.VISIBLE);
                break;
            case ACTION_UPDATE:
                txtBtnAction.setText("UPDATE");
                txtBtnPlay.setVisibility(View.VISIBLE);
                progBar.setVisibility(View.INVISIBLE);
                // Entering UPDATE animates the download circle to the accent colour.
                colorCircle(imgDownloads, true);
                break;
        }

        txtBtnAction.setVisibility(mode < 0 ? View.GONE : View.VISIBLE);
        actionMode = mode;
    }

    /**
     * Needs a loaded story. The thumbnail is attached as a bitmap only when the image view holds a
     * BitmapDrawable.
     */
    private void report() {
        if (story == null) return;
        Intent i = new Intent(this, WorldReportActivity.class);
        i.putExtra("type", SharedReport.TYPE_STORY);
        i.putExtra("subj_id", story.getID());
        i.putExtra("subj_name", story.title);

        Drawable d = imgThumb.getDrawable();
        if (d != null && d instanceof BitmapDrawable) {
            i.putExtra("subj_img", ((BitmapDrawable)d).getBitmap());
        }

        startActivity(i);
    }

    /**
     * A timestamp of 0 or less means the server time could not be read, and both info and comment
     * texts show an error. Otherwise the revision and the age of the last update are shown, with
     * the size appended.
     */
    private void onRetrieveTimestamp(long timestamp) {
        if (timestamp <= 0) {
            txtPostDesc.setText("Error retrieving info (WSA371 NO_TS)");
            txtCommentsNone.setText("Error retrieving comments");
            return;
        }

        txtPostDesc.setText(String.format("Revision %d \u2022 Updated %s ago", story.rev, WorldFragment.compareTimestamps(timestamp, story.timestamp)));

        // A stored size of 0 or less is replaced by a metadata request for the zip; its size is
        // appended only when that request succeeds, and failures leave the text as is.
        if (story.size <= 0) {
            getZipReference().getMetadata().addOnSuccessListener(metadata -> {
                String filesize = Utils.simplifyFilesize(metadata.getSizeBytes());
                String txt = txtPostDesc.getText() + "\nSize: " + filesize;
                txtPostDesc.setText(txt);
            });
        } else {
            String filesize = Utils.simplifyFilesize(story.size);
            String txt = txtPostDesc.getText() + "\nSize: " + filesize;
            txtPostDesc.setText(txt);
        }
    }

    /**
     * Loads the author's profile and then the picture. Database errors are ignored, so author
     * stays null and the features gated on it remain off.
     */
    private void retrieveAuthorInfo() {
        new SharedProfileTask(story.authorId, new SharedProfileTask.OnRetrieveProfileListener() {
            @Override
            public void onRetrieve(SharedProfile profile) {
                setAuthor(profile);
            }

            @Override
            public void onDownloadPicture(Bitmap picture) {
                if (picture != null) {
                    imgAuthor.setImageDrawable(Utils.toCircle(WorldStoryActivity.this, picture));
                }
            }

            @Override
            public void onDatabaseError(DatabaseError databaseError) {
            }
        }).run(true);
    }

    /**
     * Reads this user's up and down vote entries for the story. Each of the two callbacks, success
     * or cancel, counts once toward hiding the overlay. A null user has no votes, so the overlay is
     * hidden at once.
     */
    private void syncReactionInfo() {
        if (user == null) { overlay.show(false); return; }
        // Reset before both reads, so earlier counts cannot hide the overlay early.
        syncCount = 0;

        final DatabaseReference votes = WorldFragment.getDatabaseRef("votes")
                .child(story.getID());

        final DatabaseReference upvote = votes.child("u")
                .child(user.getUid());

        final DatabaseReference downvote = votes.child("d")
                .child(user.getUid());

        upvote.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing entry means no vote; a stored value is read as a Boolean.
                liked = dataSnapshot.getValue() != null && dataSnapshot.getValue(Boolean.class);
                if (liked) {
                    colorCircle(imgLikes, true);
                }

                tryFinishSync();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tryFinishSync();
            }
        });

        downvote.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                disliked = dataSnapshot.getValue() != null && dataSnapshot.getValue(Boolean.class);
                if (disliked) {
                    colorCircle(imgDislikes, true);
                }

                tryFinishSync();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tryFinishSync();
            }
        });

        // The download circle is coloured right away from local install state, without waiting for
        // the reads.
        colorCircle(imgDownloads, WorldFragment.isStoryInstalled(this, story.getID()));
    }

    /**
     * Hides the overlay after the second call. Example: the up read ends (count 1), the down read
     * ends (count 2, then set to -1 and overlay hidden), and any later call returns at the first
     * check.
     */
    private void tryFinishSync() {
        if (syncCount < 0) return;                  // Not considered if it's already reached -1
        syncCount++;
        if (syncCount >= 2) {
            syncCount = -1;                         // Execute once only
            overlay.show(false);
        }
    }

    /**
     * With actionMode still -1 a click does nothing.
     */
    public void onClickAction(View v) {
        switch (actionMode) {
            case ACTION_INSTALL:
                startDownload();
                break;
            case ACTION_INSTALLING:
                stopDownload();
                break;
            case ACTION_UPDATE:
                checkForUpdates();
                break;
        }
    }

    /**
     * A negative best save index means no save slot is free, so a dialog shows the maximum and
     * nothing loads. Otherwise it opens the installed copy, stops on a read failure or a too-new
     * format, and hands a fresh Savegame to StoryTask, which starts the play screen through the
     * helper.
     */
    public void playStory(View v) {
        if (Savegame.getBestIndex(this) < 0) {
            int maxSaves = Savegame.getMaxSaves(this);
            new MaterialDialog.Builder(this)
                    .content("Maximum number (" + maxSaves + ") of saves reached. Go back to the main menu and remove at least one conversation, or buy more saves at the Shop.")
                    .show();
            return;
        }

        Dialog loadDialog = new MaterialDialog.Builder(this)
                .content(R.string.progress_loading)
                .progress(true, 0)
                .show();

        String location = Story.getStoryLocation(story.getID(), false);
        Story.Loader loader = Story.getLoader(this, location);
        boolean failed = false;
        if (loader.isFailed()) {
            failed = true;
            snack.pop("Error WSA_632: Loader failed reading");
        }
        // Story format versions above SKV_READ (9) are refused.
        if (loader.verCode() > MainActivity.SKV_READ) {
            // Both checks run, so a failed read of a newer format can pop two messages in a row.
            failed = true;
            snack.pop("The story needs a newer version of Seen");
        }

        // The loading dialog is closed before either return path.
        loadDialog.dismiss();
        if (failed) {
            return;
        }

        Savegame savegame = new Savegame(this);
        new StoryTask(new StoryTask.StoryTaskHelper() {
            @Override
            public Context getContext() {
                return WorldStoryActivity.this;
            }

            @Override
            public void showNegativeSnack(String msg) {
                snack.pop(msg);
            }

            @Override
            public void play(Intent i) {
                startActivity(i);
            }
        }, location)
                .execute(savegame);
    }

    /**
     * author being set means both story and author have loaded, so the extras below are filled.
     */
    public void openComments(View v) {
        if (author == null) return;
        Intent i = new Intent(WorldStoryActivity.this, WorldCommentActivity.class);

        i.putExtra("storyid", story.getID());
        i.putExtra("storytitle", story.title);
        i.putExtra("storyauthorid", story.authorId);
        i.putExtra("storycolor", storyColor);

        startActivity(i);
    }

    /**
     * Same intent as openComments, plus the typed draft as "prefill" when the box is not empty;
     * the box is cleared before the comment screen opens.
     */
    public void postComment(View v) {
        if (author == null) return;
        Intent i = new Intent(WorldStoryActivity.this, WorldCommentActivity.class);

        i.putExtra("storyid", story.getID());
        i.putExtra("storytitle", story.title);
        i.putExtra("storyauthorid", story.authorId);
        i.putExtra("storycolor", storyColor);

        if (etxComment.length() > 0) {
            i.putExtra("prefill", etxComment.getText().toString());
        }

        etxComment.setText("");
        startActivity(i);
    }

    /**
     * Reads only the last two comments under this story's ID, fills up to two preview rows and
     * loads each comment author's name and picture. A cancelled read is only logged.
     */
    public void tryGetComments() {
        final DatabaseReference comments = WorldFragment.getDatabaseRef("comments")
                .child(story.getID());

        comments.limitToLast(2)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int commentsCount = dataSnapshot == null ? 0 : (int) dataSnapshot.getChildrenCount();
                        // With no comments the placeholder text changes and the preview rows stay
                        // hidden.
                        if (commentsCount == 0) {
                            txtCommentsNone.setText("No comments");
                            return;
                        }

                        if (commentsCount == 1) {
                            // With one comment the second row is hidden; the loop below still
                            // fills the first.
                            rlyComment2.setVisibility(View.GONE);
                        }

                        txtCommentsNone.setVisibility(View.GONE);

                        SharedComment comment1 = null, comment2 = null;
                        int index = 0;
                        // Children arrive in key order, so the older of the two is shown first.
                        for (DataSnapshot ss : dataSnapshot.getChildren()) {
                            SharedComment comment = ss.getValue(SharedComment.class);
                            if (index == 0)
                                comment1 = comment;
                            else if (index == 1)
                                comment2 = comment;

                            index++;
                        }

                        if (comment1 != null) {
                            txtContentC1.setOriginalText(comment1.getContent(), storyColor);
                            new SharedProfileTask(comment1.getAuthorId(), new SharedProfileTask.OnRetrieveProfileListener() {
                                @Override
                                public void onRetrieve(SharedProfile profile) {
                                    txtAuthorC1.load(profile);
                                    // Tapping a comment's picture opens that author's profile; the
                                    // listener is set only after the profile has loaded.
                                    imgComment1.setOnClickListener(v -> {
                                        Intent i = new Intent(WorldStoryActivity.this, WorldProfileActivity.class);
                                        i.putExtra("idprofile", profile.getID());
                                        startActivity(i);
                                    });
                                }

                                @Override
                                public void onDownloadPicture(Bitmap picture) {
                                    if (picture != null) {
                                        imgComment1.setImageDrawable(Utils.toCircle(WorldStoryActivity.this, picture));
                                    }
                                }

                                @Override
                                public void onDatabaseError(DatabaseError databaseError) {
                                    Log.i("Seen WSA_628", databaseError.getDetails());
                                }
                            }).run(true);
                        }

                        if (comment2 != null) {
                            txtContentC2.setOriginalText(comment2.getContent(), storyColor);
                            new SharedProfileTask(comment2.getAuthorId(), new SharedProfileTask.OnRetrieveProfileListener() {
                                @Override
                                public void onRetrieve(SharedProfile profile) {
                                    txtAuthorC2.load(profile);
                                    imgComment2.setOnClickListener(v -> {
                                        Intent i = new Intent(WorldStoryActivity.this, WorldProfileActivity.class);
                                        i.putExtra("idprofile", profile.getID());
                                        startActivity(i);
                                    });
                                }

                                @Override
                                public void onDownloadPicture(Bitmap picture) {
                                    if (picture != null) {
                                        imgComment2.setImageDrawable(Utils.toCircle(WorldStoryActivity.this, picture));
                                    }
                                }

                                @Override
                                public void onDatabaseError(DatabaseError databaseError) {
                                    Log.i("Seen WSA_649", databaseError.getDetails());
                                }
                            }).run(true);
                        }

                        llyComments.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.i("Seen WSA_661", databaseError.getDetails());
                    }
                });
    }

    /**
     * Opens the full search only when the similar query has produced JSON and the story is known.
     */
    public void openSimilar(View v) {
        String json = ssrvSimilar.getJSON();
        if (story != null && json != null) {
            Intent i = new Intent(WorldStoryActivity.this, WorldSearchActivity.class);
            i.putExtra("title", "Similar to " + story.title);
            i.putExtra("query", json);
            i.putExtra("color", storyColor);
            startActivity(i);
        }
    }

    public void openAuthorProfile(View v) {
        if (author == null) return;
        Intent i = new Intent(WorldStoryActivity.this, WorldProfileActivity.class);
        i.putExtra("idprofile", author.getID());
        startActivity(i);
    }

    /**
     * Animates the circle behind an icon for 300 ms between gray and the accent colour, ending on
     * the accent colour when active is true. Each frame builds a new oval drawable at the blended
     * colour. It does nothing before the author loads, so storyColor is final by then.
     */
    private void colorCircle(ImageView iv, boolean active) {
        if (author == null) {
            return;
        }

        final int gray = getResources().getColor(R.color.app_gray);
        int fromColor = active ? gray : storyColor;
        int toColor = active ? storyColor : gray;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int col = StoryPickerView.getGradient(fromColor, toColor, interpolatedTime);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(col);
                iv.setBackgroundDrawable(gd);
            }

            @Override
            public boolean willChangeBounds() {
                // Only the background colour changes, so layout bounds stay as they are.
                return false;
            }
        };

        anim.setDuration(300);
        iv.startAnimation(anim);
    }

    /**
     * Voting needs no opposite vote, a signed-in user and an installed copy. The server "like"
     * call toggles the vote, and liked is flipped only after it succeeds. Messages are checked in
     * order: disliked, not installed, then anything else; for example, a signed-out user with the
     * story installed gets "Cannot be liked".
     */
    public void onUpvote(View v) {
        boolean installed = WorldFragment.isStoryInstalled(this, story.getID());
        if (!disliked && user != null && installed) {
            new SharedFunction("like", new Object[]{story.getID()}).execute()
                    .addOnSuccessListener(aBoolean -> {
                        liked = !liked;
                        colorCircle(imgLikes, liked);
                    });
        } else if (disliked) {
            snack.pop("Already disliked");
        } else if (!installed) {
            snack.pop("Not yet downloaded");
        } else {
            snack.pop("Cannot be liked");
        }
    }

    /**
     * Mirror of onUpvote with the roles of liked and disliked swapped and the server "dislike"
     * call.
     */
    public void onDownvote(View v) {
        boolean installed = WorldFragment.isStoryInstalled(this, story.getID());
        if (!liked && user != null && installed) {
            new SharedFunction("dislike", new Object[]{story.getID()}).execute()
                    .addOnSuccessListener(aBoolean -> {
                        disliked = !disliked;
                        colorCircle(imgDislikes, disliked);
                    });
        } else if (liked) {
            snack.pop("Already liked");
        } else if (!installed) {
            snack.pop("Not yet downloaded");
        } else {
            snack.pop("Cannot be disliked");
        }
    }

    private File getZip() {
        return getZip(this, story.getID());
    }

    /**
     * Creates a new empty file in the app cache, named from the story ID plus a unique suffix and
     * ".zip", so each download writes to its own file. An IOException is printed and null is
     * returned.
     */
    public static File getZip(Context context, String id) {
        File cacheDir = context.getCacheDir(), zip = null;
        try {
            zip = File.createTempFile(id, ".zip", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zip;
    }

    /**
     * The same path is searched by init for running tasks: stories, then the author ID, then the
     * story ID with ".zip".
     */
    private StorageReference getZipReference() {
        return WorldFragment.getStorageRef("stories").child(story.authorId)
                .child(story.getID() + ".zip");
    }

    /**
     * The cache file is recorded before the task starts, so a later instance that reattaches the
     * task in init can find where it writes.
     */
    private void startDownload() {
        File zip = getZip();
        downloadZips.put(story.getID(), zip);
        downloadTask = getZipReference().getFile(zip);
        attachDownloadTask(zip);
    }

    /**
     * Only acts while a task is held. Because downloadTask becomes null, isActive is false when
     * the cancelled task's failure callback runs, so no error is shown and init is not rerun.
     */
    private void stopDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
            postInit();
        }
    }

    /**
     * The ID is captured up front so each callback checks it against activeID. Progress and
     * failure listeners are bound to this activity. Example: 512 of 2048 bytes transferred gives
     * 25 on the bar.
     */
    private void attachDownloadTask(File zip) {
        String id = story.getID();
        downloadTask.addOnProgressListener(this, snapshot -> {
            if (!isActive(id)) return;
            double progress = 100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount();
            progBar.setProgress((int) progress);
            setActionMode(ACTION_INSTALLING);
        })
                .addOnSuccessListener(taskSnapshot -> {
                    // The cached loader entry for "@" plus the ID is deleted before extraction, so
                    // the next load reads the new files.
                    Story.getCacheLoaderFile(this, "@" + id).delete();
                    String err = StoryPickerActivity.extractStory(this, zip);
                    // A null result, or one whose first character is not '0', counts as success; a
                    // leading '0' marks an error whose message is the text after it.
                    if (err == null || err.charAt(0) != '0') {
                        setActionMode(ACTION_UPDATE);
                        // The server "download" call is made without waiting for its result.
                        new SharedFunction("download", new Object[] {id}).execute();

                        // When the signed-in user is the author, the downloaded story is added to
                        // their maker list unless it is already there.
                        if (user != null && story.authorId.equals(user.getUid()) && !MakerFragment.isUserGeneratedStory(this, id)) {
                            MakerFragment.addStoryLocation(this, id);
                        }
                    } else {
                        snack.pop("WSA_557: " + (err != null ? err.substring(1) : err));
                    }

                    downloadTask = null;
                })
                .addOnFailureListener(this, e -> {
                    // Errors are shown and the state reset only for the story on a started screen.
                    if (e != null && isActive(id)) {
                        snack.pop(WorldFragment.getExceptionDesc(WorldStoryActivity.this, e));
                        init();
                    }

                    downloadTask = null;
                });
    }

    /**
     * Compares the server revision with the build number of the installed copy. Example: remote 5
     * and local 4 open a dialog whose positive button starts a new download; equal numbers show
     * "no updates". A missing revision shows an error code. The spinner cannot be cancelled and is
     * dismissed on every path.
     */
    private void checkForUpdates() {
        final Dialog progressDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content(R.string.checking_update)
                .cancelable(false)
                .show();

        WorldFragment.getDatabaseRef("stories").child(story.getID()).child("rev")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            int localRev = Story.getLoader(WorldStoryActivity.this, "@" + story.getID()).buildNumber();
                            int remoteRev = dataSnapshot.getValue(Integer.class);
                            // The loader is flushed right after reading the local build number.
                            Story.Loader.flush();
                            if (remoteRev > localRev) {
                                new MaterialDialog.Builder(WorldStoryActivity.this)
                                        .title(R.string.wsa_update_found)
                                        .content(R.string.wsa_update_warning, remoteRev, localRev)
                                        .positiveText(R.string.dlgUpdate)
                                        .negativeText(R.string.dlgCancel)
                                        .onPositive((dialog, which) -> startDownload())
                                        .show();
                            } else {
                                snack.pop(R.string.no_updates);
                            }
                        } else {
                            snack.pop(getString(R.string.fbex_default_code, "WSA_UPD612"));
                        }

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        snack.pop(WorldFragment.getDatabaseErrorDesc(WorldStoryActivity.this, databaseError));
                    }
                });
    }

    /**
     * True only when a download is held and the screen is started on the same story. Example:
     * after onStop activeID is null, so every callback returns false.
     */
    private boolean isActive(String id) {
        return activeID != null && id != null && activeID.equals(id) && downloadTask != null;
    }

    /**
     * Success enables the moderator role through Utils; a database error or an error message
     * disables it. Each path dismisses the dialog.
     */
    private void modCheckRole() {
        Dialog dialog = new MaterialDialog.Builder(this)
                .title("Checking role")
                .content("Please wait...")
                .progress(true, 0)
                .show();

        new SharedFunction("modRoleCheck", new Object[0]).execute(data -> {
            Utils.toast(WorldStoryActivity.this, "Moderation Stone obtained!", true);
            Utils.modSetRoleEnabled(WorldStoryActivity.this, true);
            dialog.dismiss();
        }, e -> {
            Utils.toast(WorldStoryActivity.this, WorldFragment.getDatabaseErrorDesc(WorldStoryActivity.this, e), true);
            Utils.modSetRoleEnabled(WorldStoryActivity.this, false);
            dialog.dismiss();
        }, errorMsg -> {
            Utils.toast(WorldStoryActivity.this, errorMsg, true);
            Utils.modSetRoleEnabled(WorldStoryActivity.this, false);
            dialog.dismiss();
        });
    }

    /**
     * The switch positions follow the order of choices, so both must change together. Edit dialogs
     * start from the story's current title, description, NSFW flag and featured state.
     */
    private void showModKitDialog() {
        String choices[] = new String[] {"Remove thumbnail", "Modify title", "Modify description", "Set NSFW tag", "Delete story", "Feature story", "View story reports", "Get ID"};
        new MaterialDialog.Builder(this)
                .title("Mod Kit")
                .items((CharSequence[]) choices)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (position) {
                            case 0:
                                SharedFunction.execModOp(WorldStoryActivity.this, SharedFunction.MOD_OP_REMOVE_STORY_THUMBNAIL, null, story.getID());
                                break;
                            case 1:
                                Utils.modShowDialogText(WorldStoryActivity.this, SharedFunction.MOD_OP_SET_STORY_TITLE, story.title, false, "Set Title", story.getID());
                                break;
                            case 2:
                                Utils.modShowDialogText(WorldStoryActivity.this, SharedFunction.MOD_OP_SET_STORY_DESC, story.desc, true, "Set Description", story.getID());
                                break;
                            case 3:
                                Utils.modShowDialogBool(WorldStoryActivity.this, SharedFunction.MOD_OP_SET_STORY_NSFW, story.nsfw, "Set NSFW tag", story.getID());
                                break;
                            case 4:
                                modConfirmDeletion();
                                break;
                            case 5:
                                Utils.modShowDialogBool(WorldStoryActivity.this, SharedFunction.MOD_OP_FEATURE_STORY, story.isFeatured(), "Set Featured", story.getID());
                                break;
                            case 6:
                                modShowReports();
                                break;
                            case 7:
                                modShowId();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * The delete request is sent only from the positive button; the negative button just closes
     * the dialog.
     */
    private void modConfirmDeletion() {
        new MaterialDialog.Builder(this)
                .title("Confirm Deletion")
                .content("This action is irreversible. Likes, comments, dislikes, and other data will be permanently deleted. The author can republish this, " +
                        "but the deleted data will not be restored. Are you sure this story violates one or more rules and that the author has been warned beforehand?")
                .positiveText("Yes, delete story")
                .negativeText("No, go back")
                .onPositive((dialog, which) -> {
                    SharedFunction.execModOp(WorldStoryActivity.this, SharedFunction.MOD_OP_DELETE_STORY, null, story.getID());
                })
                .backgroundColorRes(R.color.md_warning_bg)
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .widgetColor(Color.WHITE)
                .positiveColor(Color.WHITE)
                .negativeColor(Color.WHITE)
                .show();
    }

    /**
     * Only the report type is passed to the reports screen.
     */
    private void modShowReports() {
        Intent i = new Intent(this, WorldModReportsActivity.class);
        i.putExtra("type", SharedReport.TYPE_STORY);
        startActivity(i);
    }

    /**
     * Shows the story ID; Copy puts it on the clipboard.
     */
    private void modShowId() {
        new MaterialDialog.Builder(this)
                .title("Story ID")
                .content(story.getID())
                .positiveText("Copy")
                .onPositive((dialog, which) -> Utils.putToClipboard(this, story.getID()))
                .show();
    }
}
