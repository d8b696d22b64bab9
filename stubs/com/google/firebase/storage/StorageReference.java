// Stand-in for Firebase Storage's StorageReference: a path in the in-memory bucket. Equal paths
// make equal references (Glide keys its cache on them).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Names a path in the shared bucket; reads and deletes finish their Task at once, while uploads
 * and getFile start chunked transfers.
 */
public class StorageReference {
    final FirebaseStorage storage;
    private final String bucket;
    // Without leading or trailing slash; "" is the root
    final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return new StorageReference(storage, bucket, sb.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> tcs = new TaskCompletionSource<>();
        byte[] data = storage.get(path);
        if (data == null) tcs.setException(notFound());
        else if (data.length > maxDownloadSizeBytes)
            tcs.setException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        else tcs.setResult(data.clone());
        return tcs.getTask();
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, new ByteArrayInputStream(bytes), bytes.length).start();
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(this, stream, -1).start();
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile).start();
    }

    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> tcs = new TaskCompletionSource<>();
        byte[] data = storage.get(path);
        if (data == null) tcs.setException(notFound());
        else tcs.setResult(new StorageMetadata(data.length));
        return tcs.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        if (storage.remove(path)) tcs.setResult(null);
        else tcs.setException(notFound());
        return tcs.getTask();
    }

    /** The running downloads of this object or of any object below it. */
    public List<FileDownloadTask> getActiveDownloadTasks() {
        List<FileDownloadTask> list = new ArrayList<>();
        synchronized (storage) {
            for (FileDownloadTask t : storage.downloads) {
                String p = t.ref.path;
                if (path.isEmpty() || p.equals(path) || p.startsWith(path + "/")) list.add(t);
            }
        }
        return list;
    }

    /**
     * Firebase fails here with a StorageException coded object-not-found, while this stub gives a
     * plain Exception carrying only the message.
     */
    static Exception notFound() {
        return new Exception("Object does not exist at location.");
    }

    @Override
    public boolean equals(Object o) {
        // Only paths are compared, so equal paths in different buckets are equal here, whereas
        // Firebase also compares the bucket.
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
