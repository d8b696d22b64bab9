/*
 * Shows a tap-to-pick list of the chat buddies in the current story's msgrMap, each drawn as a row
 * with a picture and full name, and applies a "SET_CHAT_BUDDY" action when a row is tapped. The
 * class does not override init, so no earlier choice is marked, and the dialog has no buttons;
 * picking happens only through the row listeners.
 */
package com.garmevia.seen.maker.dialog;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.ChatBuddy;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;

import java.util.Map;

public class ThenSetChatBuddyDialog extends ActionDialog {
    public ThenSetChatBuddyDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected String build() {
        super.build();

        // Padding of toPxInt(30) is applied to the left and right sides only.
        int pad = Utils.toPxInt(30);

        final LinearLayout charChoices = new LinearLayout(act);
        charChoices.setOrientation(LinearLayout.VERTICAL);
        charChoices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        charChoices.setPadding(pad, 0, pad, 0);

        final Map<String, ChatBuddy> msgrMap = MakerStoryActivity.story().msgrMap;

        charChoices.removeAllViews();

        // Rows appear in the map's own iteration order.
        for (Map.Entry<String, ChatBuddy> entry : msgrMap.entrySet()) {
            final RelativeLayout newCharacter = new RelativeLayout(act);
            // Each row inflates view_character into its own RelativeLayout; the delete icon from
            // that layout is hidden further down because this list is only for picking.
            RelativeLayout.inflate(act, R.layout.view_character, newCharacter);

            final ImageView imgChar = newCharacter.findViewById(R.id.imgChar),
                    imgCharDel = newCharacter.findViewById(R.id.imgCharDel);
            final TextView txtChar = newCharacter.findViewById(R.id.txtChar);

            // A buddy without a bitmap gets the default_dp image; otherwise its picture is drawn
            // as a circle through Utils.toCircle.
            Bitmap pic = entry.getValue().getBitmap(act);
            if (pic == null) imgChar.setImageResource(R.drawable.default_dp);
            else {
                imgChar.setImageDrawable(Utils.toCircle(act, pic));
            }

            txtChar.setText(entry.getValue().full);
            imgCharDel.setVisibility(View.INVISIBLE);

            // The full name, prefixed with "*", is written into both fields, so a buddy whose full
            // name is "Ana" produces "SET_CHAT_BUDDY,*Ana,*Ana".
            newCharacter.setOnClickListener(v -> {
                String buddyName = "*" + entry.getValue().full;
                apply("SET_CHAT_BUDDY," + buddyName + "," + buddyName);
            });

            charChoices.addView(newCharacter);
        }

        dialog = new MaterialDialog.Builder(act)
                .title("Set Chat Buddy")
                .customView(charChoices, false)
                .build();

        return null;
    }
}
