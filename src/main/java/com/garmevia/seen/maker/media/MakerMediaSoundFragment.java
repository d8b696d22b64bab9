/*
 * Lists the story's sound clips and shows a sliding panel with details of the selected one, where
 * it can be relabelled or deleted. SoundAdapter builds one SoundView per clip lazily, tracks the
 * selection by file name and drives each view's play, pause and selection state. Selection changes
 * flow from the adapter into setPanelContent. That method stores the chosen SoundFile in the sound
 * field, which the relabel and delete buttons act on.
 */
package com.garmevia.seen.maker.media;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SoundView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class MakerMediaSoundFragment extends Fragment {
    private View root;
    private SoundListView soundList;
    private SoundAdapter adapter;
    private TextView txtLabel, txtDur, txtFilename, txtSize;
    private ImageView imgBtnL, imgBtnR;
    private SlidingUpPanelLayout slidingLayout;
    private RelativeLayout slidingPanel;
    private MakerMediaManager.SoundFile sound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused on later calls, which keeps the list, the cached sound views
        // and the selection.
        if (root != null) {
            return root;
        }

        root = inflater.inflate(R.layout.fragment_maker_media_sound, container, false);

        slidingLayout = root.findViewById(R.id.sliding_layout);
        slidingPanel = root.findViewById(R.id.sliding_panel);
        soundList = root.findViewById(R.id.listFmms);
        txtLabel = root.findViewById(R.id.txtFmmsLabel);
        txtFilename = root.findViewById(R.id.txtFmmsFilenameC);
        txtSize = root.findViewById(R.id.txtFmmsSizeC);
        txtDur = root.findViewById(R.id.txtFmmsDurationC);
        imgBtnL = root.findViewById(R.id.imgBtnFmmsL);
        imgBtnR = root.findViewById(R.id.imgBtnFmmsR);

        // Relabels the clip held in sound, the one shown in the panel. The new text is read when
        // Done is pressed and must be 1 to 100 characters long.
        imgBtnL.setOnClickListener(view -> {
            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title("Relabel Sound")
                    .input(null, sound.label, false, (dialog1, input) -> {})
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .inputRange(1, 100)
                    .positiveText(R.string.dlgDone)
                    .negativeText(R.string.dlgCancel)
                    .onPositive((dialog1, which) -> {
                        EditText editText = dialog1.getInputEditText();

                        // Only the SoundFile object and the panel text change.
                        sound.label = editText.getText().toString();
                        txtLabel.setText(sound.label);
                    })
                    .build();

            dialog.show();
        });

        imgBtnR.setOnClickListener(view -> {
            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title("Delete Sound")
                    .content("Are you sure you want to delete this sound clip?")
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog1, which) -> {
                        // On a successful delete, the clip's view is released and dropped, the
                        // selection is cleared, the panel hidden and the list re-counted from the
                        // manager.
                        if (MakerMediaManager.deleteMediaFile(getContext(), sound)) {
                            adapter.removeWithFilename(sound.filename);
                            adapter.setSelection(null);
                            setPanelContent(null);
                            refresh();
                        }
                    })
                    .build();

            dialog.show();
        });

        // The adapter takes its context from the fragment here, while the fragment is attached.
        adapter = new SoundAdapter(this);
        soundList.setAdapter(adapter);
        return root;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the file for the panel buttons. A null file hides the panel; otherwise the panel is
     * filled and opened to COLLAPSED if it was hidden, so an expanded panel stays expanded.
     */
    public void setPanelContent(MakerMediaManager.SoundFile soundFile) {
        sound = soundFile;
        Context context = getContext();

        if (soundFile == null) {
            if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            return;
        }

        String filesize = Utils.simplifyFilesize(soundFile.getFile(context).length());

        txtLabel.setText(soundFile.label);
        txtDur.setText(soundFile.getSimplifiedDuration(context));
        txtSize.setText(filesize);
        txtFilename.setText(soundFile.filename);

        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Looks the selected file name up in the manager, or returns null when nothing is selected.
     */
    public MakerMediaManager.SoundFile getSelectedSoundFile() {
        String selectedFilename = adapter.getSelectedFilename();

        if (selectedFilename == null) {
            return null;
        }

        return MakerMediaManager.getSound(selectedFilename);
    }

    /**
     * Views are cached in soundViews and never rebuilt. The selection is kept as a file name
     * rather than a position, so it still identifies the right clip after others are removed.
     */
    public static class SoundAdapter extends BaseAdapter {
        private Context context;
        private List<SoundView> soundViews = new ArrayList<>();
        private MakerMediaSoundFragment fragment;
        private String selectedFilename;

        public SoundAdapter(MakerMediaSoundFragment fragment) {
            context = fragment.getContext();
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return MakerMediaManager.getSoundCount();
        }

        @Override
        public Object getItem(int i) {
            return soundViews.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Returns the cached view for this position, or builds one from the manager's clip at
            // i and appends it.
            SoundView soundView = i >= 0 && i < soundViews.size() ? soundViews.get(i) : null;

            if (soundView == null) {
                soundView = new SoundView(context);
                soundView.load(MakerMediaManager.getSounds().get(i));
                soundView.setOnClickListener(v -> setSelection((SoundView) v));
                SoundView current = soundView;
                // States: -1 not selected, 0 playing, 1 selected but not playing
                soundView.setPlaybackClickListener(v2 -> {
                    // On a tap on an unselected clip, setSelection sets its state to 1, so the
                    // else branch plays it and sets the state to 0. A second tap finds 0, pauses
                    // the clip and sets 1.
                    if (current.getState() == SoundView.STATE_IDLE)
                        setSelection(current);

                    if (current.getState() == SoundView.STATE_PLAYING) {
                        current.getSound().pause();
                        current.setState(SoundView.STATE_PAUSED);
                    } else {
                        current.getSound().play(context);
                        current.setState(SoundView.STATE_PLAYING);
                    }
                });

                soundViews.add(soundView);
            }

            return soundView;
        }

        /**
         * The matching clip's sound is recycled before its view is removed. Views without a file
         * name are skipped, and nothing happens when no name matches.
         */
        public void removeWithFilename(String filename) {
            int ind = -1;

            for (int i = 0; i < soundViews.size(); i++) {
                SoundView soundView = soundViews.get(i);
                String soundFilename = soundView.getFilename();
                if (soundFilename != null && soundFilename.equals(filename)) {
                    ind = i;
                    soundView.getSound().recycle();
                    break;
                }
            }

            if (ind >= 0)
                soundViews.remove(ind);
        }

        /**
         * Whenever something was selected, every view is first reset to -1. Passing null or the
         * already selected view clears the selection and hides the panel. For example, with a.mp3
         * selected, choosing a.mp3 clears it, while choosing b.mp3 sets b's state to 1 and shows b
         * in the panel.
         */
        public void setSelection(SoundView soundView) {
            String filename = soundView == null ? null : soundView.getFilename();

            if (selectedFilename != null) {
                for (SoundView sv : soundViews) {
                    sv.setState(SoundView.STATE_IDLE);
                }
            }

            if (filename == null || (selectedFilename != null && selectedFilename.equals(filename))) {
                selectedFilename = null;
                fragment.setPanelContent(null);
            } else {
                soundView.setState(SoundView.STATE_PAUSED);
                selectedFilename = filename;
                fragment.setPanelContent(soundView.getSound());
            }
        }

        public String getSelectedFilename() {
            return selectedFilename;
        }
    }

    /**
     * A plain ListView subclass; the (Context, AttributeSet) constructor lets a layout file
     * inflate it.
     */
    public static class SoundListView extends ListView {
        public SoundListView(Context context) {
            super(context);
        }

        public SoundListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
