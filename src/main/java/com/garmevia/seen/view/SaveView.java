/*
 * Fills one saved-game row from a Savegame. load shows one of two previews: a chat-style line with
 * the last message when a chapter is ongoing and a last message exists, or otherwise the story's
 * name with a chapter line. It then sets taps to open a story dialog and long presses to ask
 * before deleting. setStyle switches between a bold unread look and a grey read look. setThumbnail
 * turns the chosen picture into a bitmap and keeps it in bmpDp, so a later tap can hand it to the
 * dialog.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.SaveFragment;
import com.garmevia.seen.util.StoryDialog;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

public class SaveView extends RelativeLayout {
    public ImageView imgDp, imgStatus;
    public TextView txtHead, txtFoot, txtTime;

    public Story.Loader loader;
    public Savegame save;

    private Bitmap bmpDp;

    public SaveView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_save, this);

        imgDp = findViewById(R.id.imgSaveDp);
        imgStatus = findViewById(R.id.imgSaveStatus);

        txtHead = findViewById(R.id.txtSaveHead);
        txtFoot = findViewById(R.id.txtSaveFoot);
        txtTime = findViewById(R.id.txtSaveTime);
    }

    /**
     * Call this again whenever the row is rebound, because everything it shows comes from the
     * passed save. It also stores the save, and a Story.Loader for its story location, in public
     * fields.
     */
    public void load(final Savegame save, final SaveFragment saveFrag) {
        final Context context = saveFrag.getActivity();
        Savegame.Message lastMsg = save.getLastMessage();

        loader = Story.getLoader(context, save.storyLoc);
        this.save = save;

        // A rebound row can keep styling from its previous save, so the colour filter, head colour
        // and status marker are reset before either branch runs.
        imgDp.setColorFilter(null);
        txtHead.setTextColor(Color.BLACK);
        imgStatus.setVisibility(View.INVISIBLE);

        if (save.chapterOngoing && lastMsg != null) {
            boolean sentByPlayer = lastMsg.sender == MessageView.SENDER_PLAYER;
            Drawable dpMsgr = save.chatViewDrawable();
            // dpStatus stays null unless the player's message was SEEN. It then takes the
            // messenger picture as it was before the default fallback below, so a save with no
            // messenger drawable shows an empty seen marker.
            Drawable dpStatus = null;
            String name = save.ch_msgrName;
            String msg = MessageView.normalize(lastMsg.content);
            String timeFmt = save.getSaveViewTime();

            // check sent by
            if (sentByPlayer) {
                msg = "You: " + msg;

                // check status
                if (lastMsg.sendStatus == MessageView.SEEN) {
                    imgStatus.setVisibility(View.VISIBLE);
                    dpStatus = dpMsgr;
                }
            }

            // Content "@null" with a non-empty photo counts as photo-only, and its text replaces
            // any "You: " prefix set above.
            boolean photoOnly = lastMsg.content.equals("@null") && lastMsg.photo != null && !lastMsg.photo.isEmpty();

            if (photoOnly)
                msg = sentByPlayer ? "You sent a photo" : name + " sent a photo";

            if (dpMsgr == null)
                dpMsgr = getResources().getDrawable(R.drawable.default_dp);

            setStyle(!sentByPlayer);

            txtHead.setText(name);
            txtFoot.setText(msg);
            txtTime.setText(timeFmt);
            setThumbnail(dpMsgr);

            imgStatus.setImageDrawable(dpStatus);
        } else {
            String head = loader.name();
            loader.flush();
            // The next chapter is shown when none is ongoing: with indChapterNo 3, a finished
            // chapter formats 4 and an ongoing one without a last message formats 3.
            int chapterNo = save.indChapterNo + (save.chapterOngoing ? 0 : 1);
            if (chapterNo <= 0)
                save.indChapterNo = 1;
            String foot = context.getString(R.string.save_chapter_info, chapterNo);
            String timeFmt = save.getSaveViewTime();
            
            txtHead.setText(head);
            txtFoot.setText(foot);
            txtTime.setText(timeFmt);

            Bitmap dp = Story.getThumbnail(context, save.storyLoc);

            if (dp != null)
                setThumbnail(Utils.toCircle(getResources(), dp));
            else
                setThumbnail(getResources().getDrawable(R.drawable.default_dp));

            imgStatus.setImageDrawable(null);
            setStyle(true);
        }

        // Both listeners are replaced on every load, so a reused row acts on its current save and
        // fragment.
        OnClickListener onClick = v -> {
            StoryDialog storyDialog = new StoryDialog(context, this, saveFrag);
            storyDialog.preloadThumbnail(bmpDp);
            storyDialog.show();
        };

        // Returning true consumes the long press, so the tap listener does not also fire. Only the
        // positive answer deletes, by the save's index.
        OnLongClickListener onLongClick = v -> {
            new MaterialDialog.Builder(context)
                    .title(R.string.del_convo)
                    .content(R.string.del_convo_conf)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> saveFrag.deleteSave(save.getIndex()))
                    .show();

            return true;
        };

        setOnClickListener(onClick);
        setOnLongClickListener(onLongClick);
    }

    /**
     * true is used when the messenger spoke last and for every story-summary row. false greys the
     * time and foot with #848484 and gives the time a light sans-serif face.
     */
    public void setStyle(boolean bold) {
        if (bold) { // Unread = messenger sent last message
            txtTime.setTextColor(getResources().getColor(R.color.chat_player));
            txtTime.setTypeface(Typeface.DEFAULT);

            txtHead.setTypeface(null, Typeface.BOLD);
            txtFoot.setTypeface(null, Typeface.BOLD);
            txtFoot.setTextColor(Color.BLACK);
        } else {
            int color = Color.parseColor("#848484");

            txtTime.setTextColor(color);
            txtTime.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

            txtHead.setTypeface(null, Typeface.NORMAL);
            txtFoot.setTypeface(null, Typeface.NORMAL);
            txtFoot.setTextColor(color);
        }
    }

    public Savegame getSave() {
        return this.save;
    }

    /**
     * drawableToBitmap returns null only for a null drawable, and that case falls back to the
     * default picture resource.
     */
    public void setThumbnail(Drawable dp) {
        bmpDp = drawableToBitmap(dp);

        if (bmpDp != null)
            imgDp.setImageBitmap(bmpDp);
        else
            imgDp.setImageResource(R.drawable.default_dp);
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable, or one with no bitmap,
     * is painted into a new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if (bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;

        // A size of zero or less would make createBitmap throw, so drawables without an intrinsic
        // size get a 1x1 bitmap.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
