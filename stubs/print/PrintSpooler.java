// Stand-in for the device's print spooler, which Robolectric lacks: a Robolectric shadow of
// PrintManager (registered in robolectric.properties) that runs a print job's adapter through
// start, layout, write and finish, writing the document to a file of its own.
package print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {

    // the document of the last print job
    public static File lastDocument;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // Runs the adapter at once on the caller's thread and returns null, while PrintManager
        // hands the job to the system print UI and returns its PrintJob. A failed layout or write
        // here only calls onFinish.
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(printJobName, adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
            }
        }, new Bundle());
        return null;
    }

    private static void write(String printJobName, PrintDocumentAdapter adapter) {
        try {
            File document = File.createTempFile("print-", ".pdf");
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(document,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        lastDocument = document;
                        adapter.onFinish();
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        adapter.onFinish();
                    }
                });
        } catch (IOException e) {
            adapter.onFinish();
        }
    }
}
