/*
 * Checks AssetStreamLoader under Robolectric: which KeyProvider key its constructor picks for a
 * given SDK_INT, that openAssetStream gives null for a missing asset without telling the listener,
 * and that dispatch only queues work. The executor is queued::add, so tasks pile up in queued
 * until a test runs them, and the listener records every callback in told as text.
 */
package app.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssetStreamLoaderTest {

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    private final List<Runnable> queued = new ArrayList<>();
    private final List<String> told = new ArrayList<>();
    private final AssetConfig listener = new AssetConfig() {
        @Override
        public void onCompressedAsset() {
            told.add("compressed");
        }

        @Override
        public void onDispatch(int what, Serializable value) {
            told.add(what + "=" + value);
        }
    };

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that keyAt overwrites, so resetting it after each test keeps
        // one test's level from leaking into the next.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private byte[] keyAt(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // The key is read right after construction, so the constructor is what chooses it from the
        // SDK_INT just set.
        return new AssetStreamLoader(assets, queued::add, listener, "profile", null).key;
    }

    @Test
    public void theKeyIsChosenByApiLevel() {
        assertSame(KeyProvider.KEY_API_31, keyAt(35));
        assertSame(KeyProvider.KEY_API_24, keyAt(24));
        // A level between two named keys takes the highest key not above it: 25 gives the 24 key,
        // 30 gives the 28 key and 35 gives the 31 key. Below 24 there is no key.
        assertSame(KeyProvider.KEY_API_24, keyAt(25));
        assertSame(KeyProvider.KEY_API_26, keyAt(26));
        assertSame(KeyProvider.KEY_API_27, keyAt(27));
        assertSame(KeyProvider.KEY_API_28, keyAt(28));
        assertSame(KeyProvider.KEY_API_28, keyAt(30));
        assertNull(keyAt(23));
    }

    @Test
    public void aMissingAssetGivesNoStream() throws Exception {
        assertNull(new AssetStreamLoader(assets, queued::add, listener, "profile", null).openAssetStream(assets, "profile/missing.prof"));
        // A missing asset does not trigger onCompressedAsset, so told stays empty.
        assertEquals(List.of(), told);
    }

    @Test
    public void dispatchTellsTheListenerWhenTheExecutorRunsIt() {
        new AssetStreamLoader(assets, queued::add, listener, "profile", null).dispatch(7, "done");
        // Nothing reaches the listener until the queued DispatchTask runs. Running it gives what 7
        // and value done, which the listener records as 7=done.
        assertEquals(List.of(), told);
        queued.get(0).run();
        assertEquals(List.of("7=done"), told);
    }
}
