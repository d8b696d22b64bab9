/*
 * Shows the comment thread for one shared story and lets the user post to it. onCreate reads the
 * story id, title, author id, colour and prefill text from the launching Intent, and closes at
 * once when the id is missing. If no colour came with the Intent, it is looked up in the database,
 * first on the story and then on its author's profile. Every branch of that lookup ends in exactly
 * one call to initialize(), which sets up the input field and the comment list. postComment()
 * sends the typed text and adds the result to the list.
 */
package com.garmevia.seen.net;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.view.CommentEditText;
import com.garmevia.seen.view.SnackView;

public class WorldCommentActivity extends AppCompatActivity
{
    /**
     * Intent extra keys read in onCreate. Only the story id is required; the others fall back to
     * defaults or to database lookups.
     */
    public static final String EXTRA_STORY_TITLE = "storytitle";
    public static final String EXTRA_STORY_ID = "storyid";
    public static final String EXTRA_STORY_AUTHOR_ID = "storyauthorid";
    public static final String EXTRA_STORY_COLOR = "storycolor";
    public static final String EXTRA_PREFILL_TEXT = "prefill";

    private Toolbar toolbar;
    private SharedCommentRecyclerView scrv;
    private CommentEditText etxContent;
    private ImageView imgPost;
    private SnackView snack;

    private String storyTitle;
    private String storyId;
    private String storyAuthorId;

    /**
     * Used for the toolbar, the active post icon and the comment list. 0 means "not known yet",
     * and initialize() replaces it with SharedProfile.COLOR_DEFAULT.
     */
    private int storyColor;

    private String prefill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_comment);
        MenuActivity.initAppodeal(this);

        scrv = findViewById(R.id.scrvWc);
        etxContent = findViewById(R.id.etxWcContent);
        imgPost = findViewById(R.id.imgWcPost);
        toolbar = findViewById(R.id.toolbarWc);
        snack = findViewById(R.id.snackView);

        Intent intent = getIntent();
        storyTitle = intent.getStringExtra(EXTRA_STORY_TITLE);
        storyId = intent.getStringExtra(EXTRA_STORY_ID);
        storyAuthorId = intent.getStringExtra(EXTRA_STORY_AUTHOR_ID);
        storyColor = intent.getIntExtra(EXTRA_STORY_COLOR, 0);
        prefill = intent.getStringExtra(EXTRA_PREFILL_TEXT);

        // Without a story id there is nothing to load or post to, so the activity closes before
        // any view setup.
        if (storyId == null || storyId.isEmpty()) {
            finish();
            return;
        }

        if (storyTitle == null || storyTitle.isEmpty())
            storyTitle = "Comments";

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(storyTitle);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        imgPost.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        // A colour of 0 means the caller passed none. The toolbar gets the default colour
        // meanwhile, so it is not left uncoloured while the asynchronous lookups run.
        if (storyColor == 0) {
            toolbar.setBackgroundColor(SharedProfile.COLOR_DEFAULT);

            WorldFragment.getDatabaseRef("stories")
                    .child(storyId)
                    .child("color")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // A stored story colour counts only if it is present and non-zero.
                            // Otherwise the author's profile colour is tried, fetching the author
                            // id from the story first when the Intent did not supply one.
                            if (dataSnapshot.getValue() != null
                                    && dataSnapshot.getValue(int.class) != 0) {
                                storyColor = dataSnapshot.getValue(int.class);
                                initialize();
                            } else {
                                if (storyAuthorId != null && !storyAuthorId.isEmpty()) {
                                    tryGetColor();
                                } else {
                                    WorldFragment.getDatabaseRef("stories")
                                            .child(storyId)
                                            .child("authorId")
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    storyAuthorId = dataSnapshot.getValue(String.class);
                                                    tryGetColor();
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    // On a read failure the screen is still built, just
                                                    // with the default colour.
                                                    initialize();
                                                }
                                            });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            initialize();
                        }
                    });
        } else {
            initialize();
        }
    }

    /**
     * Last step of the colour lookup. It reads the author's profile colour and then calls
     * initialize() whether the read succeeds, finds nothing or fails; a null or empty author id
     * skips the read.
     */
    public void tryGetColor()
    {
        if (storyAuthorId == null || storyAuthorId.isEmpty()) {
            initialize();
            return;
        }

        WorldFragment.getDatabaseRef("users")
                .child(storyAuthorId)
                .child("color")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A stored 0 is still assigned here, and initialize() turns it into the
                        // default colour.
                        if (dataSnapshot.getValue() != null)
                            storyColor = dataSnapshot.getValue(int.class);
                        initialize();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        initialize();
                    }
                });
    }

    /**
     * Runs once storyColor is settled. Each call adds another text watcher and starts another list
     * setup, so it is reached once from each path in onCreate.
     */
    public void initialize()
    {
        if (storyColor == 0)
            storyColor = SharedProfile.COLOR_DEFAULT;

        toolbar.setBackgroundColor(storyColor);

        etxContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // The post icon is tinted and clickable while the field holds any text, even
            // whitespace. postComment() trims the text before deciding whether to send it.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    imgPost.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    imgPost.setClickable(false);
                } else {
                    imgPost.setColorFilter(storyColor, PorterDuff.Mode.SRC_IN);
                    imgPost.setClickable(true);
                }
            }
        });

        // The prefill is applied after the watcher is attached, so the post icon is enabled for it
        // straight away.
        if (prefill != null)
            etxContent.setText(prefill);

        if (storyId != null) {
            MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
                @Override
                public void onRetrieve(long timestamp)
                {
                    init(timestamp);
                }

                @Override
                public void onError(DatabaseError databaseError)
                {
                    init(0);
                }

                // Shared by both callbacks. The list is built with the fetched timestamp, or with
                // 0 when the fetch fails, and the adapter it returns is handed to the input field.
                public void init(long timestamp)
                {
                    SharedCommentAdapter adapter = scrv.initialize(storyId, storyAuthorId, timestamp, storyColor);
                    etxContent.initialize(adapter);
                }
            });
        }
    }

    /**
     * Posts the trimmed field text, so empty or whitespace-only input sends nothing. The view
     * argument is only used to hide the soft keyboard after a successful post.
     */
    public void postComment(View view)
    {
        String content = etxContent.getText().toString().trim();

        if (!content.isEmpty()) {
            SharedComment.post(storyId, content, new SharedComment.PostCommentListener() {
                @Override
                public void onSuccess(SharedComment comment) {
                    // The new comment is inserted locally and scrolled into view rather than
                    // reloading the list.
                    scrv.insert(comment);
                    scrv.scrollDown();

                    MainActivity.hideSoftKeyboard(view);

                    snack.setColorByLevel(SnackView.LEVEL_POSITIVE);
                    snack.pop("Comment successfully posted");
                }

                @Override
                public void onError(Exception e) {
                    snack.setColorByLevel(SnackView.LEVEL_NEGATIVE);
                    snack.pop(WorldFragment.getExceptionDesc(WorldCommentActivity.this, e));
                }
            });
        }

        // The field is cleared at once, before the post's result arrives, and also when nothing
        // was sent.
        etxContent.setText("");
        etxContent.clearFocus();
    }
}
