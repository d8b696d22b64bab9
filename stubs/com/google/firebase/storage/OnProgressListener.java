// Stand-in for Firebase Storage's OnProgressListener: told of each chunk a transfer moves.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
