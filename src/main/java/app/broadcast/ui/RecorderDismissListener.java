/*
 * Stops the recorder service's recording whenever the dialog is dismissed, whatever caused the
 * dismissal.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import com.mobile.eris.broadcast.BroadcastRecorderService;

public class RecorderDismissListener implements DialogInterface.OnDismissListener {
    public final BroadcastRecorderService service;

    /**
     * {@inheritDoc}
     *
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    public void onDismiss(DialogInterface dialog) {
        service.stopRecording();
    }

    public RecorderDismissListener(final BroadcastRecorderService service) {
        this.service = service;
    }
}
