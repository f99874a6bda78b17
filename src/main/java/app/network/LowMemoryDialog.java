/*
 * Runnable that HttpClient posts to the UI thread when heap use is near the limit; it shows an
 * alert with the used, maximum and remaining memory, and its OK button restarts the app through
 * SessionManager.
 */
package app.network;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.support.SessionManager;
import app.support.StringUtils;

public class LowMemoryDialog  implements Runnable{

    public final BaseActivity activity;
    public final long usedMemory;
    public final long maxMemory;
    public final long availableMemory;

    /**
     * The HttpClient argument is not stored; the three sizes arrive already converted to MB.
     */
    public LowMemoryDialog(HttpClient httpClient, BaseActivity activity, long usedMemory, long maxMemory, long availableMemory) {
        this.activity = activity;
        this.usedMemory = usedMemory;
        this.maxMemory = maxMemory;
        this.availableMemory = availableMemory;
    }

    @Override
    public void run() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        alertDialog.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionManager.restartApp(activity);
                dialog.dismiss();
            }
        });
        alertDialog.setTitle(StringUtils.getString(activity, R.string.app_no_memory_title));

        // Builds a message such as "Used:249 MB , Max:256 MB , Available:7 MB " from the stored
        // values.
        StringBuilder log = new StringBuilder();
        log.append("Used:");
        log.append(usedMemory);
        log.append(" MB");
        log.append(" , ");
        log.append("Max:");
        log.append(maxMemory);
        log.append(" MB");
        log.append(" , ");
        log.append("Available:");
        log.append(availableMemory);
        log.append(" MB");
        log.append(" ");

        alertDialog.setMessage(log.toString());
        alertDialog.create().show();
    }
}
