/*
 * Fills a media selection grid in which each item is a file path, shown as a video preview built
 * by MediaMessageView. Each row has a select button that hands the chosen path and id to
 * MediaSelectionActivity. Rows are reused through a MediaViewHolder kept in the view's tag.
 */
package app.chat.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MediaSelectionActivity;

import java.io.File;
import java.util.HashMap;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.media.MediaMessageView;
import app.support.CrashReporter;

public class MediaPreviewAdapter extends AdAwareBaseAdapter {
	public MediaMessageView previewView;
	
	public MediaSelectionActivity mediaActivity;
    
	public MediaPreviewAdapter(MainActivity activity, Object[] items, MediaSelectionActivity mediaActivity){
		super(activity, items);
		new HashMap<>();
		new HashMap<>();
		previewView = new MediaMessageView();
		this.mediaActivity = mediaActivity;
	}
	
	public static class MediaViewHolder {
		public RelativeLayout previewLayout;
		public AppCompatButton selectButton;
	}
	
	/**
	 * Each call clears the preview and the button first, so a recycled row keeps nothing from its
	 * previous item, and a missing file leaves the row empty with an inert button. Errors,
	 * including a file name that is not a number, are reported and the view is returned as it is.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent){
		try {
			MediaViewHolder holder = null;
			File file = null;
            if (view == null) {
	            	view = inflater.inflate(R.layout.media_selection_grid_item, null);
	            	holder = new MediaViewHolder();
	            	holder.previewLayout = (RelativeLayout)view.findViewById(R.id.media_selection_preview_layout);
	            	holder.selectButton = (AppCompatButton)view.findViewById(R.id.media_selection_select_button);
	            	
	                view.setTag(holder);
				}
	            else{
	            	holder = (MediaViewHolder) view.getTag() ;
	            }
	            
            	holder.previewLayout.removeAllViews();
            	holder.selectButton.setTag(null);
            	holder.selectButton.setOnClickListener(null);
				
				String filePath = (String)getItem(position);
				file = new File(filePath);
				
				if(file.exists()){
					// the file name without extension is the message id
					String msgId = file.getName();
					if(msgId.indexOf(".")!=-1)
						msgId = msgId.substring(0, msgId.indexOf("."));
					
					final View previewLayout = previewView.createVideoView(AppState.instance.cache.userId, Long.parseLong(msgId), null);
					holder.previewLayout.addView(previewLayout);
					
					holder.selectButton.setTag(file);
					holder.selectButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							File file = (File)v.getTag();
							String filePath = file.getPath();
							String fileName = file.getName();
					        String msgId1 = fileName.indexOf(".")!=-1 ? fileName.substring(0, fileName.indexOf(".")) : fileName;
					        // The id comes from the unchanged name, while the path passed on has
					        // .jpeg turned into .3gp.
					        filePath = filePath.replaceAll(".jpeg", ".3gp");
							mediaActivity.onSelected(filePath, msgId1);
						}
					});
					
				}
        	}catch(Throwable t){
        		CrashReporter.report(t, true);
        	}
			return view;
	}
	
	
}
