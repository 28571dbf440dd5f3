/*
 * Wraps one dispatch so the loader's executor can deliver it later: run hands what and value to
 * the loader's listener through onDispatch, on whatever thread runs the task, so nothing reaches
 * the listener before that.
 */
package androidx.activity;

import app.assets.AssetStreamLoader;

import java.io.Serializable;

/**
 * The task that AssetStreamLoader.dispatch hands to its executor: it gives (what, value) to the
 * loader's listener on the thread that runs it.
 */
public final class DispatchTask implements Runnable {

    public final int what;
    public final int kind;
    public final AssetStreamLoader loader;
    public final Serializable value;

    public DispatchTask(int what, int kind, AssetStreamLoader loader, Serializable value) {
        this.what = what;
        this.kind = kind;
        this.loader = loader;
        this.value = value;
    }

    @Override
    public void run() {
        // The listener is read from the loader when the task runs, not when it is built.
        loader.listener.onDispatch(what, value);
    }
}
