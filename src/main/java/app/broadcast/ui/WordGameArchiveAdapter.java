/*
 * List adapter for saved word-game entries, built from a map whose keys become the rows. Each row
 * shows a word. Tapping the word copies it and its mapped value into the two edit fields passed in
 * and dismisses the dialog field. Tapping the row's delete icon opens a confirmation whose OK
 * button hands the adapter and the word to WordRemoveDialogListener. The constructor does not set
 * dialog, so the caller must assign it before rows are tapped.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Map;

public class WordGameArchiveAdapter extends AdAwareBaseAdapter {

    public Map<String, String> values;
    public AppCompatEditText nameField;
    public AppCompatEditText valueField;
    public Dialog dialog;
    public LiveVideoBroadcastActivity activity2;
    public WordGameBroadcast callback;

    public WordGameArchiveAdapter(LiveVideoBroadcastActivity activity, WordGameBroadcast callback, AppCompatEditText nameField, AppCompatEditText valueField, Map<String, String> values) {
        // Row items are a new array of the map's keys, in the map's iteration order.
        super(SessionManager.getInstance().activity, values.keySet().toArray());
        this.values = values;
        this.activity2 = activity;
        this.nameField = nameField;
        this.valueField = valueField;
        this.callback = callback;
    }

    @Override
    public void addItems(Object[] items, boolean addToTop) {
        mergeItems(items, addToTop, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;        // to reference the child views for later actions
        try {
            // if it's not recycled, initialize some attributes
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.broadcast_wordgame_archive_item, null);
                holder = new ItemHolder();
                holder.deleteIcon = convertView.findViewById(R.id.broadcast_wordgame_archive_deleteicon);
                holder.label = convertView.findViewById(R.id.broadcast_wordgame_archive_textview);
                // store data in an object that is attached to the view for later reference
                convertView.setTag(holder);
            } else {
                // Recycled rows reuse the holder stored as the view's tag.
                holder = (ItemHolder) convertView.getTag();
            }

            // word is final so the click listeners below capture this row's word.
            final String word = (String) getItem(position);
            holder.label.setText(word);

            // Listeners are set on every bind, replacing those left from a recycled row's previous
            // word.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WordGameArchiveAdapter.this.onMenuDeleteIconClicked(word);
                }
            });

            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        nameField.setText(word);
                        // values.get returns null for a word missing from the map, and
                        // setText(null) leaves the value field empty.
                        valueField.setText(values.get(word));
                        // If dialog is still null, the exception is caught and reported after both
                        // fields have been filled.
                        dialog.dismiss();
                    } catch (Exception ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }
            });
        } catch (Throwable e) {
            // Any failure while binding is reported, and the view is still returned; it can be
            // null if inflation failed.
            CrashReporter.instance.report(e, true);
        }

        return convertView;
    }

    /**
     * <h1>onMenuDeleteIconClicked</h1>
     * <p>
     * method called if the delete icon is clicked
     **/
    private void onMenuDeleteIconClicked(final String word) {
        // Three trailing spaces are appended to both button labels. OK removes the word through
        // WordRemoveDialogListener, and cancel goes to EventDismissListener; both receive this
        // adapter.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity2, R.style.RoundedDialog);
            builder.setTitle(StringUtils.getString(R.string.general_confirmation));
            builder.setMessage(StringUtils.getString(R.string.broadcast_wordgame_delete_question));
            DialogInterface.OnClickListener deleteListener = new WordRemoveDialogListener(this, word);
            builder.setPositiveButton(StringUtils.getString(R.string.general_okay) + "   ", deleteListener);

            //set the negative button
            DialogInterface.OnClickListener cancelListener = new EventDismissListener(this);
            builder.setNegativeButton(StringUtils.getString(com.tapjoy.sdk.R.string.cancel) + "   ", cancelListener);
            builder.create().show();
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /* views of the row */
    public static class ItemHolder {
        /**
         * Filled once per inflated row and kept as the row's tag.
         */
        public TextView label;
        public ImageView deleteIcon;
    } /* end ItemHolder */
}
