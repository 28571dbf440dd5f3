/*
 * Checks how OmNative hands files to the web page. Files that are shared or opened into the app,
 * picked in the document picker or opened by path are copied into the cache directory and
 * described by name, mime and a cache-relative path, which copied() reads back. setUp points the
 * device's shared storage at a fresh temporary folder, and file() writes test documents there with
 * chosen modification times. Documents is a content provider that the share test registers under
 * the authority documents.
 */
package com.torvinix.officesuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation.ActivityResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File storage;

    // a document provider that names its documents
    public static class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Report " + uri.getLastPathSegment() + ".txt"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        storage = folders.newFolder("storage");
        Page.sharedStorage(storage.toPath());
    }

    private File file(String path, String text, long modified) throws Exception {
        File f = new File(storage, path);
        // The parent folders are created so that nested paths such as Documents/letter.txt can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        // modified is in milliseconds; scanDocuments reports it unchanged and sorts by it.
        f.setLastModified(modified);
        return f;
    }

    private String copied(JSONObject result) throws Exception {
        // The path in a result is relative to the cache directory.
        return new String(Files.readAllBytes(new File(context.getCacheDir(), result.getString("path")).toPath()));
    }

    @Test
    public void getIntentFileGivesASharedFileOnce() throws Exception {
        Uri uri = Uri.parse("content://documents/17");
        Robolectric.setupContentProvider(Documents.class, "documents");
        // The content bytes come from the registered stream, while the provider only supplies the
        // name.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("shared".getBytes()));
        Page page = new Page(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri));
        JSONObject f = new JSONObject(page.call("getIntentFile", "{}"));
        assertEquals("Report 17.txt", f.getString("name"));
        assertEquals("text/plain", f.getString("mime"));
        assertEquals("shared", copied(f));
        // The share is used up by the first call, so a second getIntentFile gives {}.
        assertEquals("{}", page.call("getIntentFile", "{}"));
    }

    @Test
    public void aFileOpenedWhileRunningIsAnEvent() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        page.app.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file("notes.md", "# notes", 0)), "text/markdown"));
        // The intent arrives while the app is running, so the main looper is idled to let the
        // fileOpened event be posted before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.events.size());
        JSONObject f = new JSONObject(page.events.get(0).substring("fileOpened ".length()));
        assertEquals("notes.md", f.getString("name"));
        assertEquals("text/markdown", f.getString("mime"));
        assertEquals("# notes", copied(f));
    }

    @Test
    public void pickDocumentCopiesThePickedFile() throws Exception {
        Uri picked = Uri.fromFile(file("sheet.csv", "a,b", 0));
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // The device checks that the picker is ACTION_OPEN_DOCUMENT, filtered by the requested
        // mimes, and then answers with the picked file.
        page.device = screen -> {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, screen.getAction());
            assertArrayEquals(new String[]{"text/csv"}, screen.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            return new ActivityResult(Activity.RESULT_OK, new Intent().setData(picked));
        };
        JSONObject f = new JSONObject(page.call("pickDocument", "{\"mimes\":[\"text/csv\"]}"));
        assertEquals("sheet.csv", f.getString("name"));
        assertEquals("a,b", copied(f));
        // A cancelled picker resolves with {} rather than a rejection.
        page.device = screen -> new ActivityResult(Activity.RESULT_CANCELED, null);
        assertEquals("{}", page.call("pickDocument", "{}"));
    }

    @Test
    public void withoutAccessStorageIsClosedUntilTheSettingsGrantIt() throws Exception {
        file("Documents/letter.txt", "Dear", 0);
        Page.allFilesAccess(AppOpsManager.MODE_ERRORED);
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"granted\":false}", page.call("storageAccess", "{}"));
        // Without all-files access, scanDocuments rejects with NO_ACCESS, and openPath reports
        // even an existing file as not found.
        assertEquals("rejected: NO_ACCESS", page.call("scanDocuments", "{}"));
        assertEquals("rejected: File not found", page.call("openPath", "{\"path\":\"" + storage + "/Documents/letter.txt\"}"));
        // The settings screen grants access and then returns cancelled, so requestStorageAccess
        // must check the app-op again after the screen closes instead of relying on the result
        // code.
        page.device = screen -> {
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.getAction());
            assertEquals("package:com.torvinix.officesuite", screen.getDataString());
            Page.allFilesAccess(AppOpsManager.MODE_ALLOWED);
            return new ActivityResult(Activity.RESULT_CANCELED, null);
        };
        assertEquals("{\"granted\":true}", page.call("requestStorageAccess", "{}"));
        assertEquals("{\"granted\":true}", page.call("storageAccess", "{}"));
    }

    @Test
    public void openPathCopiesOnlyFilesInsideStorage() throws Exception {
        file("Documents/letter.txt", "Dear", 0);
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        JSONObject f = new JSONObject(page.call("openPath", "{\"path\":\"" + storage + "/Documents/letter.txt\"}"));
        assertEquals("letter.txt", f.getString("name"));
        assertEquals("Dear", copied(f));
        File outside = folders.newFile("outside.txt");
        // A file outside storage, a path that climbs out of storage with .., a folder and a
        // missing file all get the same rejection.
        for (String path : new String[]{outside.getPath(), storage + "/Documents/../../outside.txt", storage + "/Documents", storage + "/none.txt"}) {
            assertEquals(path, "rejected: File not found", page.call("openPath", "{\"path\":\"" + path + "\"}"));
        }
    }

    @Test
    public void scanDocumentsListsDocumentsNewestFirst() throws Exception {
        // Only three of these files are listed. Dot files, ~$ files, anything under the top-level
        // Android folder, empty files and non-document types such as jpg are skipped, while an
        // Android folder nested inside Documents is kept.
        file("Documents/old.docx", "old", 1000000);
        file("Download/new.pdf", "new!", 2000000);
        file("Documents/.hidden.txt", "x", 3000000);
        file("Documents/~$old.docx", "x", 3000000);
        file("Android/data/app.txt", "x", 3000000);
        file("Documents/Android/kept.csv", "x", 500000);
        file("Documents/empty.txt", "", 3000000);
        file("Pictures/photo.jpg", "x", 3000000);
        JSONArray files = new JSONObject(new Page(new Intent(Intent.ACTION_MAIN)).call("scanDocuments", "{}")).getJSONArray("files");
        // The list is sorted by modification time, newest first: 2000000, then 1000000, then
        // 500000.
        assertEquals(3, files.length());
        // folder is the top-level folder that holds the file, and size is its byte count (new! is
        // 4 bytes).
        assertEquals("{\"name\":\"new.pdf\",\"path\":\"" + storage + "/Download/new.pdf\",\"folder\":\"Download\",\"size\":4,\"modified\":2000000}",
            files.getJSONObject(0).toString().replace("\\/", "/"));
        assertEquals("old.docx", files.getJSONObject(1).getString("name"));
        assertEquals("kept.csv", files.getJSONObject(2).getString("name"));
    }
}
