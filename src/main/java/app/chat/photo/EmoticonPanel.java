/*
 * Shows a sticker and emoticon panel under a live broadcast's message field, where emoticons go
 * into the text and stickers go to a callback. showEmoticonPanel builds the shared PanelState on
 * first use and calls toggleKeyboard. toggleKeyboard swaps between the soft keyboard and the panel
 * through setPanelVisibility, which also lifts the broadcast's controls above the panel.
 * buildGroupTabs makes a history tab plus one tab per stored sticker group, and showStickerGroup
 * fills the matching grid from stored preferences. When panelState is null, sticker taps go
 * through chatView instead, and animatePanel slides the tab bar away on downward scrolls and back
 * on upward ones.
 */
package app.chat.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.StickerActivity;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.image.ChatImageDrawable;
import app.image.LayoutUtils;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class EmoticonPanel implements RequestListener{
    /**
     * Set by showStickerGroup; emotionAdapter is read back in the emoticon grid's click handler to
     * turn a position into its code.
     */
    public AdAwareBaseAdapter emotionAdapter;
    public AdAwareBaseAdapter stickerAdapter;
    public ChatInputController chatView;
    /**
     * Set once the first showEmoticonPanel call gets past the keyboard toggle; nothing in this
     * class clears it, so the plus button and tabs are wired only once.
     */
    public boolean panelShown = false;
    /**
     * Created lazily by showEmoticonPanel; null means the panel serves chatView rather than a
     * broadcast, and selectSticker, sendSticker and showStickerGroup branch on it. toggleKeyboard
     * uses it without a null check.
     */
    public PanelState panelState = null;
    
    public class PanelState { 
        /**
         * Written only through setSuppressed; true while the keyboard is hidden in favour of the
         * panel.
         */
        public boolean suppressed;
        /** Whether the panel was last shown (true) or hidden by setPanelVisibility. */
        public boolean visible;
        public RelativeLayout layout, groupLayout;
        public EditText inputField;
        public SpanRemovingWatcher inputWatcher;
        public LiveVideoBroadcastActivity activity;
        public ResultCallback listener;
        /**
         * Resting bottom margin of the broadcast's bottom-right controls, valid only once
         * bottomMarginRead is true.
         */
        public int bottomMargin = 0;
        public boolean bottomMarginRead = false;
    }
    
    /**
     * Shows or hides both the panel and its container, and moves the bottom-right controls with
     * it; does nothing until showEmoticonPanel has created panelState.
     */
    public void setPanelVisibility(boolean show){
    	if(panelState!=null){
	    	panelState.visible = show;
	    	panelState.groupLayout.setVisibility(show?View.VISIBLE:View.GONE);
	    	panelState.layout.setVisibility(show?View.VISIBLE:View.GONE);
	    	// while open, the panel and the host's options above it lie over the broadcast's items (next-match's slot
	    	// and waiting list, a joiner's controls), for the eye and the finger; closed, the items lie over them again
	    	float raised = show ? LayoutUtils.dpToPx(panelState.activity, 1) : 0;
	    	panelState.activity.findViewById(R.id.broadcast_panel_layout).setTranslationZ(raised);
	    	panelState.activity.findViewById(R.id.broadcast_toolbar).setTranslationZ(raised);
	    	
	    	try{
	         if(panelState!=null){
	        	 // lift the bottom controls above the panel while it is shown
	        	 final View rl2 = panelState.activity.findViewById(R.id.broadcast_bottom_right_layout);
	         	 RelativeLayout.LayoutParams newLP2 = (RelativeLayout.LayoutParams) rl2.getLayoutParams();
	         	 // The resting margin is read only on the first call. Later calls
	         	 // therefore restore to the margin first seen, not to a margin already raised by
	         	 // this method.
	         	 if(!panelState.bottomMarginRead){
	         		panelState.bottomMargin = newLP2.bottomMargin;
	         		panelState.bottomMarginRead = true;
	         	 }
	         	 // With a resting margin of 20 px and a 660 px panel, the controls sit at 680 px
	         	 // while the panel is shown and go back to 20 px when it is hidden.
	         	 if(show){
	         		newLP2.bottomMargin = panelState.bottomMargin+panelState.layout.getLayoutParams().height;
	         	 }else {
	         		newLP2.bottomMargin = panelState.bottomMargin;
	         		
	         	 }
	         	 rl2.setLayoutParams(newLP2);
	         }
	        }catch(Exception ex){
	        	CrashReporter.report(ex, true);
	        }
    	}
    }
    

    /**
     * Calls toggleKeyboard(false) on every call, so a repeated call closes an open panel and
     * brings the keyboard back, and an open keyboard gives way to the panel. PanelState and its
     * views are built only on the first call. msgText and listener are taken only while one of
     * them is still unset, so later arguments are ignored.
     */
    public void showEmoticonPanel(final LiveVideoBroadcastActivity activity, EditText msgText, int panelHeight, ResultCallback listener) {
        if (panelState == null) {
        	panelState = new PanelState();
        	panelState.activity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            panelState.layout = (RelativeLayout) inflater.inflate(R.layout.chat_emoticon_layout, null).findViewById(R.id.chat_emotion_layout);
            
            panelState.groupLayout = (RelativeLayout)activity.findViewById(R.id.broadcast_emoticon_layout);
            // The container is emptied so the inflated panel is its only child.
            panelState.groupLayout.removeAllViews();
            panelState.groupLayout.addView(panelState.layout);
            if(panelState.layout.getLayoutParams()!=null){
	            Point screenSize = LayoutUtils.getScreenSize(activity);
	            // With no positive height given, the height is half the longer screen side minus
	            // 100 dp: on a 1080 x 1920 px screen where dpToPx gives 300 for 100, that is 960 -
	            // 300 = 660 px.
	            if (panelHeight <= 0)
	                panelHeight = ((screenSize.y > screenSize.x ? screenSize.y : screenSize.x) / 2 - LayoutUtils.dpToPx(activity, 100));
	            panelState.layout.getLayoutParams().height = panelHeight;
	            panelState.layout.setLayoutParams(panelState.layout.getLayoutParams());
            }
        }
        
        if (panelState.inputField == null || panelState.listener == null) {
        	panelState.inputField = msgText;
        	panelState.listener = listener;
        	panelState.inputWatcher = new SpanRemovingWatcher(msgText);
        }

        toggleKeyboard(false);

        // Everything below runs once per EmoticonPanel, since panelShown is never reset in this
        // class.
        if(panelShown) return;
        panelShown = true;
        
        FrameLayout stickerPlus = (FrameLayout) panelState.layout.findViewById(R.id.sticker_plus_frame);
        stickerPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity.getApplicationContext(), StickerActivity.class);
                activity.startActivityForResult(i, 12);
			}
        });
        
      

        if((panelState !=null && panelState.layout!=null && panelShown))
        	buildGroupTabs((LinearLayout)panelState.layout.findViewById(R.id.emotion_group_layout));
    }
    
    
	/**
	 * Rebuilds the tab bar with a history tab first, then one tab per comma-separated code in
	 * STICKER_GROUP_CODES; each tab opens its group through showStickerGroup. A null groupLayout
	 * is looked up in chatView's root view, and if both are null the method returns at once. Any
	 * error is reported and swallowed.
	 */
	public void buildGroupTabs(LinearLayout groupLayout) {
		try{
			if(chatView == null && groupLayout == null){
	    		return;
	    	}
			final MainActivity mainActivity = SessionManager.getInstance().activity;
	        if(groupLayout == null)
	        	groupLayout = (LinearLayout)chatView.rootView.findViewById(R.id.emotion_group_layout);
	        groupLayout.removeAllViews();
	        final LinearLayout groupLayout2 = groupLayout;
	        
	        // The tab bar's parent holds the grids and the plus frame that showStickerGroup and
	        // animatePanel look up.
	        final View stickerPanel = (View) groupLayout2.getParent();
	        
	        final List<ImageView> groupList = new ArrayList<ImageView>();
	        final BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
	        
	        int dimen = LayoutUtils.dpToPx(baseActivity, 35);
	        int margins = LayoutUtils.dpToPx(baseActivity, 16);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( dimen, dimen );
			layoutParams.setMargins( margins, 0, 0, 0 );
	        
	        ImageView group0 = new ImageView(baseActivity);
	        group0.setImageResource(R.drawable.icon_sticker_history);
	        group0.setLayoutParams(layoutParams);
	        group0.setScaleType(ImageView.ScaleType.FIT_XY);
	        group0.setTag(R.id.chat_emotion_layout, "history");
	        final int padding = LayoutUtils.dpToPx(baseActivity, 5);
	        group0.setPadding(padding, padding, padding, padding);
	        groupList.add(group0);
	        
			
			String groups = mainActivity.appManager.preferences.get("STICKER_GROUP_CODES");
			
			// Without stored codes only the history tab exists.
			if(groups != null){
				String[] groupCodes = groups.split(",");
				for(String groupCode: groupCodes){
					// Any other code keeps its own tag, while empty codes and grp1 both yield a
					// tab tagged grp1 that opens the emoticon grid; each icon path is read from
					// STICKER_GROUP_ICON_PREFIX_ plus the code.
					if(!StringUtils.isEmpty(groupCode) && !"grp1".equals(groupCode) ){
						ImageView group = new ImageView(baseActivity);
						String iconUrl = AppUtils.getServerBaseUrl() + "/img" + mainActivity.appManager.preferences.get("STICKER_GROUP_ICON_PREFIX_"+groupCode);
				    	mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(iconUrl, group, new String[]{"loadAsBitmap"});
				    	group.setLayoutParams(layoutParams);
				    	group.setScaleType(ImageView.ScaleType.FIT_XY);
						group.setTag(R.id.chat_emotion_layout, groupCode);
						group.setPadding(padding, padding, padding, padding);
				    	groupList.add(group);
					}else{
						ImageView group = new ImageView(baseActivity);
						String iconUrl = AppUtils.getServerBaseUrl() + "/img" + mainActivity.appManager.preferences.get("STICKER_GROUP_ICON_PREFIX_"+groupCode);
				    	mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(iconUrl, group, new String[]{"loadAsBitmap"});
				    	group.setLayoutParams(layoutParams);
				    	group.setTag(R.id.chat_emotion_layout, "grp1");
				    	group.setScaleType(ImageView.ScaleType.FIT_XY);
						group.setPadding(padding, padding, padding, padding);
				    	groupList.add(group);
					}
				}
				
			}
			
			for(ImageView group : groupList){
				group.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showStickerGroup(mainActivity, stickerPanel, groupList, String.valueOf(v.getTag(R.id.chat_emotion_layout)));
					}
				});
				groupLayout2.addView(group);
			}
			
			// The history tab opens first only when a sticker history is stored; otherwise the
			// grp1 emoticons open.
			String strHistory = mainActivity.appManager.preferences.get("STICKER_ITEM_HISTORY");
			if(StringUtils.isEmpty(strHistory))
				showStickerGroup(mainActivity, stickerPanel, groupList, "grp1");
			else
				showStickerGroup(mainActivity, stickerPanel, groupList, "history");
		}catch(Throwable th){
			CrashReporter.report(th, true);
		}
	}

	/**
	 * Reads the items for groupCode from preferences, shows the one grid that fits it, highlights
	 * the matching tab, then brings the panel up. The history code reads STICKER_ITEM_HISTORY and
	 * any other code reads STICKER_GROUP_ITEM_PREFIX_ plus the code. A missing value leaves the
	 * item array null, and it is passed to the adapter as is.
	 */
	public final void showStickerGroup(final MainActivity mainActivity,
			final View stickerPanel, final List<ImageView> groupList, String groupCode) {
		
		boolean binitDefault = "history".equals(groupCode);
		String strStickers = binitDefault?mainActivity.appManager.preferences.get("STICKER_ITEM_HISTORY"):mainActivity.appManager.preferences.get("STICKER_GROUP_ITEM_PREFIX_"+groupCode);
		String[] stickerItems = strStickers==null? null:strStickers.split(",");
		
        final GridView stickerGrid = (GridView)stickerPanel.findViewById(R.id.chat_sticker_grid);
        final GridView emoticonGrid = (GridView)stickerPanel.findViewById(R.id.chat_emotion_grid);
        // Both grids are hidden first so that only the one chosen below is shown.
        emoticonGrid.setVisibility(View.GONE);
        stickerGrid.setVisibility(View.GONE);
        // hides the group bar while scrolling down and shows it again while scrolling up
        AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener(){

			// Starts at 0 and holds the previous callback's first visible position, so the sign of
			// the difference gives the scroll direction.
			int lastFirstVisibleItem;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				GridView gridView = (GridView)view;
				int cols = gridView.getNumColumns(); 
				int diff = firstVisibleItem-lastFirstVisibleItem;
				// Hides the bar only on a downward scroll whose last visible row is not the last
				// row. With 4 columns, first item 8, 12 visible and 40 items, 20/4 = 5 < 40/4 =
				// 10, so the bar hides; with first item 28, 40/4 = 10 is not less than 10, so it
				// stays.
				if(diff>0&&(firstVisibleItem+visibleItemCount)/cols<totalItemCount/cols){
					animatePanel(stickerPanel, view, View.GONE);
				}
				if((lastFirstVisibleItem-firstVisibleItem)>0){
					animatePanel(stickerPanel, view, View.VISIBLE);
				}
				lastFirstVisibleItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
        	
        };
        
        // grp1 fills the emoticon grid, whose taps insert the emoticon into the input text through
        // sendSticker.
        if("grp1".equals(groupCode)){
            emoticonGrid.setVisibility(View.VISIBLE);
            emoticonGrid.setOnScrollListener(osl);
            emoticonGrid.setAdapter(emotionAdapter = new StickerAdapter(SessionManager.getInstance().activity, stickerItems, false, groupCode));
            emoticonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView<?> parent, View view,
        				int position, long id) {
        			try {
        				String emoCode = (String) emotionAdapter.getItem(position);
						sendSticker(EmoticonPanel.this, emoCode);
					} catch (Throwable t) {
						CrashReporter.report(t, true);
					}
        			
        		}
        		
        	});
        }else{
            stickerGrid.setVisibility(View.VISIBLE);
            stickerGrid.setOnScrollListener(osl);
            // Other groups use the sticker grid, whose taps read the code from stickerItems
            // directly rather than from the adapter.
            stickerGrid.setAdapter(stickerAdapter = new StickerAdapter(SessionManager.getInstance().activity, stickerItems, true, groupCode));
            stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView<?> parent, View view,
        				int position, long id) {
        			try {
						if(stickerItems!=null){
							if(position< stickerItems.length){
								String stickerCode = stickerItems[position];
								// Codes under /stickers/grp1/ go into the text, as the emoticon
								// grid does; every other code goes through selectSticker.
								if(stickerCode!=null && stickerCode.contains("/stickers/grp1/"))
									sendSticker(EmoticonPanel.this, stickerCode);
								else
									selectSticker(EmoticonPanel.this, stickerCode);
							}
						}
						
					} catch (Throwable t) {
						CrashReporter.report(t, true);
					}
        			
        			
        		}
        		
        	});
        }
        
        // Tabs whose tag equals groupCode get the highlight colour, and all others are cleared.
        for( ImageView group : groupList){
        	Object tagGroup = group.getTag(R.id.chat_emotion_layout);
        	if(groupCode.equals(tagGroup))
        		group.setBackgroundColor(mainActivity.getResources().getColor(R.color.material_colorPrimaryLight));
        	else
        		group.setBackgroundColor(Color.TRANSPARENT);
        }
        
        // With panelState, toggleKeyboard(true) leaves an open panel alone and otherwise hides the
        // keyboard and opens the panel; without panelState, only the tab bar slides in.
        if(panelState!=null)
        	toggleKeyboard(true);
        else
        	animatePanel(stickerPanel, null, View.VISIBLE);
	}

	/**
	 * With panelState, the sticker path goes to the broadcast's listener and is added to the
	 * history; otherwise chatView sends it and no history is recorded here.
	 */
	public static void selectSticker(EmoticonPanel panel, String stickerCode) {
    	if(panel.panelState!=null){
    		panel.panelState.listener.onSuccesfull("/img" + stickerCode);
    		if(!"G".equals(null))
    			ChatInputController.addStickerToHistory(stickerCode);
    		return;
    	}
		panel.chatView.sendSticker(stickerCode, null, null);
	}

	/**
	 * Records the code in the history, then inserts it into the input text as a drawable whose
	 * text is the path with two spaces on each side; the image is fetched from the server base URL
	 * plus that path. The broadcast's field and watcher are used when panelState exists, otherwise
	 * chatView's message_text.
	 */
	public static void sendSticker(EmoticonPanel panel, String stickerCode) {
		ChatInputController.addStickerToHistory(stickerCode);
		final String emoticon = "/img" + stickerCode;
		if(panel.panelState != null){
        	ChatImageDrawable cid = new ChatImageDrawable(panel.panelState.inputWatcher, panel.panelState.inputField, "  " + emoticon + "  ");
            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadBitmapDrawable(AppUtils.getServerBaseUrl() + emoticon, cid);
        }else{
        	EditText messageVew = ((EditText) panel.chatView.rootView.findViewById(R.id.message_text));
            ChatImageDrawable cid = new ChatImageDrawable(panel.chatView.inputWatcher, messageVew, "  " + emoticon + "  ");
            final MainActivity activity = SessionManager.getInstance().activity;
            ((MainActivity) activity).appManager.requestHelper.gifLoader.loadBitmapDrawable(AppUtils.getServerBaseUrl() + emoticon, cid);
        }
	}

	/**
	 * Slides and fades the tab bar in or out over 300 ms and sets the plus frame to match; el is
	 * the grid whose bottom padding follows the bar. Returns at once if the bar already has the
	 * target visibility.
	 */
	public final void animatePanel(final View stickerPanel, final AbsListView el, final int visibility) {
		final LinearLayout groupLayout = (LinearLayout)stickerPanel.findViewById(R.id.emotion_group_layout);
		final FrameLayout plusFrame = (FrameLayout)stickerPanel.findViewById(R.id.sticker_plus_frame);
		if(groupLayout.getVisibility() ==visibility)
			return;
		if(visibility==View.VISIBLE){
			// The bar is made visible before the animation so the slide-in can be seen.
			groupLayout.setVisibility(visibility);
			plusFrame.setVisibility(visibility);
			groupLayout.animate().translationY(0)
		     .alpha(1)
		     .setDuration(300)
		     .setListener(new AnimatorListenerAdapter() {
		         @Override
		         public void onAnimationEnd(Animator animation) {
		             super.onAnimationEnd(animation);
		             if(el!=null){
			             // The grid gets 43 dp of bottom padding only after the bar has finished
			             // sliding back in.
			             int bottom = LayoutUtils.dpToPx(el.getContext(), 43);
			             el.setPadding(el.getPaddingLeft(), el.getPaddingTop(), el.getPaddingRight(), bottom);
		             }
		             groupLayout.setVisibility(visibility);
		             plusFrame.setVisibility(visibility);
		         }
			});
		 }else{
			 // When hiding, the padding drops to 0 at once, but the views turn GONE only when the
			 // slide ends.
			 if(el!=null)
		         el.setPadding(el.getPaddingLeft(), el.getPaddingTop(), el.getPaddingRight(), 0);
			 groupLayout.animate()
		     .translationY(groupLayout.getHeight())
		     .alpha(0)
		     .setDuration(300)
		     .setListener(new AnimatorListenerAdapter() {
		         @Override
		         public void onAnimationEnd(Animator animation) {
		             super.onAnimationEnd(animation);
		             groupLayout.setVisibility(visibility);
		             plusFrame.setVisibility(visibility);
		         }
		});
		}
	}

	public void setSuppressed(boolean suppressed) {
        if (panelState != null)
            panelState.suppressed = suppressed;
    }

    /**
     * Swaps between keyboard and panel and needs panelState to be set. With forceHide true it acts
     * only while the panel is closed, and then opens it. Opening hides the keyboard first and
     * shows the panel 10 ms later through a Handler on the calling thread's looper.
     */
    public final void toggleKeyboard(boolean forceHide) {
        boolean emoticonVisible = panelState.groupLayout.getVisibility() == View.VISIBLE ;
        if (forceHide && emoticonVisible) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) panelState.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Closing the panel brings back the keyboard, focuses the field and puts the emotion icon
        // back on the send button.
        if (emoticonVisible) {
            setSuppressed(false);
            setPanelVisibility(false);
            imm.showSoftInput(panelState.inputField, 0);
            panelState.inputField.requestFocus();
            
            ((ImageView) panelState.activity.findViewById(R.id.broadcast_send_msg))
                    .setImageDrawable(panelState.activity.getResources().getDrawable(R.drawable.icon_emotion));

        } else {
            setSuppressed(true);
            imm.hideSoftInputFromWindow(panelState.inputField.getWindowToken(), 0);
            new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
		            setPanelVisibility(true);
				}
			}, 10);
           
        }
    }


	
	/**
	 * Both request callbacks do nothing here; onPreExecute returns null.
	 */
	@Override
	public String onPreExecute(MainActivity activity, int requestId,
			Object... params) {
		return null;
	}

	@Override
	public void onPostExecute(MainActivity activity, int requestId,
			ServerResult result) {
		
	}
    
    
}
