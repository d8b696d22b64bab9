/*
 * Shows the story's photos as a grid, with a sliding detail panel for whichever photo is selected.
 * PhotoGridAdapter builds one GridPhotoView per photo when it is first needed and keeps it in
 * gridItems. A tap toggles the selection, moves the highlight overlay and fills the panel through
 * setPanel. selectedIndex is shared by the fragment and the adapter, and it indexes both gridItems
 * and MakerMediaManager.getPhotos(). The panel's buttons relabel, delete, preview or open an
 * optimize activity for the selected photo, and a selection or tags pushed in before the view
 * exists are held in the tmp fields and replayed by onCreateView.
 */
package com.garmevia.seen.maker.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.PhotoActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.GridPhotoView;
import com.garmevia.seen.view.MakerMediaTagsView;
import com.garmevia.seen.view.PhotoGridView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class MakerMediaPhotoFragment extends Fragment {
    private View root;
    private SlidingUpPanelLayout slidingPanel;
    private PhotoGridAdapter adapter;
    private PhotoGridView grid;

    /**
     * Position of the selected photo, or -1 when nothing is selected; every deselect path sets it
     * back to -1.
     */
    private int selectedIndex = -1;

    // Panel
    private MakerMediaTagsView tagsView;
    private TextView txtLabel, txtFilename, txtTag, txtResolution, txtFilesize;
    private ImageView imgPreview, imgTagIcon, imgBtnOptimize;

    // Temporary
    private MakerMediaManager.PhotoFile tmpSelectedPhoto;
    /**
     * tmpSelectedPhoto and tmpTags hold a selection and tags requested before the view and context
     * exist; onCreateView applies each one once and then clears it.
     */
    private String[] tmpTags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in root and returned on later calls, so the grid, its cached
        // cells and the current selection survive the view being requested again.
        if (root != null) {
            return root;
        }

        root = inflater.inflate(R.layout.fragment_maker_media_photo, container, false);
        grid = root.findViewById(R.id.grid_photo);
        adapter = new PhotoGridAdapter(getContext());
        grid.setAdapter(adapter);

        slidingPanel = root.findViewById(R.id.sliding_layout);
        tagsView = root.findViewById(R.id.media_tags);

        txtLabel = root.findViewById(R.id.txtFmmpLabel);
        txtFilename = root.findViewById(R.id.txtFmmpFilenameC);
        txtTag = root.findViewById(R.id.txtFmmpOptimizeC);
        txtResolution = root.findViewById(R.id.txtFmmpRes);
        txtFilesize = root.findViewById(R.id.txtFmmpSize);
        imgPreview = root.findViewById(R.id.imgFmmpPreview);
        imgTagIcon = root.findViewById(R.id.imgFmmpOptimizeIcon);
        imgBtnOptimize = root.findViewById(R.id.imgFmmpOptimize);

        root.findViewById(R.id.imgFmmpDelete).setOnClickListener(v -> onClickDelete());
        root.findViewById(R.id.imgFmmpRelabel).setOnClickListener(v -> onClickRelabel());
        imgPreview.setOnClickListener(v -> previewSelectedPhoto());
        imgBtnOptimize.setOnClickListener(this::onClickOptimize);

        // Replays a selection made before the view existed, then clears it so it is applied only
        // once. The grid builds its cells in its first layout, so the replay waits for it.
        if (tmpSelectedPhoto != null) {
            MakerMediaManager.PhotoFile selected = tmpSelectedPhoto;
            grid.post(() -> setSelectedPhotoFile(selected));
            tmpSelectedPhoto = null;
        }

        if (tmpTags != null) {
            setMediaTags(tmpTags);
            tmpTags = null;
        }

        // Outline and elevation need API 21; on older devices the tags view is drawn without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tagsView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            tagsView.setElevation(20);
        }

        return root;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for null or empty tags. Without a context the tags are stored, and onCreateView
     * adds them later.
     */
    public void setMediaTags(String... tags) {
        if (tags == null || tags.length == 0) return;

        Context context = getContext();

        if (context == null) {
            tmpTags = tags;
            return;
        }

        for (String tag : tags) {
            // A throwaway PhotoFile with only its tag set is used to get the icon and display text
            // for that tag.
            MakerMediaManager.PhotoFile temp = new MakerMediaManager.PhotoFile();
            temp.tag = tag;
            tagsView.addTag(temp.getTagIcon(context), temp.getSimplifiedTag());
        }

        tagsView.setOnCloseListener(v -> {
            // measure(0, 0) passes unspecified specs, so the view reports its full natural width;
            // the close animation then slides it left by exactly that width over 250 ms.
            tagsView.measure(0, 0);
            tagsView.animate()
                    .translationX(-tagsView.getMeasuredWidth())
                    .setDuration(250)
                    .setInterpolator(new AccelerateInterpolator());
        });

        tagsView.setVisibility(View.VISIBLE);
    }

    /**
     * A null file hides the panel. Otherwise the panel is filled with the file's details and
     * opened to COLLAPSED if it was hidden, so an expanded panel stays expanded.
     */
    public void setPanel(MakerMediaManager.PhotoFile picFile) {
        if (picFile == null) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            return;
        }

        Context context = getContext();
        // The thumbnail is copied into a new mutable ARGB_8888 bitmap because Canvas can only draw
        // into a mutable bitmap; this also keeps the overlay off the thumbnail itself.
        Bitmap preview = picFile.getThumbnail(context).copy(Bitmap.Config.ARGB_8888, true);
        int[] resolution = picFile.getBitmapResolution(context);
        String resString = resolution[0] + "x" + resolution[1];
        String filesize = Utils.simplifyFilesize(picFile.getFile(context).length());

        Bitmap zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_zoom_out_white_24dp);

        Canvas canvas = new Canvas(preview);
        // Treats the preview as a 256-pixel square and centres the icon in it. For example, a
        // 72-pixel-wide icon gives (256 - 72) * 0.5 = 92 on both axes.
        float margin = (256 - zoomIcon.getWidth()) * 0.5f;
        // Darkens the whole preview with black at alpha 100 out of 255 before the zoom icon is
        // drawn on top.
        canvas.drawARGB(100, 0, 0, 0);
        canvas.drawBitmap(zoomIcon, margin, margin, null);

        // The icon bitmap is needed only for the draw call above, so its pixels are released at
        // once.
        zoomIcon.recycle();

        RoundedBitmapDrawable roundedPreview = Utils.withRoundedCorners(getResources(), 10, preview);
        txtLabel.setText(picFile.label);
        txtFilename.setText(picFile.filename);
        txtTag.setText(picFile.getSimplifiedTag());
        txtResolution.setText(resString);
        txtFilesize.setText(filesize);
        imgPreview.setImageDrawable(roundedPreview);
        imgTagIcon.setImageDrawable(picFile.getTagIcon(context));
        // The optimize button is offered only for photos that have no tag yet.
        imgBtnOptimize.setVisibility(picFile.tag != null ? View.INVISIBLE : View.VISIBLE);

        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Acts only when a photo is selected. The input callback is empty because the new label is
     * read from the field when Done is pressed, and entry is limited to 1 to 100 characters.
     */
    public void onClickRelabel() {
        MakerMediaManager.PhotoFile photo = getSelectedPhotoFile();
        if (photo == null) return;

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title("Relabel Photo")
                .input(null, photo.label, false, (dialog1, input) -> {})
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(1, 100)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog1, which) -> {
                    // Changes the label on the PhotoFile object itself and shows it in the panel.
                    photo.label = dialog1.getInputEditText().getText().toString();
                    txtLabel.setText(photo.label);
                })
                .build();

        dialog.show();
    }

    public void onClickDelete() {
        MakerMediaManager.PhotoFile photo = getSelectedPhotoFile();
        if (photo == null) return;

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title("Delete Photo")
                .content("Are you sure you want to delete this photo?")
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog1, which) -> {
                    // The grid and the selection change only when the manager reports that the
                    // delete succeeded. The cell is dropped, the selection cleared and the panel
                    // hidden, and then refresh makes the adapter re-read the count.
                    if (MakerMediaManager.deleteMediaFile(getContext(), photo)) {
                        adapter.removeWithFilename(photo.filename);
                        selectedIndex = -1;
                        setPanel(null);
                        refresh();
                    }
                })
                .build();

        dialog.show();
    }

    /**
     * Shows a popup anchored on the tapped button with two optimize activities; each is started
     * with request code 0 and given the selected photo's file name. The ChatBuddy activity reads
     * the name under its INTENT_PHOTO_FILENAME key, and the RealTalk one under the literal key
     * shown.
     */
    public void onClickOptimize(View view) {
        MakerMediaManager.PhotoFile photoFile = getSelectedPhotoFile();

        PopupMenu popup = new PopupMenu(getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_media_photo, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            Intent intent;

            switch (item.getItemId()) {
                case R.id.mediaPhotoChatBuddy:
                    intent = new Intent(getContext(), MakerMediaPhotoOptimizeChatBuddyActivity.class);
                    intent.putExtra(MakerMediaPhotoOptimizeChatBuddyActivity.INTENT_PHOTO_FILENAME, photoFile.filename);
                    startActivityForResult(intent, 0);
                    return true;
                case R.id.mediaPhotoRealTalk:
                    intent = new Intent(getContext(), MakerMediaPhotoOptimizeRealTalkActivity.class);
                    intent.putExtra("photo_filename", photoFile.filename);
                    startActivityForResult(intent, 0);
                    return true;
                // Any other menu item is left unhandled by returning false.
                default:
                    return false;
            }
        });

        popup.show();
    }

    /**
     * Opens PhotoActivity for the selected photo, passing its file name, the story location from
     * MakerStoryActivity and its label as the sender.
     */
    public void previewSelectedPhoto() {
        MakerMediaManager.PhotoFile photoFile = getSelectedPhotoFile();
        if (photoFile == null) return;

        Context context = getContext();
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("bitmap_main", photoFile.filename);
        intent.putExtra("storyloc", MakerStoryActivity.story(context).getLocation());
        intent.putExtra("sender", photoFile.label);
        intent.putExtra("time", photoFile.filename);
        startActivity(intent);
    }

    /**
     * Reads the manager's photo list at selectedIndex, so that index is expected to match
     * positions in getPhotos() as well as in gridItems.
     */
    public MakerMediaManager.PhotoFile getSelectedPhotoFile() {
        if (selectedIndex < 0)
            return null;

        return MakerMediaManager.getPhotos().get(selectedIndex);
    }

    /**
     * Selects a photo by file name from code. Before the adapter or context exists, the file is
     * stored for onCreateView; if no cell has been built for that file yet, the call does nothing.
     */
    public void setSelectedPhotoFile(MakerMediaManager.PhotoFile photoFile) {
        if (adapter == null || getContext() == null) {
            tmpSelectedPhoto = photoFile;
            return;
        }

        GridPhotoView photoView = adapter.getItemWithFilename(photoFile.filename);
        if (photoView == null) return;

        // The old highlight is cleared only when it belongs to a different file, so selecting the
        // current photo again keeps its overlay.
        if (selectedIndex >= 0) {
            GridPhotoView selectedPhotoView = (GridPhotoView) adapter.getItem(selectedIndex);
            if (!photoView.getFilename().equals(selectedPhotoView.getFilename())) {
                selectedPhotoView.showOverlay(false);
            }
        }
        photoView.showOverlay(true);
        setPanel(photoFile);
        // The index is found by file name in the adapter's cached cells.
        selectedIndex = adapter.getIndexOfFilename(photoFile.filename);
    }

    /**
     * Supplies the grid's cells. The count comes from the manager, but cells are built lazily and
     * cached in gridItems for the adapter's lifetime, so the recycled view argument is never used.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private Context context;
        private List<GridPhotoView> gridItems = new ArrayList<>();

        public PhotoGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return MakerMediaManager.getPhotoCount();
        }

        @Override
        public Object getItem(int i) {
            return gridItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Returns the cached cell for this position, or builds one from the manager's photo at
            // i and appends it. Positions therefore line up only when cells are first requested in
            // ascending order.
            GridPhotoView gridView = i >= 0 && i < gridItems.size() ? gridItems.get(i) : null;

            if (gridView == null) {
                gridView = (GridPhotoView) getLayoutInflater().inflate(R.layout.view_adapter_media_photo, viewGroup, false);

                MakerMediaManager.PhotoFile photoFile = MakerMediaManager.getPhotos().get(i);
                gridView.init(photoFile.filename);

                Bitmap thumbnail = photoFile.getThumbnail(context);
                gridView.getImageView().setImageBitmap(thumbnail);
                gridView.setTagIcon(photoFile.getTagIcon(context));
                gridView.setOnClickListener(clickedView -> {
                    // The cell's position is looked up by file name when it is clicked instead of
                    // capturing i, because removing a cell shifts the positions of the cells after
                    // it.
                    GridPhotoView clickedPhotoView = getItemWithFilename(photoFile.filename);
                    int ind = getIndexOfFilename(photoFile.filename);

                    if (ind >= 0 && clickedPhotoView != null) {
                        // Tapping the selected cell again deselects it and hides the panel;
                        // tapping another cell moves the overlay there and shows that photo's
                        // details.
                        if (selectedIndex == ind) {
                            clickedPhotoView.showOverlay(false);
                            selectedIndex = -1;
                            setPanel(null);
                        } else {
                            if (selectedIndex >= 0)
                                gridItems.get(selectedIndex).showOverlay(false);

                            selectedIndex = ind;
                            clickedPhotoView.showOverlay(true);
                            setPanel(photoFile);
                        }
                    }
                });

                gridItems.add(gridView);
            }

            return gridView;
        }

        /**
         * Scans the cells one by one by file name and returns -1 when none has that name.
         */
        public int getIndexOfFilename(String filename) {
            int result;

            for (result = 0; result < gridItems.size(); result++) {
                GridPhotoView gridView = gridItems.get(result);
                if (gridView.getFilename().equals(filename))
                    return result;
            }

            return -1;
        }

        /**
         * Uses the same scan as getIndexOfFilename but returns the cell itself, or null when no
         * cell matches.
         */
        public GridPhotoView getItemWithFilename(String filename) {
            for (GridPhotoView gridView : gridItems) {
                if (gridView.getFilename().equals(filename))
                    return gridView;
            }
            return null;
        }

        /**
         * Drops only the cached cell; the photo list and the count belong to the manager.
         */
        public void removeWithFilename(String filename) {
            GridPhotoView gridView = getItemWithFilename(filename);
            if (gridView != null)
                gridItems.remove(gridView);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
