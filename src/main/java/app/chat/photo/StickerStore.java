/*
 * Singleton that fetches gift and sticker groups from the server and caches them in
 * SharedPreferences as delimited strings. Each request method runs request 81 with one code as its
 * parameter. onPreExecute turns that code into a groupCode query, and onPostExecute branches on
 * it: "grpg" saves standard gifts, "grpj" saves gifts, and any other code is stored as a sticker
 * group. The callback is a single field, so overlapping requests report to whichever was set last.
 */
package app.chat.photo;

import android.content.SharedPreferences;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.model.GiftItem;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import org.json.JSONException;

public class StickerStore implements RequestListener {

	/**
	 * Built eagerly, so the activity field is read from SessionManager when the class loads, not
	 * when a method runs.
	 */
	public static StickerStore instance = new StickerStore();
	public MainActivity activity = SessionManager.getInstance().activity;
	public interface Callback {
		void onLoaded(GiftItem[] groups);
	}
	
	public Callback callback;
	public StickerStore() {
	}
	
	public static StickerStore getInstance(){
		return instance;
	}

	/**
	 * Parses JSON_GIFTS entries of the form name@price@image joined by a pipe, returning null when
	 * nothing is stored. For example, "a@5@x|b@3@y|" yields two items, because split drops the
	 * trailing empty entry.
	 */
	public GiftItem[] getGifts(){
		GiftItem[] groupItems = null;
		SharedPreferences preferences = activity.appManager.preferences.prefs;
		String iconGroups = preferences != null ? preferences.getString("JSON_GIFTS", null) : null;
		if(!StringUtils.isEmpty(iconGroups)){
			String[] groups = iconGroups.split("\\|");
			groupItems = new GiftItem[groups.length];
			int idx=0;
			for(String g:groups){
				String[] vals = g.split("@");
				GiftItem gi = new GiftItem();
				gi.name = vals[0];
				gi.price= vals[1];
				gi.image =vals[2];
				groupItems[idx] = gi;
				idx++;
			}
		}
		return groupItems;
	}

	/**
	 * Same format as getGifts but without the price: name@image, read from STANDARD_GIFTS.
	 */
	public GiftItem[] getStandardGifts(){
		GiftItem[] groupItems = null;
		SharedPreferences preferences = activity.appManager.preferences.prefs;
		String iconGroups = preferences != null ? preferences.getString("STANDARD_GIFTS", null) : null;
		if(!StringUtils.isEmpty(iconGroups)){
			String[] groups = iconGroups.split("\\|");
			groupItems = new GiftItem[groups.length];
			int idx=0;
			for(String g:groups){
				String[] vals = g.split("@");
				GiftItem gi = new GiftItem();
				gi.name = vals[0];
				gi.image =vals[1];
				groupItems[idx] = gi;
				idx++;
			}
		}
		return groupItems;
	}
	
	public void requestJoinedGroups(Callback callback){
		try{
			this.callback = callback;
			activity.appManager.requestHelper.executeTask(this, 81, true, "grpj");
		}catch(Throwable t){
			CrashReporter.instance.report(t, true);
		}
	}
	
	
	public void requestGiftGroups(Callback callback){
		try{
			this.callback = callback;
			activity.appManager.requestHelper.executeTask(this, 81, true, "grpg");
		}catch(Throwable t){
			CrashReporter.instance.report(t, true);
		}
	}
	

	/**
	 * The passed callback is not kept and the stored one is cleared, so this group's items are
	 * handled only by the preference writes in onPostExecute.
	 */
	public void requestGroupItems(Callback callback, GiftItem g){
		try{
			this.callback = null;
			activity.appManager.requestHelper.executeTask(this, 81, true, g.code);
		}catch(Throwable t){
			CrashReporter.instance.report(t, true);
		}
	}

	public void requestItems(GiftItem gi){
		requestGroupItems(null, gi);
	}

	/**
	 * Each entry ends with a pipe, and a null array leaves the stored value untouched.
	 */
	public void saveGifts(GiftItem[] groups){
		if(groups!=null){
			StringBuilder groupBuilder = new StringBuilder();
			for(GiftItem g:groups){
				groupBuilder.append(g.name+"@"+g.price+"@"+g.image+"|");
			}
			SharedPreferences preferences = activity.appManager.preferences.prefs;
			if(preferences != null) preferences.edit().putString("JSON_GIFTS", groupBuilder.toString()).apply();
		}
	}

	public void saveStandardGifts(GiftItem[] groups){
		if(groups!=null){
			StringBuilder groupBuilder = new StringBuilder();
			for(GiftItem g:groups){
				groupBuilder.append(g.name+"@"+g.image+"|");
			}
			SharedPreferences preferences = activity.appManager.preferences.prefs;
			if(preferences != null) preferences.edit().putString("STANDARD_GIFTS", groupBuilder.toString()).apply();
		}
	}
	
	@Override
	public String onPreExecute(MainActivity activity, int requestId, Object... params) {
		// Request 81 appends params[0] as the groupCode, so code grpj gives the loaditems path
		// plus ?groupCode=grpj.
		if(requestId == 80)
			return StringUtils.getString(R.string.server_sticker_loadgroups);
		else if(requestId==81){
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.getString(R.string.server_sticker_loaditems)).append("?groupCode=");
			return builder.append(params[0]).toString();
		}
		else
			return null;
	}

	@Override
	public void onPostExecute(MainActivity activity, int requestId, ServerResult res) throws JSONException {
		if(res != null && res.success){
			if (requestId == 80) {
				GiftItem[] items = ApiMapper.parseProductGroupItems(res.response, "data");
				if(callback != null) callback.onLoaded(items);
			}else if(requestId == 81){
				GiftItem[] items = ApiMapper.parseProductGroupItems(res.response, "data");
				if("grpg".equals(res.params[0])){
					saveStandardGifts(items);
					if(callback!=null)callback.onLoaded(items);
				} else if("grpj".equals(res.params[0])){
					saveGifts(items);
					if(callback!=null)callback.onLoaded(items);
				}else{
					// The first item supplies the group code and icon for the keys below.
					if(items != null && items.length > 0){
						GiftItem selectedItem = items[0];
						
						SharedPreferences preferences = this.activity.appManager.preferences.prefs;
						String selectedGroupCodes = preferences != null ? preferences.getString("STICKER_GROUP_CODES", null) : null;
						// Prefixing a comma makes the check match whole codes. With "12,7," stored
						// and code 2, ",12,7," has no ",2,", so 2 is appended, giving "12,7,2,".
						boolean selectedGroupCodesPresent = (selectedGroupCodes != null && ("," + selectedGroupCodes).contains("," + selectedItem.code + ","));
						if(!selectedGroupCodesPresent){
							selectedGroupCodes = (selectedGroupCodes == null ? "" : selectedGroupCodes) + selectedItem.code + ",";
							if(preferences != null) preferences.edit().putString("STICKER_GROUP_CODES", selectedGroupCodes).apply();
						}

						// store the group icon
						this.activity.appManager.preferences.save("STICKER_GROUP_ICON_PREFIX_" + selectedItem.code, selectedItem.icon);

						StringBuilder builder = new StringBuilder();
						for(GiftItem gi: items) {
							builder.append(gi.image +",");

							// Each image's server URL is put into the request cache with a null
							// value, while the image paths are collected, each followed by a
							// comma, for saving.
							String key = AppUtils.getServerBaseUrl() + "/img" + gi.image;
							this.activity.appManager.requestHelper.cache.put(key, null);
						}
						this.activity.appManager.preferences.save("STICKER_GROUP_ITEM_PREFIX_" + selectedItem.code, builder.toString());
					}
				}
			}
		}
	}
	
}
