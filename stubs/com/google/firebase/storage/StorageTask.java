// Stand-in for Firebase Storage's StorageTask: a transfer that moves one chunk per turn of the main
// thread, tells its progress listeners after each, and can be cancelled. Its result goes through
// the real Task API (a TaskCompletionSource whose task this one passes every call on to).
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs a transfer as a chain of main-thread posts. Each post moves one chunk through step(), tells
 * the progress listeners whose Activity is not destroyed, and then either posts again or calls
 * finish() and sets the result. A failing step or cancel() also calls finish(), and every Task
 * method is passed on to the inner TaskCompletionSource's task.
 */
public abstract class StorageTask<S extends StorageTask.SnapshotBase> extends Task<S> {
    static final int CHUNK = 64 * 1024;

    /** What a transfer has done so far. */
    public static class SnapshotBase {
        private final StorageReference storage;
        private final long bytesTransferred, totalByteCount;

        SnapshotBase(StorageReference storage, long bytesTransferred, long totalByteCount) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    final StorageReference ref;
    long transferred, total;
    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>(cancellation.getToken());
    private final Task<S> task = source.getTask();
    private final List<OnProgressListener<? super S>> progressListeners = new ArrayList<>();
    private final List<Activity> progressActivities = new ArrayList<>();

    StorageTask(StorageReference ref, long total) {
        this.ref = ref;
        this.total = total;
    }

    abstract S snapshot();

    /** Moves one chunk; returns false when the transfer is over (done or failed). */
    abstract boolean step() throws Exception;

    /** Frees what the transfer holds, once it is over. */
    void finish() {
    }

    <T extends StorageTask<S>> T start() {
        post();
        @SuppressWarnings("unchecked") T t = (T) this;
        return t;
    }

    private void post() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (task.isComplete()) return;
            boolean more;
            try {
                more = step();
            } catch (Exception e) {
                finish();
                // The step's own exception, such as an IOException from writing the file, reaches
                // failure listeners unwrapped, whereas Firebase wraps transfer failures in
                // StorageException.
                source.trySetException(e);
                return;
            }
            S snap = snapshot();
            for (int i = 0; i < progressListeners.size(); i++) {
                Activity a = progressActivities.get(i);
                if (a == null || !a.isDestroyed()) progressListeners.get(i).onProgress(snap);
            }
            if (more) post();
            else {
                finish();
                source.trySetResult(snap);
            }
        });
    }

    public S getSnapshot() {
        return snapshot();
    }

    public boolean cancel() {
        if (task.isComplete()) return false;
        cancellation.cancel();
        finish();
        return true;
    }

    public StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        return addOnProgressListener(null, listener);
    }

    public StorageTask<S> addOnProgressListener(Activity activity, OnProgressListener<? super S> listener) {
        progressListeners.add(listener);
        progressActivities.add(activity);
        return this;
    }

    // ---- Task, passed on to the TaskCompletionSource's task ----

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public S getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> S getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<S> addOnSuccessListener(OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Executor executor, OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Activity activity, OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCompleteListener(OnCompleteListener<S> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCompleteListener(Executor executor, OnCompleteListener<S> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCompleteListener(Activity activity, OnCompleteListener<S> listener) {
        task.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCanceledListener(OnCanceledListener listener) {
        task.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        task.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<S> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        task.addOnCanceledListener(activity, listener);
        return this;
    }
}
