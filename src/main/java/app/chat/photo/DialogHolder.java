/*
 * Holds one shared dialog and adapter in a static instance that other code can read.
 */
package app.chat.photo;

import android.app.Dialog;

import app.api.mapper.AdAwareBaseAdapter;

public class DialogHolder {
    public static DialogHolder instance = new DialogHolder();
    public Dialog dialog;
    public AdAwareBaseAdapter adapter;
}
