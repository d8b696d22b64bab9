/*
 * An editor screen for one player message inside a story chapter. It reads a "chapter.message" id
 * and an optional core index from the launching intent, then either loads the existing
 * PlayerMessage or creates a new one, and fills the preview, typer, photo, send-timing and
 * end-action controls from it. Two previews run on their own Handlers: the typer replays the
 * message's processed content one step at a time into the typing box, and the sender highlights
 * the sent, delivered, seen and reply stages after cumulative delays. The recording and playing
 * flags decide which action each control button takes. finish() checks the required fields, writes
 * the values back into the message and, for a new message, appends it to the chapter's core
 * message list before closing.
 */
package com.garmevia.seen.maker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.appodeal.ads.Appodeal;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.view.RecorderEditText;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.PlayerMessage;

import java.util.List;

public class MakerCorePlayerActivity extends MakerActivity {

    TextView txtPreview, txtTyper;
    EditText etxPreview, etxSent, etxDelivered, etxSeen, etxReply;
    RecorderEditText etxTyper;
    LinearLayout llyTyperRec;
    ImageView imgTyperVar, imgTyperCtrl, imgTyperShield, imgSenderCtrl;
    ImageView imgSent, imgDelivered, imgSeen, imgReply;
    RadioGroup rag;
    AppCompatCheckBox cbxLinkify;

    MakerPhotoView makerPhoto;
    SnackView snack;

    /**
     * typerPlaying and senderPlaying are checked inside posted callbacks, so a callback that fires
     * after a stop does nothing.
     */
    boolean typerPlaying, senderPlaying, senderRecording;
    /**
     * All three are zero-based; index is the message's position in the chapter's core list, or -1
     * while creating a new one.
     */
    int index, chapterIndex, messageIndex;
    boolean justNew = false;

    Handler typerHandler = new Handler();
    Handler senderHandler = new Handler();

    PlayerMessage message;
    /**
     * Holds the 1000 default only until loadSender replaces it with the message's cleaned
     * durations; applySendDuration and onAdvancedChoice edit this object.
     */
    PlayerMessage.SendDuration sendDur = new PlayerMessage.SendDuration(1000);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_core_player);

        init();

        // The banner is shown here only when Utils reports it loaded, while onResume requests it
        // on every resume.
        if(Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // justNew was set in init during onCreate, so for a new message any text restored into the
        // typer box is cleared.
        if(justNew)
            etxTyper.setText("");
    }

    private void init() {
        txtPreview = findViewById(R.id.txtMcpPreview);
        txtTyper = findViewById(R.id.txtMcpTyper);
        etxPreview = findViewById(R.id.etxMcpPreview);
        etxTyper = findViewById(R.id.etxMcpTyper);
        llyTyperRec = findViewById(R.id.llyMcpTyperRec);
        imgTyperVar = findViewById(R.id.imgMcpTyperVar);
        imgTyperCtrl = findViewById(R.id.imgMcpTyperCtrl);
        imgTyperShield = findViewById(R.id.imgMcpTyperShield);
        imgSenderCtrl = findViewById(R.id.imgMcpSenderCtrl);
        etxSent = findViewById(R.id.etxMcpSenderSent);
        etxDelivered = findViewById(R.id.etxMcpSenderDelivered);
        etxSeen = findViewById(R.id.etxMcpSenderSeen);
        etxReply = findViewById(R.id.etxMcpSenderReply);
        imgSent = findViewById(R.id.imageView);
        imgDelivered = findViewById(R.id.imageView2);
        imgSeen = findViewById(R.id.imageView3);
        imgReply = findViewById(R.id.imageView4);
        rag = findViewById(R.id.ragMcp);
        cbxLinkify = findViewById(R.id.cbxMcpLinkify);
        makerPhoto = findViewById(R.id.photoMcp);
        snack = findViewById(R.id.snackView);
        etxTyper.integrateSnackView(snack);

        Intent intent = getIntent();
        String cmid = intent.getStringExtra("cmid");
        // The "cmid" extra must be present and contain a dot, with one-based numbers on both
        // sides; for example "2.5" gives i = 1, chapterIndex 1 and messageIndex 4.
        int i = cmid.indexOf(".");
        chapterIndex = Integer.valueOf(cmid.substring(0, i)) - 1;
        messageIndex = Integer.valueOf(cmid.substring(i + 1)) - 1;
        index = intent.getIntExtra("core_index", -1);
        justNew = index == -1;

        // When locked, the shield is GONE, and setIsTypoShieldVisible later leaves a GONE shield
        // untouched.
        if(MakerFragment.isTypoShieldLocked(this))
            imgTyperShield.setVisibility(View.GONE);
        else  {
            imgTyperShield.setOnClickListener(v -> {
                // The shield flag is a static on MakerStoryActivity, so the toggle is shared
                // beyond this screen.
                MakerStoryActivity.typoShield = !MakerStoryActivity.typoShield;
                syncTypoShieldIndicator();
            });
            syncTypoShieldIndicator();
        }

        getSupportActionBar().setSubtitle(getString(R.string.mcp_foot, chapterIndex + 1, messageIndex + 1));
        List<CoreMessage> coreContents = MakerStoryActivity.getMessage(chapterIndex, messageIndex).getCoreMessages();

        if(index >= 0) {
            getSupportActionBar().setTitle(getString(R.string.mcp_head, index + 1));
            // The entry at index must be a PlayerMessage, or the cast throws ClassCastException.
            PlayerMessage message = (PlayerMessage) coreContents.get(index);
            init(message);
        } else {
            // With three existing core messages the new one is numbered 4; it joins the list only
            // when finish accepts it.
            int newIndex = coreContents.size() + 1;
            getSupportActionBar().setTitle(getString(R.string.mcp_head_alt));
            PlayerMessage message = new PlayerMessage(newIndex);
            init(message);
        }
    }

    public void init(PlayerMessage message) {
        this.message = message;
        if(message != null) {
            cbxLinkify.setChecked(message.linkify);
            etxPreview.setText(message.preview);
            loadSeenBitmap();
            loadSender();
            // The listener writes into the field rather than the parameter, storing the chosen
            // filename, or null when the photo is removed.
            makerPhoto.init(this, message.photo, new MakerPhotoView.OnLoadListener() {
                @Override
                public void onLoad(MakerMediaManager.PhotoFile photo) {
                    MakerCorePlayerActivity.this.message.photo = photo == null ? null : photo.filename;
                }
            });
            etxTyper.setMessage(message);
            etxTyper.load();
        }
    }

    public void loadSender() {
        if(message.sendDur == null) message.sendDur = new PlayerMessage.SendDuration(1000);
        // Edits from the text fields and the radio group go to sendDur, which finish stores back
        // into the message.
        sendDur = message.sendDur.clean();
        String endAction = sendDur.endAction;
        etxSent.setText(String.valueOf(sendDur.sent));
        etxDelivered.setText(String.valueOf(sendDur.delivered));
        etxSeen.setText(String.valueOf(sendDur.seen));
        etxReply.setText(String.valueOf(sendDur.reply));
        // An endAction other than null, "game" or "chapter" leaves the radio group as it is.
        if(endAction == null)
            rag.check(R.id.radMcpAdvNone);
        else if(endAction.equals("game"))
            rag.check(R.id.radMcpAdvEndGame);
        else if(endAction.equals("chapter"))
            rag.check(R.id.radMcpAdvNextCh);
    }

    private void loadSeenBitmap() {
        Bitmap coverBmp = MakerStoryActivity.getChapterBitmap(this, chapterIndex);
        if(coverBmp != null)
            imgReply.setImageDrawable(Utils.toCircle(this, coverBmp));
        else imgReply.setImageResource(R.drawable.default_dp);
    }

    public void playTyper() {
        TextView textView = new TextView(this);
        int count;
        // Calls processMessage on a throwaway TextView with rising step numbers until it returns
        // true; count is the first step that returns true, and a result of 0 leaves nothing to
        // play.
        for (count = 0; count < Integer.MAX_VALUE; count++) {
            if(message.processMessage(null, textView, count))
                break;
        }

        if(count < 1) return;
        typerPlaying = true;
        // Clears callbacks left by any earlier run so two replays cannot interleave.
        typerHandler.removeCallbacksAndMessages(null);

        imgTyperCtrl.setImageDrawable(null);
        imgTyperCtrl.setBackgroundColor(Color.parseColor("#f43d32"));
        imgTyperVar.setVisibility(View.INVISIBLE);
        setIsTypoShieldVisible(false);

        // Step j is posted at (j - 1) * 150 ms and the stop at count * 150 ms; with count 3, steps
        // run at 0, 150 and 300 ms and stopTyper runs at 450 ms.
        for (int i = 1; i <= count; i++) {
            if(i == count) {
                typerHandler.postDelayed(() -> {
                    if (typerPlaying)
                        stopTyper();
                }, i * 150);
            }
            final int j = i;
            typerHandler.postDelayed(() -> {
                if(typerPlaying)  {
                    message.processMessage(null, etxTyper, j);
                    etxTyper.highlightVariables();
                    // Keeps the cursor at the end of the text after each step.
                    etxTyper.setSelection(etxTyper.length());
                }
            }, (i - 1) * 150);
        }
    }

    public void stopTyper() {
        typerPlaying = false;
        typerHandler.removeCallbacksAndMessages(null);
        imgTyperCtrl.setBackgroundColor(Color.TRANSPARENT);
        imgTyperCtrl.setImageResource(R.drawable.menu_save_play);
        imgTyperVar.setVisibility(View.VISIBLE);
        setIsTypoShieldVisible(true);
        // Calls load on the typer again after the replay, the same call init makes after
        // setMessage.
        etxTyper.load();
    }

    /**
     * Enters recording mode: the control button turns into the add-variable action, the box is
     * cleared and enabled, and the recording flag that flashRecord and controlTyper check is set.
     */
    public void recordType() {
        imgTyperCtrl.setImageResource(R.drawable.maker_add_variable);
        imgTyperVar.setVisibility(View.VISIBLE);
        llyTyperRec.setVisibility(View.VISIBLE);
        setIsTypoShieldVisible(false);
        transformRecord(true);
        flashRecord();

        if(!etxTyper.hasFocus()) {
            etxTyper.requestFocus();
            MainActivity.showSoftKeyboard(etxTyper);
        }

        etxTyper.setText("");
        etxTyper.setHint(R.string.etx_begin);
        etxTyper.setEnabled(true);
        etxTyper.setRecording(true);
    }

    public void flashRecord() {
        // Toggles the REC indicator every 500 ms and stops rescheduling itself once recording
        // ends; suspendType then leaves it invisible.
        new Handler().postDelayed(() -> {
            if(etxTyper.isRecording()) {
                int visibility = llyTyperRec.getVisibility();
                llyTyperRec.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                flashRecord();
            }
        }, 500);
    }

    public void suspendType() {
        imgTyperCtrl.setImageResource(R.drawable.menu_save_play);
        imgTyperVar.setVisibility(View.VISIBLE);
        llyTyperRec.setVisibility(View.INVISIBLE);
        setIsTypoShieldVisible(true);
        transformRecord(false);

        etxTyper.setRecording(false);
        etxTyper.setHint(R.string.mcp_typer_begin);
        etxTyper.setEnabled(false);
    }

    public void transformRecord(boolean in) {
        final float px = Utils.toPx(5);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Entering animates the padding from 0 down to -px, and leaving animates it from
                // -px up to 0; with px 10, half way gives -5 in both directions.
                int offset = (int) (px * interpolatedTime);
                int padding = (int) (in ? -offset : offset - px);
                imgTyperVar.setPadding(padding, padding, padding, padding);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(250);
        imgTyperVar.startAnimation(a);
    }

    public void controlTyper(View v) {
        // Recording takes priority and opens the add-variable dialog; otherwise the button stops a
        // running replay, or starts one only when the message has content.
        if(etxTyper.isRecording())
            etxTyper.showAddVariableDialog();
        else if(typerPlaying)
            stopTyper();
        else if(message.content != null) {
            playTyper();
        }
    }

    public void controlTyperVar(View v) {
        // Toggles recording; while a replay runs, this control does nothing.
        if(etxTyper.isRecording())
            suspendType();
        else if(!typerPlaying)
            recordType();
    }

    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    public void controlSender(View v) {
        if(senderPlaying)
            stopSender();
        else playSender();
    }

    public void playSender() {
        // Returns early while a preview runs so a second run cannot stack its callbacks onto the
        // handler.
        if(senderPlaying || senderRecording)
            return;

        // The typed durations are read before the fields are disabled, so the preview uses them;
        // non-numeric text would throw NumberFormatException.
        applySendDuration();
        etxSent.setEnabled(false);
        etxDelivered.setEnabled(false);
        etxSeen.setEnabled(false);
        etxReply.setEnabled(false);

        imgSenderCtrl.setImageDrawable(null);
        imgSenderCtrl.setBackgroundColor(Color.parseColor("#f43d32"));
        senderPlaying = true;

        // Delays are cumulative: with sent 1000, delivered 2000, seen 500 and reply 1500, stage 0
        // lights at 0 ms, 1 at 1000, 2 at 3000, 3 at 3500, and the stop runs at 5000.
        for(int i = 0; i <= 4; i++) {
            int duration = 0;
            switch (i) {
                case 1:
                    duration = sendDur.sent;
                    break;
                case 2:
                    duration = sendDur.sent + sendDur.delivered;
                    break;
                case 3:
                    duration = sendDur.sent + sendDur.delivered + sendDur.seen;
                    break;
                case 4:
                    duration = sendDur.sent + sendDur.delivered + sendDur.seen + sendDur.reply;
                    break;
            }

            final int j = i;
            if(j == 4)
                senderHandler.postDelayed(() -> {
                    etxReply.setText(String.valueOf(sendDur.reply));
                    stopSender();
                }, duration);
            else senderHandler.postDelayed(() -> highlightStatus(j), duration);
        }
    }

    public void stopSender() {
        // Returns early when no preview runs, so repeated calls have no effect.
        if(!senderPlaying) return;

        senderHandler.removeCallbacksAndMessages(null);
        imgSenderCtrl.setBackgroundColor(Color.TRANSPARENT);
        imgSenderCtrl.setImageResource(R.drawable.menu_save_play);
        highlightStatus(-1);
        etxSent.setEnabled(true);
        etxDelivered.setEnabled(true);
        etxSeen.setEnabled(true);
        etxReply.setEnabled(true);
        senderPlaying = false;
    }

    /**
     * Copies the four fields into sendDur in place and returns that same object; an empty field
     * keeps its value. Callers that store it share it with this activity.
     */
    public PlayerMessage.SendDuration applySendDuration() {
        if (etxSent.length() > 0) sendDur.sent = Integer.valueOf(etxSent.getText().toString());
        if (etxDelivered.length() > 0) sendDur.delivered = Integer.valueOf(etxDelivered.getText().toString());
        if (etxSeen.length() > 0) sendDur.seen = Integer.valueOf(etxSeen.getText().toString());
        if (etxReply.length() > 0) sendDur.reply = Integer.valueOf(etxReply.getText().toString());
        return sendDur;
    }

    public void highlightStatus(int i) {
        View[] views = {etxSent, etxDelivered, etxSeen, etxReply, imgSent, imgDelivered, imgSeen, imgReply};
        View[] exc = null;

        // Values 0 to 3 keep that stage's icon and field at full opacity and dim the other six
        // views to 0.2; any other value, such as -1, leaves exc null and restores all eight.
        switch (i) {
            case 0:
                exc = new View[]{imgSent, etxSent};
                break;
            case 1:
                exc = new View[]{imgDelivered, etxDelivered};
                break;
            case 2:
                exc = new View[]{imgSeen, etxSeen};
                break;
            case 3:
                exc = new View[]{imgReply, etxReply};
                break;
        }

        for(View v : views) {
            if(exc != null) {
                boolean detected = false;
                for (View w : exc) {
                    if(w.equals(v)) {
                        detected = true;
                        break;
                    }
                }

                if(detected)
                    v.setAlpha(1f);
                else v.setAlpha(.2f);
            } else v.setAlpha(1f);
        }
    }

    public void onAdvancedChoice(View v) {
        // Maps the radio id to sendDur.endAction; finish calls it again with the checked button so
        // the saved value matches the selection.
        switch (v.getId()) {
            case R.id.radMcpAdvNone:
                sendDur.endAction = null;
                break;
            case R.id.radMcpAdvEndGame:
                sendDur.endAction = "game";
                break;
            case R.id.radMcpAdvNextCh:
                sendDur.endAction = "chapter";
                break;
        }
    }

    public void syncTypoShieldIndicator() {
        if(MakerStoryActivity.typoShield) {
            imgTyperShield.setImageResource(R.drawable.typoshield_1);
        } else imgTyperShield.setImageResource(R.drawable.typoshield_0);
    }

    public void setIsTypoShieldVisible(boolean value) {
        // GONE marks a locked shield, so only VISIBLE and INVISIBLE are switched.
        if(imgTyperShield.getVisibility() != View.GONE)
            imgTyperShield.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void finish() {
        // Closing is refused while recording, and a snack message explains why.
        if(senderRecording || etxTyper.isRecording()) {
            snack.pop(getString(R.string.mcp_still_rec));
            return;
        }

        // warn is set when either required field is empty; all stays true only when both the
        // preview and the content are empty.
        boolean warn = false;
        boolean all = false;

        String preview = etxPreview.getText().toString();
        String content = etxTyper.getMessageContent();
        // The durations are stored before validation, so they and a non-empty preview reach the
        // message even when a warning keeps the screen open.
        message.sendDur = applySendDuration();

        if(preview.isEmpty()) {
            txtPreview.setTextColor(Color.RED);
            warn = all = true;
        } else {
            txtPreview.setTextColor(Color.parseColor("#848484"));
            message.preview = preview;
        }

        if(content == null || content.isEmpty()) {
            txtTyper.setTextColor(Color.RED);
            warn = true;
        } else {
            txtTyper.setTextColor(Color.parseColor("#848484"));
            all = false;
        }

        if(warn) {
            // A new message with both fields empty closes without being added.
            if(all && justNew) {
                Appodeal.hide(this, Appodeal.BANNER);
                super.finish();
            } else snack.pop(getString(R.string.mandatory_field_warning));
        } else {
            message.content = content;
            message.typos = etxTyper.getMessageTypos();
            message.linkify = cbxLinkify.isChecked();
            // sendDur is now message.sendDur, so the end action chosen on the radio group is
            // written into the message.
            onAdvancedChoice(findViewById(rag.getCheckedRadioButtonId()));
            // Only a new message is appended; an existing one came from the list and was edited in
            // place.
            if(justNew)
                MakerStoryActivity.getMessage(chapterIndex, messageIndex).getCoreMessages().add(message);
            Appodeal.hide(this, Appodeal.BANNER);
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Hands the filename returned with the photo request code to the photo view.
            if (requestCode == MakerPhotoView.REQ_CODE) {
                makerPhoto.load(data.getStringExtra("result_filename"));
            }
        }
    }
}
