// Stand-in for Firebase Storage's UploadTask: reads the data in chunks and stores it at the
// reference's path when all of it has been read.
package com.google.firebase.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(ref, bytesTransferred, totalByteCount);
        }
    }

    private final InputStream in;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    UploadTask(StorageReference ref, InputStream in, long total) {
        super(ref, total);
        this.in = in;
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(transferred, total);
    }

    @Override
    boolean step() throws IOException {
        byte[] buf = new byte[CHUNK];
        int n = in.read(buf);
        if (n > 0) {
            data.write(buf, 0, n);
            transferred += n;
            return true;
        }
        // Bytes are buffered in memory and stored in one put once the stream ends, unlike
        // Firebase, which sends them through a resumable upload session.
        ref.storage.put(ref.path, data.toByteArray());
        total = transferred;
        return false;
    }

    @Override
    void finish() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
