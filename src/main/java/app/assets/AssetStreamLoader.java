package app.assets;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.activity.DispatchTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Executor;

public final class AssetStreamLoader {

    public AssetEntry[] entries;

    public byte[] outputData;

    public boolean completed = false;

    public final File baseDir;

    public final String basePath;

    public AssetStreamLoader(AssetManager assetManager, Executor executor, AssetConfig assetConfig, String basePath, File baseDir) {
        this.executor = executor;
        this.listener = assetConfig;
        this.basePath = basePath;
        this.baseDir = baseDir;
        // Key chosen by API level; none below 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.key = KeyProvider.KEY_API_31;
        } else {
            // Inside this branch SDK_INT is below S, so the "> R" test never matches. API 24 and
            // 25 share one key, and API 28 to 30 share another.
            this.key = Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ? KeyProvider.KEY_API_24 : Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? KeyProvider.KEY_API_26 : Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 ? KeyProvider.KEY_API_27 : (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT > Build.VERSION_CODES.R) ? null : KeyProvider.KEY_API_28;
        }
    }

    
    public final Executor executor;
    public final AssetConfig listener;
    public final byte[] key;
    /**
     * Returns null rather than throwing when the asset is missing or compressed, so callers must
     * check for null. Other IOExceptions still propagate.
     */
    public final FileInputStream openAssetStream(android.content.res.AssetManager assets, String path) throws java.io.IOException {
        try {
            android.content.res.AssetFileDescriptor afd = assets.openFd(path);
            return afd.createInputStream();
        } catch (java.io.FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) {
                // Compressed assets cannot be opened as file descriptors
                listener.onCompressedAsset();
            }
            return null;
        }
    }
    /**
     * The DispatchTask runs on the executor given to the constructor, not necessarily on the calling
     * thread.
     */
    public final void dispatch(int what, java.io.Serializable value) {
        DispatchTask task = new DispatchTask(what, 2, this, value);
        executor.execute(task);
    }
}
