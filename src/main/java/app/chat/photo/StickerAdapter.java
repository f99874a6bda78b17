/*
 * Grid adapter for sticker and emoticon codes, where each item is loaded into the row's image from
 * the server base URL plus /img and the code. isSticker picks the row layout whenever a new view
 * is inflated.
 */
package app.chat.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.image.LayoutUtils;
import app.support.AppUtils;
import app.support.CrashReporter;

public class StickerAdapter extends AdAwareBaseAdapter {
	public boolean isSticker;
	public String group;
	public int padding = 0;
	public StickerAdapter(MainActivity activity, String[] items, boolean isSticker, String group){
		super(activity, items);
		this.isSticker = isSticker;
		this.group = group;
		padding = LayoutUtils.dpToPx(activity, 3);
	}
	
	public static class StickerViewHolder {
		public ImageView image;
		/**
		 * Padding from the inflated layout, kept so a recycled row can be reset after the history
		 * override below.
		 */
		public int padLeft, padTop, padRight, padBottom;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		try {
			StickerViewHolder holder = null;
			final String stickerCode = (String) getItem(position);
			
			if (view == null) {
				if(isSticker)
					view = inflater.inflate(R.layout.chat_sticker_grid_item, null);
				else
					view = inflater.inflate(R.layout.chat_emotion_grid_item, null);
					
				holder = new StickerViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.chat_face);
				holder.padLeft = holder.image.getPaddingLeft(); holder.padTop = holder.image.getPaddingTop(); holder.padRight = holder.image.getPaddingRight(); holder.padBottom = holder.image.getPaddingBottom();
				view.setTag(holder);
			}else
				holder = (StickerViewHolder) view.getTag();
			
			// In the history group, emoticon codes under /stickers/grp1/ get an even 3 dp padding,
			// and every other row gets its layout padding back, so a recycled view never keeps the
			// wrong padding.
			if ("history".equals(group) && stickerCode!= null && stickerCode.contains("/stickers/grp1/")) {
				holder.image.setPadding(padding, padding, padding, padding);
			} else {
				holder.image.setPadding(holder.padLeft, holder.padTop, holder.padRight, holder.padBottom);
			}
			String imageURL = AppUtils.getServerBaseUrl() + "/img" + stickerCode;
			final MainActivity mainActivity =((MainActivity)activity);
			mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageURL, holder.image);
			return view;
		}catch(Throwable t){
			CrashReporter.report(t, true);
			return view;
		}
	}
}
