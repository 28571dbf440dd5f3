/*
 * Checks OmNative's device-facing methods through Page: secure storage, printing, pinned
 * shortcuts, the install record and the signing-certificate check. setUp registers
 * AndroidKeyStoreProvider with java.security before any call and clears the static
 * LicenseVerifier.cachedResult and PrintSpooler.lastDocument, so a result cached by one test
 * cannot answer the next.
 */
package com.torvinix.officesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.file.Files;
import java.security.Security;

import app.license.LicenseVerifier;
import keystore.AndroidKeyStoreProvider;
import print.PrintSpooler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        LicenseVerifier.cachedResult = null;
        PrintSpooler.lastDocument = null;
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void secureStorageKeepsValuesEncrypted() throws Exception {
        assertEquals("{}", page.call("secureSet", "{\"key\":\"license\",\"value\":\"LIC-4711\"}"));
        assertEquals("{\"value\":\"LIC-4711\"}", page.call("secureGet", "{\"key\":\"license\"}"));
        // Reads the raw om_secure preference: the stored form must contain a colon and must not
        // contain the plain value.
        String stored = context.getSharedPreferences("om_secure", Context.MODE_PRIVATE).getString("license", "");
        assertTrue(stored.contains(":"));
        assertFalse(stored.contains("LIC-4711"));
        assertEquals("{}", page.call("secureRemove", "{\"key\":\"license\"}"));
        // After secureRemove the key gives {}, with no value field at all rather than a null one.
        assertEquals("{}", page.call("secureGet", "{\"key\":\"license\"}"));
    }

    @Test
    public void printResolvesOnceTheJobIsWritten() throws Exception {
        assertEquals("{}", page.call("print", "{\"name\":\"Letter\"}"));
        // The spooled document must begin with the PDF header.
        assertTrue(new String(Files.readAllBytes(PrintSpooler.lastDocument.toPath())).startsWith("%PDF-"));
    }

    @Test
    public void pinShortcutAsksToPinOnlyOnce() throws Exception {
        // The first call only reports. request:true then asks to pin and adds requested, and the
        // call after that finds the shortcut pinned, so the pin is asked for only once.
        assertEquals("{\"pinned\":false,\"supported\":true}", page.call("pinShortcut", "{}"));
        assertEquals("{\"pinned\":false,\"supported\":true,\"requested\":true}", page.call("pinShortcut", "{\"request\":true}"));
        assertEquals("{\"pinned\":true,\"supported\":true}", page.call("pinShortcut", "{\"request\":true}"));
    }

    @Test
    public void installSourceReportsTheInstallRecord() throws Exception {
        // Both the installing and the initiating package are set to com.android.vending; fromPlay
        // is true for that installer.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("{\"installer\":\"com.android.vending\",\"fromPlay\":true,\"versionName\":\"1.0\",\"versionCode\":1}",
            page.call("installSource", "{}"));
    }

    @Test
    public void integrityIsNotGenuineWithoutTheAppsCertificate() throws Exception {
        // Without signing info there is no certificate, so cert is empty and genuine is false.
        assertEquals("{\"genuine\":false,\"cert\":\"\"}", page.call("integrity", "{}"));
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        shadowOf(context.getPackageManager()).installPackage(info);
        // The cached result is cleared again; otherwise the first integrity answer would be
        // returned unchanged after the signature changed.
        LicenseVerifier.cachedResult = null;
        // cert is now the hex string derived from the installed signature; genuine stays false for
        // this certificate.
        assertEquals("{\"genuine\":false,\"cert\":\"039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81\"}",
            page.call("integrity", "{}"));
        // verifyAssets also fails with this certificate.
        assertFalse(LicenseVerifier.verifyAssets(context));
    }
}
