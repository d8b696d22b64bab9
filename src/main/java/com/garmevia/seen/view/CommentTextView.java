/*
 * Shows a comment whose user tags appear as bold, colored, clickable names. A tag is "@[", a
 * 28-character uid of letters and digits, then "]". setOriginalText scans the raw text for tags
 * and renders each one as "[Loading]" at once. It then reads each distinct uid's username from the
 * database "users" node and re-renders with the names once every read has answered. Clicking a
 * resolved name opens that user's profile, and the raw text stays available through
 * getOriginalText.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.net.WorldProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentTextView extends AppCompatTextView {
    public static final String PLACEHOLDER = "[Loading]";

    /**
     * Raw comment text with its uid tags; both render passes slice it by the span offsets.
     */
    private String origText;

    public CommentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public CommentTextView(Context context) {
        this(context, null);
    }

    public void setOriginalText(final String origText, final int color) {
        this.origText = origText;

        int i = 0;
        List<SpanData> spanDataList = new ArrayList<>();
        List<String> uids = new ArrayList<>();

        while (true) {
            String uid = null;
            // Searches from i, which is the end of the last tag or just past a rejected "@[".
            int start = origText.indexOf("@[", i);

            if (start == -1) break;

            start += 2;

            // A tag is "@[" followed by a 28-character uid and "]"
            i = start + 29;

            // Keeping i within the length makes charAt(start + 28) valid; a missing bracket also
            // resumes from start.
            if (i <= origText.length() && origText.charAt(start + 28) == ']') {
                // A character other than a letter or digit rejects the tag, and the search goes on
                // from just past "@[".
                for (int j = start; j < start + 28; j++)
                    if (!Character.isLetterOrDigit(origText.charAt(j))) { i = start; break; }

                if (i != start) uid = origText.substring(start, start + 28);
            } else {
                i = start;
            }

            if (uid != null) {
                // The span covers the whole tag from "@" to just past "]", so rendering replaces
                // all of it with the name.
                spanDataList.add(new SpanData(uid, start - 2, i));
                // Each uid is fetched once even when it is tagged several times.
                if (!uids.contains(uid)) uids.add(uid);
            }

            if (i >= origText.length()) break;
        }

        if (spanDataList.isEmpty()) {
            // Text without a valid tag is shown as is, with no database reads.
            setText(origText);
        } else {
            applySpan(spanDataList, PLACEHOLDER, color);
            getUsernames(uids, new GetUsernamesListener() {
                @Override
                public void onSuccess(Map<String, String> usernames) {
                    applySpan(spanDataList, usernames, color);
                }
            });
        }
    }

    public String getOriginalText() {
        return origText;
    }

    private void applySpan(List<SpanData> spanDataList, String placeholder, int color) {
        // Every tag maps to the placeholder, so the first pass needs no network.
        Map<String, String> dummyUsernames = new HashMap<>();

        for (SpanData sd : spanDataList)
            dummyUsernames.put(sd.uid, placeholder);

        applySpan(spanDataList, dummyUsernames, color);
    }

    private void applySpan(List<SpanData> spanDataList, Map<String, String> usernames, int color) {
        // li is the end of the previous tag; the text between tags is kept as plain pieces.
        int li = 0;
        List<SpannableString> spanList = new ArrayList<>();

        for (final SpanData span : spanDataList) {
            try {
                spanList.add(new SpannableString(origText.substring(li, span.start)));
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            final String username = usernames.get(span.uid);
            String name;

            // A uid without a username, from a failed or empty read, shows "[Not Found]" and its
            // click does nothing.
            if (username == null)
                name = "[Not Found]";
            else
                name = username;

            SpannableString content = new SpannableString(name);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (username == null)
                        return;

                    final Context context = getContext();
                    Intent intent = new Intent(context, WorldProfileActivity.class);
                    intent.putExtra("idprofile", span.uid);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Names drop the link underline and use the given color.
                    ds.setUnderlineText(false);
                    ds.setColor(color);
                }
            };

            content.setSpan(clickableSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanList.add(content);

            li = span.end;
        }

        // Any text after the last tag is kept.
        if (origText.length() - li > 0)
            spanList.add(new SpannableString(origText.substring(li)));

        setText(TextUtils.concat(spanList.toArray(new SpannableString[0])));
        // LinkMovementMethod routes touches to the ClickableSpans; without it the names would not
        // respond.
        setMovementMethod(LinkMovementMethod.getInstance());
        setClickable(true);
    }

    private void getUsernames(final List<String> uids, final GetUsernamesListener listener) {
        final Map<String, String> result = new HashMap<>();

        for (final String uid : uids) {
            // One single-value read per uid, each writing into the shared result map.
            WorldFragment.getDatabaseRef("users").child(uid).child("username").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String name = dataSnapshot.getValue(String.class);
                    result.put(uid, name);
                    validate();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read counts as answered with no name, so the listener still
                    // fires.
                    result.put(uid, null);
                    validate();
                }

                private void validate() {
                    // Fires once every uid has an entry; because uids holds no duplicates, the
                    // map's size reaches the list's size exactly with the last reply.
                    if (result.size() == uids.size())
                        listener.onSuccess(result);
                }
            });
        }
    }

    private static class SpanData {
        public String uid;
        /**
         * start is the index of "@" and end is just past "]".
         */
        public int start, end;

        public SpanData(String uid, int start, int end) {
            this.uid = uid;
            this.start = start;
            this.end = end;
        }
    }

    private static abstract class GetUsernamesListener {
        abstract public void onSuccess(Map<String, String> usernames);
    }
}
