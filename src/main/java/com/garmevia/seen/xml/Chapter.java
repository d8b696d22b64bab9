/*
 * Runs one chapter of a chat story that is loaded from XML: it resolves the messenger's name and
 * picture, restores progress from a save, and then steps through the message list. Each message
 * first has its conditions evaluated by performActions, which changes story state and may return a
 * marker string. prepareMessage turns that marker into a fade overlay and its duration, then posts
 * processMessage after that delay. processMessage either lists the player's choices or animates
 * the typing indicator and posts the next messenger reply. Timing is driven by posting to
 * story.handler, while a separate Timer advances the in-story clock one second per tick and stores
 * it in realTime.
 */
package com.garmevia.seen.xml;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.maker.MakerChapterEditActivity;
import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.ChatView;
import com.garmevia.seen.view.MessageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Fields carrying Simple XML annotations are filled by the XML reader through the empty
 * constructor, so plug must be called before the chapter can be used.
 */
@Root
public class Chapter {
    @Attribute(name = "no") public int id;
    @Element(name = "chname") public String name;
    @Element(name = "chtime") public String time;
    @Element(name = "chdate") public String date;
    @Element(name = "chdesc") public String description;

    /**
     * Optional and inline, so a chapter with no message elements may load with a null list;
     * getMessageList replaces null with an empty list.
     */
    @ElementList(entry = "message", inline = true, required = false)
    private List<Message> messageList;

    @Element(name = "msgr_dp") public String msgrDp;
    @Element(name = "msgr_name") public String msgrName;
    @Element(name = "msgr_nickname") public String msgrNick;
    /**
     * Holds either a plain boolean string or a "VC,flag,variable" form that isPropertyCustom
     * resolves at run time; the same applies to rawBoolCustomDp.
     */
    @Element(name = "custom_names") public String rawBoolCustom;
    @Element(name = "custom_dp") public String rawBoolCustomDp;
    @Element(name = "real_talk_bg", required = false) public String realTalkBg;
    @Element(name = "real_talk", required = false) public boolean realTalkMode;
    @Element(name = "real_talk_stat", required = false) public String realTalkStat;
    @Element(name = "real_talk_st", required = false) public String realTalkScaleType;
    /**
     * Lines shown by postCustomNameAnimation only when the chapter opens at its first message;
     * boot passes null instead when resuming mid-chapter.
     */
    @ElementArray(name = "pre_fade_msgs", required = false) public String[] preFadeMessages;

    private Story story;
    private ChatView chat;

    public boolean hasStarted;
    /**
     * 0-based position in messageList of the message now being shown; gotoMessage writes it and
     * the save restores it.
     */
    private int msgIndex;

    /**
     * One-shot timer rescheduled on every tick; realTime holds the running clock as "HH:mm:ss"
     * once executeTimer has run, and null means fall back to the XML time.
     */
    private Timer timer;
    private Runnable timeListener;
    private String realTime;

    /**
     * Built in plug so that they capture the current story and chat view; startSendDuration posts
     * the last three as the sent, delivered and seen steps.
     */
    private Runnable TOGGLE_RUNNABLE;
    private Runnable SENT_RUNNABLE;
    private Runnable DELIVERED_RUNNABLE;
    private Runnable SEEN_RUNNABLE;

    /**
     * A duration above zero means a choice time limit is active; limitAction is an optional action
     * reference that runs when it expires.
     */
    private int limitDur;
    private boolean limitExtend;
    private String limitAction;

    /**
     * 0 means no interrupt, 1 a harsh one and 2 a soft one, as set by pushInterrupt.
     */
    private int interruptState;

    /**
     * Set by initGranularChoice after it has replayed a saved choice, so the pending
     * processMessage call skips listing those choices once; the posted runnable clears it again.
     */
    private boolean postponeMsgProc;
    /**
     * True from the start of a player's send sequence until its final posted runnable runs.
     */
    private boolean playerMsgSending;

    public Chapter() {
    }

    public Chapter(Story story) {
        plug(story);
    }

    public void make() {
        setMessageList(new ArrayList<>());
    }

    /**
     * Must run before start; it binds the story and chat view and then boots, either at once or
     * after the custom-name screen returns through onCustomNameResult.
     */
    public void plug(Story story) {
        this.story = story;
        this.chat = story.getChatView();

        TOGGLE_RUNNABLE = Utils.runOnUi(story.act, () -> chat.toggleTyping());
        SENT_RUNNABLE = Utils.runOnUi(story.act, () -> {
            chat.setLastMessageStatus(MessageView.SENT);
            story.act.playSound(R.raw.sent);
        });
        DELIVERED_RUNNABLE = Utils.runOnUi(story.act, () -> {
            chat.setLastMessageStatus(MessageView.DELIVERED);
            story.act.playSound(R.raw.sent);
        });
        // When the activity is not shown, the seen status is not applied; hideSendStats is called
        // with 1 instead.
        SEEN_RUNNABLE = Utils.runOnUi(story.act, () -> {
            if (story.act.isActivityShown()) {
                chat.setLastMessageStatus(MessageView.SEEN);
                chat.updateSeen();
                story.act.playSound(R.raw.seen);
            } else
                chat.hideSendStats(1);
        });

        // If the name or picture is customisable and the story has no stored CustomName for this
        // messenger, the name screen is opened and boot waits for onCustomNameResult; otherwise
        // the name goes into the story map so that story.replace can substitute it.
        if (isNameCustom() || isDpCustom()) {
            CustomName customName = story.getCustomName(msgrName);
            if (customName == null) {
                story.act.showCustomNameActivity(false);
            } else {
                onCustomNameResult(customName);
            }
        } else {

            story.setMapValue("msgr_name", msgrName);
            story.setMapValue("msgr_nick", msgrNick);

            boot();
        }
    }

    /**
     * Marks the chapter started and picks its starting message: the saved index when the save
     * points at this chapter, 0 in test mode, and otherwise the field's current value.
     */
    private void boot() {
        String[] headerAndFooter = story.getHeaderAndFooter();
        String[] preFadeMessages = this.preFadeMessages;
        Savegame save = story.getSave();

        hasStarted = true;

        if (save != null) {
            if (story.getChapterIndex() == save.curChapterIndex)
                msgIndex = save.ch_msgIndex;

            save.prepareSounds();
        } else if (story.act.isTestMode())
            msgIndex = 0;

        // Only a fresh start at message 0 applies real-talk mode from the XML and calls cleanUp; a
        // resumed chapter keeps the screen and drops the pre-fade lines.
        if (msgIndex == 0) {
            story.act.setRealTalkMode(realTalkMode, realTalkBg, getRealTalkInitialStat(), realTalkScaleType);
            story.act.cleanUp(this);
        } else
            preFadeMessages = null;

        story.act.scrollDown();
        story.act.postCustomNameAnimation(headerAndFooter[0], headerAndFooter[1], preFadeMessages);
    }

    /**
     * A null or "default" picture name gives the bundled default drawable; any other name is
     * loaded through Story.getBitmap and cropped to a circle.
     */
    public Drawable getMsgrDrawable(Context context) {
        Resources rsrc = context.getResources();
        return msgrDp == null || msgrDp.equals("default")? rsrc.getDrawable(R.drawable.default_dp) : Utils.toCircle(rsrc, Story.getBitmap(context, story, msgrDp));
    }

    public void onCustomNameResult(CustomName customName) {
        story.setMapValue("msgr_name", customName.getFull());
        story.setMapValue("msgr_nick", customName.getNick());

        boot();
    }

    public boolean isNameCustom() {
        return isPropertyCustom(rawBoolCustom);
    }

    public boolean isDpCustom() {
        return isPropertyCustom(rawBoolCustomDp);
    }

    /**
     * Resolves the raw flag; for example "VC,0,has_pet" parses the story map value of has_pet, and
     * "VC,1,has_pet" reads the global variable main_has_pet in a non-external story.
     */
    private boolean isPropertyCustom(String rawBoolCustom) {
        if (rawBoolCustom.startsWith("VC")) {
            String[] split = rawBoolCustom.split(",");
            String value;
            // A flag of "1" reads a global variable, prefixed with "main_" unless the story is
            // external; with no story or activity bound the value is "no", so the property reads
            // as not custom.
            if (split[1].equals("1")) {
                if (story != null && story.act != null) {
                    String varName = split[2];
                    varName = story.isExternal()? varName : "main_" + varName;
                    value = Story.getGlobalVariable(story.act, varName);

                    // One particular global variable name is always treated as true while
                    // ShopFragment.unlockAll() reports true.
                    if (varName.equals("main_rename_tyler") && ShopFragment.unlockAll())
                        return true;
                } else
                    value = "no";
            } else
                value = story.getMapValue(split[2]);

            return Story.parseBool(value);
        } else {
            return Story.parseBool(rawBoolCustom);
        }
    }

    public String getRealTalkInitialStat() {
        // With no stat in the XML it defaults to "You are talking to " followed by the messenger
        // name; a given stat goes through story.replace first.
        return realTalkStat == null? "You are talking to " + msgrName : story.replace(realTalkStat);
    }

    public String getRealTalkScaleType() {
        return realTalkScaleType == null? "stretch" : realTalkScaleType;
    }

    /**
     * Starts the clock and then enters the current message. givePriority lets a non-external story
     * run its initAction first as a synthetic message, and the returned fade duration delays the
     * first message by the same amount.
     */
    public void start(boolean givePriority) {
        executeTimer();

        int duration = 0;

        if (givePriority && !story.isExternal() && story.initAction != null) {
            Message message = new Message();
            message.getActions().add(story.initAction);

            duration = prepareMessage(message, true);
        }

        // gotoMessage posts its own processing with a delay of zero or more, so
        // initGranularChoice, which runs next in this same runnable, can set postponeMsgProc
        // before that processing runs.
        story.handler.postDelayed(() -> {
            gotoMessage(msgIndex);
            initGranularChoice();
        }, duration);
    }

    /**
     * Replays a choice that the save recorded for the current message: a player message still
     * mid-send restarts its send sequence, and any other saved choice is re-selected without
     * listing the choices again.
     */
    private void initGranularChoice() {
        Savegame save = story.getSave();
        List<int[]> choiceList = story.getChapterChoiceList();

        if (save != null) {
            save.resumeSounds();

            // Chapter ids are 1-based, so the choice row is at id - 1.
            if (id > 0 && id <= choiceList.size()) {
                int[] choices = choiceList.get(id - 1);

                // The choice row has one entry per message index, and a value of 0 means nothing
                // was chosen; for example a value of 2 selects core message index 1.
                if (msgIndex >= 0 && choices != null && choices.length > msgIndex) {
                    boolean isCurrentMessagePlayer = messageList.get(msgIndex).isPlayer();
                    int choice = choices[msgIndex];

                    if (choice > 0 && isCurrentMessagePlayer) {
                        if (save.isPlayerMessageSending()) {
                            story.getCurrentChapter().startSendDuration();
                        } else {
                            PlayerMessage playerMessage = (PlayerMessage) messageList.get(msgIndex).getCoreMessages().get(choice - 1);
                            story.act.choosePlayerMessage(playerMessage, false);
                        }

                        postponeMsgProc = true;
                    }
                }
            }
        }
    }

    public void nextMessage() {
        gotoMessage(msgIndex + 1);
    }

    /**
     * Negative ids are clamped to 0. Messages with neither core messages nor actions are skipped,
     * and running past the end of the list, or an index out of range, moves the story to the next
     * chapter.
     */
    public void gotoMessage(int id) {
        int msgIndex = id < 0? 0 : id;
        // Read again on every jump, so later calls use whatever chat view the story currently
        // holds.
        chat = story.getChatView();

        Message message;

        this.msgIndex = msgIndex;

        try {
            message = getMessageList().get(this.msgIndex);
            List<CoreMessage> coreMessages = message.getCoreMessages();
            List<Condition> actions = message.getActions();

            while (coreMessages.isEmpty() && actions.isEmpty()) {
                this.msgIndex++;

                if (this.msgIndex >= getMessageList().size()) {
                    story.nextChapter();
                    return;
                } else
                    message = getMessageList().get(this.msgIndex);

                coreMessages = message.getCoreMessages();
                actions = message.getActions();
            }
        } catch (IndexOutOfBoundsException e) {
            story.nextChapter();
            return;
        }

        prepareMessage(message);
    }

    private int prepareMessage(Message message) {
        return prepareMessage(message, false);
    }

    /**
     * Evaluates the message's conditions immediately, then delays the visible message by the
     * length of any fade. With invokedByStart it only returns that duration and posts nothing. A
     * "RETURN" marker returns 0 without posting, which leaves the next step to whatever the action
     * itself started.
     */
    public int prepareMessage(Message message, boolean invokedByStart) {
        // Fade messages are handled here
        String condAction = processCondition(message);
        int duration = 0;

        if (condAction != null) {
            boolean delayed;

            // "FMG" means a fade that clears the chat and "FMR" one that keeps it; the first three
            // characters are stripped to leave the text.
            if (condAction.startsWith("FMG")) {
                duration = fadeMessage(condAction.substring(3), true);
            } else if (condAction.startsWith("FMR")) {
                duration = fadeMessage(condAction.substring(3), false);
            } else if (condAction.startsWith("FMC")) {
                String[] split = condAction.split(",");
                // The marker is "FMC,name,picture,text": split gives the name and picture fields,
                // and sget with 3 returns the text even when it contains commas.
                duration = fadeMessage(sget(condAction, 3), true, split[1], split[2]);
            } else if (condAction.startsWith("FMD") || condAction.startsWith("FMA")) {
                // The third character selects the clear flag. For example
                // "FMD1500,Hi,!SpLiT!,2000,Bye" yields durations [1500, 2000], messages ["Hi",
                // "Bye"] and clears the chat; an "FMA" marker leaves it.
                String raw = condAction.substring(3);
                delayed = condAction.charAt(2) == 'D';
                String[] split = raw.split(",!SpLiT!,");
                String[] messages = new String[split.length];
                int[] durations = new int[split.length];

                for (int i = 0; i < split.length; i++) {
                    String str = split[i];
                    int index = str.indexOf(",");
                    durations[i] = Integer.valueOf(str.substring(0, index));
                    messages[i] = str.substring(index + 1);
                }

                duration = fadeMessages(messages, durations, delayed);
            } else if (condAction.startsWith("FMS1")) {
                String[] split = condAction.split(",");
                int mainDuration = Integer.valueOf(split[1]);
                String actionReference = split[2];

                String[] split2 = sget(condAction, 3).split(",!SpLiT!,");
                String[] messages = new String[split2.length];
                int[] durations = new int[split2.length];

                for (int i = 0; i < split2.length; i++) {
                    String str = split2[i];
                    int index = str.indexOf(",");
                    durations[i] = Integer.valueOf(str.substring(0, index));
                    messages[i] = str.substring(index + 1);
                }

                duration = fadeMessages(messages, durations, mainDuration, actionReference);
            } else if (condAction.equals("RETURN"))
                return 0;
        }

        if (invokedByStart)
            return duration;

        // Everything after the fade happens here: a message without core messages moves straight
        // on, and otherwise the choice ids are worked out and processMessage is called unless a
        // restored choice postponed it.
        story.handler.postDelayed(() -> {
            if (message.getCoreMessages().isEmpty()) {
                nextMessage();
                return;
            }

            String choiceIds = "1";

            // For a player message with an active limit, processLimit receives pullLimit and a
            // second callback that clears the input field, runs the limit's action reference and
            // then pulls the limit.
            if (message.isPlayer()) {
                if (hasChoiceLimit()) {
                    story.act.processLimit(getLimitDuration(), this::pullLimit, () -> {
                        story.act.clearChatField();
                        executeActionReference(getLimitAction());
                        pullLimit();
                    });
                }

                // At most three choices are offered: three or more core messages still give
                // "1,2,3".
                switch (message.getCoreMessages().size()) {
                    case 1: choiceIds = "1"; break;
                    case 2: choiceIds = "1,2"; break;
                    default: choiceIds = "1,2,3";
                }
            }

            // A SHOW action overrides the default; for example "SHOW,1,3" becomes "MTU1,3", which
            // offers core messages 1 and 3.
            if (condAction != null && condAction.startsWith("MTU"))
                choiceIds = condAction.substring(3);

            if (!postponeMsgProc)
                processMessage(message, choiceIds);

            postponeMsgProc = false;
        }, duration);

        return duration;
    }

    /**
     * Choice ids are 1-based and comma-separated. A player message lists the chosen core messages;
     * a messenger message holds a single id, records it as the message choice, and animates typing
     * before adding the reply.
     */
    private void processMessage(Message message, String choiceIdsStr) {
        if (message.isPlayer()) {
            String[] choiceIdsStrArr = choiceIdsStr.split(",");
            CoreMessage[] choices = new CoreMessage[choiceIdsStrArr.length];

            for (int i = 0; i < choiceIdsStrArr.length; i++) {
                int index = Integer.valueOf(choiceIdsStrArr[i]);
                choices[i] = message.getCoreMessages().get(index - 1);
            }

            story.act.listPlayerChoices(choices);
        } else {
            int choiceId = Integer.valueOf(choiceIdsStr) - 1;
            MsgrMessage msgrMsg = (MsgrMessage) message.getCoreMessages().get(choiceId);
            String replacedContent = story.replace(msgrMsg.content);
            String chapterTime = getChapterTime();
            String photoFile = msgrMsg.getPhotoFile();
            int choice = choiceId + 1;

            story.setMessageChoice(msgIndex, choice);

            // Content that MessageView treats as expressive is added at once with no typing
            // animation, and the delay handling follows straight away.
            if (MessageView.isExpressive(msgrMsg.content)) {
                chat.addMsgrMessage(replacedContent, photoFile, chapterTime, msgrMsg.linkify());
                processMessageDelay(msgrMsg);
                return;
            }

            int msgrDly = 0;
            int[] toggles = msgrMsg.toggler.toggles;

            boolean showFirst = msgrMsg.toggler.showFirst();

            chat.showTyping(showFirst);

            // Each toggle value is added to a running total before TOGGLE_RUNNABLE is posted at
            // that total, and the reply is posted 10 ms after the last one; for example toggles
            // [1000, 500] switch typing at 1000 and 1500 and add the reply at 1510.
            for (int toggleIdx = 0; toggleIdx <= toggles.length; toggleIdx++) {
                if (toggleIdx == toggles.length) {
                    story.handler.postDelayed(Utils.runOnUi(story.act, () -> {
                        chat.addMsgrMessage(replacedContent, photoFile, chapterTime, msgrMsg.linkify());
                        story.act.playSound(R.raw.ring);

                        processMessageDelay(msgrMsg);
                    }), msgrDly + 10);
                } else {
                    msgrDly += toggles[toggleIdx];

                    // When the indicator starts hidden, the first toggle shows it, so the typing
                    // sound plays then; when it starts shown, the sound plays right away below.
                    if (toggleIdx == 0 && !showFirst) {
                        story.handler.postDelayed(() -> {
                            TOGGLE_RUNNABLE.run();
                            story.act.playSound(R.raw.typing);
                        }, msgrDly);
                    } else
                        story.handler.postDelayed(TOGGLE_RUNNABLE, msgrDly);
                }
            }

            if (showFirst)
                story.act.playSound(R.raw.typing);
        }
    }

    /**
     * A positive final delay leads to the next message. Otherwise a non-negative end-chapter
     * delay, and failing that a non-negative end-game delay, is used, and with neither set the
     * next message starts at once.
     */
    private void processMessageDelay(MsgrMessage msgrMsg) {
        int mainDelay = msgrMsg.getFinalDelay();
        int endChapterDelay = msgrMsg.getEndChapterDelay();
        int endGameDelay = msgrMsg.getEndGameDelay();
        if (mainDelay > 0)
            story.handler.postDelayed(this::nextMessage, mainDelay);
        else {
            if (endChapterDelay >= 0)
                story.handler.postDelayed(Utils.runOnUi(story.act, story::nextChapter), endChapterDelay);
            else  if (endGameDelay >= 0)
                story.handler.postDelayed(Utils.runOnUi(story.act, story::end), endGameDelay);
            else
                nextMessage();
        }
    }

    public boolean isPlayerMessageSending() {
        return playerMsgSending;
    }

    /**
     * Replays the sent, delivered and seen steps of the player message chosen at the current
     * index, then finishes with endAction or the next message. The choice is read from the story
     * by chapter index and message index.
     */
    public void startSendDuration() {
        Message message = getMessageList().get(msgIndex);

        if (message.isPlayer()) {
            int choiceIndex = story.getMessageChoice(id - 1, msgIndex);
            PlayerMessage pMsg = (PlayerMessage) message.getCoreMessages().get(choiceIndex - 1);

            if (pMsg.sendDur == null)
                pMsg.sendDur = new PlayerMessage.SendDuration();

            // A zero duration defaults to 1000 ms; with all four at zero, sent shows at 1000,
            // delivered at 2000, seen at 3000 and the follow-up runs at 4000.
            int stDelay = pMsg.sendDur.sent == 0? 1000 : pMsg.sendDur.sent;
            int sdDelay = pMsg.sendDur.delivered == 0? 1000 : pMsg.sendDur.delivered;
            int seDelay = pMsg.sendDur.seen == 0? 1000 : pMsg.sendDur.seen;
            int rpDelay = pMsg.sendDur.reply == 0? 1000 : pMsg.sendDur.reply;
            String endAction = pMsg.sendDur.endAction;

            playerMsgSending = true;

            // The condition holds only for a harsh interrupt, which zeroes every delay and skips
            // the status steps; a soft interrupt or none posts them normally.
            if (hasInterrupt() && (!hasInterrupt() || isInterruptHarsh())) {
                stDelay = sdDelay = seDelay = rpDelay = 0;
            } else {
                story.handler.postDelayed(SENT_RUNNABLE, stDelay);
                story.handler.postDelayed(DELIVERED_RUNNABLE, stDelay + sdDelay);
                story.handler.postDelayed(SEEN_RUNNABLE, stDelay + sdDelay + seDelay);
            }

            story.handler.postDelayed(Utils.runOnUi(story.act, () -> {
                playerMsgSending = false;

                if (endAction == null) {
                    nextMessage();
                } else {
                    // Compared case-insensitively: "GAME" ends the story, "CHAPTER" goes to the
                    // next chapter, and "CHAPTER,3" goes to chapter index 2; a value with more
                    // parts, or any other value, does nothing.
                    String act = endAction.toUpperCase();
                    if (act.equals("GAME"))
                        story.end();
                    else if (act.startsWith("CHAPTER")){
                        String[] split = endAction.split(",");

                        switch (split.length) {
                            case 1: story.nextChapter(); break;
                            case 2: story.gotoChapter(Integer.valueOf(split[1]) - 1); break;
                        }
                    }
                }
            }), stDelay + sdDelay + seDelay + rpDelay);
        }
    }

    public int getIndex() {
        return id - 1;
    }

    public int getMessageIndex() {
        return msgIndex;
    }

    public Message getCurrentMessage() {
        return msgIndex >= 0 && msgIndex < getMessageList().size()? getMessageList().get(msgIndex) : null;
    }

    public String getChapterTime() {
        return getChapterTime(false);
    }

    /**
     * Formats realTime, or the XML time when realTime is null, on a 12-hour clock; for example
     * "13:05" gives "01:05 PM" and "00:30:15" with seconds gives "12:30:15 AM".
     */
    public String getChapterTime(boolean inclSeconds) {
        String timeVal = realTime == null? time : realTime;
        String[] split = timeVal.split(":");
        int hr = Integer.valueOf(split[0]),
                min = Integer.valueOf(split[1]),
                sec = split.length > 2 ? Integer.valueOf(split[2]) : 0;

        // Hours from 12 to 23 count as PM, and hour 12 itself is left unchanged by the adjustment
        // below.
        String amPm = hr < 12 ? "AM" : "PM";

        if (hr == 0)
            hr = 12;
        else
        if (hr > 12)
            hr -= 12;

        String strHr = parse2DigitInt(hr);
        String strMin = parse2DigitInt(min);
        String strSec = parse2DigitInt(sec);

        return inclSeconds ? strHr + ":" + strMin + ":" + strSec + " " + amPm : strHr + ":" + strMin + " " + amPm;
    }

    /**
     * Schedules one tick a second ahead; each tick calls this again, so the clock keeps running
     * until cancelTimer. A five-character "HH:mm" time gets ":00" added so that the tick can split
     * out seconds.
     */
    private void executeTimer() {
        if (timer == null)
            timer = new Timer("ch_clock");

        if (realTime == null)
            realTime = time;

        if (realTime.length() == 5)
            realTime += ":00";

        TimerTask TASK = new TimerTask() {
            @Override
            public void run() {
                addSecondToTime();
            }
        };

        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so a
        // fresh timer is created and the task is scheduled on that.
        try {
            timer.schedule(TASK, 1000);
        } catch (IllegalStateException e) {
            timer = new Timer("ch_clock");
            timer.schedule(TASK, 1000);
        }
    }

    /**
     * Runs on the timer's thread, and so does timeListener. It carries seconds into minutes and
     * minutes into hours, and wraps hours past 23; for example "23:59:59" becomes "00:00:00".
     */
    private void addSecondToTime() {
        if (realTime.length() == 5) realTime += ":00";
        String[] split = realTime.split(":");
        int hr = Integer.valueOf(split[0]), min = Integer.valueOf(split[1]), sec = Integer.valueOf(split[2]);
        sec++;

        if (sec >= 60) {
            int minAdd = (int) Math.floor(sec / 60);
            sec -= minAdd * 60;
            min += minAdd;
        }

        if (min >= 60) {
            int hrAdd = (int) Math.floor(min / 60);
            min -= hrAdd * 60;
            hr += hrAdd;
        }

        while (hr >= 24)
            hr -= 24;

        realTime = parse2DigitInt(hr) + ":" + parse2DigitInt(min) + ":" + parse2DigitInt(sec);
        executeTimer();

        if (timeListener != null) {
            timeListener.run();
        }
    }

    public void setTimeListener(Runnable val) {
        timeListener = val;
    }

    /**
     * Clearing realTime makes the next executeTimer restart from the XML time rather than from the
     * last tick.
     */
    public void cancelTimer() {
        if (timer != null)
            timer.cancel();

        timer = null;
        realTime = null;
        timeListener = null;
    }

    public String getRealTime() {
        return realTime;
    }

    public void setRealTime(String realTime) {
        this.realTime = realTime;
    }

    private String parse2DigitInt(int val) {
        return (val >= 0 && val <= 9 ? "0" : "") + val;
    }

    /**
     * Reads the date field, which CHANGE_DATE may have replaced, in the XML date format and
     * formats it for display; it returns null when parsing fails.
     */
    public String getLocalizedDate() {
        Date date = null;

        try {
            date = MakerChapterEditActivity.SDF_DATE_XML.parse(this.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date == null? null : MakerChapterEditActivity.SDF_DATE.format(date);
    }

    private String processCondition(Message message) {
        List<Condition> actions = message.getActions();
        List<String> actionFlow = Condition.processConditions(story, actions);
        return performActions(actionFlow);
    }

    /**
     * Runs the action strings in order. Actions that only have side effects let the loop continue,
     * while the first action that yields a marker ends it: "MTU…" for SHOW, "FM…" for fades, or
     * "RETURN". Null means no marker.
     */
    private String performActions(List<String> actionFlow) {
        if (actionFlow == null || actionFlow.isEmpty())
            return null;

        for (String act : actionFlow) {
            String[] arr = act.split(",");
            int typeId = -1;
            // actVal is everything after the first comma, so "CHANGE_TIME,08:30" sets realTime to
            // "08:30".
            String actArg = arr[0].toUpperCase(), actVal = act.substring(act.indexOf(',') + 1);
            // Arg = Action Type, Val = Action Value [Optional]

            if (actArg.equals("SHOW")) {
                return "MTU" + actVal;
            } else if (actArg.equals("VAR")) {
                String key = arr[1];
                story.setMapValue(key, story.replace(sget(act, 2)));
            } else if (actArg.equals("GVAR")) {
                String key = arr[1];
                Story.setGlobalVariable(story.act, key, story.replace(sget(act, 2)));
            } else if (actArg.equals("COPY_VAR")) {
                String val = story.getMapValue(arr[1]);
                if (val != null)
                    story.setMapValue(arr[2], val);
            } else if (actArg.equals("FADE_MSG")) {
                // "FADE_MSG,1,text" gives a clearing fade and "FADE_MSG,0,text" a keeping one. Any
                // other shape keeps the chat and takes everything after the nine-character
                // "FADE_MSG," prefix as the text.
                if (arr.length > 2 && (arr[1].equals("0") || arr[1].equals("1"))) {
                    boolean success = arr[1].equals("1");
                    return "FM" + (success ? "G" : "R") + sget(act, 2);
                } else {
                    return "FMR" + act.substring(9);
                }
            } else if (actArg.equals("FADE_ADV")) {
                // "FADE_ADV,1,list" yields the "FMD" marker, which clears the chat, and any other
                // flag yields "FMA".
                return "FM" + (arr[1].equals("1") ? "D" : "A") + sget(act, 2);
            } else if (actArg.equals("SHOW_SNACK")) {
                story.act.popSnack(sget(act, 2), Integer.valueOf(arr[1]));
            } else if (actArg.equals("CHANGE_DATE")) {
                date = actVal;
            } else if (actArg.equals("CHANGE_TIME")) {
                realTime = actVal;
            } else if (actArg.equals("VIBRATE")) {
                long duration = Integer.valueOf(arr[1]);
                ((Vibrator) story.act.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
            } else if (actArg.equals("FLASH_IMG")) {
                String fileName = sget(act, 2);
                String uri = story.getLocation();
                Drawable drawable = Story.getDrawable(story.act, uri, fileName);
                int duration = Integer.valueOf(arr[1]);
                story.act.flashImage(drawable, duration);
            } else if (actArg.equals("RT_SET_STAT")) {
                String stat = sget(act, 1);
                story.act.setRealTalkStat(stat, true);
            } else if (actArg.equals("RT_SET_BG")) {
                String fileName = sget(act, 2);
                int time = Integer.valueOf(arr[1]);
                story.act.setRealTalkBackground(fileName, time / 2);
            } else if (actArg.equals("RT_SET_BG_ST")) {
                String scaleType = arr[1];
                story.act.setRealTalkScaleType(scaleType);
            } else if (actArg.equals("NUM_OPER")) {
                // Op 0 adds, 1 subtracts, 2 multiplies and 3 divides with integer truncation, so 7
                // and 2 give 3, and a zero divisor gives 0; the result goes into the variable
                // named by the fifth field. Another op stores 0, and a value that resolves to null
                // stores nothing.
                int op = Integer.valueOf(arr[1]);
                String varVal1 = Condition.getRawVarNumber(story, arr[2]),
                        varVal2 = Condition.getRawVarNumber(story, arr[3]);
                if (varVal1 != null && varVal2 != null) {
                    int v1 = Integer.valueOf(varVal1), v2 = Integer.valueOf(varVal2);
                    int opResult = 0;

                    switch (op) {
                        case 0: opResult = v1 + v2; break;
                        case 1: opResult = v1 - v2; break;
                        case 2: opResult = v1 * v2; break;
                        case 3: opResult = v2 == 0? 0 : v1 / v2; break;
                    }

                    story.setMapValue(arr[4], opResult + "");
                }
            } else if (actArg.equals("PLAY_SOUND")) {
                String uri = story.getLocation();
                String tag = arr[1];
                MediaPlayer player = SoundManager.getSound(story.act, uri, tag);
                if (player != null) {
                    // The third field passes true to prepare only when it is "1", and the fourth
                    // is a percentage, so "50" becomes volume 0.5.
                    SoundManager.prepare(player, arr[1], arr[2].equals("1"), toFloatVol(arr[3]));
                    SoundManager.play(arr[1]);
                }
            } else if (actArg.equals("PAUSE_SOUND")) {
                SoundManager.pause(arr[1]);
            } else if (actArg.equals("STOP_SOUND")) {
                SoundManager.stop(arr[1]);
            } else if (actArg.equals("SET_VOLUME")) {
                SoundManager.setVolume(arr[1], toFloatVol(arr[2]));
            } else if (actArg.equals("PUSH_LIMIT")) {
                int duration = Integer.valueOf(arr[1]);
                boolean extend = arr[2].equals("1");
                String actRef = null;

                // The optional action reference is kept only if it has the four-part form that
                // isValidActionReference accepts.
                if (arr.length >= 4) {
                    if (isValidActionReference(arr[3])) {
                        actRef = arr[3];
                    }
                }

                pushLimit(duration, extend, actRef);
            } else if (actArg.equals("PUSH_INTERRUPT")) {
                // A flag of "0" pushes a harsh interrupt and any other value a soft one.
                pushInterrupt(arr[1].equals("0"));
            } else if (actArg.equals("PULL_LIMIT")) {
                pullLimit();
            } else if (actArg.equals("PULL_INTERRUPT")) {
                pullInterrupt();
            } else if (actArg.equals("SET_ACTIVE")) {
                story.act.showActivity(arr[1].equals("1"));
            } else if (actArg.equals("POP_MESSAGE")) {
                CoreMessage coreMsg = findCoreMessage(arr[1]);
                // A reference past the end of a list pops nothing
                if (coreMsg == null) continue;
                String content = coreMsg.getContent();
                String photoFile = coreMsg.getPhotoFile();
                String timestamp = getChapterTime();

                // A third field sets the timestamp for the popped message alone; realTime is
                // swapped in only to format it and then restored, so "08:30" shows as "08:30 AM"
                // without moving the clock.
                if (arr.length >= 3 && arr[2] != null) {
                    String currentChTime = realTime,
                            newChTime = arr[2];

                    realTime = newChTime;
                    timestamp = getChapterTime();
                    realTime = currentChTime;
                }

                if (coreMsg instanceof PlayerMessage) {
                    content = ((PlayerMessage) coreMsg).getFullContent(story);
                    chat.addPlayerMessage(content, photoFile, timestamp, coreMsg.linkify());
                } else {
                    chat.addMsgrMessage(content, photoFile, timestamp, coreMsg.linkify());
                }
            } else if (actArg.equals("CLEAR_CHAT")) {
                chat.clearMessages();
            } else if (actArg.equals("SET_REAL_TALK")) {
                boolean enabled = arr[1].equals("1");
                String bgFile = null, stat = "";
                String scaleType = "stretch";

                // The background is taken only when the third field ends in .jpg or .png, and the
                // stat is always reset to empty.
                if (arr.length >= 3 && (arr[2].endsWith(".jpg") || arr[2].endsWith(".png")))
                    bgFile = arr[2];

                // The scale type argument is read only for story version code SKV_READ (9).
                // Otherwise "stretch" is used.
                if (story.verCode == MainActivity.SKV_READ && arr.length >= 4 && arr[3] != null)
                    scaleType = arr[3];

                story.act.setRealTalkMode(enabled, bgFile, stat, scaleType);
            } else if (actArg.equals("SET_CHAT_BUDDY")) {
                String name = story.replace(arr[1]);
                String dp = story.replace(arr[2]);
                setChatBuddy(name, dp);
            } else if (actArg.equals("FADE_CMPLX")) {
                int complexType = Integer.valueOf(arr[1]);
                switch (complexType) {
                    // Only complex type 1 yields a marker; any other type falls through to the
                    // switch below with no jump, and processing continues.
                    case 1: return "FMS1," + sget(act, 2);
                }
            } else if (actArg.equals("IO_FADE_MSG")) {
                return  "FMC," + story.replace(sget(act, 1));
            } else if (actArg.equals("IO_ADD_COINS") && !story.isExternal()) {
                int amount = Integer.valueOf(arr[1]);
                ShopFragment.addBalance(story.act, amount);
            } else switch (actArg) {
                case "SKIPTO":
                    typeId = 0;
                    break;
                case "SKIPTO_CH":
                    typeId = 1;
                    break;
                case "END_CHAPTER":
                    typeId = 2;
                    break;
                case "END_GAME":
                    typeId = 3;
                    break;
                default:
                    // Any unhandled action also stops processing
                    return "RETURN";
            }

            boolean procRet = false;
            switch (typeId) {
                // Values are 1-based: "SKIPTO,5" jumps to message index 4 unless that is already
                // the current one, and "SKIPTO_CH,2" goes to chapter index 1.
                case 0: int msgId = Integer.valueOf(arr[1]) - 1; if (msgId != msgIndex) gotoMessage(msgId); procRet = true; break;
                case 1: int chId = Integer.valueOf(arr[1]) - 1; story.gotoChapter(chId); procRet = true; break;
                case 2: story.nextChapter(); procRet = true; break;
                case 3: story.end(); procRet = true; break;
            }

            // Only for SKIPTO, SKIPTO_CH, END_CHAPTER, and END_GAME.
            // Disallow any action afterwards as message index might jump.
            if (procRet)
                return "RETURN";
        }

        return null;
    }

    /**
     * Returns the text after the given number of commas; for example sget("VAR,name,hello,world",
     * 2) returns "hello,world". If a comma is missing, indexOf yields -1, so the search restarts
     * at position 0.
     */
    public static String sget(String act, int maxComma) {
        int commaCount = 0;
        int commaPos = 0;
        while (commaCount < maxComma) {
            commaPos = act.indexOf(",", commaPos) + 1;
            commaCount++;
        }

        return act.substring(commaPos);
    }

    private CoreMessage findCoreMessage(String actionVal) {
        // Message reference shall be a string separated by (.) dots.
        // (Chapter.Message.CoreMessage)
        String[] refs = actionVal.split("\\.");

        if (refs.length == 3) {
            int chapterNo, messageNo, coreMessageNo;
            try {
                chapterNo = Integer.parseInt(refs[0]) - 1;
                messageNo = Integer.parseInt(refs[1]) - 1;
                coreMessageNo = Integer.parseInt(refs[2]) - 1;

                // Bounds are checked as size >= index + 1, so "2.5.1" returns core message 0 of
                // message 4 in chapter 1 only when all three exist; non-numeric parts return null.
                if (story.chapterList.size() >= chapterNo + 1) {
                    Chapter chapter = story.chapterList.get(chapterNo);
                    if (chapter.getMessageList().size() >= messageNo + 1) {
                        Message message = chapter.getMessageList().get(messageNo);
                        if (message.getCoreMessages().size() >= coreMessageNo + 1) {
                            return message.getCoreMessages().get(coreMessageNo);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private float toFloatVol(String arg) {
        return Float.valueOf(arg) / 100;
    }

    public boolean hasChoiceLimit() {
        return limitDur > 0;
    }

    public int getLimitDuration() {
        return limitDur;
    }

    public String getLimitAction() {
        return limitAction;
    }

    public boolean isLimitExtended() {
        return limitExtend;
    }

    public void pushLimit(int duration, boolean extend, String action) {
        limitDur = duration;
        limitExtend = extend;
        limitAction = action;
    }

    public void pullLimit() {
        pushLimit(0, false, null);
        story.act.cancelLimitProcessing();
    }

    public void pushInterrupt(boolean harsh) {
        interruptState = harsh ? 1 : 2;
    }

    public void pullInterrupt() {
        interruptState = 0;
    }

    public boolean hasInterrupt() {
        return interruptState == 1 || interruptState == 2;
    }

    public boolean isInterruptHarsh() {
        return interruptState == 1;
    }

    public int getInterruptState() {
        return interruptState;
    }

    /**
     * Either argument being null leaves the buddy unchanged, which is how fadeMessage without
     * buddy arguments skips it.
     */
    public void setChatBuddy(String name, String dp) {
        if (name == null || dp == null)
            return;

        char setting = dp.charAt(0);
        Drawable drawable = null;

        // A picture starting with '*' copies another messenger's: first from a stored custom name,
        // otherwise from the last chapter whose messenger name matches, and otherwise this
        // chapter's own picture.
        if (setting == '*') {
            String srcName = dp.substring(1);
            CustomName customName = story.getCustomName(srcName);

            if (customName != null) {
                drawable = customName.getDrawable();
            } else {
                for (Chapter chapter : story.chapterList) {
                    if (chapter.msgrName.equals(srcName)) {
                        drawable = Story.getRoundedDrawable(story.act, story, chapter.msgrDp);
                    }
                }

                if (drawable == null)
                    drawable = getMsgrDrawable(story.act);
            }
        } else
            drawable = Story.getRoundedDrawable(story.act, story, dp);


        // A name starting with '*' uses the stored custom full name, or just drops the '*' when
        // there is none.
        setting = name.charAt(0);

        if (setting == '*') {
            String srcName = name.substring(1);
            CustomName customName = story.getCustomName(srcName);

            if (customName != null)
                name = customName.getFull();
            else
                name = name.substring(1);
        }

        // The name and the picture change together, and only when a picture was found.
        if (drawable != null) {
            story.act.setMsgrName(name);
            chat.setMsgrDrawable(drawable);
        }
    }

    public int fadeMessage(String text, boolean clearChat) {
        return fadeMessage(text, clearChat, null, null);
    }

    /**
     * The blockade fades in at 500 ms over 2000 ms; at 3500 ms the chat is optionally cleared and
     * the buddy changed behind it, and it fades out over 3000 ms, so the returned 6500 is 3500 +
     * 3000.
     */
    public int fadeMessage(String text, boolean clearChat, String chatBuddyName, String chatBuddyDp) {
        text = story.replace(text);

        story.act.closeInfo();
        story.act.prepareBlockade(null, text, null, null);
        story.handler.postDelayed(() -> {
            story.act.animateBlockade(true, 2000);
        }, 500);

        story.handler.postDelayed(() -> {
            if (clearChat)
                chat.clearMessages();

            setChatBuddy(chatBuddyName, chatBuddyDp);
            story.act.animateBlockade(false, 3000);
        }, 3500);

        return 6500;
    }

    /**
     * The duration comes from the activity, and with clear set the chat is emptied 2000 ms in,
     * while the overlay is still showing.
     */
    public int fadeMessages(String[] textArr, int[] delayArr, boolean clear) {
        story.act.closeInfo();
        int dur = story.act.showFadeMessages(textArr, delayArr);
        if (clear) {
            story.handler.postDelayed(chat::clearMessages, 2000);
        }

        return dur;
    }

    /**
     * The action reference runs mainDuration ms after the overlay starts, independently of the
     * returned overlay length.
     */
    public int fadeMessages(String[] textArr, int[] delayArr, int mainDuration, String actionRef) {
        story.act.closeInfo();
        int dur = story.act.showFadeMessages(textArr, delayArr, mainDuration, false, 0);
        story.handler.postDelayed(() -> {
            executeActionReference(actionRef);
        }, mainDuration);

        return dur;
    }

    /**
     * Takes a reference such as "2.3.1.E", meaning chapter index 1, message 2, action 0, and runs
     * that condition's else list ("T" runs its then list). Any marker returned by performActions
     * is discarded, and an index out of range is only printed.
     */
    public void executeActionReference(String actionRef) {
        if (isValidActionReference(actionRef)) {
            String[] arr = actionRef.split("\\.");

            int chId = Integer.valueOf(arr[0]) - 1;
            int msgId = Integer.valueOf(arr[1]) - 1;
            int actId = Integer.valueOf(arr[2]) - 1;
            boolean isElse = arr[3].equals("E");

            try {
                Chapter chapter = story.chapterList.get(chId);
                Message message = chapter.getMessageList().get(msgId);
                Condition condition = message.getActions().get(actId);
                performActions(isElse ? condition.elseList() : condition.thenList());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: a missing list is replaced by an empty one that is stored and returned.
     */
    public List<Message> getMessageList() {
        if (messageList == null) messageList = new ArrayList<>();
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    @Override
    public String toString() {
        return "Chapter " + id + " - " + name;
    }

    /**
     * Accepts exactly four dot-separated parts whose first three parse as integers and whose last
     * is "T" or "E"; for example "1.2.3.X" and "1.2.3" are both rejected.
     */
    public static boolean isValidActionReference(String actionRef) {
        if (actionRef != null && !actionRef.isEmpty()) {
            String[] arr = actionRef.split("\\.");

            if (arr.length == 4) {
                try {
                    Integer.parseInt(arr[0]);
                    Integer.parseInt(arr[1]);
                    Integer.parseInt(arr[2]);
                } catch (NumberFormatException e) {
                    return false;
                }

                if (!arr[3].equals("T") && !arr[3].equals("E"))
                    return false;

                return true;
            }
        }

        return false;
    }
}
