/*
 * Runs an interactive chat story on screen, with a Story instance driving it by calling back into
 * this activity to list choices, type and send messages, run choice timers and show overlay
 * ("blockade") sequences. After the player picks a choice, each key press or auto-type step passes
 * a growing typeIndex to PlayerMessage.processMessage, and once that reports completion the send
 * button sends the message into the ChatView. A "real talk" mode swaps the chat look for a black
 * screen with a header line and a full-screen background. Timed steps all post to story.handler,
 * so story must exist while they run. Leaving for another screen clears preserveOnPause so onPause
 * skips saving, and test mode (a chapter index extra) never loads or saves progress.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.OggManager;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.ChatView;
import com.garmevia.seen.view.KeyboardView;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.StoryPickerView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.PlayerMessage;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

/**
 * Keeps the screen state that the story callbacks depend on: typing progress in typeIndex and
 * lastChoice, the keyboard, real-talk and auto-type flags, and the choice dialog currently in use.
 */
public class MainActivity extends Activity {

    /**
     * DEF_REQ_CODE and INFO_REQ_CODE let onActivityResult tell apart the two screens started for a
     * result, and VKBD_TOGGLE_ANIM_DUR is the keyboard slide time in ms.
     */
    public static final int
            SKV_READ =               9,
            SKV_WRITE =              9,
            SW_MAND_VER =            2,
            DEF_REQ_CODE =           2336,
            INFO_REQ_CODE =          2337,
            VKBD_TOGGLE_ANIM_DUR =   200;

    /**
     * Intent extra keys: SAVEGAME_INDEX names the savegame that init loads, and any
     * CHAPTER_TEST_INDEX of zero or more switches on test mode.
     */
    public static final String
            SAVEGAME_INDEX =     "save_index",
            CHAPTER_TEST_INDEX = "chapter_test_index";

    /**
     * Passed to keyboard.setHeightRatio in init.
     */
    public static final float
            VKBD_SIZE_RATIO = 0.33f;

    public static final boolean
            DEBUG_MODE =     false;
    /**
     * Static, so every instance shares it: showCustomNameActivity sets it and onActivityResult
     * reads it to choose the name key.
     */
    public static int
            CUSTOM_NAME_RES_CODE = CustomNameActivity.RES_CODE_MSGR;

    private ImageView imgMainBg, imgSend;
    public ChatView chat;
    private TextView txtName, txtActive, txtRtHeader, txtBlkHead, txtBlkFoot, txtBlkBtnPosi, txtBlkBtnNega;

    private ScrollView scr;
    private EditText etxChat;
    private SnackView snack;

    private RelativeLayout rlyBlk;
    private LinearLayout llyBottom;

    /**
     * realTalk lets setRealTalkMode skip calls that don't change the mode, initActionFlag stays
     * true only until the first chapter start in postCustomNameAnimation, and autoTyping stops a
     * second automateStroke chain from starting.
     */
    private boolean realTalk, hasHardwareKeyboard, keyboardShown,
        initActionFlag = true, autoTypeOn, autoTyping;

    private Dialog choiceDialog;
    /**
     * Set by processLimit and changed to -1 by cancelLimitProcessing, and the running timer
     * animation checks it on each frame.
     */
    private int tmpLimitDuration;
    private View bottomTimer;

    private KeyboardView keyboard;

    /**
     * The message currently being typed, which automateStroke keeps feeding until it reports
     * completion.
     */
    private PlayerMessage lastChoice;
    /**
     * Number of typing steps applied to lastChoice; the stroke methods raise it and clearChatField
     * resets it to zero.
     */
    private int typeIndex = 0;
    private OggManager oggManager;

    /**
     * BLOCK_KEYBOARD consumes every touch on the chat field so no system keyboard opens, and
     * SHOW_VKBD consumes it too but opens the in-app keyboard.
     */
    private View.OnTouchListener BLOCK_KEYBOARD, SHOW_VKBD;

    public Story story;

    /**
     * onPause saves only while this is true; onResume sets it and it is cleared before starting
     * InfoActivity or CustomNameActivity and on exit.
     */
    public boolean preserveOnPause;
    public boolean cnReadPauseCode = true;

    /**
     * File name of the shown real-talk background, or null in chat mode.
     */
    private String curRealTalkBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MenuActivity.initAppodeal(this);

        BLOCK_KEYBOARD = (v, event) -> true;
        SHOW_VKBD = (v, event) -> {
            animateVirtualKeyboard(true);
            return true;
        };

        // Closing an interstitial plugs the current chapter into the story, the same step
        // animateBlockadeForChapter takes when no ad is loaded, so the story continues after the
        // ad.
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override public void onInterstitialLoaded(boolean b) { }
            @Override public void onInterstitialFailedToLoad() { }
            @Override public void onInterstitialShown() { }
            @Override public void onInterstitialShowFailed() { }
            @Override public void onInterstitialClicked() { }
            @Override public void onInterstitialClosed() {
                story.getCurrentChapter().plug(story);
            }
            @Override public void onInterstitialExpired() { }
        });

        init();
    }

    /**
     * Binds the views and sets the starting state, then loads the story; if Story.instance returns
     * null the activity finishes and nothing is plugged.
     */
    private void init() {
        imgMainBg = findViewById(R.id.imgMainBg);
        scr = findViewById(R.id.scrChatbox);
        txtName = findViewById(R.id.txtTopMsgr);
        txtActive = findViewById(R.id.txtTopActive);
        etxChat = findViewById(R.id.etxBottom);
        imgSend = findViewById(R.id.imgBottomSend);
        snack = findViewById(R.id.snackView);
        txtRtHeader = findViewById(R.id.txtRealTalkHeader);
        bottomTimer = findViewById(R.id.splitterBottomBar);
        rlyBlk = findViewById(R.id.rlyBlockade);
        txtBlkHead = findViewById(R.id.txtBlockade);
        txtBlkFoot = findViewById(R.id.txtSubBlockade);
        txtBlkBtnPosi = findViewById(R.id.txtBlockadePositive);
        txtBlkBtnNega = findViewById(R.id.txtBlockadeNegative);
        llyBottom = findViewById(R.id.llyBottomBar);
        keyboard = findViewById(R.id.mainKeyboard);

        ImageView imgTopBack = findViewById(R.id.imgTopBack),
                imgTopInfo = findViewById(R.id.imgTopInfo);

        keyboard.setHeightRatio(VKBD_SIZE_RATIO);
        // Touches on the chat field do nothing until a choice installs another listener.
        etxChat.setOnTouchListener(BLOCK_KEYBOARD);

        // Any configuration keyboard other than KEYBOARD_NOKEYS counts as hardware, and then key
        // presses drive typing and the virtual keyboard never slides in.
        hasHardwareKeyboard = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

        // The ChatView is built in code and added to the ScrollView, so scrollDown scrolls the
        // chat.
        chat = new ChatView(this, null);
        scr.addView(chat);

        txtBlkBtnPosi.setOnClickListener(this::onBlockadePositiveClick);
        txtBlkBtnNega.setOnClickListener(this::onBlockadeNegativeClick);

        imgTopBack.setBackgroundResource(R.drawable.selector_main);
        imgTopInfo.setBackgroundResource(R.drawable.selector_main);
        imgSend.setBackgroundResource(R.drawable.selector_main);

        // Empty texts and null button labels make both blockade buttons INVISIBLE.
        prepareBlockade("", "", null, null);

        // The tag holds the drawable id of the send icon and getSendEnabled casts it to int, so it
        // must be set before any send check; it starts in the disabled state.
        imgSend.setTag(R.drawable.chatbox_send0);

        initSounds();

        story = Story.instance(this);
        // From here on, a RES_CODE_PAUSE result from the custom-name screen does not re-plug the
        // story.
        cnReadPauseCode = false;

        if (story == null) {
            finish();
        } else {
            if (!isTestMode()) {
                // The default of -1 means no savegame, and in test mode none is ever loaded.
                int idx = getIntent().getIntExtra(SAVEGAME_INDEX, -1);
                if (idx >= 0) story.setSave(Savegame.read(idx, this));
            }

            // Created on the UI thread before story.plug(this), and every delayed step in this
            // class posts to this handler.
            story.handler = new Handler();
            story.plug(this);
        }
    }

    private void initSounds() {
        oggManager = new OggManager(this, R.raw.sent, R.raw.seen, R.raw.type, R.raw.typing, R.raw.ring);

        // The stored preference defaults to true; when false, both the ogg sounds and SoundManager
        // start muted.
        if (!Utils.prefs(this).getBoolean("sound_enabled", true)) setSoundEnabled(false);
    }

    public String getMsgrName() {
        return txtName.getText().toString();
    }

    public void setMsgrName(String s) {
        txtName.setText(s);
    }

    public void setActiveText(String s) {
        txtActive.setText(s);
    }

    /***************************
     *    ChatField Bottoms    *
     ***************************/

    public void onSend(View v) {
        // The send button acts only once the message is complete; a null view or any other view
        // sends regardless.
        if (getSendEnabled() || (v == null ||
                v.getId() != imgSend.getId())) sendMessage(true);
    }

    /**
     * With animate true the chosen player message is added to the chat before the field is
     * cleared; with false, as for a harsh interrupt, nothing is shown.
     */
    public void sendMessage(boolean animate) {
        Chapter chapter = story.getCurrentChapter();

        if (animate) {
            int choice = story.getMessageChoice(chapter.getCurrentMessage().id);
            // The stored choice is 1-based: a choice of 2 reads element 1 of the core message
            // list.
            CoreMessage msg = chapter.getCurrentMessage().getCoreMessages().get(choice - 1);
            String timestamp = chapter.getChapterTime();

            if (msg instanceof PlayerMessage) {
                PlayerMessage playMsg = (PlayerMessage)msg;
                chat.addPlayerMessage(playMsg.getFullContent(story), msg.getPhotoFile(), timestamp, msg.linkify());
            }
        }

        clearChatField();
        chapter.startSendDuration();

        // An extended limit keeps its timer running until the message is sent, so it is cancelled
        // here; choosePlayerMessage already cancels non-extended limits.
        if (chapter.hasChoiceLimit() && chapter.isLimitExtended()) cancelLimitProcessing();
    }

    public boolean getSendEnabled() {
        // Compares the tag written by setSendEnabled, not the displayed image.
        return (int)imgSend.getTag() == R.drawable.chatbox_send1;
    }

    public void setSendEnabled(boolean b) {
        int res = b ? R.drawable.chatbox_send1 : R.drawable.chatbox_send0;
        imgSend.setTag(res);
        imgSend.setImageResource(res);
    }

    /********************
     *    Top Bottoms    *
     ******************/

    public void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the virtual keyboard, then asks to exit, and does nothing while the
        // blockade overlay is visible.
        if (keyboardShown) {
            animateVirtualKeyboard(false);
        }
        else {
            if (rlyBlk.getVisibility() != View.VISIBLE) exitGame(true);
        }
    }

    /**************************
     *       Page Events       *
     ***************************/

    @Override
    protected void onResume() {
        super.onResume();

        // Re-armed on each return, since showInfo and showCustomNameActivity clear it before
        // leaving.
        preserveOnPause = true;
        // Read again on every resume so a change made in InfoActivity takes effect on return.
        autoTypeOn = InfoActivity.isAutoTypeEnabled(this);

        if (SoundManager.isPaused()) SoundManager.resumeAll();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skips saving when another screen of this app was started or exit already saved.
        if (!preserveOnPause) return;

        boolean testie = isTestMode();

        // In test mode, pausing after the chapter has started ends the test; a test chapter that
        // has not started stays open.
        if (testie && story.getCurrentChapter().hasStarted) {
            story.terminateHandler();
            story = null;
            finish();
        }
        else if (!testie) {
            // Normal play saves progress, pauses SoundManager and keeps the Story instance so it
            // can be resumed later.
            story.saveProgress();
            SoundManager.pauseAll();
            Story.preserveInstance(this);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The handler is stopped so no posted step runs after this.
        if (story != null) {
            story.terminateHandler();
            story = null;
        }

        oggManager.flush();
        oggManager = null;

        SoundManager.recycle();

        // An interstitial that is already loaded is shown as the activity closes, and the
        // callbacks are then unregistered.
        if (Utils.isAppodealLoaded(Appodeal.INTERSTITIAL)) Appodeal.show(this, Appodeal.INTERSTITIAL);
        Appodeal.setInterstitialCallbacks(null);
    }

    /**
     * With confirmation, a yes/no dialog is shown whose text differs in test mode, and only the
     * positive answer exits.
     */
    public void exitGame(boolean requestConfirmation) {
        if (requestConfirmation) {
            int r = !isTestMode() ?
                    R.string.dlg_exit_story_content : R.string.dlg_exit_story_content_test_mode;

            new MaterialDialog.Builder(this)
                    .title(R.string.dlg_exit_story_title)
                    .content(r)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> exit())
                    .show();
        }
        else { exit(); }
    }

    /**
     * Saves and drops the preserved instance; clearing preserveOnPause stops the following onPause
     * from saving again and re-preserving the instance just removed.
     */
    private void exit() {
        if (!isTestMode()) {
            story.saveProgress();
            Story.removePreservedInstance(this);
        }

        preserveOnPause = false;
        setResult(1);
        // Leaves SoundManager unmuted once this screen closes.
        setSoundEnabled(true);
        finish();
    }

    /**************************
     *    Mode Switch Bottoms    *
     **************************/

    public boolean getRealTalkMode() {
        return realTalk;
    }

    /**
     * Calls that keep the current mode change nothing, so the header text and background are only
     * applied on a switch; a null scale type becomes "stretch".
     */
    public void setRealTalkMode(boolean rtMode, String bgDrawableFile, String statText, String bgScaleType) {
        if (rtMode == realTalk) return;
        if (bgScaleType == null) bgScaleType = "stretch";

        realTalk = rtMode;

        RelativeLayout rlyContainer = findViewById(R.id.rlyMainContainer);
        View splitterInfoBar = findViewById(R.id.splitterInfoBar);
        LinearLayout llyInfoTop = findViewById(R.id.llyInfoTop);
        RelativeLayout rlyGodContainer = findViewById(R.id.rlyGodContainer);

        if (realTalk) {
            rlyContainer.setBackgroundColor(Color.BLACK);
            splitterInfoBar.setVisibility(View.GONE);
            llyInfoTop.setVisibility(View.GONE);
            llyBottom.setBackgroundColor(Color.BLACK);
            txtRtHeader.setVisibility(View.VISIBLE);
            txtRtHeader.setText(statText);
            imgSend.setColorFilter(Color.WHITE);
            etxChat.setTextColor(Color.WHITE);
            etxChat.setHintTextColor(Color.WHITE);
            rlyGodContainer.setBackgroundColor(Color.BLACK);
            // "fit" maps to CENTER_CROP and any other value to FIT_XY; getRealTalkScaleType maps
            // them back.
            imgMainBg.setScaleType(bgScaleType.equals("fit") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);

            // The file name is recorded even when story is null, but the image is loaded only with
            // a story.
            if ((curRealTalkBg = bgDrawableFile) != null && story != null) {
                imgMainBg.setImageDrawable(Story.getDrawable(this, story.getLocation(), bgDrawableFile));
            }

            oggManager.setMasterVolume(1);
        }
        else {
            rlyContainer.setBackgroundColor(Color.WHITE);
            splitterInfoBar.setVisibility(View.VISIBLE);
            llyInfoTop.setVisibility(View.VISIBLE);
            txtRtHeader.setVisibility(View.GONE);
            llyBottom.setBackgroundColor(Color.TRANSPARENT);
            imgMainBg.setImageDrawable(null);
            imgMainBg.setScaleType(ImageView.ScaleType.FIT_XY);
            imgSend.setColorFilter(Color.TRANSPARENT);
            etxChat.setTextColor(Color.BLACK);
            etxChat.setHintTextColor(Color.parseColor("#808080"));
            rlyGodContainer.setBackgroundColor(Color.WHITE);
            curRealTalkBg = null;

            oggManager.setMasterVolume(0);
        }

        // Applies the stored sound preference to both ogg sounds and SoundManager after the
        // switch.
        setSoundEnabled(Utils.prefs(this).getBoolean("sound_enabled", true));
        chat.setRealTalkMode(realTalk);
    }

    public String getRealTalkStat() {
        // null in chat mode.
        return !realTalk ? null : txtRtHeader.getText().toString();
    }

    /**
     * Ignored outside real-talk mode, and clearAnimation stops a header animation still running
     * from an earlier call.
     */
    public void setRealTalkStat(String str, boolean unbindMode) {
        if (!realTalk) return;

        txtRtHeader.clearAnimation();

        int h = Utils.toPxInt(25);
        // The header slides up by 25 dp over 250 ms, and the second translation, offset by 250 ms,
        // moves it back down by the same distance.
        Animation ant = new TranslateAnimation(0, 0, 0, -h),
                ant2 = new TranslateAnimation(0, 0, 0, h);

        ant2.setDuration(250);
        ant.setDuration(250);
        ant2.setStartOffset(250);
        ant.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }

            public void onAnimationEnd(Animation animation) {
                // The text changes at the end of the upward slide; in unbind mode it first passes
                // through story.replace.
                if (unbindMode) txtRtHeader.setText(story.replace(str));
                else txtRtHeader.setText(str);
            }
        });

        AnimationSet set = new AnimationSet(false);
        set.setFillEnabled(true);
        set.addAnimation(ant);
        set.addAnimation(ant2);

        txtRtHeader.startAnimation(set);
    }

    /**
     * Fades the background out over duration ms, swaps the image when the fade-out ends and fades
     * back in only if a new image exists, so a null file leaves the background empty.
     */
    public void setRealTalkBackground(String bgDrawableFile, int duration) {
        if (!realTalk) return;

        imgMainBg.clearAnimation();

        AlphaAnimation ant = new AlphaAnimation(1, 0),
                ant2 = new AlphaAnimation(0, 1);

        ant.setDuration(duration);
        ant2.setDuration(duration);

        ant.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }

            public void onAnimationEnd(Animation animation) {
                Drawable newBg = bgDrawableFile != null ? Story.getDrawable(MainActivity.this, story.getLocation(), bgDrawableFile) : null;

                // Updated only at the end of the fade-out, so getRealTalkBackground returns the
                // old file while the fade runs.
                curRealTalkBg = bgDrawableFile;
                imgMainBg.setImageDrawable(newBg);

                if (newBg != null) imgMainBg.startAnimation(ant2);
            }
        });

        imgMainBg.startAnimation(ant);
    }

    public void setRealTalkScaleType(String bgScaleType) {
        // Applies in either mode, with the same "fit" mapping as setRealTalkMode.
        imgMainBg.setScaleType(bgScaleType.equals("fit") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
    }

    public String getRealTalkBackground() {
        return curRealTalkBg;
    }

    public String getRealTalkScaleType() {
        // Any scale type other than FIT_XY reports "fit".
        return imgMainBg.getScaleType() == ImageView.ScaleType.FIT_XY ? "stretch" : "fit";
    }

    public void showActivity(boolean b) {
        txtActive.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public boolean isActivityShown() {
        return txtActive.getVisibility() == View.VISIBLE;
    }

    public void setSoundEnabled(boolean b) {
        // oggManager is null after finish, so only the SoundManager mute applies then.
        if (oggManager != null) oggManager.setMasterVolume(b ? 1f : 0f);
        SoundManager.setMuted(!b);
    }

    public void playSound(int rawId) {
        // Plays only between initSounds and finish.
        if (oggManager != null) oggManager.play(rawId);
    }

    /******************
     *       Test     *
     ******************/

    public int getChapterTestIndex() {
        // -1 when the extra is missing, so index 0 already means test mode.
        return getIntent().getIntExtra(CHAPTER_TEST_INDEX, -1);
    }

    public boolean isTestMode() {
        return getChapterTestIndex() >= 0;
    }

    /**********************
     *       Options      *
     **********************/

    public void showInfo(View v) {
        // Opens only while the blockade is hidden and a Story instance exists; clearing
        // preserveOnPause keeps onPause from saving while info is shown.
        if (rlyBlk.getVisibility() != View.VISIBLE && Story.instance() != null) {
            preserveOnPause = false;
            startActivityForResult(new Intent(this, InfoActivity.class), INFO_REQ_CODE);
        }
    }

    public void closeInfo() {
        finishActivity(INFO_REQ_CODE);
    }

    /************************
     *       Interface      *
     ************************/

    public void processLimit(int limitDuration, Runnable runOnTimesUp, Runnable actionWTimer) {
        // The screen width in pixels is the distance the timer bar shrinks over.
        Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final int screenWidth = outMetrics.widthPixels;
        // Unit used for the bar height: one unit at rest, five while the timer runs.
        final float px = Utils.toPx();

        final int colorFrom = Color.parseColor("#990000"), colorTo = Color.parseColor("#ff0000");

        // A non-negative value here arms the timer again after an earlier cancel. Example:
        // limitDuration 5000 on a 1080 px screen gives a right margin of 540 at interpolatedTime
        // 0.5, so the bar covers the left half.
        tmpLimitDuration = limitDuration;

        // Shrinks the bottom timer bar across the full screen width for limitDuration ms while
        // shifting it from dark red to red. Setting tmpLimitDuration below zero through
        // cancelLimitProcessing stops the shrinking on the next frame.
        Animation timer = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Both the end of the animation and a cancellation restore the thin grey bar. A
                // cancel runs runOnTimesUp, and only a natural end runs actionWTimer. A cancel also
                // ends the animation, so each callback runs once.
                if (interpolatedTime == 1 || tmpLimitDuration < 0) {
                    ((RelativeLayout.LayoutParams)bottomTimer.getLayoutParams()).rightMargin = 0;
                    ((RelativeLayout.LayoutParams)bottomTimer.getLayoutParams()).height = (int)px;
                    bottomTimer.setLayoutParams(bottomTimer.getLayoutParams());
                    bottomTimer.setBackgroundColor(Color.parseColor("#ebebeb"));

                    if (tmpLimitDuration < 0) {
                        cancel();
                        runOnTimesUp.run();
                    }
                    else if (interpolatedTime == 1) actionWTimer.run();
                }
                else {
                    ((RelativeLayout.LayoutParams)bottomTimer.getLayoutParams()).rightMargin = (int)(screenWidth * interpolatedTime);
                    ((RelativeLayout.LayoutParams)bottomTimer.getLayoutParams()).height = (int)(5 * px);
                    bottomTimer.setLayoutParams(bottomTimer.getLayoutParams());
                    bottomTimer.setBackgroundColor(StoryPickerView.getGradient(colorFrom, colorTo, interpolatedTime));
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        timer.setDuration(limitDuration);
        bottomTimer.startAnimation(timer);
    }

    /**
     * The running timer sees -1 on its next frame, restores the bar and runs runOnTimesUp; an open
     * choice dialog is dismissed as well.
     */
    public void cancelLimitProcessing() {
        tmpLimitDuration = -1;

        if (choiceDialog != null && choiceDialog.isShowing()) choiceDialog.dismiss();
    }

    /**
     * Every entry must be a PlayerMessage, and dialog items are the previews after story.replace;
     * with zero choices the field is only cleared and enabled.
     */
    public void listPlayerChoices(CoreMessage[] choices) {
        String[] str = new String[choices.length];

        for (int i = 0; i < str.length; i++) {
            str[i] = story.replace(((PlayerMessage)choices[i]).preview);
        }

        etxChat.getText().clear();
        etxChat.setEnabled(true);

        if (choices.length == 1) {
            // A single choice is taken at once without sliding the keyboard in, though touching
            // the field opens it through SHOW_VKBD.
            choosePlayerMessage((PlayerMessage)choices[0], false);
        }
        else if (choices.length > 1) {
            etxChat.setHint(R.string.etx_choose);
            choiceDialog = new MaterialDialog.Builder(this)
                    .title(R.string.dlgPlyrCh)
                    .items(str)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if (which >= 0) choosePlayerMessage((PlayerMessage)choices[which]);
                            return true;
                        }
                    })
                    .positiveText(R.string.dlgOk)
                    .negativeText(R.string.dlgCancel)
                    .build();

            // Both listeners reopen the dialog instead of a keyboard until a choice is made, and
            // choosePlayerMessage removes or replaces them.
            etxChat.setOnTouchListener((v, event) -> {
                if (!choiceDialog.isShowing()) choiceDialog.show();
                return true;
            });

            llyBottom.setOnClickListener(view -> {
                        if (!choiceDialog.isShowing()) choiceDialog.show();
            });
        }
    }

    public void choosePlayerMessage(PlayerMessage msg) {
        choosePlayerMessage(msg, true);
    }

    public void choosePlayerMessage(PlayerMessage msg, boolean animate) {
        // Removes the dialog-opening listeners that listPlayerChoices installed.
        llyBottom.setOnClickListener(null);
        etxChat.setOnTouchListener(SHOW_VKBD);

        lastChoice = msg;
        int msgIndex = msg.getIndex();

        story.setMessageChoice(msgIndex);

        etxChat.setText("");
        etxChat.setEnabled(true);
        etxChat.setHint(R.string.etx_begin);
        // An empty filter array removes any input filters from the field.
        etxChat.setFilters(new InputFilter[] {});

        if (hasHardwareKeyboard) {
            // One step per key press; system keys such as back keep their own meaning.
            etxChat.setOnKeyListener((v, keyCode, event) -> {
                if (event.isSystem()) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) processStroke(msg);
                return true;
            });
        }
        else {
            keyboard.setOnKeyClickListener(view -> {
                processStroke(msg);
            });

            // With auto-type on, this call starts automateStroke instead of showing the keyboard.
            if (animate) animateVirtualKeyboard(true);
        }

        etxChat.requestFocus();

        Chapter chapter = story.getCurrentChapter();

        // A non-extended limit ends as soon as a choice is made; an extended one runs until
        // sendMessage.
        if (chapter.hasChoiceLimit() && !chapter.isLimitExtended()) cancelLimitProcessing();
    }

    /**
     * typeIndex grows only while send is disabled, so after completion extra keys replay the same
     * index. Example: a message completing at index 3 keeps receiving 3 on a fourth key. A true
     * result from processMessage counts as complete; with an interrupt pending the message is sent
     * at once, animated unless the interrupt is harsh.
     */
    private void processStroke(PlayerMessage msg) {
        playSound(R.raw.type);

        if (!getSendEnabled()) ++typeIndex; // Begin Message
        if (msg.processMessage(story, etxChat, typeIndex)) {
            Chapter chapter = story.getCurrentChapter();

            if (chapter.hasInterrupt()) {
                sendMessage(!chapter.isInterruptHarsh());
                chapter.pullInterrupt();
            }
            else setSendEnabled(true);
        }

        // Keeps the cursor at the end of the growing text.
        etxChat.setSelection(etxChat.length());
    }

    /**
     * Repeats itself through the handler until processMessage reports completion, waiting 1 ms
     * before the first step and 100 ms before each later one. Example: a message complete at index
     * 4 enables send about 301 ms after the start. Completion here only enables send.
     */
    private void automateStroke() {
        typeIndex += 1;
        autoTyping = true;

        story.handler.postDelayed(() -> {
            if (!lastChoice.processMessage(story, etxChat, typeIndex)) {
                automateStroke();
            }
            else {
                autoTyping = false;
                setSendEnabled(true);
            }

            etxChat.setSelection(etxChat.length());
        }, typeIndex == 1 ? 1 : 100);
    }

    public void prepareBlockade(String heading, String body) {
        // The onBlockade click handlers compare the button text against these same strings, so
        // only blockades using these labels react to taps.
        prepareBlockade(heading, body, getString(R.string.blk_btn_positive), getString(R.string.blk_btn_negative));
    }

    public void prepareBlockade(String heading, String body, String positiveTxt, String negaTxt) {
        // A body with no heading shows in white; otherwise the body is grey.
        if (heading == null && body != null) txtBlkFoot.setTextColor(Color.WHITE);
        else txtBlkFoot.setTextColor(Color.parseColor("#999999"));

        txtBlkHead.setText(heading);
        txtBlkFoot.setText(body);
        txtBlkBtnPosi.setText(positiveTxt);
        txtBlkBtnNega.setText(negaTxt);
        // A null label hides the button but keeps its space.
        txtBlkBtnPosi.setVisibility(positiveTxt == null ? View.INVISIBLE : View.VISIBLE);
        txtBlkBtnNega.setVisibility(negaTxt == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void animateBlockade(boolean status, int duration) {
        animateBlockade(status, false, duration);
    }

    /**
     * Fades the texts and visible buttons, holding the end state with fillAfter. With skipRoot
     * false the overlay fades too and its visibility is set 10 ms after the fade ends; with
     * skipRoot true the overlay and its visibility stay as they are.
     */
    public void animateBlockade(boolean status, boolean skipRoot, int duration) {
        final int v = status ? View.VISIBLE : View.INVISIBLE;
        AlphaAnimation ant = new AlphaAnimation(status ? 0f : 1f, status ? 1f : 0f);
        ant.setDuration(duration);
        ant.setFillAfter(true);

        if (!skipRoot) rlyBlk.startAnimation(ant);

        txtBlkHead.startAnimation(ant);
        txtBlkFoot.startAnimation(ant);

        if (txtBlkBtnPosi.getVisibility() == View.VISIBLE) txtBlkBtnPosi.startAnimation(ant);
        if (txtBlkBtnNega.getVisibility() == View.VISIBLE) txtBlkBtnNega.startAnimation(ant);

        if (skipRoot) return;

        story.handler.postDelayed(Utils.runOnUi(this, () -> rlyBlk.setVisibility(v)), duration + 10);
    }

    /**
     * Taps stay blocked while the end blockade fades in over 3000 ms; at 3001 ms the chat is
     * cleared and buttons react again.
     */
    public void animateEndBlockade(String heading, String body) {
        FLAG_BUTTON = false;

        story.handler.postDelayed(Utils.runOnUi(this, () -> {
            prepareBlockade(heading, body);
            animateBlockade(true, 3000);
        }), 1);

        story.handler.postDelayed(() -> {
            chat.clearMessages();
            FLAG_BUTTON = true;
        }, 3001);
    }

    /**
     * Fades the texts and buttons out over 1000 ms, leaving the overlay up. At 1005 ms a loaded
     * interstitial is shown and its close callback plugs the chapter; otherwise the chapter is
     * plugged directly.
     */
    public void animateBlockadeForChapter() {
        FLAG_BUTTON = false;

        animateBlockade(false, true, 1000);

        story.handler.postDelayed(Utils.runOnUi(this, () -> {
            if (Utils.isAppodealLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
            else {
                story.getCurrentChapter().plug(story);
            }

            FLAG_BUTTON = true;
        }), 1005);
    }

    /**
     * Each text must read "delay,message" with an integer before the first comma. Example:
     * {"1500,Hi"} gives requiredLength 6000 + 1500 + 4000 = 11500. The heading fades in over 2000
     * ms and out at 4000; "Hi" fades in at 6000, stays 1500 ms, fades out from 9500, and the
     * chapter starts at 11500.
     */
    public void postCustomNameAnimation(String heading, String body, String[] texts) {
        boolean withTexts = texts != null && texts.length > 0;
        String[] textMessages = withTexts ? new String[texts.length] : null;
        int[] msgDelays = withTexts ? new int[texts.length] : null;
        int requiredLength = 6000;

        if (withTexts) {
            for (int i = 0; i < texts.length; i++) {
                String message = texts[i];
                int j = message.indexOf(",");

                textMessages[i] = message.substring(j + 1);
                msgDelays[i] = Integer.valueOf(message.substring(0, j));
                requiredLength += msgDelays[i] + 4000;
            }
        }

        prepareBlockade(heading, body, null, null);
        animateBlockade(true, true, 2000);
        // With texts, the overlay stays up for them; without, it fades and hides with the heading.
        story.handler.postDelayed(Utils.runOnUi(this, () -> animateBlockade(false, withTexts, 2000)), 4000);

        if (withTexts) showFadeMessages(textMessages, msgDelays, 2000, true, 6000);

        story.handler.postDelayed(Utils.runOnUi(this, () -> {
            // Stops if a test session already cleared story.
            if (isTestMode() && story == null) return;

            // initActionFlag is true only for the first start in this activity.
            story.getCurrentChapter().start(initActionFlag);
            initActionFlag = false;
        }), requiredLength);
    }

    public int showFadeMessages(String[] texts, int[] delays) {
        return showFadeMessages(texts, delays, 2000, false, 0);
    }

    /**
     * Schedules fade-in and fade-out pairs and returns the time the last fade ends. Example:
     * delays {1000, 500}, fade 2000, initial 0: text 0 in at 0 and out at 3000, text 1 in at 5000
     * and out at 7500, returning 9500. delays needs at least as many entries as texts.
     */
    public int showFadeMessages(String[] texts, int[] delays, int fadePerBlockAnim, boolean animateBlockadeBgState, int initial) {
        for (int i = 0; i < texts.length; i++) {
            final int j = i;

            story.handler.postDelayed(() -> {
                prepareBlockade(null, story.replace(texts[j]), null, null);
                // Only the first text fades the overlay in, and animateBlockadeBgState skips that
                // when the overlay is already shown.
                animateBlockade(true, animateBlockadeBgState || j != 0, fadePerBlockAnim);
            }, initial);

            initial += fadePerBlockAnim + delays[i];

            // Only the last fade-out hides the overlay.
            story.handler.postDelayed(() -> animateBlockade(false, j + 1 != texts.length, fadePerBlockAnim), initial);

            initial += fadePerBlockAnim;
        }

        return initial;
    }

    /**
     * Shows the drawable as the overlay background for delay ms with 1 ms fades, then puts the
     * black background back; a null image does nothing.
     */
    public void flashImage(Drawable img, int delay) {
        if (img == null) return;

        prepareBlockade("", "", null, null);
        rlyBlk.setBackgroundDrawable(img);
        animateBlockade(true, false, 1);

        story.handler.postDelayed(() -> {
            animateBlockade(false, false, 1);
            rlyBlk.setBackgroundColor(Color.BLACK);
        }, delay + 1);
    }

    public void popSnack(String msg, int level) {
        snack.setColorByLevel(level);
        snack.pop(msg);
    }

    /**
     * Static and shared, it is false during blockade transitions so button taps are ignored.
     */
    private static boolean FLAG_BUTTON = true;

    public void onBlockadePositiveClick(View v) {
        if (!FLAG_BUTTON) return;
        // Acts only when the button shows the default positive label; a false result from
        // story.gotoChapter shows a toast.
        if (((TextView)v).getText().toString().equals(getString(R.string.blk_btn_positive))) {
            if (!story.gotoChapter()) Toast.makeText(this, "Error 0xF48E", Toast.LENGTH_LONG).show();
        }
    }

    public void onBlockadeNegativeClick(View v) {
        if (!FLAG_BUTTON) return;
        if (((TextView)v).getText().toString().equals(getString(R.string.blk_btn_negative))) {
            // Outside test mode, confirmation is asked only while the savegame isn't finished;
            // test mode exits without asking.
            if (!isTestMode()) exitGame(!story.getSave().finished);
            else exitGame(false);
        }
    }

    /***************
     *    Story    *
     ***************/

    public void cleanUp(Chapter chapter) {
        cleanUp(chapter, true);
    }

    /**
     * Rebuilds the chat from a savegame: messages are cleared once, the header is reset from the
     * chapter, then the save's drawable, messages and messenger name replace it.
     */
    public void cleanUp(Chapter chapter, Savegame sav) {
        chat.clearMessages();
        cleanUp(chapter, false);
        chat.setMsgrDrawable(sav.chatViewDrawable());
        chat.addMessages(sav.getMessages(), !sav.isPlayerMessageSending());
        setMsgrName(sav.ch_msgrName);
    }

    private void cleanUp(Chapter chapter, boolean clearMessaging) {
        if (clearMessaging) chat.clearMessages();

        // A custom name for the chapter's messenger overrides both the name and the picture.
        CustomName cname = story.getCustomName(chapter.msgrName);

        if (cname == null) {
            setMsgrName(chapter.msgrName);
            chat.setMsgrDrawable(chapter.getMsgrDrawable(this));
        }
        else {
            setMsgrName(cname.getFull());
            chat.setMsgrDrawable(cname.getDrawable());
        }

        setActiveText(getString(R.string.info_active_now));
        showActivity(true);
        // Leaves the field empty, disabled and unsendable until the next choice.
        etxChat.setText("");
        etxChat.setHint("");
        etxChat.setEnabled(false);
        setSendEnabled(false);
    }

    /***************
     *    Utils    *
     ***************/

    public void scrollDown() {
        // Posted to the ScrollView so it runs after views added in this step are laid out.
        scr.post(() -> scr.fullScroll(View.FOCUS_DOWN));
    }

    public void animateVirtualKeyboard(boolean showKb) {
        // With auto-type on, opening the keyboard starts typing instead, unless it is already
        // typing, and the keyboard never animates.
        if (showKb && autoTypeOn) {
            if (!autoTyping) automateStroke();
            return;
        }

        // Hardware keyboards never get the virtual one, and asking for the current state again
        // does nothing.
        if (hasHardwareKeyboard || keyboardShown == showKb) return;
        keyboardShown = showKb;

        final int vkbdHeight = keyboard.getHeightInPx();
        keyboard.setClickable(showKb);

        Animation ant = new Animation() {
            protected void applyTransformation(float time, Transformation t) {
                // Example: height 600 at time 0.5 while showing gives j 300 and a bottom margin of
                // -300; shown rests at 0, hidden at -600 below the edge.
                int j = (int)((showKb ? time : 1 - time) * vkbdHeight);

                // Scrolls once fully shown so the last message stays above the keyboard.
                if (showKb && time == 1f) scrollDown();

                ((RelativeLayout.LayoutParams)keyboard.getLayoutParams()).bottomMargin = j - vkbdHeight;
                keyboard.setLayoutParams(keyboard.getLayoutParams());
            }
        };
        ant.setDuration(VKBD_TOGGLE_ANIM_DUR);

        keyboard.startAnimation(ant);
    }

    public void clearChatField() {
        // Closes the keyboard only when some view has focus.
        if (getCurrentFocus() != null) animateVirtualKeyboard(false);

        setSendEnabled(false);
        etxChat.setOnTouchListener(BLOCK_KEYBOARD);
        etxChat.clearFocus();
        etxChat.setText("");
        etxChat.setHint("");

        // Resets typing so the next message starts from its first step.
        typeIndex = 0;
    }

    /***************
     *  Requests   *
     ***************/

    public void showCustomNameActivity(boolean plyr) {
        // Clearing preserveOnPause keeps onPause from saving while the name screen is open.
        preserveOnPause = false;

        Intent intent = new Intent(this, CustomNameActivity.class);

        // The static field records which name is being edited, RES_CODE_PLAYER for the player and
        // RES_CODE_MSGR otherwise. onActivityResult reads it, because the request code is always
        // DEF_REQ_CODE.
        CUSTOM_NAME_RES_CODE = plyr ? CustomNameActivity.RES_CODE_PLAYER : CustomNameActivity.RES_CODE_MSGR;
        startActivityForResult(intent, DEF_REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "@PLAYER" is the key for the player's own name; otherwise the current chapter's
        // messenger name is used.
        String nameKey = CUSTOM_NAME_RES_CODE == CustomNameActivity.RES_CODE_MSGR ? story.getCurrentChapter().msgrName : "@PLAYER";
        CustomName argCName;

        if (requestCode == DEF_REQ_CODE) {
            switch (resultCode) {
                case CustomNameActivity.RES_CODE_PLAYER:
                    argCName = story.getCustomName(nameKey);
                    story.onCustomNameResult(argCName);
                    break;
                case CustomNameActivity.RES_CODE_MSGR:
                    argCName = story.getCustomName(nameKey);
                    story.getCurrentChapter().onCustomNameResult(argCName);
                    break;
                case CustomNameActivity.RES_CODE_PAUSE:
                    // cnReadPauseCode decides whether a pause result plugs the story back in.
                    if (cnReadPauseCode) story.plug(this);
                    break;
                case CustomNameActivity.RES_CODE_EXIT:
                    // An exit result leaves without asking.
                    exitGame(false);
                    break;
            }
        }
        else if (requestCode == INFO_REQ_CODE && resultCode == InfoActivity.RES_CODE_FINISH) {
            finish();
        }
    }

    /********************
     *  Static Methods  *
     ********************/

    public static void testChapter(Context context, Story story, int chapterIndex) {
        // Registers the story through Story.setInstance, then starts this activity with the
        // chapter index extra that turns on test mode.
        Story.setInstance(story);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.CHAPTER_TEST_INDEX, chapterIndex);
        context.startActivity(intent);
    }

    public static void showSoftKeyboard(View view) {
        ((InputMethodManager)view.getContext().getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    public static void hideSoftKeyboard(View view) {
        ((InputMethodManager)view.getContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * msgID must be two integers joined by a dot; invertJS subtracts 1 from both. Example: "3.7"
     * gives {3, 7}, or {2, 6} with invertJS.
     */
    public static int[] parseMessageID(String msgID, boolean invertJS) {
        int j = msgID.indexOf(".");
        int i = Integer.valueOf(msgID.substring(0, j));
        int k = Integer.valueOf(msgID.substring(j + 1));
        int adj = invertJS ? -1 : 0;

        return new int[] { i + adj, k + adj };
    }
}
