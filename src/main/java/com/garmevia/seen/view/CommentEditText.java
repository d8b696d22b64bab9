/*
 * Comment input that stays disabled until an adapter is given. It switches the adapter into
 * tagging mode while the text ends with "@" or "@[". applyTag completes such an ending into a tag
 * of the form "@[tag]".
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.garmevia.seen.net.SharedCommentAdapter;

public class CommentEditText extends AppCompatEditText {
    private SharedCommentAdapter adapter;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including the appends made by applyTag, re-evaluates tag mode; before
            // initialize the adapter is null and nothing happens.
            if (adapter != null) {
                String text = getText().toString();
                adapter.setTagMode(text.endsWith("@") || text.endsWith("@["), CommentEditText.this);
            }
        }
    };

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
        addTextChangedListener(textWatcher);
    }

    public CommentEditText(Context context) {
        this(context, null);
    }

    public void initialize(SharedCommentAdapter adapter) {
        this.adapter = adapter;
        setEnabled(true);
    }

    public void applyTag(String tag) {
        // "hi @" first becomes "hi @[", which the next check completes to "hi @[tag]"; text ending
        // in neither is left untouched.
        if (getText().toString().endsWith("@"))
            append("[");

        if (getText().toString().endsWith("@["))
            append(tag + "]");
    }
}
