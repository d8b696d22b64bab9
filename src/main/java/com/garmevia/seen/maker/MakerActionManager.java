/*
 * Static helpers for the story editor's actions, working on the story held by
 * MakerStoryActivity.story(). Each message holds a list of Conditions, and each Condition has IF,
 * THEN and ELSE lists (list types 0, 1 and 2). Each statement in those lists is a comma-separated
 * string whose first field is a command, optionally led by a '!' that invertResult toggles.
 * Conditions are addressed by chapter, message and condition index, and buildDialog turns a
 * statement's command into its ActionDialog editor. After chapters, messages or core messages are
 * swapped or deleted, updateDependencies and updateCoreDependencies rewrite the statements that
 * point at them and remove statements, and emptied conditions, that point at deleted items.
 */
package com.garmevia.seen.maker;

import android.content.Context;

import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.dialog.ActionDialog;
import com.garmevia.seen.maker.dialog.GhostStatementDialog;
import com.garmevia.seen.maker.dialog.IfChapterSkippedDialog;
import com.garmevia.seen.maker.dialog.IfMessageSkippedDialog;
import com.garmevia.seen.maker.dialog.IfNumComprDialog;
import com.garmevia.seen.maker.dialog.IfReadDialog;
import com.garmevia.seen.maker.dialog.IfSoundPlayingDialog;
import com.garmevia.seen.maker.dialog.IfSoundStoppedDialog;
import com.garmevia.seen.maker.dialog.IfVarCheckDialog;
import com.garmevia.seen.maker.dialog.IfVarExistsDialog;
import com.garmevia.seen.maker.dialog.ThenChangeDateDialog;
import com.garmevia.seen.maker.dialog.ThenChangeTimeDialog;
import com.garmevia.seen.maker.dialog.ThenCopyVarDialog;
import com.garmevia.seen.maker.dialog.ThenFadeAdvancedDialog;
import com.garmevia.seen.maker.dialog.ThenFadeCmplxDialog;
import com.garmevia.seen.maker.dialog.ThenFadeMessageDialog;
import com.garmevia.seen.maker.dialog.ThenFlashImgDialog;
import com.garmevia.seen.maker.dialog.ThenNumOperDialog;
import com.garmevia.seen.maker.dialog.ThenPauseSoundDialog;
import com.garmevia.seen.maker.dialog.ThenPlaySoundDialog;
import com.garmevia.seen.maker.dialog.ThenPushInterruptDialog;
import com.garmevia.seen.maker.dialog.ThenPushLimitDialog;
import com.garmevia.seen.maker.dialog.ThenRtSetBgDialog;
import com.garmevia.seen.maker.dialog.ThenRtSetBgStDialog;
import com.garmevia.seen.maker.dialog.ThenRtSetStatDialog;
import com.garmevia.seen.maker.dialog.ThenSetChatBuddyDialog;
import com.garmevia.seen.maker.dialog.ThenSetRealTalkDialog;
import com.garmevia.seen.maker.dialog.ThenSetVolumeDialog;
import com.garmevia.seen.maker.dialog.ThenShowDialog;
import com.garmevia.seen.maker.dialog.ThenShowSnackDialog;
import com.garmevia.seen.maker.dialog.ThenSkiptoChapterDialog;
import com.garmevia.seen.maker.dialog.ThenSkiptoDialog;
import com.garmevia.seen.maker.dialog.ThenStopSoundDialog;
import com.garmevia.seen.maker.dialog.ThenVarDialog;
import com.garmevia.seen.maker.dialog.ThenVibrateDialog;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MakerActionManager
{
    /**
     * THEN commands that isThenFinal reports as final. isThenFinal upper-cases the command before
     * matching, so the entries here must stay upper-case.
     */
    public static final String[] FINAL_THEN = { "SHOW", "SKIPTO", "SKIPTO_CH", "END_CHAPTER", "END_GAME", "FADE_MSG", "FADE_ADV", "FADE_CMPLX" };

    /**
     * Every IF command has a case in buildDialog, and buildDialog returns null for a command with
     * no case, so add a case there when extending this list.
     */
    public static final String[] IF_COMMANDS = { "READ","MSG_SKIPPED","CH_SKIPPED", "VAR_CHECK","GVAR_CHECK","VAR_EXISTS","NUM_COMPR", "SOUND_PLAYING","SOUND_STOPPED", "IS_REAL_TALK", "TRUE" };
    /**
     * Each entry is a name and a count. The counts add up to the length of IF_COMMANDS (3+4+2+2 =
     * 11) and, taken in order, cover READ..CH_SKIPPED, VAR_CHECK..NUM_COMPR, the two SOUND
     * commands, and IS_REAL_TALK and TRUE. Keep the counts in step when the command list changes.
     */
    public static final String[] IF_CATEGORIES = { "Story,3", "Variable,4", "Sound,2", "Miscellaneous,2" };
    /**
     * All 31 THEN commands have a case in the THEN/ELSE half of buildDialog.
     */
    public static final String[] THEN_COMMANDS = { "SHOW","SKIPTO","SKIPTO_CH","CHANGE_DATE","CHANGE_TIME","CLEAR_CHAT","SET_CHAT_BUDDY","END_CHAPTER","END_GAME", "VAR","GVAR","COPY_VAR","NUM_OPER", "FADE_MSG","FADE_ADV","FADE_CMPLX", "SHOW_SNACK","FLASH_IMG", "RT_SET_STAT","RT_SET_BG","RT_SET_BG_ST","SET_REAL_TALK", "PLAY_SOUND","PAUSE_SOUND","STOP_SOUND","SET_VOLUME","VIBRATE", "PUSH_LIMIT","PULL_LIMIT","PUSH_INTERRUPT","PULL_INTERRUPT" };
    /**
     * Counts add up to 31, the length of THEN_COMMANDS (9+4+5+4+4+5), grouping the commands in
     * list order as IF_CATEGORIES does.
     */
    public static final String[] THEN_CATEGORIES = { "Story,9", "Variable,4", "Popup,5", "Real Talk,4", "Sound,4", "Miscellaneous,5" };

    /**
     * Commands whose second field names a chapter or a message. updateDependencies sends only
     * statements with these commands (after stripping '!') to updateDependency.
     */
    public static final String[] DEPENDENT_COMMANDS = new String[] { "READ", "MSG_SKIPPED", "CH_SKIPPED", "SKIPTO", "SKIPTO_CH" };

    /**
     * msgID is a 1-based "chapter.message" string. For example, "3.12" resolves to chapter index
     * 2, message index 11, and then uses the index-based overload.
     */
    public static Condition getCondition(String msgID, int condIndex)
    {
        // Without a '.', indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. A non-numeric part makes Integer.valueOf throw
        // NumberFormatException.
        int periodIndex = msgID.indexOf(".");
        String chIDstr = msgID.substring(0, periodIndex);
        String msgIDstr = msgID.substring(periodIndex + 1);

        return getCondition(Integer.valueOf(chIDstr) - 1, Integer.valueOf(msgIDstr) - 1, condIndex);
    }

    /**
     * Returns the condition at conditionIndex, or creates one when the action list rejects that
     * index. The chapter and message lookups are not guarded, so bad indices there still throw.
     */
    public static Condition getCondition(int chapterIndex, int messageIndex, int conditionIndex)
    {
        Message msg = MakerStoryActivity.story().chapterList.get(chapterIndex).getMessageList().get(messageIndex);

        try
        {
            return msg.getActions().get(conditionIndex);
        }

        catch (IndexOutOfBoundsException e)
        {
            // The new condition is appended, so its index is the old list size, not necessarily
            // conditionIndex. With two existing conditions, asking for index 5 returns a new
            // condition stored at index 2.
            Condition condition = new Condition(true);
            addCondition(chapterIndex, messageIndex, condition);
            return condition;
        }
    }

    public static void addCondition(int chapterIndex, int messageIndex, Condition condition)
    {
        MakerStoryActivity.story().chapterList.get(chapterIndex).getMessageList().get(messageIndex).getActions().add(condition);
    }

    public static void setCondition(int chapterIndex, int messageIndex, int conditionIndex, Condition condition)
    {
        MakerStoryActivity.story().chapterList.get(chapterIndex).getMessageList().get(messageIndex).getActions().set(conditionIndex, condition);
    }

    /**
     * Removing shifts every later condition down by one, so indices held elsewhere for later
     * conditions go stale.
     */
    public static void removeCondition(int chapterIndex, int messageIndex, int conditionIndex)
    {
        MakerStoryActivity.story().chapterList.get(chapterIndex).getMessageList().get(messageIndex).getActions().remove(conditionIndex);
    }

    public static int getConditionCount(int chapterIndex, int messageIndex)
    {
        return MakerStoryActivity.story().chapterList.get(chapterIndex).getMessageList().get(messageIndex).getActions().size();
    }

    /**
     * Index of the activity's message's last condition, or -1 when the message has none.
     */
    public static int getLastIndex(MakerActionActivity activity)
    {
        return getConditionCount(activity.chapterIndex, activity.messageIndex) - 1;
    }

    /**
     * listType 0 is IF, 1 is THEN and 2 is ELSE. Any other value returns null rather than
     * throwing.
     */
    public static String getStatement(Condition condition, int listType, int statementIndex)
    {
        switch (listType)
        {
            case 0: return condition.ifList().get(statementIndex);
            case 1: return condition.thenList().get(statementIndex);
            case 2: return condition.elseList().get(statementIndex);
            default: return null;
        }
    }

    /**
     * A negative statementIndex means the statement is new, so it is appended instead of replaced.
     * An unknown listType with a non-negative index changes nothing.
     */
    public static void setStatement(Condition condition, int listType, int statementIndex, String statement)
    {
        if (statementIndex < 0)
            addStatement(condition, listType, statement);

        else
        {
            switch (listType)
            {
                case 0:
                    condition.ifList().set(statementIndex, statement);
                    break;

                case 1:
                    condition.thenList().set(statementIndex, statement);
                    break;

                case 2:
                    condition.elseList().set(statementIndex, statement);
                    break;
            }
        }
    }

    /**
     * Returns the list's new size, which is one past the new statement's index. A list of 2
     * returns 3, with the statement at index 2. An unknown listType adds nothing and returns -1.
     */
    public static int addStatement(Condition condition, int listType, String statement)
    {
        switch (listType)
        {
            case 0:
                condition.ifList().add(statement);
                return condition.ifList().size();

            case 1:
                condition.thenList().add(statement);
                return condition.thenList().size();

            case 2:
                condition.elseList().add(statement);
                return condition.elseList().size();

            default:
                return -1;
        }
    }

    /**
     * Passing -1 for the location means the condition is never removed, even if all three of its
     * lists end up empty.
     */
    public static void removeStatement(Condition condition, int listType, int statementIndex)
    {
        removeStatement(condition,listType,statementIndex,-1,-1,-1);
    }

    /**
     * Removing a statement shifts later statements in the same list down by one. The location
     * arguments are needed only to drop the condition once it has no statements left.
     */
    public static void removeStatement(Condition condition, int listType, int statementIndex, int chapterIndex, int messageIndex, int actionIndex)
    {
        switch (listType)
        {
            case 0:
                condition.ifList().remove(statementIndex);
                break;

            case 1:
                condition.thenList().remove(statementIndex);
                break;

            case 2:
                condition.elseList().remove(statementIndex);
                break;
        }

        // Is now empty? Remove the whole condition.
        if (chapterIndex >= 0 && messageIndex >= 0 && actionIndex >= 0)
        {
            if (condition.ifList().isEmpty() && condition.thenList().isEmpty() && condition.elseList().isEmpty())
                removeCondition(chapterIndex, messageIndex, actionIndex);
        }
    }

    /**
     * Chooses the dialog class for a command. IF-only commands are tried only when statementType
     * is 0. Their dialogs take no statementType, since they edit the IF list alone.
     */
    private static ActionDialog buildDialog(MakerActionActivity context, int statementType, int statementIndex, String command)
    {
        ActionDialog dialog = null;

        // Any statementType other than 0, 1 or 2, or a command with no case, leaves dialog null,
        // so callers must handle a null return.
        switch (statementType)
        {
            case 0:
                switch (command)
                {
                    case "READ":
                        dialog = new IfReadDialog(context, statementIndex);
                        break;

                    case "VAR_CHECK":
                        dialog = new IfVarCheckDialog(context, statementIndex, false);
                        break;

                    case "GVAR_CHECK":
                        dialog = new IfVarCheckDialog(context, statementIndex, true);
                        break;

                    case "VAR_EXISTS":
                        dialog = new IfVarExistsDialog(context, statementIndex);
                        break;

                    case "NUM_COMPR":
                        dialog = new IfNumComprDialog(context, statementIndex);
                        break;

                    case "MSG_SKIPPED":
                        dialog = new IfMessageSkippedDialog(context, statementIndex);
                        break;

                    case "CH_SKIPPED":
                        dialog = new IfChapterSkippedDialog(context, statementIndex);
                        break;

                    case "SOUND_PLAYING":
                        dialog = new IfSoundPlayingDialog(context, statementIndex);
                        break;

                    case "SOUND_STOPPED":
                        dialog = new IfSoundStoppedDialog(context, statementIndex);
                        break;

                    case "IS_REAL_TALK":
                        // Commands that share GhostStatementDialog are told apart only by the
                        // command name passed in.
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "IS_REAL_TALK");
                        break;

                    case "TRUE":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "TRUE");
                        break;

                }

                // No break: THEN/ELSE commands are also looked up for IF statements


            case 1:
            case 2:
                // After an IF command has matched above, falling through is harmless: no IF
                // command name has a case here, so dialog keeps its value.
                switch (command)
                {
                    case "SHOW":
                        dialog = new ThenShowDialog(context, statementType, statementIndex);
                        break;

                    case "SKIPTO":
                        dialog = new ThenSkiptoDialog(context, statementType, statementIndex);
                        break;

                    case "SKIPTO_CH":
                        dialog = new ThenSkiptoChapterDialog(context, statementType, statementIndex);
                        break;

                    case "VAR":
                        dialog = new ThenVarDialog(context, statementType, statementIndex, false);
                        break;

                    case "GVAR":
                        dialog = new ThenVarDialog(context, statementType, statementIndex, true);
                        break;

                    case "COPY_VAR":
                        dialog = new ThenCopyVarDialog(context, statementType, statementIndex);
                        break;
                    case "NUM_OPER":
                        dialog = new ThenNumOperDialog(context, statementType, statementIndex);
                        break;

                    case "END_CHAPTER":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "END_CHAPTER");
                        break;

                    case "END_GAME":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "END_GAME");
                        break;

                    case "CHANGE_DATE":
                        dialog = new ThenChangeDateDialog(context, statementType, statementIndex);
                        break;

                    case "CHANGE_TIME":
                        dialog = new ThenChangeTimeDialog(context, statementType, statementIndex);
                        break;

                    case "FADE_MSG":
                        dialog = new ThenFadeMessageDialog(context, statementType, statementIndex);
                        break;

                    case "FADE_ADV":
                        dialog = new ThenFadeAdvancedDialog(context, statementType, statementIndex);
                        break;

                    case "SHOW_SNACK":
                        dialog = new ThenShowSnackDialog(context, statementType, statementIndex);
                        break;

                    case "CLEAR_CHAT":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "CLEAR_CHAT");
                        break;

                    case "VIBRATE":
                        dialog = new ThenVibrateDialog(context, statementType, statementIndex);
                        break;

                    case "PUSH_LIMIT":
                        dialog = new ThenPushLimitDialog(context, statementType, statementIndex);
                        break;

                    case "PULL_LIMIT":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "PULL_LIMIT");
                        break;

                    case "PUSH_INTERRUPT":
                        dialog = new ThenPushInterruptDialog(context, statementType, statementIndex);
                        break;

                    case "PULL_INTERRUPT":
                        dialog = new GhostStatementDialog(context, statementType, statementIndex, "PULL_INTERRUPT");
                        break;

                    case "RT_SET_STAT":
                        dialog = new ThenRtSetStatDialog(context, statementType, statementIndex);
                        break;

                    case "RT_SET_BG":
                        dialog = new ThenRtSetBgDialog(context, statementType, statementIndex);
                        break;

                    case "RT_SET_BG_ST":
                        dialog = new ThenRtSetBgStDialog(context, statementType, statementIndex);
                        break;

                    case "SET_REAL_TALK":
                        dialog = new ThenSetRealTalkDialog(context, statementType, statementIndex);
                        break;

                    case "SET_CHAT_BUDDY":
                        dialog = new ThenSetChatBuddyDialog(context, statementType, statementIndex);
                        break;

                    case "FADE_CMPLX":
                        dialog = new ThenFadeCmplxDialog(context, statementType, statementIndex);
                        break;

                    case "FLASH_IMG":
                        dialog = new ThenFlashImgDialog(context, statementType, statementIndex);
                        break;

                    case "PLAY_SOUND":
                        dialog = new ThenPlaySoundDialog(context, statementType, statementIndex);
                        break;

                    case "PAUSE_SOUND":
                        dialog = new ThenPauseSoundDialog(context, statementType, statementIndex);
                        break;

                    case "STOP_SOUND":
                        dialog = new ThenStopSoundDialog(context, statementType, statementIndex);
                        break;

                    case "SET_VOLUME":
                        dialog = new ThenSetVolumeDialog(context, statementType, statementIndex);
                        break;
                }

                break;
        }

        return dialog;
    }

    /**
     * Opens the editor for an existing statement of the activity's current condition, or returns
     * null when the activity has no condition.
     */
    public static ActionDialog buildDialog(MakerActionActivity context, int statementType, int statementIndex)
    {
        String statement;
        String[] args;
        String command;
        Condition base = context.getCondition();

        if (base == null)
            return null;

        statement = getStatement(base, statementType, statementIndex);
        // split drops trailing empty strings, so only a statement made entirely of commas yields
        // no fields.
        args = statement.split(",");

        if (args.length <= 0)
            return null;

        // Commands may be stored in any case; upper-casing makes them match the switch labels.
        command = args[0].toUpperCase();

        // Drops a single leading non-letter such as the '!' inversion mark. For example,
        // "!read,1.2" becomes "READ".
        if (!Character.isLetter(command.charAt(0)))
            command = command.substring(1);

        return buildDialog(context, statementType, statementIndex, command);
    }

    /**
     * Opens the editor for a statement not yet in the list. The -1 index is the value setStatement
     * treats as "append".
     */
    public static ActionDialog buildDialog(MakerActionActivity context, int statementType, String command)
    {
        return buildDialog(context, statementType, -1, command);
    }

    /**
     * Works on the IF list of the activity's current condition. getCondition may create that
     * condition if context.index is past the end of the list.
     */
    public static void invertResult(MakerActionActivity context, int statementIndex)
    {
        Condition condition = getCondition(context.chapterIndex, context.messageIndex, context.index);
        String statement = getStatement(condition, 0, statementIndex);
        // Toggles the leading '!'. For example, "READ,1.2" becomes "!READ,1.2", and "!READ,1.2"
        // becomes "READ,1.2" again.
        String inverted = statement.charAt(0) == '!' ? statement.substring(1) : "!" + statement;

        setStatement(condition, 0, statementIndex, inverted);
    }

    /**
     * The match is case-insensitive, so "skipto" counts as final. A '!' prefix is not stripped
     * here, so "!SKIPTO" does not match.
     */
    public static boolean isThenFinal(String command)
    {
        return Arrays.asList(FINAL_THEN).contains(command.toUpperCase());
    }

    /**
     * Swaps the 0-based positions "from" and "to" throughout the story. It first adjusts chapter
     * ids, then rebuilds every message id, and then rewrites every dependent statement through
     * updateDependency.
     */
    public static void updateDependencies(int fromChapterIndex, int fromMessageIndex, int toChapterIndex, int toMessageIndex)
    {
        List<Chapter> chapterList = MakerStoryActivity.story().chapterList;
        List<String> commands = Arrays.asList(DEPENDENT_COMMANDS);
        boolean touchChapter;

        int chapterIndex;
        int messageIndex;
        int conditionIndex;
        int statementIndex;
        int listType;

        for (chapterIndex = 0; chapterIndex < chapterList.size(); chapterIndex++)
        {
            Chapter ch = chapterList.get(chapterIndex);
            // Chapter ids are only touched when the move crosses chapters, once per chapter (with
            // its first message). A move within one chapter only renumbers message ids.
            touchChapter = fromChapterIndex != toChapterIndex && fromMessageIndex == 0;

            if (touchChapter)
            {
                // Swaps the two chapter ids. Moving from index 0 to index 2 turns id 1 into 3 and
                // id 3 into 1. Any other chapter keeps its id.
                if (ch.id == fromChapterIndex + 1)
                    ch.id = toChapterIndex + 1;

                else if (ch.id == toChapterIndex + 1)
                    ch.id = fromChapterIndex + 1;
            }

            for (messageIndex = 0; messageIndex < ch.getMessageList().size(); messageIndex++)
            {
                Message msg = ch.getMessageList().get(messageIndex);
                // Message ids are rebuilt from the chapter's id and the message's 1-based
                // position. The third message of chapter id 2 becomes "2.3". This runs after the
                // chapter-id swap so the new chapter id is used.
                msg.id = ch.id + "." + ( messageIndex + 1 );
                ch.getMessageList().set(messageIndex, msg);

                if (msg.getActions() == null)
                    continue;

                // Backwards, so a statement or condition removed below shifts none still to come.
                for (conditionIndex = msg.getActions().size() - 1; conditionIndex >= 0; conditionIndex--)
                {
                    Condition cond = msg.getActions().get(conditionIndex);
                    // The three lists in list-type order, so listType doubles as the index into
                    // this array.
                    List<String>[] listArr = new List[] {
                            cond.ifList(), cond.thenList(), cond.elseList()
                    };

                    for (listType = 0; listType < 3; listType++)
                    {
                        List<String> statementList = listArr[listType];

                        if (statementList == null)
                            continue;

                        for (statementIndex = statementList.size() - 1; statementIndex >= 0; statementIndex--)
                        {
                            String statement = statementList.get(statementIndex);
                            String[] args = statement.split(",");
                            String command = args[0].toUpperCase();

                            if (command.charAt(0) == '!')
                                command = command.substring(1);

                            // Passes nine ints in a fixed order: from chapter, from message, to
                            // chapter, to message, then the statement's chapter, message,
                            // condition, list type and statement index.
                            if (commands.contains(command))
                                updateDependency(command, new int[] {
                                        fromChapterIndex, fromMessageIndex, toChapterIndex, toMessageIndex,
                                        chapterIndex, messageIndex, conditionIndex, listType, statementIndex
                                });
                        }
                    }
                }
            }
        }
    }

    /**
     * args holds the nine values built in updateDependencies. Indices 0–3 are the from/to chapter
     * and message, and indices 4–8 locate the statement. Matching references are swapped; when a
     * "to" index is -1, the reference is to a deleted item and the statement is removed.
     */
    private static void updateDependency(String command, int[] args)
    {
        // The statement is read before the length check, so a short args array throws here instead
        // of returning.
        Condition cond = getCondition(args[4], args[5], args[6]);
        String statement = getStatement(cond, args[7], args[8]);
        String[] statementArgs = statement.split(",");

        if (args.length != 9)
            return;

        int commandType;

        switch (command)
        {
            case "READ": commandType = 0; break;
            case "MSG_SKIPPED": commandType = 1; break;
            case "CH_SKIPPED": commandType = 2; break;
            case "SKIPTO_CH": commandType = 3; break;
            case "SKIPTO": commandType = 4; break;
            default: commandType = -1;
        }

        switch (commandType)
        {
            case 0:
            case 1: // [CHAPTER.MSG]
                // Both ids are 1-based "chapter.message" strings. Moving message (0,4) to (0,1)
                // gives currentID "1.5" and updatedID "1.2".
                String currentID = (args[0] + 1) + "." + (args[1] + 1);
                String updatedID = (args[2] + 1) + "." + (args[3] + 1);
                boolean currentEqual = statementArgs[1].equals(currentID);
                boolean updatedEqual = statementArgs[1].equals(updatedID);

                if (!currentEqual && !updatedEqual)
                    break;

                // A -1 target marks a deleted message, so any READ or MSG_SKIPPED statement that
                // pointed at it is removed.
                if (args[2] == -1 || args[3] == -1)
                    statement = null;

                else
                {
                    // Swaps the matched id for the other one. "READ,1.5" becomes "READ,1.2" and
                    // "READ,1.2" becomes "READ,1.5". String.replace rewrites every occurrence of
                    // that id text in the statement.
                    statement = statement.replace(currentEqual ? currentID : updatedID, currentEqual ? updatedID : currentID);
                }

                break;

            case 2:
            case 3: // [CHAPTER]
                // A move within one chapter never changes chapter references, and a chapter's
                // references move once, with its first message.
                if (args[0] == args[2] || args[1] != 0)
                    break;

                // The chapter field is a 1-based number. A non-numeric value makes Integer.valueOf
                // throw NumberFormatException.
                int chapterID = Integer.valueOf(statementArgs[1]);
                boolean currentChapter = chapterID == args[0] + 1;
                boolean updatedChapter = chapterID == args[2] + 1;

                if (!currentChapter && !updatedChapter)
                    break;

                if (args[2] == -1 || args[3] == -1)
                    statement = null;

                else
                {
                    // Swaps the chapter numbers. With indices 0 and 2, "SKIPTO_CH,1" becomes
                    // "SKIPTO_CH,3" and "CH_SKIPPED,3" becomes "CH_SKIPPED,1".
                    statementArgs[1] = String.valueOf(args[ currentChapter ? 2 : 0 ] + 1);
                    statement = join(statementArgs);
                }

                break;

            case 4:
                // SKIPTO's argument is a message number in the statement's own chapter, so only
                // message moves in that chapter matter.
                if (args[1] == args[3] || args[4] != args[0])
                    break;

                // The message field is a 1-based position within the chapter.
                int messageID = Integer.valueOf(statementArgs[1]);
                boolean currentPage = messageID == args[1] + 1;
                boolean updatedPage = messageID == args[3] + 1;

                if (!currentPage && !updatedPage)
                    break;

                if (args[2] == -1 || args[3] == -1)
                    statement = null;

                else
                {
                    // Swaps message numbers within the chapter. Moving index 2 to 5 in the
                    // statement's own chapter turns "SKIPTO,3" into "SKIPTO,6" and "SKIPTO,6" into
                    // "SKIPTO,3".
                    statementArgs[1] = String.valueOf(args[ currentPage ? 3 : 1 ] + 1);
                    statement = join(statementArgs);
                }
        }

        // Removal passes the location so an emptied condition goes too. Otherwise the statement is
        // written back, unchanged when nothing matched.
        if (statement == null)
            removeStatement(cond, args[7], args[8],args[4], args[5], args[6]);

        else
            setStatement(cond, args[7], args[8], statement);
    }

    // Doesn't require re-indexing when toCoreIndex is negative
    public static void updateCoreDependencies(int chapterIndex, int messageIndex, int fromCoreIndex, int toCoreIndex)
    {
        // Swaps or deletes core message positions (0-based from/to) inside the one message at
        // chapterIndex/messageIndex. It renumbers that message's core messages and rewrites the
        // READ and SHOW statements that refer to them through updateCoreDependency.
        List<Chapter> chapterList = MakerStoryActivity.story().chapterList;

        // The 1-based id of the message whose core messages changed, matched against READ's second
        // field.
        String currentID = (chapterIndex + 1) + "." + (messageIndex + 1);

        for (int i = 0; i < chapterList.size(); i++)
        {
            Chapter ch = chapterList.get(i);

            for (int j = 0; j < ch.getMessageList().size(); j++)
            {
                Message msg = ch.getMessageList().get(j);

                // Only the first core message whose 1-based index equals fromCoreIndex + 1 is
                // renumbered to toCoreIndex + 1, after which the loop stops.
                if (toCoreIndex >= 0 && chapterIndex == i && messageIndex == j)
                {
                    for (CoreMessage coreMessage : msg.getCoreMessages())
                    {
                        if (coreMessage.getIndex() == fromCoreIndex + 1)
                        {
                            coreMessage.setIndex(toCoreIndex + 1);
                            break;
                        }
                    }
                }

                if (msg.getActions() == null)
                    continue;

                for (int k = 0; k < msg.getActions().size(); k++)
                {
                    Condition cond = msg.getActions().get(k);
                    List<String>[] listArr = new List[] { cond.ifList(), cond.thenList(), cond.elseList() };

                    // Cycle thru IF,THEN,ELSE statements list
                    for (int l = 0; l < 3; l++)
                    {
                        List<String> statementList = listArr[l];

                        if (statementList == null)
                            continue;

                        for (int m = 0; m < statementList.size(); m++)
                        {
                            String statement = statementList.get(m);
                            String[] args = statement.split(","); // command, 1, 2, 3, ...
                            String command = args[0].toUpperCase();

                            // Seven ints in a fixed order: from and to core index, then the
                            // statement's chapter, message, condition, list type and statement
                            // index.
                            int[] more_args = new int[] { fromCoreIndex, toCoreIndex, i, j, k, l, m };

                            if (command.charAt(0) == '!')
                                command = command.substring(1);

                            // READ statements anywhere in the story are checked, but only those
                            // whose second field is this message's id.
                            if (command.equals("READ") && args[1].equals(currentID))
                                updateCoreDependency("READ", more_args);

                            else if (command.equals("SHOW"))
                            {
                                // SHOW statements are checked only when they sit in the affected
                                // message itself, compared through its stored id.
                                if (msg.id.equals(currentID))
                                    updateCoreDependency("SHOW", more_args);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * args holds the seven values built in updateCoreDependencies. Core indices in statements are
     * 1-based, and a -1 target index means the core message was deleted.
     */
    private static void updateCoreDependency(String command, int[] args)
    {
        Condition cond = getCondition(args[2], args[3], args[4]);
        String statement = getStatement(cond, args[5], args[6]);
        String[] statementArgs = statement.split(",");

        // Like updateDependency, the statement has already been read before this check.
        if (args.length != 7)
            return;

        switch (command)
        {
            case "READ":
                // READ keeps the core index in its third field. For example, in "READ,1.4,2", 2 is
                // the core index.
                int coreIndex = Integer.valueOf(statementArgs[2]);

                if (!(coreIndex == args[0] + 1 || coreIndex == args[1] + 1))
                    break;

                if (args[1] == -1)
                    statement = null;

                else
                {
                    // Swaps the core index. With from 0 and to 2, "READ,1.4,1" becomes
                    // "READ,1.4,3" and "READ,1.4,3" becomes "READ,1.4,1".
                    statementArgs[2] = String.valueOf(args[coreIndex == args[0] + 1 ? 1 : 0] + 1);
                    statement = join(statementArgs);
                }

                break;

            case "SHOW":
                // Every field after the command is a core index. Only the first matching field is
                // handled, because of the break below.
                for (int i = 1; i < statementArgs.length; i++)
                {
                    coreIndex = Integer.valueOf(statementArgs[i]);

                    if (coreIndex == args[0] + 1 || coreIndex == args[1] + 1)
                    {
                        if (args[1] == -1)
                        {
                            // When a deleted index is the only one left, the whole SHOW statement
                            // is removed. Otherwise one ",N," is cut out. For "SHOW,1,3,5" with
                            // core 3 deleted, the steps go "SHOW,1,3,5," to "SHOW,1,5," to
                            // "SHOW,1,5". The trailing comma is added so the last field also has a
                            // comma on both sides.
                            if (statementArgs.length == 2)
                                statement = null;

                            else
                                statement = (statement + ",").replaceFirst("," + coreIndex + ",", ",").replaceAll(",$", "");
                        }

                        else
                        {
                            // Same swap as READ, applied to the matching field in place.
                            statementArgs[i] = String.valueOf(args[coreIndex == args[0] + 1 ? 1 : 0] + 1);
                            statement = join(statementArgs);
                        }

                        break;
                    }
                }
        }

        if (statement == null)
            removeStatement(cond, args[5], args[6], args[2], args[3], args[4]);

        else
            setStatement(cond, args[5], args[6], statement);
    }

    /**
     * Returns {chapter, message, condition} index triples, in story order, for every condition
     * that lacks IF or THEN statements. An empty ELSE list is allowed.
     */
    public static List<int[]> getInvalidActions()
    {
        Chapter ch;
        Message msg;
        Condition cond;
        List<Chapter> chapterList = MakerStoryActivity.story().chapterList;
        List<int[]> errorList = new ArrayList<>();

        for (int i = 0; i < chapterList.size(); i++)
        {
            ch = chapterList.get(i);

            for (int j = 0; j < ch.getMessageList().size(); j++)
            {
                msg = ch.getMessageList().get(j);

                if (msg.getActions() == null)
                    continue;

                for (int k = 0; k < msg.getActions().size(); k++)
                {
                    cond = msg.getActions().get(k);

                    if (cond.ifList().isEmpty() || cond.thenList().isEmpty())
                        errorList.add(new int[] { i, j, k });
                }
            }
        }

        return errorList;
    }

    /**
     * Checks only the IF lists of the chapter's conditions and returns true at the first statement
     * isExternallyDependent flags.
     */
    public static boolean hasExternalDependencies(int chapterIndex)
    {
        Chapter ch = MakerStoryActivity.story().chapterList.get(chapterIndex);

        for (int i = 0; i < ch.getMessageList().size(); i++)
        {
            Message msg = ch.getMessageList().get(i);

            if (msg.getActions() == null)
                continue;

            for (int j = 0; j < msg.getActions().size(); j++)
            {
                List<String> ifList = msg.getActions().get(j).ifList();

                if (ifList == null)
                    continue;

                for (String statement : ifList)
                    if (isExternallyDependent(statement, chapterIndex))
                        return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other parsers, this one does not upper-case the command, so only upper-case
     * commands are recognised.
     */
    private static boolean isExternallyDependent(String statement, int chapterIndex)
    {
        String[] args = statement.split(",");
        String command = args[0];

        if (command.charAt(0) == '!')
            command = command.substring(1);

        switch (command)
        {
            // These commands always count as external, whatever their arguments.
            case "VAR_CHECK":
            case "NUM_COMPR":
            case "VAR_EXISTS":
            case "NUM_OPER":
                return true;

            case "READ":
            case "MSG_SKIPPED":
                // Compares the first element that MainActivity.parseMessageID returns for the
                // referenced id with chapterIndex.
                return MainActivity.parseMessageID(args[1], true)[0] != chapterIndex;

            case "CH_SKIPPED":
                // CH_SKIPPED holds a 1-based chapter number, so "CH_SKIPPED,2" is internal for
                // chapterIndex 1. Every command not listed, including GVAR_CHECK, counts as
                // internal.
                return Integer.valueOf(args[1]) - 1 != chapterIndex;
        }

        return false;
    }

    /**
     * Removes every character that is neither a letter nor '_', digits included. "my var2_x"
     * becomes "myvar_x". Walking backwards means a removal never shifts a character still to be
     * checked. Character.isLetter accepts letters from any script.
     */
    public static String validateVarName(String toBeValidated)
    {
        for (int i = toBeValidated.length() - 1; i >= 0; i--)
        {
            char c = toBeValidated.charAt(i);

            if (!Character.isLetter(c) && c != '_')
                toBeValidated = toBeValidated.substring(0, i) + (i < toBeValidated.length() - 1 ? toBeValidated.substring(i + 1) : "");
        }

        return toBeValidated;
    }

    /**
     * Builds a short display label for a statement. An unknown command gives "?", and a statement
     * made only of commas gives null.
     */
    public static String format(Context context, String statement)
    {
        String[] args = statement.split(",");

        if (args.length <= 0)
            return null;

        String command = args[0].toUpperCase();

        if (command.charAt(0) == '!')
            command = command.substring(1);

        // The switch uses the command without '!', but the labels are built from args[0], so an
        // inverted statement keeps its '!'. For example, "!read,1.2" shows as "!READ 1.2".
        switch (command)
        {
            case "READ":
            case "MSG_SKIPPED":
            case "CH_SKIPPED":
            case "VAR_EXISTS":
            case "SHOW":
            case "SKIPTO":
            case "SKIPTO_CH":
            case "END_CHAPTER":
            case "END_GAME":
            case "CLEAR_CHAT":
            case "CHANGE_DATE":
            case "CHANGE_TIME":
                return spacer(args);


            case "RT_SET_BG_ST":
                // Not passed through spacer, so args[0] keeps its stored case. Exactly "stretch"
                // shows "S", and any other value shows "F".
                return args[0] + " " + (args[1].equals("stretch") ? "S" : "F");


            case "NUM_COMPR":
            {
                String condition = "!";
                String[] conditions = context.getResources().getStringArray(R.array.sdlg_num_compr_arr);

                // The second field indexes a string-array resource. A non-numeric or out-of-range
                // value leaves the "!" placeholder in the label.
                try { condition = conditions[Integer.valueOf(args[1])]; }
                catch (NumberFormatException | IndexOutOfBoundsException e) {}

                return spacer(args[0], condition);
            }

            case "NUM_OPER":
            {
                String operation = "!";
                String[] operations = context.getResources().getStringArray(R.array.sdlg_num_oper_arr);

                try { operation = operations[Integer.valueOf(args[1])]; }
                catch (NumberFormatException | IndexOutOfBoundsException e) {}

                return spacer(args[0], operation);
            }

            case "VAR_CHECK":
            case "GVAR_CHECK":
            case "SET_VOLUME":
                // Shows the command and the third field only. "VAR_CHECK,a,b" shows as "VAR_CHECK
                // B".
                return spacer(args, 0, 2);

            case "VAR":
            case "GVAR":
            case "SHOW_SNACK":
            case "VIBRATE":
            case "FLASH_IMG":
            case "RT_SET_BG":
            case "PUSH_LIMIT":
            case "PUSH_INTERRUPT":
            case "SET_REAL_TALK":
                // Shows the command and the second field only. "VAR,x,5" shows as "VAR X".
                return spacer(args, 0, 1);


            case "IS_REAL_TALK":
            case "TRUE":
            case "COPY_VAR":
            case "FADE_MSG":
            case "FADE_ADV":
            case "FADE_CMPLX":
            case "RT_SET_STAT":
            case "PLAY_SOUND":
            case "PAUSE_SOUND":
            case "PULL_LIMIT":
            case "PULL_INTERRUPT":
            case "SET_CHAT_BUDDY":
            case "STOP_SOUND":
            case "SOUND_STOPPED":
            case "SOUND_PLAYING":
                // These show only the command field as stored, without upper-casing.
                return args[0];
        }

        return "?";
    }

    /**
     * Joins with single spaces and upper-cases the result. "read", "1.2" gives "READ 1.2". Null or
     * no arguments give null.
     */
    private static String spacer(String... strs)
    {
        if (strs == null || strs.length <= 0)
            return null;

        String joined = strs[0];

        for (int i = 1; i < strs.length; i++)
            joined += " " + strs[i];

        return joined.toUpperCase();
    }

    /**
     * Picks fields by position, in the order given, before joining. Positions past the end of strs
     * throw.
     */
    private static String spacer(String[] strs, int... indices)
    {
        String[] toSpace = new String[indices.length];

        for (int i = 0; i < indices.length; i++)
            toSpace[i] = strs[ indices[i] ];

        return spacer(toSpace);
    }

    /**
     * Rebuilds a statement from its fields with commas. updateDependency and updateCoreDependency
     * use it after changing one field.
     */
    public static String join(String... items)
    {
        return join(",", items);
    }

    /**
     * Returns null rather than an empty string when there are no items, or when they join to
     * nothing, such as a single empty item.
     */
    public static String join(String delim, String[] items)
    {
        String str = "";

        for (int i = 0; i < items.length; i++)
            str += (i == 0 ? "" : delim) + items[i];

        return str.isEmpty() ? null : str;
    }
}
