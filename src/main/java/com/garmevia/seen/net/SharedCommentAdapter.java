/*
 * A RecyclerView adapter for one story's comments, backed by the public comments list and a
 * profilePool cache of author profiles keyed by author id. add inserts comments and starts an
 * asynchronous profile lookup for each author not yet cached. When a lookup returns, the profile
 * is stored and that row is refreshed, so author names and pictures appear after the text. Each
 * view holder binds the text, a delete button for the comment's author or the story's author, a
 * tag button shown in tag mode that writes the author into the CommentEditText, and a moderator
 * long-press dialog.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DatabaseError;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.GlideUtils;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.CommentEditText;
import com.garmevia.seen.view.CommentTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This list is changed in place by add and by delete callbacks, so its indexes must stay equal
     * to adapter positions.
     */
    public List<SharedComment> comments = new ArrayList<>();
    /**
     * Filled only by add's profile lookups. A missing entry binds as null, and setAuthor then
     * leaves the label as it was.
     */
    public Map<String, SharedProfile> profilePool = new HashMap<>();

    private Context context;
    private String storyId;
    private String storyAuthorId;
    /**
     * The reference time for the relative age shown after author names. A value of 0 or less turns
     * the age off.
     */
    private long timestamp;
    private int storyAuthorColor;
    private boolean tagMode;
    private CommentEditText cet;

    public SharedCommentAdapter(Context context, String storyId, String storyAuthorId, long timestamp, int storyAuthorColor) {
        this.context = context;
        this.storyId = storyId;
        this.storyAuthorId = storyAuthorId;
        this.timestamp = timestamp;
        this.storyAuthorColor = storyAuthorColor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_shared_comment, viewGroup, false);
        return new SharedCommentVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Ignores stale positions beyond the list as well as foreign holder types.
        if (i >= comments.size() || !(viewHolder instanceof SharedCommentVH))
            return;

        SharedCommentVH holder = (SharedCommentVH) viewHolder;

        SharedComment comment = comments.get(i);
        String authorId = comment.getAuthorId();
        SharedProfile profile = profilePool.get(authorId);

        holder.setComment(comment);
        holder.setAuthor(profile);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void add(SharedComment... comments) {
        add(this.comments.size(), comments);
    }

    /**
     * Null entries are skipped, and the insert position advances only for comments that are
     * actually added.
     */
    public void add(int index, SharedComment... comments) {
        int position = index;
        for (SharedComment comment : comments) {
            if (comment == null)
                continue;

            String authorId = comment.getAuthorId();
            this.comments.add(position++, comment);

            // An author already in the cache needs no lookup. Several comments by the same
            // uncached author each start their own lookup.
            boolean noName = !profilePool.containsKey(authorId);
            if (noName) {
                // Records the row this comment occupied when it was added, and the callback
                // refreshes that position.
                int indexCopy = position - 1;
                new SharedProfileTask(authorId, new SharedProfileTask.OnRetrieveProfileListener() {
                    @Override
                    public void onRetrieve(SharedProfile profile) {
                        // A null profile is not cached, so a later add for that author tries
                        // again.
                        if (!noName || profile == null)
                            return;

                        profilePool.put(authorId, profile);
                        notifyItemChanged(indexCopy);
                    }

                    @Override
                    public void onDatabaseError(DatabaseError e) {
                        Log.e("Seen_SCA", e.getMessage() + "\n" + e.getDetails());
                    }

                    @Override
                    public void onDownloadPicture(Bitmap b) {}
                }).run(false);
            }
        }

        notifyItemRangeInserted(index, comments.length);
    }

    public boolean isTagMode() {
        return tagMode;
    }

    /**
     * Does nothing when the mode is unchanged, and turning it on requires an edit text. Rebinding
     * every row updates the tag buttons' visibility.
     */
    public void setTagMode(boolean tagMode, CommentEditText cet) {
        if (this.tagMode == tagMode || (tagMode && cet == null))
            return;

        this.tagMode = tagMode;
        this.cet = cet;
        notifyDataSetChanged();
    }

    class SharedCommentVH extends RecyclerView.ViewHolder {
        private SharedProfileLabelView txtLabel;
        private CommentTextView txtContent;
        private ImageView imgAuthor;
        private ImageView imgAuthorTag;
        private ImageView imgDelete;

        /**
         * Set on every bind. The delete button reads this field, so it acts on whatever comment
         * the holder shows at click time.
         */
        SharedComment comment;

        public SharedCommentVH(View view) {
            super(view);

            txtLabel = view.findViewById(R.id.txtVscLabel);
            txtContent = view.findViewById(R.id.txtVscContent);
            imgAuthor = view.findViewById(R.id.imgVscAuthor);
            imgAuthorTag = view.findViewById(R.id.imgVscAuthorTag);
            imgDelete = view.findViewById(R.id.imgVscDelete);
        }

        public SharedComment getComment() {
            return comment;
        }

        public void setComment(SharedComment comment) {
            this.comment = comment;

            if (comment == null)
                return;

            // Utils.getWorldUid must return non-null here, because equals is called on it.
            String uid = Utils.getWorldUid();
            boolean isAuthor = uid.equals(comment.getAuthorId());
            boolean isStoryAuthor = uid.equals(storyAuthorId);
            // For example, when the viewer is the story's author but not the comment's author,
            // canDelete is still true.
            boolean canDelete = isAuthor || isStoryAuthor;

            txtContent.setOriginalText(comment.getContent(), storyAuthorColor);

            setDeleteEnabled(canDelete);

            imgAuthor.setOnClickListener(v -> {
                Intent intent = new Intent(context, WorldProfileActivity.class);
                intent.putExtra("idprofile", comment.getAuthorId());
                context.startActivity(intent);
            });

            // The oval background is created once per holder and reused when the holder is bound
            // again.
            if (imgAuthorTag.getBackground() == null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(storyAuthorColor);
                imgAuthorTag.setBackground(bg);
            }
            imgAuthorTag.setVisibility(tagMode ? View.VISIBLE : View.GONE);
            imgAuthorTag.setOnClickListener(v -> {
                if (tagMode) {
                    // After the tag is applied, tag mode is turned off for all rows.
                    cet.applyTag(comment.getAuthorId());
                    setTagMode(false, null);
                }
            });

            txtContent.setOnLongClickListener(v -> {
                // Always returns true, so the long click is consumed even when the dialog is not
                // shown.
                if (Utils.modHasRole(context)) {
                    showModKitDialog();
                }
                return true;
            });
        }

        public void setDeleteEnabled(boolean enabled) {
            if (enabled) {
                Context context = txtLabel.getContext();

                imgDelete.setVisibility(View.VISIBLE);
                imgDelete.setOnClickListener(v -> {
                    SharedComment.delete(storyId, comment, new SharedComment.DeleteCommentListener() {
                        @Override
                        public void onSuccess() {
                            // The index is looked up when the delete succeeds because positions
                            // may have shifted after the click.
                            int index = comments.indexOf(comment);
                            comments.remove(index);
                            notifyItemRemoved(index);
                            Utils.toast(context, "Comment removed", false);
                        }

                        @Override
                        public void onError(Exception e) {
                            Utils.toast(context, WorldFragment.getExceptionDesc(context, e), true);
                        }
                    });
                });
            } else {
                imgDelete.setVisibility(View.GONE);
                imgDelete.setOnClickListener(null);
            }
        }

        public void setAuthor(SharedProfile profile) {
            if (profile == null)
                return;

            String name = profile.username;
            // Stored timestamps are negative, so the value is negated back before comparison. A
            // null delta leaves just the username.
            if (comment != null && timestamp > 0) {
                String delta = WorldFragment.compareTimestamps(timestamp, -comment.getTimestamp());
                if (delta != null)
                    name += " • " + delta;
            }

            txtLabel.setText(name);
            txtLabel.setupBadge(profile.getBadgeShortText(), profile.getBadgeColor());

            // The picture is loaded from profilepics/<profile id>.jpg only when
            // GlideUtils.validate passes for this context.
            if (GlideUtils.validate(context)) {
                GlideApp.with(context)
                        .load(WorldFragment.getStorageRef("profilepics").child(profile.getID() + ".jpg"))
                        .placeholder(R.drawable.default_dp)
                        .circleCrop()
                        .into(imgAuthor);
            }
        }

        private void showModKitDialog() {
            new MaterialDialog.Builder(context)
                    .title("Mod Kit")
                    .items("Delete comment", "Edit comment")
                    .itemsCallback((materialDialog, view, i, charSequence) -> {
                        // The positions follow the item order above: 0 deletes the comment and 1
                        // opens the edit dialog.
                        switch (i) {
                            case 0:
                                SharedFunction.execModOp(context, SharedFunction.MOD_OP_DELETE_COMMENT, null, storyId, comment.getUid());
                                break;
                            case 1:
                                Utils.modShowDialogText(context, SharedFunction.MOD_OP_MODIFY_COMMENT, comment.getContent(), true, "Edit Comment", storyId, comment.getUid());
                                break;
                        }
                    })
                    .show();
        }
    }
}
