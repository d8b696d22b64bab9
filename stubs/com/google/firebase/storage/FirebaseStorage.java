// Stand-in for Firebase Storage: one bucket of objects in this process's memory, keyed by path
// (the bucket named in a gs:// URL only names it). Transfers run in chunks on the main thread and
// report their results through the real Task API. reset() empties it for tests.
package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseStorage {
    private static final String DEFAULT_BUCKET = "stand-in.appspot.com";
    private static FirebaseStorage instance;

    final Map<String, byte[]> objects = new HashMap<>();
    final List<FileDownloadTask> downloads = new ArrayList<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** Drops every stored object and cancels running downloads. For tests. */
    public static synchronized void reset() {
        if (instance != null)
            for (FileDownloadTask t : new ArrayList<>(instance.downloads)) t.cancel();
        instance = null;
    }

    public StorageReference getReference() {
        return new StorageReference(this, DEFAULT_BUCKET, "");
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() == 5)
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        String rest = url.substring(5);
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        return new StorageReference(this, bucket, "").child(slash < 0 ? "" : rest.substring(slash));
    }

    synchronized byte[] get(String path) {
        return objects.get(path);
    }

    synchronized void put(String path, byte[] data) {
        objects.put(path, data);
    }

    synchronized boolean remove(String path) {
        return objects.remove(path) != null;
    }
}
