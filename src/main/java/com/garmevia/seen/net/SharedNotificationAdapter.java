/*
 * Shows the signed-in user's shared notifications as rows, one per SharedNotification. Each row's
 * title, text and icon come from a Bundle that loads asynchronously for that notification. The
 * adapter owns two collections: the ordered notification list, which drives positions, and a map
 * of loaded bundles keyed by notification uid, filled by callbacks that add starts. Binding a row
 * marks its notification as read and draws its bundle if one has arrived; a bundle that arrives
 * later refreshes its row by position. Tapping a row opens the notification's own intent, and the
 * delete icon removes the row and its database entry through remove.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Static holder, so it is handed the adapter to reach remove; notif is the notification bound
     * last and is null until the first bind.
     */
    public static class NotificationVH extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private Context context;
        private ImageView imgIcon, imgDel;
        private TextView txtTitle, txtContent;
        private SharedNotification notif;

        public NotificationVH(SharedNotificationAdapter adapter, View v)
        {
            super(v);
            context = v.getContext();
            imgIcon = v.findViewById(R.id.imgVsn);
            imgDel = v.findViewById(R.id.imgDelVsn);
            txtTitle = v.findViewById(R.id.txtVsnTitle);
            txtContent = v.findViewById(R.id.txtVsnContent);

            v.setOnClickListener(this);

            imgDel.setColorFilter(context.getResources().getColor(R.color.app_gray));
            // Removes by uid rather than by this holder's position, so the right entry goes even
            // after the list has shifted.
            imgDel.setOnClickListener(l -> {
                if (notif != null)
                    adapter.remove(notif.uid);
            });
        }

        @Override
        public void onClick(View v)
        {
            if (notif != null)
            {
                Intent intent = notif.getIntent(context);
                context.startActivity(intent);
            }
        }

        /**
         * Binding alone marks the notification read, so a row scrolled into view counts as seen
         * without a tap; notifications already read are skipped.
         */
        public void setNotification (SharedNotification notif)
        {
            this.notif = notif;
            if (!notif.read)
                notif.markAsRead();
        }

        public void setBundle (SharedNotification.Bundle bundle)
        {
            // The bundle arrives asynchronously; until then the row is blank rather than showing
            // what the recycled holder last showed.
            if (bundle != null)
            {
                txtTitle.setText(bundle.getTitle());
                txtContent.setText(bundle.getContent());
                imgIcon.setImageBitmap(bundle.getIcon());
            }
            else
            {
                txtTitle.setText("");
                txtContent.setText("");
                imgIcon.setImageBitmap(null);
            }
        }
    }

    private Context context;
    private List<SharedNotification> notifs;
    private Map<String, SharedNotification.Bundle> bundles;

    public SharedNotificationAdapter (Context context)
    {
        this.context = context;

        notifs = new ArrayList<>();
        bundles = new HashMap<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_shared_notification, parent, false);
        return new NotificationVH(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if (!(holder instanceof NotificationVH)) return;
        NotificationVH vh = (NotificationVH) holder;
        SharedNotification notif = notifs.get(position);
        vh.setNotification(notif);
        // Null when the bundle is still loading; setBundle then blanks the row.
        vh.setBundle(bundles.get(notif.uid));
    }

    @Override
    public int getItemCount()
    {
        return notifs.size();
    }

    /**
     * Appends at the end and starts one bundle fetch per notification; each row stays blank until
     * its fetch succeeds. Example: with 5 rows held and 3 passed in, positions 5 to 7 are
     * inserted.
     */
    public void add(SharedNotification... notifs)
    {
        int start = this.notifs.size();

        for (SharedNotification newNotif : notifs)
        {
            this.notifs.add(newNotif);

            newNotif.tryGetBundle(context, true, new SharedNotification.BundleListener()
            {
                @Override
                public void onSuccess(SharedNotification.Bundle bundle)
                {
                    bundles.put(newNotif.uid, bundle);
                    // Looked up now, since rows removed meanwhile shift this item's position;
                    // -1 when it was removed itself.
                    int i = SharedNotificationAdapter.this.notifs.indexOf(newNotif);
                    if (i >= 0)
                        notifyItemChanged(i);
                }
            });
        }

        // Announced as one range after the loop, using the count of notifications passed in.
        notifyItemRangeInserted(start, notifs.length);
    }

    /**
     * Finds the first row whose uid matches; an unknown uid changes nothing and deletes nothing
     * from the database.
     */
    public void remove (String notifUid)
    {
        int i = -1;
        for (int j = 0; j < notifs.size(); j++)
            if (notifs.get(j).uid.equals(notifUid)) { i = j; break; }

        if (i >= 0)
        {
            notifs.remove(i);
            notifyItemRemoved(i);

            // Deletes the entry at notifications/<current user uid>/<notifUid>; a signed-in user
            // is required, since getCurrentUser is dereferenced directly.
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            WorldFragment.getDatabaseRef("notifications").child(uid).child(notifUid).removeValue();
        }
    }

    /**
     * The id is simply the position.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }
}
