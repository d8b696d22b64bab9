/*
 * Feeds a RecyclerView of shared stories in one of three shapes chosen by the constructor: a plain
 * feed, a profile page with a header row, or a query group with a header row, each with native ad
 * rows mixed among the stories. Story rows and ad rows share one position space, and
 * getItemViewType, getStoryIndex, storyIndexToPos and getAdOffset translate between adapter
 * positions and story indices through the adIndices table, which add() fills and clear() resets.
 * In profile mode the header holder hands its picture, cover and bio views to the adapter.
 * setHeaderEditMode and applyHeaderEditChanges then use those views to edit the profile and upload
 * new pictures to Firebase Storage. Subscriptions, profile edits and moderator actions go out
 * through SharedFunction calls.
 */
package com.garmevia.seen.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.GlideUtils;
import com.garmevia.seen.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SharedStoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values serve both as the adapter mode in adapterType and as view types; for PROFILE
     * and GROUP the header row at position 0 gets the view type equal to the mode.
     */
    public static final int NORMAL = 0;
    public static final int PROFILE = 1;
    public static final int GROUP = 2;
    public static final int AD = 3;
    /**
     * MAX_ADS sizes adIndices and ads; AD_INTERVAL is the number of stories per block that
     * receives one ad.
     */
    public static final int MAX_ADS = 10;
    public static final int AD_INTERVAL = 20;

    private Context context;
    private List<SharedStory> stories;
    /**
     * Entry i holds the story index before which ad i is shown, so ad i sits at adapter position
     * adIndices[i] + i, plus one after a group header. Unused slots hold -1 and slots are filled
     * from 0 upward, so the first -1 ends the list.
     */
    private Integer[] adIndices;
    /**
     * Loaded native ads, cached by the slot onBindViewHolder computes, so a rebind reuses the ad
     * instead of requesting another.
     */
    private NativeAd[] ads;
    private int adapterType;

    private SharedStoryRecyclerView ssrv;
    private SharedProfile profile;
    private SharedQuery query;

    private ImageView headerDp, headerCover;
    private EditText headerBio;
    private boolean headerEditMode;
    private String tmpOldBio;   // param used to check before updating later
    private int tmpOldColor;
    public Bitmap tmpBmpDp, tmpBmpCover;   // used for updating to new image

    /**
     * Set after a successful profile edit so the next header bind downloads both pictures again;
     * that bind resets it.
     */
    private boolean reloadPics;
    /**
     * syncProg counts finished operations of an applyHeaderEditChanges run and syncMax how many
     * were started; syncProg at -1 means no run is pending, so late success callbacks are ignored.
     */
    private int syncProg = -1, syncMax;

    private int accentColor;

    public int maxStories = -1, dpMarginLR = 5, dpMarginUB = 5;

    public SharedStoryAdapter(SharedStoryRecyclerView ssrv, int accentColor) {
        stories = new ArrayList<>();
        adIndices = new Integer[MAX_ADS];
        ads = new NativeAd[MAX_ADS];
        adapterType = NORMAL;

        context = ssrv.getContext();
        this.ssrv = ssrv;
        this.accentColor = accentColor;

        // Every slot starts at -1, which getAdCount reads as no ads placed yet.
        for(int i = 0; i < adIndices.length; i++)
            adIndices[i] = -1;
    }

    public SharedStoryAdapter(SharedStoryRecyclerView ssrv, SharedProfile profile, int accentColor) {
        this(ssrv, accentColor);
        this.profile = profile;
        adapterType = PROFILE;
    }

    public SharedStoryAdapter(SharedStoryRecyclerView ssrv, SharedQuery query, int accentColor) {
        this(ssrv, accentColor);
        this.query = query;
        adapterType = GROUP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes;

        // The first switch picks the layout and the second the holder for the same view type;
        // NORMAL falls to both defaults.
        switch(viewType) {
            case PROFILE:
                layoutRes = R.layout.header_world_profile;
                break;
            case GROUP:
                layoutRes = R.layout.view_shared_group;
                break;
            case AD:
                layoutRes = R.layout.view_shared_story_ad;
                break;
            default:
                layoutRes = R.layout.view_shared_story;
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        switch(viewType) {
            case PROFILE:
                return new ProfileHeaderVH(itemView);
            case GROUP:
                return new GroupHeaderVH(itemView);
            case AD:
                return new NativeAdVH(itemView);
            default:
                // Story holders get the adapter so their clicks can check headerEditMode.
                return new SharedStoryVH(itemView, this);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only the last row gets a bottom margin in addMargins.
        boolean last = position + 1 == getItemCount();

        if(holder instanceof NativeAdVH) {
            NativeAdVH adHolder = (NativeAdVH) holder;

            // In profile mode adPos stays 0, matching the single ad row at position 1.
            int adPos = 0;

            switch(adapterType) {
                case NORMAL:
                    // getAdOffset counts the ad on this row too, so the first ad row of a feed
                    // gives 1 and reads ads[1]; offsets of 10 and up are held at MAX_ADS - 1.
                    adPos = getAdOffset(position);
                    if(adPos >= MAX_ADS)
                        adPos = MAX_ADS - 1;
                    break;
                case GROUP:
                    // Drops the header row so the position counts from the first story or ad row,
                    // as adIndices expects.
                    position--;
                    adPos = getAdOffset(position);
                    if(adPos >= MAX_ADS)
                        adPos = MAX_ADS - 1;
                    break;
            }

            NativeAd ad = ads[adPos];

            // The ad is requested on the first bind of its slot and cached. If Utils.getNativeAd
            // returns null, the row is collapsed and any registration left on this recycled holder
            // is dropped.
            if(ad == null) {
                ad = Utils.getNativeAd();
                ads[adPos] = ad;
            }

            if(ad == null) {
                setVisibility(holder, false);
                adHolder.unregister();
            }
            else {
                setVisibility(holder, true);
                adHolder.register(ad, accentColor);

                addMargins(holder, last);
            }
        }
        else {
            // Header rows: the profile header rebinds profile data and downloads pictures, forcing
            // a reload once after applyHeaderEditChanges set reloadPics; the group header shows
            // the query.
            if(adapterType != NORMAL && position == 0) {
                switch(adapterType) {
                    case PROFILE:
                        ProfileHeaderVH phvh = (ProfileHeaderVH) holder;
                        phvh.setProfile(profile);
                        phvh.downloadPictures(reloadPics);
                        reloadPics = false;
                        break;
                    case GROUP:
                        GroupHeaderVH ghvh = (GroupHeaderVH) holder;
                        ghvh.init(query);
                        break;
                }
            }
            else {
                if(position >= 0) {
                    SharedStoryVH ssvh = (SharedStoryVH) holder;
                    boolean valid = position < getItemCount();

                    if(valid) {
                        // getStoryIndex yields -1 for rows that are not stories or point past the
                        // list; then nothing is bound to the holder.
                        int sPos = getStoryIndex(position);
                        if(sPos >= 0)
                            ssvh.setStory(stories.get(sPos), accentColor);
                    }

                    addMargins(holder, last);
                }
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cached ads are destroyed when the adapter leaves the RecyclerView.
        for(NativeAd ad : ads) {
            if(ad != null)
                ad.destroy();
        }
    }

    private void addMargins(RecyclerView.ViewHolder holder, boolean last) {
        // Fresh params on each bind replace whatever a recycled holder carried, so no stale
        // margins remain.
        RecyclerView.LayoutParams lp
                = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        // The dp fields are converted with Utils.toPxInt. Top margins alone separate rows and only
        // the last row adds a bottom margin, so with the default 5 every gap is one margin wide.
        int mlr = Utils.toPxInt(dpMarginLR);
        int mub = Utils.toPxInt(dpMarginUB);
        lp.leftMargin = mlr;
        lp.rightMargin = mlr;
        lp.topMargin = mub;
        lp.bottomMargin = last ? mub : 0;
        holder.itemView.setLayoutParams(lp);
    }

    private void setVisibility(RecyclerView.ViewHolder holder, boolean visible) {
        View v = holder.itemView;
        // Reuses the current params, so the item view must already carry
        // RecyclerView.LayoutParams, as inflating against the parent gives it.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();

        if(visible) {
            v.setVisibility(View.VISIBLE);
            lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
        }
        else {
            // The size is zeroed as well as hiding the view, so the collapsed ad row takes no
            // height in the list.
            v.setVisibility(View.GONE);
            lp.height = 0;
            lp.width = 0;
        }

        v.setLayoutParams(lp);
    }

    /**
     * Maps an adapter position to an index in stories. In a plain feed with adIndices[0] = 5,
     * position 6 minus the one ad before it gives story 5, while position 5 is the ad and returns
     * -1.
     */
    private int getStoryIndex(int position) {
        if(getItemViewType(position) != NORMAL)
            return -1;

        // Profile lists have the header at 0 and the ad at 1, so stories start at position 2.
        if(adapterType == PROFILE)
            return position - 2;

        if(adapterType == GROUP)
            position--;

        int sPos = position - getAdOffset(position);

        // The lookup only checks the index; an out-of-range result gives -1 instead of an
        // exception.
        try {
            stories.get(sPos);
            return sPos;
        }
        catch(IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Inverse of getStoryIndex, used to redraw the row of a story replaced after loading. It
     * counts ads whose entry is at most i, since each such ad is shown before story i; with
     * adIndices[0] = 5, story 5 maps to 6 in a plain feed and 7 in a group.
     */
    private int storyIndexToPos(int i) {
        if(adapterType == PROFILE)
            return i + 2;

        int ad = 0;

        for(int j = 0; j < adIndices.length; j++) {
            int ai = adIndices[j];

            // Entries rise with the slot number, so the first one past i ends the count.
            if(ai < 0 || i < ai)
                break;

            ad++;
        }

        return i + (adapterType == GROUP ? ad + 1 : ad);
    }

    /**
     * A row is an ad when the count of ads at or before it is one more than at the row before.
     * With adIndices[0] = 5, position 5 gives 1 against 0 and is an ad; position 6 gives 1 against
     * 1 and is a story.
     */
    @Override
    public int getItemViewType(int position) {
        if(adapterType != NORMAL && position == 0)
            return adapterType;

        switch(adapterType) {
            case NORMAL: break;
            // Profile lists use a fixed layout of header, one ad row, then stories; adIndices is
            // not consulted.
            case PROFILE:
                if(position == 1)
                    return AD;
                return NORMAL;
            case GROUP:
                position--;
                break;
        }

        int ad = getAdOffset(position);
        int pad = getAdOffset(position - 1);
        return pad + 1 == ad ? AD : NORMAL;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header in profile and group modes, plus every placed ad.
        return stories.size() + (adapterType == NORMAL ? 0 : 1) + getAdCount();
    }

    public int getStoryCount() {
        return stories.size();
    }

    public int getAdCount() { // Index of the first negative entry of adIndices, aka number of ads
        for(int i = 0; i < adIndices.length; i++) {
            if(adIndices[i] < 0)
                return i;
        }

        return adIndices.length;
    }

    /**
     * Counts ads shown at or before this position, where ad i sits at adIndices[i] + i because the
     * i ads before it push it down. With entries 5 and 25, position 26 gives 2 and position 25
     * gives 1.
     */
    private int getAdOffset(int position) {
        int adPos = 0;

        for(int i = 0; i < adIndices.length; i++) {
            int ai = adIndices[i];
            if(ai < 0 || position < ai + i)
                break;
            adPos++;
        }

        return adPos;
    }

    /**
     * In profile mode this places a first ad slot at story index 0 and redraws, so with no stories
     * the list holds the header and the ad row.
     */
    public void nullify() {
        if(adapterType == PROFILE) {
            adIndices[0] = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends stories, asks SharedStoryTask for each one's full record, places any ads due for the
     * new size and reports the inserted rows.
     */
    public void add(SharedStory... stories) {
        int old = getItemCount();

        for(SharedStory story : stories) {
            String id = story.getID();
            // The story itself is kept, so the async result below replaces its slot wherever it
            // is then, and nothing once the list was cleared.
            final SharedStory added = story;
            this.stories.add(story);

            // Only a loaded story with a non-empty adminLabels replaces the added entry; other
            // results and errors leave the row as it was.
            new SharedStoryTask(context, id, new SharedStoryTask.OnRetrieveStoryListener() {
                @Override
                public void onRetrieve(SharedStory story) {
                    int index = SharedStoryAdapter.this.stories.indexOf(added);
                    if(index >= 0 && story != null && story.adminLabels != null && story.adminLabels.length > 0) {
                        SharedStoryAdapter.this.stories.set(index, story);
                        // The new record keeps the same story index, so only its own row is
                        // redrawn.
                        int indexPos = storyIndexToPos(index);
                        notifyItemChanged(indexPos);
                    }
                }

                @Override
                public void onRetrieveError(DatabaseError e) {}
            }).run(true);
        }

        int oldAd = getAdCount();

        // Adds one ad for each started block of AD_INTERVAL stories, up to MAX_ADS. With 45
        // stories, 45 / 20 = 2, so ad slots 0, 1 and 2 end up filled. Each pass fills
        // adIndices[getAdCount()], which raises the count, so the loop ends. Profile lists have
        // only their fixed ad row at position 1, so they stop at one.
        while( this.stories.size() / AD_INTERVAL >= getAdCount() && getAdCount() >= 0 && getAdCount() < (adapterType == PROFILE ? 1 : MAX_ADS) ) { // one ad at a random spot in every block of 20 stories
            int adSlot = getAdCount();
            // A random spot within block adSlot. For adSlot = 1 this is 20 to 39.
            int adIndex = adSlot * AD_INTERVAL + (new Random().nextInt(AD_INTERVAL));

            // An ad cannot sit past the end: with 5 stories and a draw of 12 for slot 0 it is
            // placed at story index 5, after the last story.
            if(adIndex > this.stories.size())
                adIndex = this.stories.size();

            adIndices[adSlot] = adIndex;
        }

        // Here stories is the varargs array, not the field; the range covers the new stories plus
        // the ads just placed, starting at the old end.
        notifyItemRangeInserted(old, stories.length + (getAdCount() - oldAd));
    }

    /**
     * Listeners are told about the removal of the stories and ads, after any header, first.
     * After that the ad layout is reset to empty so the next add() places ads from scratch.
     */
    public void clear() {
        int size = stories.size() + getAdCount();
        stories.clear();
        notifyItemRangeRemoved(adapterType == NORMAL ? 0 : 1, size);

        // Fresh arrays drop the cached ads, so later binds request new ones from
        // Utils.getNativeAd.
        adIndices = new Integer[MAX_ADS];
        ads = new NativeAd[MAX_ADS];
        for(int i = 0; i < adIndices.length; i++)
            adIndices[i] = -1;
    }

    public static class SharedStoryVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SharedStoryAdapter ssa;
        private SharedStory story;
        private TextView txtTitle, txtAuthor, txtDl, txtUp, txtDown;
        private ImageView img, imgFeatured, imgDl, imgUp, imgDown;

        public SharedStoryVH(View itemView, SharedStoryAdapter ssa) {
            super(itemView);
            img = itemView.findViewById(R.id.imgSa);
            txtTitle = itemView.findViewById(R.id.txtSaTitle);
            txtAuthor = itemView.findViewById(R.id.txtSaAuthor);
            txtDl = itemView.findViewById(R.id.txtSsDl);
            txtUp = itemView.findViewById(R.id.txtSsUp);
            txtDown = itemView.findViewById(R.id.txtSsDown);
            imgFeatured = itemView.findViewById(R.id.imgSaFeatured);
            imgDl = itemView.findViewById(R.id.imgSsDl);
            imgUp = itemView.findViewById(R.id.imgSsUp);
            imgDown = itemView.findViewById(R.id.imgSsDown);
            this.ssa = ssa;

            itemView.setOnClickListener(this);
        }

        /**
         * A null story is ignored and the card keeps what it showed.
         */
        public void setStory(SharedStory story, int accentColor) {
            if(story == null)
                return;

            Context context = itemView.getContext();

            this.story = story;

            txtTitle.setText(story.title);
            txtAuthor.setText(story.author);
            txtDl.setText(WorldFragment.simplifyInt(story.downloads));
            txtUp.setText(WorldFragment.simplifyInt(story.up));
            txtDown.setText(WorldFragment.simplifyInt(story.down));

            imgFeatured.setVisibility(story.isFeatured() ? View.VISIBLE : View.GONE);
            // An accent of 0 leaves the download icon's tint as it was; otherwise the icon takes
            // the accent when WorldFragment reports the story installed and loses any tint when it
            // is not.
            if(accentColor != 0) {
                if(WorldFragment.isStoryInstalled(context, story.getID()))
                    imgDl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                else
                    imgDl.setColorFilter(null);
            }

            // The image loads only when GlideUtils.validate allows it, from
            // stories/<authorId>/<storyId>.jpg in storage, with sw_story shown until it arrives.
            if(GlideUtils.validate(context)) {
                GlideApp.with(context)
                        .load(WorldFragment.getStorageRef("stories").child(story.authorId).child(story.getID() + ".jpg"))
                        .placeholder(R.drawable.sw_story)
                        .into(img);
            }
        }

        @Override
        public void onClick(View view) {
            // Card clicks are ignored while the profile header is being edited.
            if(ssa != null && ssa.headerEditMode)
                return;

            Context context = view.getContext();
            // The story screen gets the id plus title, author and genre as extras.
            Intent i = new Intent(context, WorldStoryActivity.class);

            i.putExtra("storyid", story.getID());
            i.putExtra("title", story.title);
            i.putExtra("author_name", story.author);
            i.putExtra("genre", story.genre);

            context.startActivity(i);
        }

        /**
         * Besides the params, sets a 2 dp elevation through Utils.toPx.
         */
        public void setLayoutParams(ViewGroup.LayoutParams lp) {
            itemView.setLayoutParams(lp);
            ViewCompat.setElevation(itemView, Utils.toPx(2.0f));
        }
    }

    /**
     * Inner class so it can use the adapter's context for the provider view.
     */
    public class NativeAdVH extends RecyclerView.ViewHolder {
        private NativeAd ad;
        private NativeAdView adView;

        private FrameLayout frmProvider;

        private TextView txtBtnAction, txtTitle, txtDesc;
        private NativeIconView iconView;

        public NativeAdVH(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            frmProvider = itemView.findViewById(R.id.frmSaProvider);
            txtBtnAction = itemView.findViewById(R.id.txtSaAction);
            iconView = itemView.findViewById(R.id.icon);
            txtTitle = itemView.findViewById(R.id.txtSaTitle);
            txtDesc = itemView.findViewById(R.id.txtSaDesc);
        }

        public void register(NativeAd ad, int accentColor) {
            if(ad == null)
                return;

            this.ad = ad;
            View providerView = ad.getProviderView(context);

            if(providerView != null) {
                // A view can have only one parent, so the provider view is detached from any
                // earlier container before being added to frmProvider.
                if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) providerView.getParent();
                    parent.removeView(providerView);
                }

                ViewGroup.LayoutParams loparams = new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frmProvider.addView(providerView, loparams);
            }

            txtTitle.setText(ad.getTitle());
            txtDesc.setText(ad.getDescription());
            txtBtnAction.setText(ad.getCallToAction());
            txtBtnAction.setTextColor(accentColor);

            // The views are handed to NativeAdView before registerView so the ad is tied to these
            // views.
            adView.setTitleView(txtTitle);
            adView.setDescriptionView(txtDesc);
            adView.setCallToActionView(txtBtnAction);
            adView.setProviderView(providerView);
            adView.setNativeIconView(iconView);
            adView.registerView(ad);
        }

        /**
         * Only a holder that has registered an ad unregisters its view.
         */
        public void unregister() {
            if(ad != null)
                adView.unregisterViewForInteraction();
        }
    }

    /**
     * Inner class: its constructor stores the picture, cover and bio views in the adapter's header
     * fields, which setHeaderEditMode and applyHeaderEditChanges work on; the last header created
     * replaces them.
     */
    public class ProfileHeaderVH extends RecyclerView.ViewHolder {
        private SharedProfile profile;
        /**
         * setDp and setCover record which pictures are already shown so downloadPictures skips
         * them; subscribed mirrors the signed-in user's subscription to this profile.
         */
        private boolean setDp, setCover, subscribed;

        private TextView txtAuthor, txtBadge, txtInfoSubs, txtInfoDl, txtInfoStories;
        private EditText etxBio;
        private ImageView imgDp, imgCover, imgInfoSubs, imgInfoDl, imgInfoStories;

        public ProfileHeaderVH(View itemView) {
            super(itemView);
            txtAuthor = itemView.findViewById(R.id.etxWpAuthor);
            etxBio = itemView.findViewById(R.id.etxWpBio);
            txtBadge = itemView.findViewById(R.id.txtWpBadge);
            imgDp = itemView.findViewById(R.id.imgWpDp);
            imgCover = itemView.findViewById(R.id.imgWpCover);
            imgInfoSubs = itemView.findViewById(R.id.imgWpInfoSubs);
            imgInfoDl = itemView.findViewById(R.id.imgWpInfoDl);
            imgInfoStories = itemView.findViewById(R.id.imgWpInfoStories);
            txtInfoSubs = itemView.findViewById(R.id.txtWpInfoSubs);
            txtInfoDl = itemView.findViewById(R.id.txtWpInfoDl);
            txtInfoStories = itemView.findViewById(R.id.txtWpInfoStories);

            headerCover = imgCover;
            headerDp = imgDp;
            headerBio = etxBio;
        }

        @SuppressLint("SetTextI18n")
        public void setProfile(SharedProfile profile) {
            if(profile == null)
                return;

            this.profile = profile;
            int color = profile.getColor();

            // Oval of the profile color, used behind the info icons and behind the subscribe icon
            // when subscribed.
            GradientDrawable gdColor = new GradientDrawable();

            gdColor.setShape(GradientDrawable.OVAL);
            gdColor.setColor(color);

            String badgeText = profile.getBadgeFullText();
            int badgeColor = profile.getBadgeColor();

            // The badge is shown only when the profile has badge text.
            if(badgeText != null) {
                txtBadge.setVisibility(View.VISIBLE);
                txtBadge.setText(badgeText);
                txtBadge.setBackgroundColor(badgeColor);
            }
            else
                txtBadge.setVisibility(View.GONE);

            txtAuthor.setText(profile.username);
            etxBio.setText(profile.bio);
            imgCover.setBackgroundColor(color);
            txtInfoSubs.setText(WorldFragment.simplifyInt(profile.subs));
            txtInfoDl.setText(WorldFragment.simplifyInt(profile.totaldl));
            // A null stories list counts as 0.
            txtInfoStories.setText(String.valueOf(profile.stories != null ? profile.stories.size() : 0));

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // Without a signed-in user the method ends here, so the subscription state, subscribe
            // click, colored info icons and mod long-press are set up only for signed-in users.
            if(user == null)
                return;

            // Reads subscribers/<profileId>/<uid> once; only a Boolean value updates the flag, and
            // a true flag colors the icon, while any other value leaves the flag unchanged.
            WorldFragment.getDatabaseRef("subscribers/" + profile.getID() + "/" + user.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Object value = dataSnapshot.getValue();
                            if(value != null && value instanceof Boolean)
                                subscribed = dataSnapshot.getValue(Boolean.class);

                            if(subscribed)
                                imgInfoSubs.setBackgroundDrawable(gdColor);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.i("Seen_SSA528", WorldFragment.getDatabaseErrorDesc(context, databaseError));
                        }
                    });

            // A click calls the subscribe function for this profile; only on success is the local
            // flag flipped and the icon swapped between the colored oval and the gray circle, so a
            // failure changes nothing.
            imgInfoSubs.setOnClickListener(view -> {
                OnSuccessListener<Void> listener = aVoid -> {
                    boolean newSub = !subscribed;
                    subscribed = newSub;

                    if(newSub)
                        imgInfoSubs.setBackgroundDrawable(gdColor);
                    else
                        imgInfoSubs.setBackgroundResource(R.drawable.circle_gray);
                };

                Task<Void> task = new SharedFunction("subscribe", profile.getID())
                        .execute();
                task.addOnSuccessListener(listener);
            });

            imgInfoDl.setBackgroundDrawable(gdColor);
            imgInfoStories.setBackgroundDrawable(gdColor);

            // A long press on the name opens the mod kit only for users Utils.modHasRole accepts,
            // and always consumes the press.
            txtAuthor.setOnLongClickListener(view -> {
                if(Utils.modHasRole(context))
                    showModKitDialog();
                return true;
            });
        }

        /**
         * Downloaded pictures are dropped while the header is in edit mode, so they cannot replace
         * an image shown during editing; otherwise the picture is drawn round through
         * Utils.toCircle.
         */
        public void setProfilePicture(Bitmap bmp) {
            if(bmp == null || headerEditMode)
                return;

            imgDp.setImageDrawable(Utils.toCircle(context, bmp));
            setDp = true;
        }

        public void setProfileCover(Bitmap bmp) {
            if(bmp == null || headerEditMode)
                return;

            imgCover.setImageBitmap(bmp);
            setCover = true;
        }

        /**
         * Needs setProfile first. Requests each picture only if reload is set or it has not been
         * shown yet; results arrive through the listener's picture and cover callbacks, and its
         * other callbacks do nothing.
         */
        public void downloadPictures(boolean reload) {
            if(profile == null)
                return;

            SharedProfileTask.OnRetrieveProfileListener listener = new SharedProfileTask.OnRetrieveProfileListener() {
                @Override
                public void onRetrieve(SharedProfile profile) {}

                @Override
                public void onDatabaseError(DatabaseError e) {}

                @Override
                public void onDownloadPicture(Bitmap bitmap) {
                    setProfilePicture(bitmap);
                }

                @Override
                protected void onDownloadCover(Bitmap bitmap) {
                    setProfileCover(bitmap);
                }
            };

            SharedProfileTask task = new SharedProfileTask(profile.getID(), listener);

            if(reload || !setDp)
                task.downloadPicture();
            if(reload || !setCover)
                task.downloadCover();
        }

        private void showModKitDialog() {
            Context c = itemView.getContext();

            // The order of these items must match the case numbers in the callback below.
            String[] items = {
                    "Send message",
                    "Reset last publish time",
                    "Modify profile bio",
                    "Remove profile picture",
                    "Remove cover picture",
                    "Ban profile",
                    "Set top rated status",
                    "Set mod role",
                    "View profile reports",
                    "View banned users",
                    "Get ID"
            };

            new MaterialDialog.Builder(c)
                    .title("Mod Kit")
                    .items(items)
                    .itemsCallback((dialog, view, which, text) -> {
                        switch(which) {
                            case 0: modSendMessage(); break;
                            case 1: SharedFunction.execModOp(c, SharedFunction.MOD_OP_RESET_PROFILE_LAST_PUB, null, profile.getID()); break;
                            case 2: Utils.modShowDialogText(c, SharedFunction.MOD_OP_SET_PROFILE_BIO, profile.bio, true, "Set Bio", profile.getID()); break;
                            case 3: SharedFunction.execModOp(c, SharedFunction.MOD_OP_REMOVE_PROFILE_PICTURE, null, profile.getID()); break;
                            case 4: SharedFunction.execModOp(c, SharedFunction.MOD_OP_REMOVE_COVER_PICTURE, null, profile.getID()); break;
                            case 5: modConfirmBan(); break;
                            case 6: Utils.modShowDialogBool(c, SharedFunction.MOD_OP_SET_PROFILE_TOP_RATED, profile.isTopRated(), "Set Top Rated", profile.getID()); break;
                            case 7: modSetRole(); break;
                            case 8: modShowReports(); break;
                            case 9: modOpenBanList(); break;
                            case 10: modShowId(); break;
                        }
                    })
                    .show();
        }

        private void modSendMessage() {
            Intent i = new Intent(context, WorldModMessageActivity.class);
            i.putExtra(WorldModMessageActivity.EXTRA_RECIPIENT_USER_ID, profile.getID());
            i.putExtra(WorldModMessageActivity.EXTRA_RECIPIENT_USER_NAME, profile.username);
            context.startActivity(i);
        }

        /**
         * The ban operation runs only from the positive button.
         */
        private void modConfirmBan() {
            new MaterialDialog.Builder(context)
                    .title("Confirm Banishment")
                    .content("This action is irreversible. The user will be unable to access his/her account and will be marked as " +
                            "\"[Banned]\". Are you sure that this user deserves a ban for violating one or more rules and has been warned beforehand?")
                    .positiveText("Yes, ban user")
                    .negativeText("No, go back")
                    .onPositive((dialog, which) ->
                        SharedFunction.execModOp(context, SharedFunction.MOD_OP_BAN_PROFILE, null, profile.getID())
                    )
                    .backgroundColorRes(R.color.md_warning_bg)
                    .titleColor(Color.WHITE)
                    .contentColor(Color.WHITE)
                    .widgetColor(Color.WHITE)
                    .positiveColor(Color.WHITE)
                    .negativeColor(Color.WHITE)
                    .show();
        }

        /**
         * vals runs parallel to items, so the chosen index picks the value sent with
         * MOD_OP_SET_MOD_ROLE.
         */
        private void modSetRole() {
            String[] items = {
                    "None",
                    "Moderator (23)",
                    "Manager (24)",
                    "Admin (26)"
            };

            Object[] vals = {
                    -1, 23, 24, 26
            };

            // Preselects the highest role the profile has, checking admin first.
            int sel = 0;

            if(profile.isAdmin()) sel = 3;
            else if(profile.isManager()) sel = 2;
            else if(profile.isMod()) sel = 1;

            new MaterialDialog.Builder(context)
                    .title("Set Mod Role")
                    .items(items)
                    .itemsCallbackSingleChoice(sel, (dialog, view, which, text) -> {
                        SharedFunction.execModOp(context, SharedFunction.MOD_OP_SET_MOD_ROLE, null, profile.getID(), vals[which]);
                        return true;
                    })
                    .positiveText(R.string.dlgDone)
                    .negativeText(R.string.dlgCancel)
                    .show();
        }

        private void modShowReports() {
            Intent i = new Intent(context, WorldModReportsActivity.class);
            i.putExtra(WorldModReportsActivity.EXTRA_TYPE, SharedReport.TYPE_PROFILE);
            context.startActivity(i);
        }

        private void modOpenBanList() {
            Intent i = new Intent(context, WorldModBanListActivity.class);
            context.startActivity(i);
        }

        /**
         * Copies either the raw id or the id wrapped as @[id] for tags.
         */
        private void modShowId() {
            String id = profile.getID();

            new MaterialDialog.Builder(context)
                    .title("Profile ID")
                    .content(id)
                    .positiveText("Copy Raw")
                    .negativeText("Copy For Tag")
                    .onPositive((dialog, which) -> Utils.putToClipboard(context, id))
                    .onNegative((dialog, which) -> Utils.putToClipboard(context, "@[" + id + "]"))
                    .show();
        }
    }

    public static class GroupHeaderVH extends RecyclerView.ViewHolder {
        private TextView txtTitle;
        private ImageView imgBg;

        public GroupHeaderVH(View itemView) {
            super(itemView);
            imgBg = itemView.findViewById(R.id.imgVsgBackground);
            txtTitle = itemView.findViewById(R.id.txtVsgTitle);
        }

        /**
         * Takes background and title from the query, which must not be null.
         */
        public void init(SharedQuery query) {
            imgBg.setBackground(query.getBackground());
            txtTitle.setText(query.getTitle());
        }
    }

    public ImageView getHeaderCover() {
        return headerCover;
    }

    public ImageView getHeaderDp() {
        return headerDp;
    }

    /**
     * Does nothing before a profile header exists or when the state is unchanged. Entering saves
     * the current bio and color for applyHeaderEditChanges to compare, enables the bio field and
     * makes the picture and cover open the gallery, false for the picture and true for the cover;
     * leaving removes the listeners and focus.
     */
    public void setHeaderEditMode(boolean state, WorldProfileActivity wpa) {
        if(headerDp == null || headerCover == null || headerBio == null || headerEditMode == state)
            return;

        headerEditMode = state;
        headerBio.setEnabled(state);

        if(state) {
            tmpOldBio = profile.bio;
            tmpOldColor = profile.getColor();
            headerBio.requestFocus();
            headerDp.setOnClickListener(view -> wpa.openGallery(false));
            headerCover.setOnClickListener(view -> wpa.openGallery(true));
        }
        else {
            headerDp.setOnClickListener(null);
            headerCover.setOnClickListener(null);
            headerBio.clearFocus();
        }
    }

    /**
     * Only acts in edit mode with a signed-in user. Each change starts one operation and raises
     * syncMax; every success raises syncProg, and when the two meet the bio and color are applied
     * locally, pictures are marked for reload, the overlay hides, edit mode ends and the list
     * redraws. A new bio plus a new picture give syncMax 2, and the second success finishes.
     */
    public void applyHeaderEditChanges(WorldOverlayView wov, WorldProfileActivity wpa, int color) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(!headerEditMode || user == null)
            return;

        String uid = user.getUid();
        // Prefixed below into profilepics/<uid>.jpg and coverpics/<uid>.jpg.
        String imgName = "pics/" + uid + ".jpg";
        String bio = headerBio.getText().toString();

        syncProg = 0;
        syncMax = 0;

        OnSuccessListener<UploadTask.TaskSnapshot> onSuccess = taskSnapshot -> {
            if(syncProg >= 0) {
                syncProg++;
                if(syncProg == syncMax) {
                    syncProg = -1;
                    syncMax = -1;

                    reloadPics = true;
                    profile.bio = bio;

                    accentColor = color;
                    profile.color = color;

                    wov.show(false);
                    wpa.setEditMode(false);
                    notifyDataSetChanged();
                }
            }
        };

        // Any failure shows the overlay with the text from WorldFragment.getExceptionDesc.
        OnFailureListener onFailure = e -> wov.show(true, WorldFragment.getExceptionDesc(context, e));

        // The profile function runs only when the bio text or color differs from the values saved
        // on entering edit mode; its three callbacks feed the shared success and failure
        // listeners.
        if(!tmpOldBio.equals(bio) || !(tmpOldColor == color)) {
            new SharedFunction("updateProfile", bio, color).execute(
                    resultObj -> onSuccess.onSuccess(null),
                    e -> onFailure.onFailure(new Exception(e.getMessage())),
                    message -> onFailure.onFailure(new Exception(message))
            );

            syncMax++;
        }

        // A picked picture is compressed as JPEG at quality 95, the cover below at 92, and
        // uploaded as bytes.
        if(tmpBmpDp != null) {
            StorageReference refProfilePic = WorldFragment.getStorageRef("profile" + imgName);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            tmpBmpDp.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] dpData = stream.toByteArray();

            refProfilePic.putBytes(dpData)
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener(onFailure);

            syncMax++;
        }

        if(tmpBmpCover != null) {
            StorageReference refCover = WorldFragment.getStorageRef("cover" + imgName);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            tmpBmpCover.compress(Bitmap.CompressFormat.JPEG, 92, stream);
            byte[] coverData = stream.toByteArray();

            refCover.putBytes(coverData)
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener(onFailure);

            syncMax++;
        }

        // With nothing to send, edit mode ends at once without a redraw; otherwise the overlay
        // stays shown while the operations run.
        if(syncMax == 0) {
            syncProg = -1;
            syncMax = -1;
            wov.show(false);
            wpa.setEditMode(false);
        }
        else
            wov.show(true);
    }

    public SharedQuery getQuery() {
        return query;
    }

    public void setQuery(SharedQuery query) {
        this.query = query;
    }

    public int getAccentColor() {
        return accentColor;
    }

    /**
     * Redraws every row, since binds use the accent for ad buttons and the installed-story icon.
     */
    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        notifyDataSetChanged();
    }
}
