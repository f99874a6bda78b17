/*
 * Fills the grid of the signed-in user's photos on the profile editing screen. Items are shifted
 * by one so that cell 0 is an "add photo" tile. Every other cell is a photo record, with a
 * thumbnail URL built from the cached current user, an approval label and a tap that opens it full
 * screen. Each cell is sized to half the screen width. Both tap handlers launch through the
 * UpdateUserActivity found when the adapter was built, using request code 4 for viewing and 3 for
 * picking a new image.
 */
package app.account.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.MessageRecord;
import app.model.User;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class PhotoGridAdapter extends AdAwareBaseAdapter {

	public UserPhotosFragment controller;
	public UpdateUserActivity userActivity;

	public PhotoGridAdapter(MainActivity activity, UserPhotosFragment controller, Object[] items) {
		super(activity, items);
		this.controller = controller;
		// Looked up once, at construction; both click handlers below depend on it being non-null.
		this.userActivity = (UpdateUserActivity) ActivityStack.instance.findLatestOf(UpdateUserActivity.class);
	}

	@Override
	public void refreshItems(Object[] items) {
		super.refreshItems(items);
		// After the base refresh, the fragment is asked to reload the avatar as well.
		controller.loadAvatar();
	}

	@Override
	public void setItems(Object[] dataItems) {
		// the first cell is the "add photo" placeholder
		Object[] modItems = new Object[dataItems != null ? dataItems.length + 1 : 1];
		modItems[0] = -1L;
		for (int i = 1; i < modItems.length; i++)
			modItems[i] = dataItems[i - 1];
		items = modItems;
	}

	@Override
	public View getView(int position, View convertView1, ViewGroup parent) {
		// A fresh view is inflated on every call; convertView is not reused.
		final View v = inflater.inflate(R.layout.user_photo_item, null);
		final ImageView userPhoto = v.findViewById(R.id.user_photo);
		final TextView statusText = v.findViewById(R.id.photo_status);
		final ImageView makeProfile = v.findViewById(R.id.user_photo_make_profile);

		makeProfile.setVisibility(View.GONE);
		int imageSize = 0;
		try {
			int padding = LayoutUtils.dpToPx(userPhoto.getContext(), 10);
			Point sizeXY = LayoutUtils.getScreenSize(userPhoto.getContext());
			// Example: a 1080 px screen at 3x density has 30 px of padding, so the image is 510 px
			// and the cell is 540 px, which gives two columns.
			imageSize = sizeXY.x / 2 - padding;
			userPhoto.getLayoutParams().width = imageSize;
			userPhoto.getLayoutParams().height = imageSize;
			v.setLayoutParams(new AbsListView.LayoutParams(imageSize + padding, imageSize + padding));

			statusText.getLayoutParams().width = imageSize;

			if (position != 0) {
				statusText.setVisibility(View.VISIBLE);
				final MessageRecord photo = (MessageRecord) getItem(position);
				Long messageId = photo.messageId;

				// A null result leaves the status label with its layout text and no background
				// colour.
				Boolean approved = controller.isPhotoApproved(messageId);

				final User currentUser = AppState.instance.cache;
				Long personId = currentUser.userId;
				Long avatarId = currentUser.profileId;
				String sex = currentUser.sex;
				Long fileId = photo.messageId;

				// The profile-photo marker is shown when this photo's id equals the user's
				// accountId.
				if (fileId.equals(currentUser.accountId))
					makeProfile.setVisibility(View.VISIBLE);

				String imageUrl = AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile);
				// A fileId of -1 is sent as the text "null"; otherwise the query reads like
				// "?fileId=17&avatarId=…&personId=…&sex=…&smallImage=true".
				activity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl + "?fileId=" + String.valueOf(fileId == null || fileId.intValue() == -1 ? null : fileId)
						+ "&avatarId=" + avatarId + "&personId=" + personId + "&sex=" + sex + "&smallImage=true", userPhoto, new String[0]);

				userPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, PhotoActivity.class);
						intent.putExtra("actionType", "ACTION_SHOW_PHOTOS_FULLSCREEN");
						intent.putExtra("currentPhoto", photo.messageId);
						// The current user is put in the session cache under "PERSON" before the
						// photo screen is started.
						SessionManager.getInstance().cache.put("PERSON", AppState.instance.cache);
						userActivity.startActivityForResult(intent, 4);
					}
				});

				if (approved != null) {
					int bgcolor = 0;
					if (approved) {
						statusText.setText(StringUtils.getString(R.string.photo_approved));
						bgcolor = activity.getResources().getColor(R.color.material_colorPrimaryStart);
					} else {
						statusText.setText(StringUtils.getString(R.string.photo_waiting_approve));
						bgcolor = activity.getResources().getColor(R.color.primary_darker);
					}

					statusText.setBackgroundColor(bgcolor);
				}
			} else {
				userPhoto.setImageResource(R.drawable.icon_add_photo);

				// Example: with imageSize 510, the padding is 153 px on each side, which leaves
				// the add icon 204 px across.
				int paddingCenter = (int) Math.round(imageSize * 0.3);
				userPhoto.setPadding(paddingCenter, paddingCenter, paddingCenter, paddingCenter);

				userPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Storage and camera permissions are requested first; the picker opens
							// only once they are granted, and denial does nothing.
							ActivityStack.instance.getCurrentActivity().requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new BaseActivity.PermissionCallback() {
								@Override
								public void onGranted() {
									try {
										userActivity.startActivityForResult(userActivity.photosFragment.getImagePicker().createPickerIntent(false, false, false, false), 3);
									} catch (Throwable e) {
										CrashReporter.instance.report(e, true);
									}
								}

								@Override
								public void onDenied() {
								}
							});
						} catch (Throwable e) {
							CrashReporter.instance.report(e, true);
						}
					}
				});

				statusText.setVisibility(View.GONE);
			}
		} catch (Throwable e) {
			// On error the partly configured view is still returned.
			CrashReporter.instance.report(e, true);
		}				
		return v;
	}
}
