/*
 * Shows moderation reports in a list and resolves each row's sender and subject names on demand.
 * Rows bind from the reports list, and names come from two caches filled by single database reads.
 * Queued id lists keep one read in flight per id, and each completed read refreshes the whole list
 * so rows pick up the name. Tapping a row opens a dialog to open the subject, open the sender's
 * profile, or delete the report from the database and the list.
 */
package com.garmevia.seen.net;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedReportAdapter extends RecyclerView.Adapter<SharedReportAdapter.SharedReportVH> {
    private List<SharedReport> reports;
    private Map<String, String> senderNames, subjNames;
    private List<String> queuedSenderNames, queuedSubjNames;
    private Context context;
    /**
     * Reference time that each row's report time is measured against by
     * WorldFragment.compareTimestamps.
     */
    private long timestamp;

    public SharedReportAdapter(long timestamp) {
        this.reports = new ArrayList<>();
        this.senderNames = new HashMap<>();
        this.subjNames = new HashMap<>();
        this.queuedSenderNames = new ArrayList<>();
        this.queuedSubjNames = new ArrayList<>();
        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public SharedReportVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The first parent's context is kept and reused for inflation and for toasts in later
        // callbacks.
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_shared_report, parent, false);
        SharedReportVH viewHolder = new SharedReportVH(view);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        // Side and top margins are fixed per holder, but the bottom margin is set on each bind
        // because it depends on position.
        int margin = Utils.toPxInt(8f);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SharedReportVH holder, int position) {
        SharedReport report = reports.get(position);
        String senderUid = report.getSender();
        String subjId = report.getSubjId();
        // Either lookup may be null, because the name is not loaded yet or because a fetch stored
        // null.
        String senderName = senderNames.get(senderUid);
        String subjName = subjNames.get(subjId);

        holder.setReport(report);

        // A name not cached and not queued is queued and fetched once; queued ids skip the fetch.
        if (senderName != null)
            holder.setSenderName(senderName);
        else if (!queuedSenderNames.contains(senderUid)) {
            queuedSenderNames.add(senderUid);
            report.getSenderNameRef().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dSnap) {
                    senderNames.put(senderUid, dSnap.getValue(String.class));
                    // Refreshes all rows so the row for this sender rebinds and hits the cache.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError dbError) {
                    Utils.toast(context, "ERR SRA 70: " + dbError.getMessage(), true);
                    // Removing the id from the queue lets the next bind of this sender retry the
                    // read.
                    queuedSenderNames.remove(senderUid);
                }
            });
        }

        if (subjName != null)
            holder.setSubjectName(subjName);
        else if (!queuedSubjNames.contains(subjId)) {
            queuedSubjNames.add(subjId);
            // getSubjectNameRef returns null for an unknown report type, so this call expects a
            // story or profile report.
            report.getSubjectNameRef().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dSnap) {
                    // A missing title or username is stored as null; the id stays queued, so it
                    // is not fetched again.
                    subjNames.put(subjId, dSnap.getValue(String.class));
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError dbError) {
                    Utils.toast(context, "ERR SRA 86: " + dbError.getMessage(), true);
                    queuedSubjNames.remove(subjId);
                }
            });
        }

        ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams())
                .bottomMargin = position + 1 == getItemCount() ? Utils.toPxInt(8f) : 0;
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }
    
    /**
     * Appends a batch after the current rows and announces only the inserted range. Example: 5
     * rows plus a list of 3 notifies positions 5 to 7.
     */
    public void add(List<SharedReport> list) {
        int index = reports.size();
        reports.addAll(list);
        notifyItemRangeInserted(index, list.size());
    }

    public class SharedReportVH extends RecyclerView.ViewHolder {
        private TextView txtSubject, txtTime, txtCategory, txtSender, txtMessage;
        /**
         * The report bound to this holder, which the click handlers read.
         */
        private SharedReport report;

        public SharedReportVH(View itemView) {
            super(itemView);

            txtSubject = itemView.findViewById(R.id.txtVsrSubject);
            txtTime = itemView.findViewById(R.id.txtVsrTime);
            txtCategory = itemView.findViewById(R.id.txtVsrCategory);
            txtSender = itemView.findViewById(R.id.txtVsrSender);
            txtMessage = itemView.findViewById(R.id.txtVsrMessage);

            // Clicks go through a method reference, so the handler reads whichever report is bound
            // at tap time.
            itemView.setOnClickListener(this::onClick);
        }

        public void setReport(SharedReport report) {
            this.report = report;

            String category = report.getCategoryTitle(itemView.getContext());

            txtCategory.setText("Reported for: " + category);
            txtMessage.setText(report.getMessage());
            txtTime.setText(WorldFragment.compareTimestamps(timestamp, report.getTimestamp()));
        }

        public void setSubjectName(String subjectName) {
            txtSubject.setText(subjectName);
        }

        public void setSenderName(String senderName) {
            txtSender.setText("Sent by: " + senderName);
        }

        private void onClick(View view) {
            Context context = view.getContext();
            // The dialog body combines the category's long description with the sender's message.
            String message = report.getCategoryDesc(context) + "\n\n" + "User message: " + report.getMessage();

            new MaterialDialog.Builder(context)
                    .content(message)
                    .positiveText("Open Subject")
                    .neutralText("Go to Sender")
                    .negativeText("Delete Report")
                    .onPositive((materialDialog, dialogAction) -> report.openSubjectActivity(itemView.getContext()))
                    .onNeutral((materialDialog, dialogAction) -> {
                        Intent intent = new Intent(context, WorldProfileActivity.class);
                        intent.putExtra("idprofile", report.getSender());
                        context.startActivity(intent);
                    })
                    .onNegative((materialDialog, dialogAction) -> delete())
                    .show();
        }

        private void delete() {
            Context context = itemView.getContext();
            Dialog dialog = new MaterialDialog.Builder(context)
                    .content("Deleting report...")
                    .progress(true, 0)
                    .show();

            // The list entry is looked up again by identity when the delete succeeds, because
            // positions may have shifted while the removal ran; SharedReport does not override
            // equals.
            report
                    .getDatabaseRef()
                    .removeValue()
                    .addOnSuccessListener(aVoid -> {
                        int index = reports.indexOf(report);

                        // If the report is no longer in the list, nothing is removed and a toast
                        // reports it.
                        if (index >= 0) {
                            reports.remove(index);
                            notifyItemRemoved(index);
                        } else {
                            Utils.toast(context, "Delete failed: index is -1", true);
                        }

                        // The progress dialog is dismissed on both success and failure.
                        dialog.dismiss();
                    })
                    .addOnFailureListener(e -> {
                        Utils.toast(context, "Delete failed: " + e.getMessage(), true);
                        dialog.dismiss();
                    });
        }
    }
}
