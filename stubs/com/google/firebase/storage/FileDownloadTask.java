// Stand-in for Firebase Storage's FileDownloadTask: writes the stored object to a file in chunks.
// While it runs, getActiveDownloadTasks() of its reference and of the references above lists it.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a stored object into a file one CHUNK per step; the first step loads it and opens the
 * file, and finish() unregisters and closes.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(ref, bytesTransferred, totalByteCount);
        }
    }

    private final File file;
    private byte[] data;
    private FileOutputStream out;

    FileDownloadTask(StorageReference ref, File file) {
        super(ref, -1);
        this.file = file;
        synchronized (ref.storage) {
            ref.storage.downloads.add(this);
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(transferred, total);
    }

    @Override
    boolean step() throws Exception {
        if (data == null) {
            data = ref.storage.get(ref.path);
            if (data == null) throw StorageReference.notFound();
            total = data.length;
            out = new FileOutputStream(file);
        }
        int n = (int) Math.min(CHUNK, total - transferred);
        out.write(data, (int) transferred, n);
        transferred += n;
        return transferred < total;
    }

    @Override
    void finish() {
        synchronized (ref.storage) {
            ref.storage.downloads.remove(this);
        }
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
    }
}
