/*
 * Lists subscribed profiles by uid, fetching each profile the first time its row is bound and
 * caching it by uid for later binds. The uid list drives positions and the item count, while the
 * profile map holds only the profiles that have arrived. A row without a profile shows a loading
 * placeholder until the fetch callback stores the profile and refreshes that row. initialize must
 * supply the activity before any row is created, since inflation, profile clicks and the result
 * request all go through it. The unsubscribe icon calls a server function and removes the row only
 * on success; reset empties both collections.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.GlideUtils;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedProfileAdapter extends RecyclerView.Adapter<SharedProfileAdapter.ProfileVH>
{
    /**
     * Inner class, so it reads the adapter's uids and activity directly; the adapter passed in is
     * that same instance.
     */
    public class ProfileVH extends RecyclerView.ViewHolder
    {
        private SharedProfileLabelView txtAuthor;
        private TextView txtSubs;
        private ImageView imgDp, imgBtnUnsub;
        private SharedProfile profile;

        public ProfileVH(View view, SharedProfileAdapter adapter)
        {
            super(view);

            txtAuthor = view.findViewById(R.id.txtAuthorVsp);
            txtSubs = view.findViewById(R.id.txtSubsVsp);
            imgDp = view.findViewById(R.id.imgDpVsp);
            imgBtnUnsub = view.findViewById(R.id.imgUnsubVsp);

            // A fixed opaque grey, applied with SRC_IN so it tints only the icon's own pixels.
            int argb = 0xFF888888;

            imgBtnUnsub.setColorFilter(argb, PorterDuff.Mode.SRC_IN);

            // Calls the "subscribe" server function with the row's uid, known before its profile
            // has loaded, and the row is removed when the call succeeds.
            imgBtnUnsub.setOnClickListener(l -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                String uid = uids.get(position);
                new SharedFunction("subscribe", new Object[] { uid })
                    .execute().addOnSuccessListener((OnSuccessListener<Void>) aVoid -> {
                        // The uid taken at the tap, and its index at the reply, since the holder
                        // may have been rebound or detached and the list shifted during the call.
                        int i = adapter.remove(uid);
                        if (i >= 0)
                            adapter.notifyItemRemoved(i);
                    });
            });

            view.setOnClickListener(l -> {
                // Opens the profile only once it has loaded and has an id. The whole profile is
                // passed as a Serializable extra, and the activity is started for result with
                // REQ_CODE_RESET.
                if (profile != null && profile.getID() != null)
                {
                    Intent intent = new Intent(activity, WorldProfileActivity.class);
                    intent.putExtra("sharedprofile", profile);
                    activity.startActivityForResult(intent, WorldSubscriptionsActivity.REQ_CODE_RESET);
                }
            });
        }

        public void setProfile(SharedProfile profile)
        {
            // A null profile shows a loading placeholder and drops the previous profile and
            // picture of the holder.
            if (profile == null)
            {
                this.profile = null;
                txtAuthor.setText("Loading...");
                txtAuthor.setupBadge(null, 0);
                txtSubs.setText("");
                // Clearing cancels any picture load still pending for this view, so it cannot land
                // on a row that now shows another uid.
                if (GlideUtils.validate(itemView.getContext()))
                    GlideApp.with(itemView.getContext()).clear(imgDp);
                imgDp.setImageResource(R.drawable.default_dp_maker);
                return;
            }

            Context context = itemView.getContext();
            this.profile = profile;
            // Name and badge come from the profile label view; the picture comes from
            // profilepics/<uid>.jpg in storage, with the default image shown until it loads.
            txtAuthor.load(profile);
            txtSubs.setText("Subscribers: " + WorldFragment.simplifyInt(profile.subs));

            if (GlideUtils.validate(context))
                GlideApp.with(context).load(WorldFragment.getStorageRef("profilepics")
                        .child(profile.getID() + ".jpg"))
                        .placeholder(R.drawable.default_dp_maker)
                        .into(imgDp);
        }

        /**
         * Called on every bind, so margins and elevation are set again each time.
         */
        public void setLayoutParams(ViewGroup.LayoutParams lp)
        {
            itemView.setLayoutParams(lp);
            ViewCompat.setElevation(itemView, Utils.toPx(2));
        }
    }

    private WorldSubscriptionsActivity activity;
    private List<String> uids;
    private Map<String, SharedProfile> profiles;

    public SharedProfileAdapter()
    {
        uids = new ArrayList<>();
        profiles = new HashMap<>();
    }

    public void initialize(WorldSubscriptionsActivity activity)
    {
        this.activity = activity;
    }

    @NonNull
    @Override
    public SharedProfileAdapter.ProfileVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_shared_profile, parent, false);
        return new ProfileVH(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull SharedProfileAdapter.ProfileVH holder, int position)
    {
        String uid = uids.get(position);
        SharedProfile profile = this.profiles.get(uid);

        if (profile == null)
        {
            // A missing profile is fetched; until it arrives the holder shows the loading
            // placeholder. Binding the same row again before the fetch returns starts another fetch.
            holder.setProfile(null);
            new SharedProfileTask(uids.get(position), new SharedProfileTask.OnRetrieveProfileListener()
            {
                @Override
                public void onRetrieve(SharedProfile profile)
                {
                    // A fetched profile carries no uid because that field is excluded from the
                    // database, so it is set from the uid that was requested.
                    profile.setID(uid);
                    profiles.put(uid, profile);

                    // The holder may have been rebound or detached and the list shifted by now, so
                    // the uid's position is read at callback time, not taken from the holder.
                    final int i = uids.indexOf(uid);
                    if (i >= 0)
                        notifyItemChanged(i);
                }

                @Override
                public void onDownloadPicture(Bitmap dp) { }

                @Override
                public void onDatabaseError(DatabaseError databaseError) {}
            }).run(false);
        }
        else
            holder.setProfile(profile);

        // Each row gets a margin on its left, right and top, and only the last row also gets one
        // at the bottom, so the gap between rows is a single margin. Example: with 3 rows, only
        // position 2 gets a bottom margin.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams
                (RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        int margin = Utils.toPxInt(10);

        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.topMargin = margin;

        if (position + 1 == getItemCount())
            lp.bottomMargin = margin;

        holder.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() { return uids.size(); }

    /**
     * Appends the uids at the end and announces them as one inserted range; their profiles are
     * fetched later, at bind time.
     */
    public void add(String ... uids)
    {
        int i = this.uids.size();
        this.uids.addAll(Arrays.asList(uids));
        notifyItemRangeInserted(i, uids.length);
    }

    /**
     * Returns the index the uid had, or -1 if it was absent, and leaves the change notification to
     * the caller; the cached profile stays in the map.
     */
    public int remove(String uid)
    {
        int i = -1;

        for (int j = 0; j < uids.size(); j++)
            if (uids.get(j).equals(uid)) { i = j; break; }

        uids.remove(uid);

        return i;
    }

    /**
     * Also drops the cached profiles, so uids added again are fetched again.
     */
    public void reset()
    {
        uids.clear();
        profiles.clear();
        notifyDataSetChanged();
    }

    /**
     * Ids are positions.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }
}
