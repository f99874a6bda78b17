/*
 * Runs the chat photo grid. It keeps the user's selection in selectedIds and selectedViews, loads
 * the photo list into AppState's cache, and flags or removes photos through server requests. Each
 * request is started through the request helper's executeTask with this object as listener. Its
 * request code picks the URL built in onPreExecute and the handling in onPostExecute: 11 loads the
 * list, 9 removes the selected ids and then reloads, and 82 flags one file and updates its cached
 * record. clearSelection and a list reload both use the adapter that initPhotoGrid creates.
 */
package app.chat.photo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.PhotoPicker;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

public class ChatPhotoManager implements RequestListener {
	/**
	 * Static, so every manager shares it; once a list load succeeds, later requestPhotoList calls
	 * skip the request unless forced.
	 */
	public static boolean photosLoaded = false;
	/**
	 * Ids of the chosen photos, kept in step with selectedViews, whose check overlays
	 * clearSelection hides.
	 */
	public final List<Long> selectedIds = new ArrayList<>();
	public final List<ImageView> selectedViews = new ArrayList<>();
	public PhotoPicker scrollLoader = null;
	public PhotoGridAdapter adapter = null;
	public View.OnClickListener selectClickListener = null;
	public View.OnClickListener confirmClickListener = null;
	public View.OnClickListener clearClickListener = null;
	public ChatInputController holder = null;
	public GridView photoGrid = null;
	public Dialog confirmDialog = null;
	public boolean deleting = false;
	public Long pendingFileId = null;
	/** Set once this manager's grid and click handlers are wired, so the photo button does it once. */
	public boolean loaded = false;
	/** Time in ms of the last photo reload after an approval setting changed; null before the first. */
	public Long lastApprovalRequest = null;

	/**
	 * Records fileId and asks the chat bottom bar to send pending images, passing flag on. It does
	 * nothing unless the activity's class is exactly ChatActivity, since class names are compared
	 * instead of using instanceof.
	 */
	public static void markPhotoSelected(ChatPhotoManager manager, BaseActivity activity, Long fileId, boolean flag) {
		if (activity != null) {
			if (ChatActivity.class.getName().equals(activity.getClass().getName())) {
				ChatActivity chatActivity = (ChatActivity) activity;
				manager.selectedIds.add(fileId);
				chatActivity.bottomBar.sendPendingImages(flag, null);
			}
		}
	}

	public void initPhotoGrid() {
		// A new grid starts with no selection, so ids or views left from an earlier grid are
		// dropped before the adapter is built on the cached photo list.
		this.selectedIds.clear();
		this.selectedViews.clear();
		RelativeLayout layout = this.holder.rootView.findViewById(R.id.chat_photo_layout);
		this.holder.setViewHeight(layout, false);
		this.photoGrid = this.holder.rootView.findViewById(R.id.chat_photo_grid);
		this.adapter = new PhotoGridAdapter(SessionManager.getInstance().activity, AppState.instance.cache.photoList, this);
		this.photoGrid.setAdapter(this.adapter);
		// The picker reports a file id, and the adult-photo confirmation opens for it only when
		// the cached gender equals "M"; flag false means the answer does not add it to the
		// selection.
		this.scrollLoader = new PhotoPicker(this.adapter, new PhotoPicker.UploadCallback() {
			@Override
			public void onFileId(Long fileId) {
				if ("M".equals(AppState.instance.cache.gender)) {
					ChatPhotoManager.this.showAdultConfirm(fileId, false);
				}
			}
		});
	}

	public void requestPhotoList(MainActivity mainActivity, boolean flag) {
		if (AppState.instance.cache != null) {
			// A list already loaded is fetched again only when flag is true, as after a delete;
			// with no cache nothing is requested.
			if (!photosLoaded || flag) {
				mainActivity.appManager.requestHelper.executeTask(this, 11, true, String.valueOf(AppState.instance.cache.userId), null);
			}
		}
	}

	public void updateSelectionCount(ChatInputController holder, boolean flag) {
		// flag true empties the selection first, so the badge then shows zero and is hidden.
		if (flag) {
			this.clearSelection();
		}

		int count = this.selectedIds.size();
		TextView countTextView = holder.rootView.findViewById(R.id.chat_item_selection_display);
		countTextView.setText(String.valueOf(count));
		countTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows a dialog previewing fileId and asking whether to flag it; yes sends request 82 for
	 * that file. When flag is true, both answers also pass fileId to markPhotoSelected, with true
	 * after yes and false after no.
	 */
	public void showAdultConfirm(final Long fileId, final boolean flag) {
		try {
			final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
			final MainActivity mainActivity = SessionManager.getInstance().activity;

			AlertDialog.Builder builder =
							new AlertDialog.Builder(activity, R.style.RoundedDialog);
			View contentView =
							ActivityStack.instance.getCurrentActivity()
											.getViewFromLayout(R.layout.confirm_adult_photo, null);
			ImageView imageView = contentView.findViewById(R.id.confirm_adult_attachment);
			String photoUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + fileId + "&mobileApp=true";
			mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(photoUrl, imageView, "loadAsBitmap");

			builder.setPositiveButton(StringUtils.getString(R.string.general_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										mainActivity.appManager.requestHelper
														.executeTask(ChatPhotoManager.this, 82, true,
																		String.valueOf(fileId));
										// The selection is marked after the request is queued; an
										// exception from either is reported and the dialog still
										// closes.
										if (flag) {
											markPhotoSelected(ChatPhotoManager.this, activity, fileId, true);
										}
									} catch (Throwable e) {
										CrashReporter.instance.report(e, true);
									}
									confirmDialog.dismiss();
								}
							}).setNegativeButton(StringUtils.getString(R.string.general_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									confirmDialog.dismiss();
									if (flag) {
										markPhotoSelected(ChatPhotoManager.this, activity, fileId, false);
									}
								}
							});
			builder.setView(contentView);
			// Stored in the field because both button handlers dismiss confirmDialog.
			this.confirmDialog = builder.create();
			// A dialog on a finishing activity is built but not shown.
			if (!activity.isFinishing()) {
				this.confirmDialog.show();
			}
		} catch (Throwable ex) {
			CrashReporter.instance.report(ex, true);
		}
	}

	@Override
	public void onPostExecute(MainActivity mainActivity, int requestCode, ServerResult serverResult) {
		try {
			if (serverResult.success) {
				// A successful removal leaves the cached list out of date, so the list is reloaded
				// with force set.
				if (requestCode == 9) {
					this.requestPhotoList(mainActivity, true);
				} else if (requestCode == 11) {
					MessageRecord[] photos = ApiMapper.parseMediaFiles(serverResult.response);
					// A null or empty parse result stores null instead of an empty array.
					if (photos != null && photos.length > 0) {
						AppState.instance.cache.photoList = photos;
					} else {
						AppState.instance.cache.photoList = null;
					}

					this.adapter.refreshItems(AppState.instance.cache.photoList);
					photosLoaded = true;
				} else if (requestCode == 82) {
					if (AppState.instance.cache.photoList != null) {
						// the file id sent with the request is echoed back in the params
						Long fileId = Long.parseLong(String.valueOf(serverResult.params[0]));
						boolean indexFound = false;

						for (MessageRecord photo : AppState.instance.cache.photoList) {
							// Only the first record whose messageId matches is changed; with no
							// match the grid is left as it is.
							if (photo.messageId.equals(fileId)) {
								photo.status = "A";
								photo.body = "A";
								indexFound = true;
								break;
							}
						}

						if (indexFound && this.adapter != null) {
							this.adapter.refreshItems(AppState.instance.cache.photoList);
						}
					}
				}
			} else {
				// Any failed request only shows the server's message.
				mainActivity.showToast(serverResult.message);
			}
		} catch (Throwable ex) {
			CrashReporter.instance.report(ex, true);
		}
	}

	@Override
	public String onPreExecute(MainActivity mainActivity, int requestCode, Object... requestParam) {
		// Returns the URL for the request code, or null for codes it does not handle.
		if (requestCode != 9) {
			if (requestCode == 11) {
				StringBuilder urlBuilder = new StringBuilder();
				// For 11 the URL carries the profile id, then requestParam[1] as albumId, then a
				// fixed photoType of T.
				Util.appendFormattedAndString(R.string.server_photo_loadphotos,
								new Object[0], urlBuilder, "?profileId=");
				return Util.appendObjectStringAndBuild(urlBuilder.append(requestParam[0]).append("&albumId="),
								requestParam[1], "&photoType=T");
			} else if (requestCode == 82) {
				StringBuilder urlBuilder = new StringBuilder();
				Util.appendFormattedAndString(R.string.server_photo_setasadult,
								new Object[0], urlBuilder, "?profileId=");
				// For 82 the profile is always the cached user, with the file id taken from the
				// first parameter.
				return urlBuilder.append(AppState.instance.cache.userId)
								.append("&fileId=").append(requestParam[0]).toString();
			}
		} else {
			// Each selected id is followed by a bar, so ids 5 and 7 give "fileIds=5|7|"; the list
			// is read at the moment the URL is built.
			StringBuilder fileIdsBuilder = new StringBuilder();
			@SuppressWarnings("rawtypes")
			Iterator iterator = this.selectedIds.iterator();

			Long fileId;
			while (iterator.hasNext()) {
				fileId = (Long) iterator.next();
				fileIdsBuilder.append(fileId + "|");
			}

			return StringUtils.getString(R.string.server_photo_removephoto) +
							"?fileIds=" + fileIdsBuilder.toString();
		}

		return null;
	}

	public final void clearSelection() {
		// Hides each selected photo's check overlay before the lists are emptied, then redraws the
		// grid.
		for (ImageView v : this.selectedViews) {
			v.setVisibility(View.GONE);
		}

		this.selectedViews.clear();
		this.selectedIds.clear();
		this.adapter.notifyDataSetChanged();
	}
}
