/*
 * Click listener that opens StickerActivity for a result with request code 12 from the given
 * activity, the same launch the panel's plus frame does inline.
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;

import app.base.ui.BaseActivity;

import com.mobile.eris.activity.StickerActivity;

public class StickerPlusListener implements View.OnClickListener {
	public final BaseActivity activity;
	public StickerPlusListener(EmoticonPanel emoticonPanel,
			BaseActivity baseActivity) {
		this.activity = baseActivity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity.getApplicationContext(), StickerActivity.class);
        activity.startActivityForResult(i, 12);
		
	}

}
