/*
 * Runs a scripted session instead of asserting: each line of the calls file either changes the
 * simulated device or calls a plug-in method, and everything is printed to standard output. The
 * Page is created lazily at the first call or @open line, using the launch intent set by then, so
 * @launch only counts before that point, while the other device lines can come at any time.
 */
package com.torvinix.officesuite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;
import purchasing.BillingConnection;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (the Android host): MainActivity with the web page played by
 * Page. It reads the calls file named by -Dcalls, one call a line, "method {json}", and prints each
 * result, rejection and event. Lines that start with "@" play the device:
 * "@storage DIR" (shared storage), "@installer PACKAGE" (the install record), "@catalog FILE" (the
 * products in Google Play), "@launch FILE MIME" (the file the app is opened with, before the first
 * call), "@open FILE MIME" (a file opened while the app runs), "@pick FILE" or "@pick back" (the
 * answer to the document picker), "@access allow|deny" (all-files access now) and
 * "@settings allow|deny" (the answer on the all-files-access settings screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Context context = RuntimeEnvironment.getApplication();
    private String pick = "back";
    private String settings = "deny";

    private static void access(String answer) {
        // Any answer other than allow denies; for example, a misspelt answer gives MODE_ERRORED.
        Page.allFilesAccess("allow".equals(answer) ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Intent view(String fileAndMime) {
        // FILE and MIME are split on a space, so FILE must not contain one; a relative FILE is
        // resolved against the working directory.
        String[] words = fileAndMime.split(" ");
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(words[0]).getAbsoluteFile()), words[1]);
    }

    private ActivityResult answer(Intent screen) {
        // Any screen other than the document picker is taken as the all-files-access settings
        // screen: access is set from the @settings answer and the screen returns cancelled.
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(screen.getAction())) {
            access(settings);
        } else if (!"back".equals(pick)) {
            // A picked file is returned with RESULT_OK as a file Uri with an absolute path.
            return new ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
        }
        return new ActivityResult(Activity.RESULT_CANCELED, null);
    }

    @Test
    public void run() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        Intent launch = new Intent(Intent.ACTION_MAIN);
        Page page = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The line is split at the first space into the method and its JSON, and a line with
            // no JSON sends {}. Blank lines and lines starting with # are skipped before the line
            // is echoed.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "{}";
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line);
            if (words[0].equals("@storage")) {
                Page.sharedStorage(Paths.get(rest).toAbsolutePath());
            } else if (words[0].equals("@installer")) {
                shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), rest, rest);
            } else if (words[0].equals("@catalog")) {
                BillingConnection.catalog = new JSONArray(new String(Files.readAllBytes(Paths.get(rest))));
            } else if (words[0].equals("@launch")) {
                launch = view(rest);
            } else if (words[0].equals("@pick")) {
                pick = rest;
            } else if (words[0].equals("@access")) {
                access(rest);
            } else if (words[0].equals("@settings")) {
                settings = rest;
            } else {
                if (page == null) {
                    page = new Page(launch);
                    page.device = this::answer;
                }
                if (words[0].equals("@open")) {
                    page.app.newIntent(view(rest));
                    shadowOf(Looper.getMainLooper()).idle();
                } else {
                    System.out.println(page.call(words[0], rest));
                }
                // Events are printed and cleared after each line, so each batch belongs to the
                // line printed just above it.
                page.events.forEach(event -> System.out.println("event " + event));
                page.events.clear();
            }
        }
    }
}
