/*
 * Creates a chapter or edits an existing one: its title, description, start date and time, chat
 * buddy and real-talk options (background photo, scale type and status text). A non-negative INDEX
 * extra loads that chapter from the story into the form; otherwise a fresh Chapter is built. The
 * date and time are held as strings in the MM/dd/yyyy and HH:mm:ss formats, filled from picker
 * dialogs and shown in readable forms. onCheck checks the required fields, then applyChanges
 * writes the form into the chapter and stores it in the story's chapter list.
 */
package com.garmevia.seen.maker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.CharacterView;
import com.garmevia.seen.view.ChatBuddyView;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.view.RecorderEditText;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.Chapter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MakerChapterEditActivity extends MakerActivity
{
    public static final String INDEX = "chindex";
    /**
     * The _XML formats define the stored strings and the others are for display. SDF_TIME is
     * 12-hour with AM/PM, so "13:05:00" is shown as "01:05 PM".
     */
    public static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("hh:mm a");
    public static final SimpleDateFormat SDF_TIME_XML = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("MMMM d, yyyy");
    public static final SimpleDateFormat SDF_DATE_XML = new SimpleDateFormat("MM/dd/yyyy");

    Chapter chapter;
    int index;
    /**
     * These defaults stay until load or a picker replaces them. They must keep the slash and colon
     * forms, because setDate(View) and setTime(View) split them to fill in the pickers.
     */
    String date = "01/01/2000";
    String time = "00:00:00";

    EditText etxTitle, etxDesc, etxRtStat;
    TextView txtDate, txtTime, txtChat;
    LinearLayout llyMsgrs;
    CheckBox cbxRt, cbxRtStretch;
    MakerPhotoView makerPhoto;

    SnackView snack;

    /**
     * This is the ChatBuddyView that receives photo results for any request code other than 2934.
     * It must be set through setBitmapListener before such a result arrives.
     */
    ChatBuddyView bitmapListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_chapter_edit);

        Intent i = getIntent();
        index = i.getIntExtra(INDEX, -1);

        etxTitle = findViewById(R.id.etxMceTitle);
        etxDesc = findViewById(R.id.etxMceDesc);
        etxRtStat = findViewById(R.id.etxMceRtStat);
        txtDate = findViewById(R.id.txtMceDateD);
        txtTime = findViewById(R.id.txtMceTimeD);
        txtChat = findViewById(R.id.txtMceMsgr);
        llyMsgrs = findViewById(R.id.llyMceMsgr);
        cbxRt = findViewById(R.id.cbxMceRt);
        cbxRtStretch = findViewById(R.id.cbxMceRtBgStretch);
        makerPhoto = findViewById(R.id.photoMce);
        snack = findViewById(R.id.snackView);

        etxRtStat.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Variables are highlighted again after every edit, so the highlighting follows
                // the current text.
                RecorderEditText.highlightVariables(etxRtStat);
            }
        });

        makerPhoto.intentMediaTags = " rt_bg";
        // A non-negative index edits the chapter already in the story. A new chapter is not in the
        // story list until applyChanges adds it.
        if(index >= 0)
        {
            chapter = MakerStoryActivity.story().chapterList.get(index);
            getSupportActionBar().setTitle(R.string.edit_chapter);
            load();
        }
        else
        {
            chapter = new Chapter();
            chapter.make();

            getSupportActionBar().setTitle(R.string.new_chapter);
            reloadCharacterList();
            makerPhoto.init(this, null, null);
        }

        if(Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Appodeal.onResume(this, Appodeal.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_maker_chapter_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_check:
                onCheck();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void load()
    {
        etxTitle.setText(chapter.name);
        etxDesc.setText(chapter.description);
        setDate(chapter.date);
        setTime(chapter.time);

        reloadCharacterList();
        cbxRt.setChecked(chapter.realTalkMode);
        makerPhoto.init(this, chapter.realTalkBg, null);
        // Any scale type other than "stretch" leaves the box unchecked, which applyChanges saves
        // as "fit".
        cbxRtStretch.setChecked(chapter.getRealTalkScaleType().equals("stretch"));

        // The status text is set only when stored, so a chapter without one keeps the empty field.
        if(chapter.realTalkStat != null) etxRtStat.setText(chapter.realTalkStat);
    }

    public void applyChanges()
    {
        boolean newChapter = false;

        // A new chapter takes the current list size as its index, so it is appended. For example,
        // with 3 chapters it gets index 3 and id 4. Edited chapters keep their index, and the id
        // is always index + 1, which keeps ids 1-based.
        if(index < 0)
        {
            newChapter = true;
            index = MakerStoryActivity.story().chapterList.size();
        }

        chapter.id = index + 1;
        chapter.name = etxTitle.getText().toString();
        chapter.description = etxDesc.getText().toString();
        chapter.date = date;
        chapter.time = time;

        chapter.realTalkMode = cbxRt.isChecked();

        // The real-talk fields are kept only while the mode is on. Otherwise all three are cleared
        // to null, so an old background or status text does not stay behind.
        if(chapter.realTalkMode)
        {
            chapter.realTalkBg = makerPhoto.getFilename();
            chapter.realTalkStat = etxRtStat.getText().toString();
            chapter.realTalkScaleType = cbxRtStretch.isChecked() ? "stretch" : "fit";
        }
        else
        {
            chapter.realTalkBg = null;
            chapter.realTalkStat = null;
            chapter.realTalkScaleType = null;
        }

        if(newChapter) MakerStoryActivity.story().chapterList.add(chapter);
        else MakerStoryActivity.story().chapterList.set(index, chapter);
    }

    public void onCharacterChoose(CharacterView chv)
    {
        if(chapter.msgrName != null) // when true, the for loop is necessary.
        {
            // This keeps at most one CharacterView selected: the first selected one found is
            // cleared before the new choice is marked.
            for(int i = 0, len = llyMsgrs.getChildCount(); i < len; i++)
            {
                View v = llyMsgrs.getChildAt(i);
                if(v instanceof CharacterView)
                {
                    CharacterView cv = (CharacterView) v;
                    if(cv.isSelected())
                    {
                        cv.select(false);
                        break;
                    }
                }
            }
        }

        chapter.msgrName = chv.getKey();
        chv.select(true);
    }

    public void reloadCharacterList()
    {
        Map<String, ChatBuddy> msgrMap = MakerStoryActivity.story().msgrMap;

        // The list is rebuilt from scratch with one view per msgrMap key, and the view matching
        // chapter.msgrName is selected again. A trailing CharacterView with a null key follows,
        // and attemptCharacterRemoval ignores that key. If the saved name is no longer in the map,
        // msgrName becomes null, so onCheck flags the chat field.
        llyMsgrs.removeAllViews();
        boolean msgrFound = false;

        for(Map.Entry<String, ChatBuddy> n : msgrMap.entrySet())
        {
            String key = n.getKey();
            CharacterView cv = new CharacterView(this, key);
            llyMsgrs.addView(cv);

            if(key != null && key.equals(chapter.msgrName))
            {
                onCharacterChoose(cv);
                msgrFound = true;
            }
        }

        llyMsgrs.addView(new CharacterView(this, null));

        if(!msgrFound) chapter.msgrName = null;
    }

    /**
     * This View overload lets a layout click handler trigger the normal back navigation.
     */
    public void onBackPressed(View v)
    {
        onBackPressed();
    }

    @Override
    public void finish()
    {
        super.finish();
        Appodeal.hide(this, Appodeal.BANNER);
    }

    public void onCheck()
    {
        // missingField records whether any required field is missing. All checks run, so every
        // missing field is marked in one pass. An empty title only sets the flag, an empty
        // description turns its hint red, and a missing chat buddy turns the label red, or grey
        // again once one is chosen.
        boolean missingField = false;

        if(etxTitle.getText().length() <= 0) missingField = true;

        if(etxDesc.getText().length() <= 0)
        {
            etxDesc.setHintTextColor(Color.RED);
            missingField = true;
        }

        if(chapter.msgrName == null)
        {
            txtChat.setTextColor(Color.RED);
            missingField = true;
        }
        else txtChat.setTextColor(Color.parseColor("#848484"));

        if(!missingField)
        {
            boolean newChapter = index < 0;
            applyChanges();

            if(newChapter)
            {
                Intent i = new Intent(this, MakerChapterActivity.class);
                i.putExtra(MakerChapterActivity.INDEX, index);
                startActivity(i);
            }

            finish();
        }
        else
        {
            String warning = getString(R.string.mandatory_field_warning);
            snack.pop(warning);
        }
    }

    public void setDate(View v)
    {
        // Picker months are 0-based, hence the +1, and padToTwoDigits pads to two digits. For example,
        // March 5, 2021 becomes "03/05/2021". The current string is split to fill in the picker,
        // converting the month back to 0-based.
        DatePickerDialog.OnDateSetListener ods =
            (view, year, monthOfYear, dayOfMonth) ->
                setDate(padToTwoDigits(monthOfYear + 1) + "/" + padToTwoDigits(dayOfMonth) + "/" + year);

        String[] d = date.split("/");
        int month = Integer.valueOf(d[0]) - 1, day = Integer.valueOf(d[1]), year = Integer.valueOf(d[2]);

        DatePickerDialog dpd = new DatePickerDialog(MakerChapterEditActivity.this, ods, year, month, day);
        dpd.show();
    }

    public void setDate(String date)
    {
        txtDate.setText(date);
        this.date = date;
    }

    public void setTime(View v)
    {
        // The listener builds "HH:mm" without seconds, and setTime(String) adds ":00". For
        // example, 9:07 PM becomes "21:07", is stored as "21:07:00" and is shown as "09:07 PM".
        // The final false asks for a 12-hour picker.
        TimePickerDialog.OnTimeSetListener ods =
            (view, hourOfDay, minute) ->
                setTime(padToTwoDigits(hourOfDay) + ":" + padToTwoDigits(minute));

        String[] t = time.split(":");
        int hour = Integer.valueOf(t[0]), minute = Integer.valueOf(t[1]);

        TimePickerDialog tpd = new TimePickerDialog(MakerChapterEditActivity.this, ods, hour, minute, false);
        tpd.show();
    }

    public void setTime(String time)
    {
        // Five characters means the seconds are missing, so ":00" is added before parsing with the
        // stored format.
        if(time.length() == 5) time += ":00";
        Date d = SDF_TIME_XML.parse(time, new ParsePosition(0));
        txtTime.setText(SDF_TIME.format(d));

        this.time = time;
    }

    private String padToTwoDigits(int i)
    {
        // Values from 0 to 9 get a leading zero. Others, including negatives, are returned
        // unchanged.
        if(i >= 0 && i <= 9) return "0" + i;
        else return String.valueOf(i);
    }

    public void setBitmapListener(ChatBuddyView bitmapListener) { this.bitmapListener = bitmapListener; }

    /**
     * Moves a renamed character to its new key, in the story's chapters and in this one.
     */
    public void renameCharacter(String from, String to)
    {
        MakerStoryActivity.story().msgrMap.remove(from);
        for(Chapter c : MakerStoryActivity.story().chapterList)
            if(from.equals(c.msgrName)) c.msgrName = to;
        if(from.equals(chapter.msgrName)) chapter.msgrName = to;
    }

    public void attemptCharacterRemoval(String key)
    {
        if(key == null) return;

        // A character is removed from msgrMap only when its usage count is zero, and the list is
        // then rebuilt. A positive count keeps it and shows a warning, and a negative count does
        // nothing.
        int n = MakerStoryActivity.getCharacterUsersCount(key, chapter.id);
        if(n == 0)
        {
            MakerStoryActivity.story().msgrMap.remove(key);
            reloadCharacterList();
        }
        else if(n > 0)
        {
            String warning = getString(R.string.character_del_warning);
            snack.pop(warning);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        preserveOnPause = false;

        // When the result carries no Intent, nothing changes.
        if(data == null) return;

        String filename = data.getStringExtra("result_filename");

        // 2934: background photo picked for real talk mode
        if(requestCode == MakerPhotoView.REQ_CODE)
        {
            makerPhoto.load(filename);
        }
        else
        {
            // Other request codes go to bitmapListener. A null filename clears its photo;
            // otherwise the file is resolved through MakerMediaManager.getPhoto.
            if(filename == null) bitmapListener.setPhotoFile(null);
            else
            {
                bitmapListener.setPhotoFile(MakerMediaManager.getPhoto(filename));
            }
        }
    }
}
