/*
 * Grid adapter that shows broadcast viewers as name, location and circular avatar cells. addItems
 * inserts an ad placeholder before merging the incoming items. getView binds only ChatItem rows,
 * using a ViewHolder stored in the cell's tag.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.ChatItem;
import app.support.AppUtils;
import app.support.StringUtils;
import app.support.CrashReporter;

public class ViewersGridAdapter extends AdAwareBaseAdapter
{	
	public static class ViewHolder {
		public TextView nameView;
		public TextView locationView;
		public ImageView avatarView;
	}
	
	@Override
	public void addItems(Object[] items, boolean top)
	{
		// The placeholder is added first, so the merged list already contains the ad slot.
		items = super.insertAdPlaceholder(items, top);
		
		super.mergeItems(items, top, true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    try
	    {
		    ViewHolder holder;
		    
		    // New cells are inflated once and their child views cached in a ViewHolder; recycled
		    // cells reuse the holder from their tag.
		    if (convertView == null)
		    {
		    	convertView = inflater.inflate(R.layout.broadcast_viewers_grid_item, null);
		    	holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.broadcast_profile_name);
				holder.locationView = convertView.findViewById(R.id.broadcast_profile_location);
		    	holder.avatarView = convertView.findViewById(R.id.broadcast_profile_image);
		    	Button acceptButton = convertView.findViewById(R.id.broadcast_general_accept);
		    	Button rejectButton = convertView.findViewById(R.id.broadcast_general_reject);
		        
		        convertView.setTag(holder);
		    }
		    else {
		        holder = (ViewHolder) convertView.getTag();
		    }

		    // Items that are not ChatItem instances, such as ad placeholders, are returned without
		    // binding.
		    if(getItem(position) instanceof ChatItem)
		    {
		    	ChatItem item = (ChatItem)getItem(position);
                holder.nameView.setText(StringUtils.truncate(item.name, 30, true));
				if(item.url != null) {
					// The url field, when present, is appended after the truncated name, separated
					// by a comma.
					holder.nameView.setText(holder.nameView.getText() + ", " + item.url);
				}

				// Location is shown only when both title and subtitle are non-empty; otherwise the
				// row collapses with GONE.
				if(StringUtils.isEmpty(item.title) || StringUtils.isEmpty(item.subtitle)) {
					holder.locationView.setVisibility(View.GONE);
				}
				else {
					holder.locationView.setVisibility(View.VISIBLE);
					holder.locationView.setText(StringUtils.truncate(item.title, 30, true) + ", " + item.subtitle);
				}

				// The avatar request asks the server for a small, circular image built from the
				// item's fields.
				String imageUrl = AppUtils.getServerBaseUrl() + "/image" + "?fileId="
						+ item.replyId +"&avatarId=" + item.threadId
						+ "&personId=" + item.userId
						+ "&sex=" + item.avatar
						+ "&smallImage=" + true
						+ "&circle=" + true;

                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, holder.avatarView, new String[]{"circle"});
            }
	    }
	    catch(Throwable e) {
	        CrashReporter.report(e, true);
	    }
		
		// The cell is returned even after a reported error, so the grid still gets a view for this
		// position.
		return convertView;
	}

	public ViewersGridAdapter(MainActivity activity, ViewersGridBuilder builder, Object[] items)
	{
	    // Only the activity and items reach the base adapter.
	    super(activity, items);
	}	
}
