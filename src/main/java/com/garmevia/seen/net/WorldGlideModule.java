package com.garmevia.seen.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Lets Glide load a StorageReference: the file's bytes are read from storage and decoded like any
 * other stream.
 */
public final class WorldGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(StorageReference.class, InputStream.class, new ModelLoaderFactory<StorageReference, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new StorageLoader();
            }

            @Override
            public void teardown() {}
        });
    }

    private static class StorageLoader implements ModelLoader<StorageReference, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull StorageReference ref, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(ref), new StorageFetcher(ref));
        }

        @Override
        public boolean handles(@NonNull StorageReference ref) {
            return true;
        }
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {
        private final StorageReference ref;

        StorageFetcher(StorageReference ref) {
            this.ref = ref;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            // The listener runs on whichever thread completes the read, so no thread waits for it.
            ref.getBytes(Long.MAX_VALUE).addOnCompleteListener(Runnable::run, task -> {
                if (task.isSuccessful())
                    callback.onDataReady(new ByteArrayInputStream(task.getResult()));
                else
                    callback.onLoadFailed(task.getException());
            });
        }

        @Override
        public void cleanup() {}

        @Override
        public void cancel() {}

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
