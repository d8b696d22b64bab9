/*
 * An Android editor for one messenger-style core message of a story. It parses a "chapter.message"
 * id from the intent, then either loads an existing MsgrMessage by index or creates a new one, and
 * binds its text, linkify flag, photo and ending choice to the views. A typing toggler lets the
 * author record tap intervals with a stopwatch into message.toggler.toggles and replay them
 * through a Handler that dims and restores the bubble. finish() validates the form, writes the
 * fields back and appends a new message to the chapter's list before closing.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.appodeal.ads.Appodeal;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.view.RecorderEditText;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.TypingView;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.MsgrMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MakerCoreMsgrActivity extends MakerActivity {
    /**
     * Zero-based positions parsed from the one-based cmid extra.
     */
    int chapterIndex, messageIndex;
    /**
     * Position of the edited core message in the chapter message's list; -1 means a new message is
     * being created.
     */
    int index;
    boolean justNew = false;
    TextView txtContent, txtDelay;
    EditText etxDelay;
    RecorderEditText etxContent;
    RadioGroup rag;
    ImageView imgToggler, imgRec, imgCtrl;
    RelativeLayout rlyToggler;
    LinearLayout llyRec;
    ImageView circ1, circ2, circ3;
    AppCompatCheckBox cbxLinkify;
    MakerPhotoView makerPhoto;
    SnackView snack;
    MsgrMessage message;

    /**
     * Each start method requires both flags to be false, so recording and playing are never both
     * true.
     */
    boolean togglerRecording, togglerPlaying;

    /**
     * All playback callbacks are posted here so stopToggler can cancel them in one call;
     * flashRecord and animateTypingView post on their own Handlers instead.
     */
    Handler toggleHandler = new Handler();
    StopWatch stopWatch = new StopWatch();
    /**
     * Interval lengths in milliseconds collected while recording; a new list is created at each
     * recording start.
     */
    List<Integer> toggleMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_core_msgr);

        txtContent = findViewById(R.id.txtMcmContent);
        etxContent = findViewById(R.id.etxMcmContent);
        llyRec = findViewById(R.id.llyMcmTogglerRec);
        rlyToggler = findViewById(R.id.rlyTogglerContainer);
        imgToggler = findViewById(R.id.imgTogglerDp);
        imgRec = findViewById(R.id.imgMcmTogglerRec);
        imgCtrl = findViewById(R.id.imgMcmTogglerCtrl);
        rag = findViewById(R.id.ragMcm);
        cbxLinkify = findViewById(R.id.cbxMcmLinkify);
        txtDelay = findViewById(R.id.txtMcmAdvDelay);
        etxDelay = findViewById(R.id.etxMcmAdvDelay);
        circ1 = findViewById(R.id.imgMcmTypingC1);
        circ2 = findViewById(R.id.imgMcmTypingC2);
        circ3 = findViewById(R.id.imgMcmTypingC3);

        makerPhoto = findViewById(R.id.photoMcm);
        snack = findViewById(R.id.snackView);

        Intent intent = getIntent();

        // The cmid must contain a dot; "2.5" gives chapterIndex 1 and messageIndex 4, and a cmid
        // without a dot makes substring throw.
        String cmid = intent.getStringExtra("cmid");
        int dotIndex = cmid.indexOf(".");

        chapterIndex = Integer.valueOf(cmid.substring(0, dotIndex)) - 1;
        messageIndex = Integer.valueOf(cmid.substring(dotIndex + 1)) - 1;
        this.index = intent.getIntExtra("core_index", -1);
        justNew = (index == -1);

        // The subtitle shows the one-based numbers again.
        getSupportActionBar().setSubtitle(getString(R.string.mcp_foot, chapterIndex + 1, messageIndex + 1));
        etxContent.loadForMsgr();

        List<CoreMessage> messages = MakerStoryActivity.getMessage(chapterIndex, messageIndex).getCoreMessages();
        if (index >= 0) {
            getSupportActionBar().setTitle(getString(R.string.mcp_head, (index + 1)));
            init((MsgrMessage) messages.get(index));
        } else {
            // A new message is given the one-based position it will take when finish appends it,
            // e.g. 4 when three messages exist.
            int count = messages.size() + 1;
            getSupportActionBar().setTitle(getString(R.string.mcp_head_alt));
            init(new MsgrMessage(count));
        }

        // Here the banner is shown only once it has loaded, while onResume shows it
        // unconditionally.
        if (Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    public void init(MsgrMessage m) {
        message = m;
        // A null message leaves every view with its layout defaults.
        if (m != null) {
            cbxLinkify.setChecked(m.linkify);
            etxContent.setText(m.content);
            loadBitmap();
            loadEnder();
            // The listener keeps message.photo in step with the photo view; clearing the photo
            // sets it to null.
            makerPhoto.init(this, m.photo, new MakerPhotoView.OnLoadListener() {
                @Override
                public void onLoad(MakerMediaManager.PhotoFile photoFile) {
                    MakerCoreMsgrActivity.this.message.photo = (photoFile == null) ? null : photoFile.filename;
                }
            });
        }
    }

    private void loadBitmap() {
        // The chapter's picture is cropped to a circle for the typing bubble, with a default image
        // when the chapter has none.
        Bitmap bitmap = MakerStoryActivity.getChapterBitmap(this, chapterIndex);
        if (bitmap != null) {
            RoundedBitmapDrawable rbd = Utils.toCircle(this, bitmap);
            imgToggler.setImageDrawable(rbd);
        } else {
            imgToggler.setImageResource(R.drawable.default_dp);
        }
    }

    private void loadEnder() {
        // With no ending set, the radio group and delay field keep their layout state; the "delay"
        // case fills the field without checking any radio.
        if (message.endWhat == null) return;
        switch (message.endWhat) {
            case "game": {
                rag.check(R.id.radMcmAdvEndGame);
                etxDelay.setText(String.valueOf(message.getEndGameDelay()));
                break;
            }

            case "chapter": {
                rag.check(R.id.radMcmAdvNextCh);
                etxDelay.setText(String.valueOf(message.getEndChapterDelay()));
                break;
            }

            case "delay": {
                etxDelay.setText(String.valueOf(message.getFinalDelay()));
                break;
            }
        }
    }

    public void addVariableToContent(View view) {
        etxContent.showAddVariableDialog();
    }

    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    /**
     * While recording, this button marks a lap instead of controlling playback.
     */
    public void controlToggler(View view) {
        if (togglerRecording) {
            switchToggler(); // Actually switches bubble but priority is recording volley !
        } else {
            if (togglerPlaying) stopToggler();
            else playToggler();
        }
    }

    /**
     * Recording cannot start during playback; a second tap while recording stops and saves.
     */
    public void controlTogglerRec(View view) {
        if (togglerRecording) { // Rec --> Stop
            suspendToggler();
        } else if (!togglerPlaying) {
            recordToggler();
        }
    }

    public void playToggler() {
        if (!togglerPlaying && !togglerRecording) {
            imgRec.setVisibility(View.INVISIBLE); // Hide Rec Transformer
            imgCtrl.setImageResource(R.drawable.rect_blue);
            imgCtrl.setColorFilter(Color.parseColor("#f43d32"));
            togglerPlaying = true;

            // Entries are interval lengths, so delays are accumulated: toggles {400, 300, 500}
            // post TOGGLE at 400 and 700 ms and stopToggler at 1200 ms.
            int[] toggles = message.toggler.toggles;
            // With an empty array no callback is posted and playback runs until the control button
            // stops it.
            modifyTypingView(!message.toggler.showFirst(), true); // Initial state

            for (int i = 0, ms = 0; i < toggles.length; i++) {
                ms += toggles[i];

                if (i + 1 == toggles.length) {
                    toggleHandler.postDelayed(this::stopToggler, ms);
                } else {
                    toggleHandler.postDelayed(TOGGLE, ms);
                }
            }
        }
    }

    public void stopToggler() {
        if (togglerPlaying) {
            togglerPlaying = false;
            // Passing null removes every pending TOGGLE and stop callback, so a stop mid-playback
            // leaves nothing queued.
            toggleHandler.removeCallbacksAndMessages(null);
            imgRec.setVisibility(View.VISIBLE);
            imgCtrl.clearColorFilter();
            imgCtrl.setImageResource(R.drawable.menu_save_play); // Play icon
            modifyTypingView(false, false);
            clearTypingView();
        }
    }

    public void recordToggler() {
        if (!togglerPlaying && !togglerRecording) {
            transformRecord(true); // Rec Transformer --> Square
            imgCtrl.setImageResource(R.drawable.maker_cmsgr_eye);
            // Recording always starts from the undimmed, animated bubble, and the stopwatch starts
            // last so the first lap measures from here.
            modifyTypingView(false, true); // Initial state
            toggleMs = new ArrayList<>();
            togglerRecording = true;
            llyRec.setVisibility(View.VISIBLE);
            flashRecord();
            stopWatch.start();
        }
    }

    public void switchToggler() {
        if (togglerRecording) {
            // lap restarts the stopwatch, so each stored value is the time since the previous tap,
            // which is what playToggler sums.
            toggleMs.add(stopWatch.lap());
            toggleTypingView(true);
        }
    }

    public void suspendToggler() { // Stops recording and saves the recorded toggles
        if (togglerRecording) {
            // The last lap runs from the final tap to the stop; taps at 400 and 1100 ms and a stop
            // at 1500 ms store [400, 700, 400].
            int finalTime = stopWatch.lap();

            togglerRecording = false;
            MsgrMessage.TypeToggler toggler = new MsgrMessage.TypeToggler(true);

            // Only a list created by recordToggler is saved; otherwise the message keeps its
            // previous toggler.
            if (toggleMs != null) {
                toggleMs.add(finalTime);
                int size = toggleMs.size();
                int[] toggles = new int[size];
                for (int i = 0; i < size; i++) toggles[i] = toggleMs.get(i);
                toggler.toggles = toggles;
                message.toggler = toggler;
            }

            transformRecord(false);
            imgCtrl.setImageResource(R.drawable.menu_save_play); // Play icon
            llyRec.setVisibility(View.INVISIBLE);
            modifyTypingView(false, false);
            clearTypingView();
        }
    }

    public void flashRecord() {
        // Flips the recording indicator every 500 ms and reschedules itself only while recording,
        // so the chain ends on the first tick after suspendToggler.
        new Handler().postDelayed(() -> {
            if (togglerRecording) {
                int visibility = llyRec.getVisibility();
                llyRec.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                flashRecord();
            }
        }, 500);
    }

    public void transformRecord(boolean toSquare) {
        // Padding is interpolated over 250 ms from 0 to -max when turning into a square and from
        // -max back to 0 otherwise; halfway with max 10 px both give -5.
        float max = Utils.toPx(5);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int offset = (int) (max * interpolatedTime);
                int padding = (int) ((toSquare) ? -offset : offset - max);
                imgRec.setPadding(padding, padding, padding, padding);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250);
        imgRec.startAnimation(animation);
    }

    /**
     * Each playback tick flips the bubble between dimmed and undimmed.
     */
    final Runnable TOGGLE = () -> toggleTypingView(true);

    public void animateTypingView() {
        clearTypingView();
        TypingView.animateCircle(circ1);
        // The three circles start 200 ms apart to form the typing wave.
        new Handler().postDelayed(() -> TypingView.animateCircle(circ2), 200);
        new Handler().postDelayed(() -> TypingView.animateCircle(circ3), 400);
    }

    public void clearTypingView() {
        TypingView.clearAnimations(circ1, circ2, circ3);
    }

    public void toggleTypingView(boolean animate) {
        // The current alpha decides the flip: an opaque bubble is dimmed, a dimmed one is restored
        // and animated.
        modifyTypingView(imgToggler.getAlpha() == 1f, animate);
    }

    /**
     * When dimmed is true the bubble is dimmed to 0.3 and the typing circles stop. When it is false
     * the alpha is restored, and the circles animate only if animate is also true.
     */
    public void modifyTypingView(boolean dimmed, boolean animate) {
        float alpha = (dimmed ? 0.3f : 1f);
        imgToggler.setAlpha(alpha);
        rlyToggler.setAlpha(alpha);
        if (dimmed) {
            clearTypingView();
        } else {
            if (animate) animateTypingView();
        }
    }

    /**
     * Maps the checked radio to message.endWhat; called from finish as well as from the radio
     * buttons.
     */
    public void onAdvancedChoice(View view) {
        switch (view.getId()) {
            case R.id.radMcmAdvEndGame: {
                message.endWhat = "game";
                break;
            }

            case R.id.radMcmAdvNextCh: {
                message.endWhat = "chapter";
                break;
            }

            case R.id.radMcmAdvNone: {
                // An empty delay field counts as no delay.
                int delay = etxDelay.length() > 0 ? Integer.valueOf(etxDelay.getText().toString()) : 0;
                // A zero delay with the "none" choice means no ending at all.
                if (delay > 0) {
                    message.endWhat = "delay";
                } else {
                    message.endWhat = null;
                }
                break;
            }
        }
    }

    @Override
    public void finish() {
        boolean hasError = false;
        boolean isEmpty = false;

        int grey = Color.parseColor("#848484");

        // Text may be empty only when a photo is attached, in which case "@null" is stored as the
        // content.
        if (etxContent.length() <= 0) {
            if (makerPhoto.getPhoto() != null) {
                etxContent.setText("@null");
            } else {
                isEmpty = true;
                txtContent.setTextColor(Color.RED);
                hasError = true;
            }
        } else {
            txtContent.setTextColor(grey);
        }

        // The delay field is required in every case; its label is reset to grey only when editing
        // an existing message.
        if (etxDelay.length() <= 0) {
            txtDelay.setTextColor(Color.RED);
            hasError = true;
        } else if (!justNew) txtDelay.setTextColor(grey);

        if (hasError) {
            // A new message left without content is discarded
            if (isEmpty && justNew) {
                Appodeal.hide(this, Appodeal.BANNER);
                super.finish();
            } else {
                snack.pop(getString(R.string.mandatory_field_warning));
            }
        } else {
            // Re-applies the checked choice so the "none" case sees the final delay value before
            // endDelay is written.
            onAdvancedChoice(findViewById(rag.getCheckedRadioButtonId()));
            message.endDelay = Integer.valueOf(etxDelay.getText().toString());
            message.content = etxContent.getText().toString();
            message.linkify = cbxLinkify.isChecked();

            // A message whose toggles were never recorded gets a fresh TypeToggler(true).
            if (message.toggler.toggles == null) {
                message.toggler = new MsgrMessage.TypeToggler(true);
            }

            // Only new messages are appended; an existing message is the list's own element and
            // was edited in place.
            if (justNew) {
                MakerStoryActivity.getMessage(chapterIndex, messageIndex).getCoreMessages().add(message);
            }

            clearTypingView();
            Appodeal.hide(this, Appodeal.BANNER);
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored.
        if (data == null) return;
        switch (requestCode) {
            case MakerPhotoView.REQ_CODE: {
                makerPhoto.load(data.getStringExtra("result_filename"));
                break;
            }
        }
    }

    /**
     * Measures elapsed milliseconds between successive calls using the monotonic nanoTime clock.
     */
    public class StopWatch {
        long nanoStart;

        public void start() {
            nanoStart = System.nanoTime();
        }

        /**
         * Returns the whole milliseconds since the last start or lap, truncating any fraction, and
         * restarts the watch so laps never overlap.
         */
        public int lap() {
            long nanoTime = System.nanoTime() - nanoStart;
            long milliElapsed = TimeUnit.MILLISECONDS.convert(nanoTime, TimeUnit.NANOSECONDS);
            start();
            return (int) milliElapsed;
        }
    }
}
