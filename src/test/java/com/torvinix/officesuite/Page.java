/*
 * A test builds a Page from the launch intent, may set device to script the system screens, and
 * then calls plug-in methods by name. events collects every bridge event as "name data" across
 * calls until a caller clears it. call is synchronous for the test: it pumps the main looper,
 * answers any activity started for a result through device, and polls until the call's callback
 * fires or ten seconds pass.
 */
package com.torvinix.officesuite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the web page of the app under Robolectric: starts MainActivity, sends each call through its
 * bridge as the page would, waits until the call settles and keeps the plug-in's events. The device
 * answers each system screen that a call opens (by default the user goes back).
 */
final class Page {

    final ActivityController<MainActivity> app;
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * By default every screen is left with RESULT_CANCELED and no data.
     */
    Function<Intent, ActivityResult> device = screen -> new ActivityResult(android.app.Activity.RESULT_CANCELED, null);

    /** The device's shared storage is the folder dir. */
    static void sharedStorage(Path dir) {
        // Both the storage root and the list of external dirs point to dir, so code that asks in
        // either way sees the same folder.
        ShadowEnvironment.setExternalStorageDirectory(dir);
        ShadowEnvironment.addExternalDir(dir.toString());
    }

    /** The app-op mode of the app's all-files access. */
    static void allFilesAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // The mode is set for this process's uid and the app's package; MODE_ALLOWED grants access
        // and MODE_ERRORED refuses it.
        shadowOf(context.getSystemService(AppOpsManager.class))
            .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), mode);
    }

    Page(Intent launch) {
        // setup() runs the activity through create, start and resume, so the bridge exists before
        // the listener is attached.
        app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        app.get().getBridge().setEventListener((name, data) -> events.add(name + " " + data));
    }

    /** The call's result as JSON, or "rejected: " and the message. */
    String call(String method, String data) throws JSONException, InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        // The callback stores the JSON result, or the error with "rejected: " in front, and that
        // stored value is what ends the wait.
        app.get().getBridge().callPluginMethod("OmNative", method, new PluginCall(new JSObject(data),
            (result, error) -> outcome.set(error == null ? result.toString() : "rejected: " + error)));
        // The loop waits at most 10000 ms, and a call that never settles returns null.
        for (long end = System.currentTimeMillis() + 10000; outcome.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult screen = shadowOf(app.get()).getNextStartedActivityForResult();
            // A screen started for a result would otherwise stay open forever. Its answer is fed
            // back to the activity so the plug-in's result callback can run.
            if (screen != null) {
                ActivityResult answer = device.apply(screen.intent);
                shadowOf(app.get()).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
            }
            if (outcome.get() == null) Thread.sleep(5);
        }
        // One more idle makes sure events posted as the call settled are in events before the
        // result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.get();
    }
}
