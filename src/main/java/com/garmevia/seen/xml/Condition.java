/*
 * Decides which list of script lines a story should run by testing conditions read from XML. Each
 * Condition holds three string lists: "if" clauses, and the "then" and "else" results.
 * processConditions walks the conditions in order and evaluates each clause with checkCondition.
 * It returns the first branch list that is non-empty. checkCondition reads story state and sound
 * state. getRawVarNumber can write a "0" entry into the story's map as a side effect.
 */
package com.garmevia.seen.xml;

import com.garmevia.seen.util.SoundManager;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Condition {
    @ElementList(entry = "if", inline = true, required = false)
    private List<String> ifList;

    @ElementList(entry = "then", inline = true, required = false)
    private List<String> thenList;

    @ElementList(entry = "else", inline = true, required = false)
    private List<String> elseList;

    public Condition() {
        this(false);
    }

    public Condition(boolean nullify) {
        if (nullify) nullify();
    }

    /**
     * Makes sure all three lists are non-null so callers can use size() and isEmpty() directly,
     * and returns this so calls can be chained.
     */
    public Condition nullify() {
        setIfList(ifList() == null ? new ArrayList<>() : ifList);
        setThenList(thenList() == null ? new ArrayList<>() : thenList);
        setElseList(elseList() == null ? new ArrayList<>() : elseList);

        return this;
    }

    /**
     * A condition with no "if" clauses is skipped, even if it has then or else entries. A
     * condition whose chosen branch is empty also falls through to the next condition. Example:
     * all clauses hold but thenList is empty, so the loop moves on. Returns null when no condition
     * yields a list. The conditions argument must be non-null.
     */
    public static List<String> processConditions(Story story, List<Condition> conditions) {
        for (Condition condition : conditions) {
            condition.nullify();

            boolean allHold = true;
            int iLen = condition.ifList().size();

            if (iLen > 0) {
                // Evaluation stops at the first failing clause, so later clauses and their side
                // effects (such as getRawVarNumber storing "0") do not run.
                for (int i = 0; i < iLen; i++) {
                    if (!checkCondition(story, condition.ifList().get(i))) {
                        allHold = false;
                        break;
                    }
                }

                if (allHold) {
                    if (!condition.thenList().isEmpty()) return condition.thenList();
                } else {
                    if (!condition.elseList().isEmpty()) return condition.elseList();
                }
            }
        }

        return null;
    }

    /**
     * A clause is a comma-separated string: a case-insensitive tag, then arguments. A leading '!'
     * on the tag flips the final answer, including the early false returns below. An unknown tag
     * yields false, or true when inverted. Example: "!true" gives false. An empty clause string
     * makes charAt(0) throw.
     */
    public static boolean checkCondition(Story story, String condition) {
        boolean result = false, invert = false;
        String[] split = condition.split(",");
        String tag = split[0].toUpperCase();

        if (tag.charAt(0) == '!') {
            tag = tag.substring(1);
            invert = true;
        }

        // READ,<id>,<choice> holds when the stored choice for message <id> equals the given
        // integer. A non-numeric choice throws NumberFormatException.
        if (tag.equals("READ")) {
            int choice = Integer.valueOf(split[2]);
            if (story.getMessageChoice(split[1]) == choice) result = true;
        } else if (tag.equals("MSG_SKIPPED")) {
            if (story.getMessageChoice(split[1]) == 0) result = true;
        } else if (tag.equals("CH_SKIPPED")) {
            result = !story.hasCrossed(Integer.valueOf(split[1]));
        } else if (tag.equals("TRUE")) {
            result = true;
        } else if (tag.endsWith("VAR_CHECK")) {
            boolean caseSens = Story.parseBool(split[1]);
            String value, search = Chapter.sget(condition, 3);

            if ((tag.charAt(0) == 'G')) {
                value = Story.getGlobalVariable(story.act, split[2]);
            } else {
                value = story.getMapValue(split[2]);
            }

            // A missing variable or an empty search string counts as false before inversion.
            if (value == null || search.isEmpty()) return invert(false, invert);

            if (!caseSens) {
                value = value.toLowerCase();
                search = search.toLowerCase();
            }

            result = value.equals(search);
        } else if (tag.equals("VAR_EXISTS")) {
            if (story.getMapValue(split[1]) != null) result = true;
        } else if (tag.equals("NUM_COMPR")) {
            // NUM_COMPR,<op>,<a>,<b>. Each operand is either a literal integer or %name for a
            // story map entry. A non-numeric operand makes the clause false.
            int operator = Integer.valueOf(split[1]);

            String s_v1 = getRawVarNumber(story, split[2]);
            String s_v2 = getRawVarNumber(story, split[3]);

            if (s_v1 == null || s_v2 == null) return invert(false, invert);

            // Both strings were already checked as parseable by getRawVarNumber, so these parses
            // do not throw.
            int v1 = Integer.valueOf(s_v1);
            int v2 = Integer.valueOf(s_v2);

            // Operator codes: 0 ==, 1 <, 2 >, 3 <=, 4 >=, 5 !=. Any other code leaves result false.
            switch (operator) {
                case 0:
                    result = v1 == v2;
                    break;
                case 1:
                    result = v1 < v2;
                    break;
                case 2:
                    result = v1 > v2;
                    break;
                case 3:
                    result = v1 <= v2;
                    break;
                case 4:
                    result = v1 >= v2;
                    break;
                case 5:
                    result = v1 != v2;
                    break;
            }
        } else if (tag.equals("SOUND_PLAYING")) {
            result = SoundManager.isClipPlaying(split[1]);
        } else if (tag.equals("SOUND_STOPPED")) {
            result = SoundManager.isClipStopped(split[1]);
        } else if (tag.equals("IS_REAL_TALK")) {
            result = story.act.getRealTalkMode();
        }

        return invert(result, invert);
    }

    /**
     * Example: "%score" with no map entry stores "0" under "score" and returns "0". "12" returns
     * "12", and "abc" returns null. An empty value throws at charAt(0).
     */
    public static String getRawVarNumber(Story story, String value) {
        String val;

        if (value.charAt(0) == '%') {
            value = value.substring(1);
            val = story.getMapValue(value);

            if (val == null) {
                story.setMapValue(value, "0");
                val = "0";
            }
        } else {
            val = value;
        }

        try {
            Integer.valueOf(val);
            return val;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Creates the list lazily, so the getter never returns null.
     */
    public List<String> ifList() {
        if (ifList == null) ifList = new ArrayList<>();
        return ifList;
    }

    public void setIfList(List<String> ifList) {
        this.ifList = ifList;
    }

    public List<String> thenList() {
        if (thenList == null) thenList = new ArrayList<>();
        return thenList;
    }

    public void setThenList(List<String> thenList) {
        this.thenList = thenList;
    }

    public List<String> elseList() {
        if (elseList == null) elseList = new ArrayList<>();
        return elseList;
    }

    public void setElseList(List<String> elseList) {
        this.elseList = elseList;
    }

    /**
     * XOR: the result is flipped only when invert is true.
     */
    private static boolean invert(boolean result, boolean invert) {
        return result != invert;
    }
}
