// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory
// database; writes apply at once and raise the listeners' events.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        String[] parts = FirebaseDatabase.split(pathString);
        String[] p = new String[path.length + parts.length];
        System.arraycopy(path, 0, p, 0, path.length);
        System.arraycopy(parts, 0, p, path.length, parts.length);
        return new DatabaseReference(db, p);
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(PushKeys.next());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        return db.write(path, value);
    }

    public Task<Void> removeValue() {
        return db.write(path, null);
    }

    @Override
    public String toString() {
        return "https://stand-in.firebaseio.com/" + String.join("/", path);
    }

    /** Push keys: 8 characters of time, then 12 that count up, all in an alphabet that sorts. */
    static final class PushKeys {
        private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static long lastTime;
        private static final int[] last = new int[12];

        static synchronized String next() {
            long now = System.currentTimeMillis();
            if (now <= lastTime) {
                // Same (or an earlier) millisecond: count up the tail so the order still holds
                now = lastTime;
                int i = 11;
                while (i >= 0 && last[i] == 63) last[i--] = 0;
                if (i >= 0) last[i]++;
            } else {
                for (int i = 0; i < 12; i++) last[i] = (int) (Math.random() * 32);
            }
            lastTime = now;

            char[] key = new char[20];
            for (int i = 7; i >= 0; i--) {
                key[i] = CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            for (int i = 0; i < 12; i++) key[8 + i] = CHARS.charAt(last[i]);
            return new String(key);
        }
    }
}
