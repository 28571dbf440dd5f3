/*
 * Forwards every print-adapter step to a wrapped adapter, and resolves a pending call when
 * printing finishes.
 */
package app.license;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PrintAdapterWrapper extends PrintDocumentAdapter {

    public PrintAdapterWrapper(PrintDocumentAdapter delegate, AtomicBoolean finished, PluginCall call) {
        this.delegate = delegate;
        this.finished = finished;
        this.call = call;
    }

    public final AtomicBoolean finished;

    public final PluginCall call;

    @Override 
    public final void onLayout(PrintAttributes old, PrintAttributes nw, CancellationSignal cancelSignal, PrintDocumentAdapter.LayoutResultCallback layoutCallback, Bundle metadata) {
        this.delegate.onLayout(old, nw, cancelSignal, layoutCallback, metadata);
    }

    @Override 
    public final void onStart() {
        this.delegate.onStart();
    }

    @Override 
    public final void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancelSignal, PrintDocumentAdapter.WriteResultCallback writeCallback) {
        this.delegate.onWrite(pageRanges, destination, cancelSignal, writeCallback);
    }

    @Override 
    public final void onFinish() {
        // The wrapped adapter finishes first, so the call is resolved only after its cleanup has
        // run.
        this.delegate.onFinish();
        // Notify the call only once
        if (this.finished.compareAndSet(false, true)) {
            this.call.resolve();
        }
    }

    public final PrintDocumentAdapter delegate;
}
