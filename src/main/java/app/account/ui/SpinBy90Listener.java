/*
 * Click listener that passes its stored dialogs and id to the VIP purchase confirmation, with the
 * count multiplied by three and the value 90.
 */
package app.account.ui;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Confirms the purchase option with triple count and value 90
 * 
 * 
 */
public class SpinBy90Listener implements View.OnClickListener {

	public final Dialog dialog;
	public final DiamondDialog host;
	public final Integer id;
	public final Integer count;
	public final AlertDialog alertDialog;

	public SpinBy90Listener(DiamondDialog host, Dialog dialog, AlertDialog alertDialog, Integer id, Integer count) {
		this.host = host;
		this.dialog = dialog;
		this.alertDialog = alertDialog;
		this.id = id;
		this.count = count;
	}

	@Override
	public void onClick(View v) {
		// For a count of 5 the confirmation receives 15 and 90.
		DiamondDialog.confirmVipPurchase(host, dialog, alertDialog, id, count * 3, 90);
	}
}
