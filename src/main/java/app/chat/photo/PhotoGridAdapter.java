/*
 * Backs the chat photo picker grid. Cell 0 is a fixed button that adds photos when nothing is
 * selected and otherwise shows a remove icon wired to the confirm listener. The other cells show
 * the user's photos, sorted with PhotoDateComparator and sized as squares one column wide, with
 * selection and adult-status icons. The ChatPhotoManager supplies the grid, the selected ids and
 * the click listeners, and the adapter picks which one each cell uses.
 */
package app.chat.photo;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.model.MessageRecord;
import app.support.AppUtils;
import app.support.StringUtils;
import app.support.CrashReporter;

/**
 * Adapter for photo grid
 *
 */
public class PhotoGridAdapter extends AdAwareBaseAdapter {

	public PhotoGridAdapter(MainActivity activity, Object[] items, ChatPhotoManager config) {
		super(activity, items);
		this.config = config;
	}

	public ChatPhotoManager config = null;

	@Override
	public void setItems(Object[] items) {
		// we add the built-in first photo and then mix it with loaded photos
		int ni = 1;
		// Slot 0 always holds the placeholder -1L; for 3 loaded photos the array has 4 slots, and
		// with null items it holds only the placeholder.
		if (items != null)
			ni = items.length + 1;

		Object[] allItems = new Object[ni];
		allItems[0] = Long.valueOf(-1L);
		for (int i = 1; i < ni; i++) {
			allItems[i] = items[i - 1];
		}

		this.items = allItems;

		// Now we can sort the loaded photos
		if (allItems != null && allItems.length > 0) {
			ArrayList<MessageRecord> photos = new ArrayList<MessageRecord>();
			for (Object o : allItems) {
				if (o instanceof MessageRecord)
					photos.add((MessageRecord) o);
			}

			Collections.sort(photos, new PhotoDateComparator(this));

			// Sorted records are written back from index 1, leaving the placeholder in slot 0.
			int i = 1;
			for (MessageRecord mr : photos) {
				allItems[i] = mr;
				i++;
			}

		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			PhotoViewHolder holder;
			if (convertView == null) {
				v = inflater.inflate(R.layout.chat_photo_grid_item, null);

				holder = new PhotoViewHolder();
				holder.photo = (ImageView) v.findViewById(R.id.chat_photo);
				holder.selectedIcon = (ImageView) v.findViewById(R.id.chat_photo_selected);
				holder.editIcon = (ImageView) v.findViewById(R.id.chat_edit_photo);

				// The holder is stored under the chat_photo key because the chat_photo_selected
				// key carries the cell's position.
				v.setTag(R.id.chat_photo, holder);
			}
			else {
				holder = (PhotoViewHolder) convertView.getTag(R.id.chat_photo);
			}

			if (config != null && config.photoGrid != null) {
				Point screenSize = LayoutUtils.getScreenSize(v.getContext());
				// For a 1080-pixel screen and 3 columns each cell is 360 pixels square.
				int width = (int) (screenSize.x / config.photoGrid.getNumColumns());

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
				// Check if new size is different
				if (width != lp.width && width != lp.height) {
					// Reached only when the computed width matches neither the current width nor
					// the current height.
					lp.width = width;
					lp.height = width;
					holder.photo.setLayoutParams(lp);
				}
			}

			// Both overlay icons are hidden first so a recycled cell does not keep icons from its
			// previous position.
			holder.selectedIcon.setVisibility(View.GONE);
			holder.editIcon.setVisibility(View.GONE);
			v.setTag(R.id.chat_photo_selected, position);

			if (position == 0) {
				if (config != null) {
					ImageView photo = holder.photo;
					if (photo != null) {
						// Define button image and click handler depending on state
						View.OnClickListener onClickListener = null;
						// With no selection the button adds photos; once any id is selected it
						// shows a remove icon and uses the confirm listener.
						if (config.selectedIds.size() == 0) {
							int padding = LayoutUtils.dpToPx(photo.getContext(), 35);
							photo.setPadding(padding, padding, padding, padding);
							photo.setImageResource(R.drawable.icon_add_photo);
							onClickListener = config.selectClickListener;
						}
						else {
							int padding = LayoutUtils.dpToPx(photo.getContext(), 35);
							photo.setPadding(padding, padding, padding, padding);
							photo.setImageResource(R.drawable.icon_remove_green_circle);
							onClickListener = config.confirmClickListener;
						}

						v.setOnClickListener(onClickListener);
					}
				}
			}
			else {
				v.setOnClickListener(config.clearClickListener);

				// Mark the photo as selected and clear its padding
				holder.photo.setSelected(true);
				// Padding is cleared because a recycled cell may still carry the 35 dp padding of
				// the button cell.
				holder.photo.setPadding(0, 0, 0, 0);

				final MessageRecord record = (MessageRecord) getItem(position);

				// Load photo image
				Long personId = AppState.instance.cache.userId;
				Long fileId = record.messageId;

				ImageLoader loader = activity.appManager.requestHelper.gifLoader;

				String[] style = new String[0];

				String baseUrl = AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile);
				loader.loadImageWithStyle(baseUrl + "?fileId=" + String.valueOf(fileId == null || fileId.intValue() == -1 ? null : fileId) + "&avatarId="
						+ null + "&personId=" + personId + "&sex=" + (String) null + "&mobileApp=true", holder.photo, style);

				// we perform edit icon displays
				if (this.config != null) {
					// The old listener is removed so a recycled cell cannot edit the record it
					// showed before.
					holder.editIcon.setOnClickListener(null);

					if ("A".equals(record.status)) {
						holder.editIcon.setImageResource(R.drawable.icon_adult_photo);
						holder.editIcon.setVisibility(View.VISIBLE);
					}

					// A selected photo shows the selected mark; it also keeps the adult icon if
					// its status is A, and otherwise shows no edit icon.
					if (this.config.selectedIds.contains(record.messageId)) {
						holder.selectedIcon.setVisibility(View.VISIBLE);
					}

					else if (!"A".equals(record.status)) {

						// For photos not marked adult, the edit icon is green when the body is A
						// and red otherwise, and tapping it opens the adult confirmation for this
						// record.
						if (!"A".equals(record.body)) {
							holder.editIcon.setImageResource(R.drawable.icon_edit_photo_red);
						}
						else {
							holder.editIcon.setImageResource(R.drawable.icon_edit_photo_green);
						}

						holder.editIcon.setVisibility(View.VISIBLE);
						holder.editIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								config.showAdultConfirm(record.messageId, false);
							}
						});

					}

				}
			}
		}
		catch (Throwable t) {
			CrashReporter.report(t, true);
		}

		return v;
	}

	/**
	 * Provide reference to grid views for recycling
	 */
	public static class PhotoViewHolder {

		public ImageView photo;
		public ImageView selectedIcon;
		public ImageView editIcon;

	}

	@Override
	public void refreshItems(Object[] items) {
		super.refreshItems(items);
	}

}
