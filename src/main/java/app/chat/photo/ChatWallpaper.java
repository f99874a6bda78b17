/*
 * Loads and applies chat wallpapers and keeps the list of wallpaper files in preferences as one
 * comma-joined string. Each entry starts with "rs_" for a downloaded and scaled server image or
 * "ls_" for a local file, followed by the file path; the applied wallpaper's entry sits under a
 * separate key. Request 83 fetches the server's wallpaper tokens, and reloadWallpapers then drops
 * old "rs_" entries and downloads each image. Each WallpaperLoadCallback saves one file and counts
 * it in pendingCount until callback.onFinish runs. The activity field must be set before a reload,
 * because the downloads use it.
 */
package app.chat.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.WallpaperActivity;
import com.mobile.eris.custom.ImageViewObserver;

import java.io.IOException;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.base.ui.BaseActivity;
import app.image.ImageCompressor;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.model.ServerResult;
import app.model.Token;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;

public class ChatWallpaper implements RequestListener {
	static final String DEFAULT_WALL_PAPER_PREFIX = "DEFAULT_WALL_PAPER_PREFIX";
	static final String WALL_PAPER_ITEMS_PREFIX = "WALL_PAPER_ITEMS_PREFIX";
	static final String PREFIX_RESIZED = "rs_";
	static final String PREFIX_LOCAL = "ls_";
	/**
	 * Shared instance; mainActivity is read from the session once, when this instance is created.
	 */
	public static ChatWallpaper instance = new ChatWallpaper();
	public MainActivity mainActivity = SessionManager.getInstance().activity;
	public BitmapDrawable wallpaperDrawable;
	public String currentPath;
	public WallpaperActivity activity;
	public WallpaperCallback callback;
	/**
	 * Number of downloads saved in the current reload; reloadWallpapers resets it and each
	 * WallpaperLoadCallback raises it.
	 */
	public int pendingCount = 0;

	/**
	 * Decodes path at a reduced size and applies the EXIF orientation. When flag is set, it also
	 * scales the result to the target size, passing flag2 and flag3 on to scaleBitmap. Returns
	 * null when the file cannot be decoded.
	 */
	public Bitmap decodeSampledBitmap(String path, BitmapFactory.Options options, boolean flag, int maxSize, boolean flag2, boolean flag3) {
		if (options == null) {
			options = new BitmapFactory.Options();
		}

		// The first decode reads only the image size into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int defaultRequestSize = 0;
		// maxSize 0 means the larger side of the real screen, so a 1080 by 2340 screen gives 2340.
		if (maxSize != 0) {
			defaultRequestSize = maxSize;
		} else {
			Point screenSize = LayoutUtils.getRealScreenSize(this.mainActivity);
			if (defaultRequestSize < screenSize.x) {
				defaultRequestSize = screenSize.x;
			}

			if (defaultRequestSize < screenSize.y) {
				defaultRequestSize = screenSize.y;
			}
		}

		int sampleFactor = 1;
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		// Worked case: a 4000 by 3000 image with a 1000 target gives halves 2000 and 1500. Factor
		// 1 passes so it becomes 2; then 1500/2 = 750 fails, so the file decodes at 2000 by 1500.
		// An image already within the target keeps factor 1.
		if (imageHeight > defaultRequestSize || imageWidth > defaultRequestSize) {
			int halfHeight = imageHeight / 2;
			int halfWidth;
			// largest power of two that keeps both halved sides at or above the requested size
			for (halfWidth = imageWidth / 2; halfHeight / sampleFactor >= defaultRequestSize && halfWidth / sampleFactor >= defaultRequestSize; sampleFactor *= 2) {
			}
		}

		options.inSampleSize = sampleFactor;
		options.inJustDecodeBounds = false;
		Bitmap loadedBitmap = BitmapFactory.decodeFile(path, options);
		if (loadedBitmap != null) {
			ExifInterface exif = null;
			int imageRotateAngle = 0;

			try {
				exif = new ExifInterface(path);
			} catch (IOException ignored) {
			}

			// The EXIF Orientation tag value is used as read, or 0 when the tag is missing or
			// unreadable. ImageCompressor turns any positive value into a matrix.
			if (exif != null) {
				imageRotateAngle = exif.getAttributeInt("Orientation", 0);
			}

			if (imageRotateAngle > 0) {
				Matrix scaleMatrix = ImageCompressor.getExifMatrix(imageRotateAngle);
				loadedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), scaleMatrix, true);
			}

			if (flag) {
				loadedBitmap = ImageLoader.instance.scaleBitmap(loadedBitmap, defaultRequestSize, flag2, flag3);
			}
		}

		return loadedBitmap;
	}

	/**
	 * Only an "rs_" or "ls_" default wallpaper is used. It is decoded again only when its path
	 * changes or its last decode failed; otherwise the cached drawable is reused. Missing preferences fall back to
	 * chat_background.
	 */
	public void applyWallpaper(BaseActivity activity) {
		if (this.mainActivity != null && this.mainActivity.appManager.preferences != null && this.mainActivity.appManager.preferences.prefs != null) {
			String defaultWallpaper = this.mainActivity.appManager.preferences.prefs.getString(DEFAULT_WALL_PAPER_PREFIX + "_ac", null);
			if (defaultWallpaper != null && (defaultWallpaper.startsWith(PREFIX_RESIZED) || defaultWallpaper.startsWith(PREFIX_LOCAL))) {
				if (this.currentPath == null || !this.currentPath.equals(defaultWallpaper)) {
					// Both fields are cleared before decoding, so a failed decode falls through to
					// chat_background instead of showing the previous wallpaper.
					this.wallpaperDrawable = null;
					this.currentPath = null;
					// substring(3) strips the three-character prefix to get the file path.
					Bitmap bitmap = BitmapFactory.decodeFile(defaultWallpaper.substring(3));
					if (bitmap != null) {
						Point screenSize = LayoutUtils.getScreenSize(this.mainActivity.getApplicationContext());
						if (bitmap.getWidth() > screenSize.x) {
							int calculateHeight = bitmap.getHeight();
							int calculateWidth = screenSize.x;
							// The height keeps the aspect ratio at screen width and is computed in
							// long to avoid int overflow: 1440 by 2560 on a 1080 by 1920 screen
							// gives 1080 × 2560 / 1440 = 1920. The createBitmap call below takes
							// that region from the top-left corner without scaling.
							calculateHeight = (int) ((long) calculateWidth * calculateHeight / bitmap.getWidth());
							if (calculateHeight > screenSize.y) {
								calculateHeight = screenSize.y;
							}

							bitmap = Bitmap.createBitmap(bitmap, 0, 0, calculateWidth, calculateHeight);
						}

						LayoutUtils.dpToPx(this.mainActivity.getApplicationContext(), 40);
						final int shiftDp = 80;
						// The bitmap is shifted by 80 dp through the gif loader before it becomes
						// the window background.
						Bitmap shiftedBitmap = this.mainActivity.appManager.requestHelper.gifLoader.shiftBitmap(bitmap, LayoutUtils.dpToPx(this.mainActivity.getApplicationContext(), shiftDp));
						this.wallpaperDrawable = new BitmapDrawable(activity.getResources(), shiftedBitmap);
						this.currentPath = defaultWallpaper;
					}
				}

				if (this.wallpaperDrawable != null) {
					activity.getWindow().setBackgroundDrawable(this.wallpaperDrawable);
					return;
				}
			}

			activity.getWindow().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.chat_background));
		} else {
			activity.getWindow().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.chat_background));
		}
	}

	public void addLocalWallpaper(String originalPath) {
		// The new entry goes first, followed by every existing entry; duplicates are kept, and
		// each entry ends with a comma.
		String wallpaperItems = this.mainActivity.appManager.preferences.get(WALL_PAPER_ITEMS_PREFIX + "_ac");
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX_LOCAL + originalPath + ",");
		if (wallpaperItems != null) {
			for (String s : wallpaperItems.split(",")) {
				builder.append(s + ",");
			}
		}

		this.mainActivity.appManager.preferences.save(WALL_PAPER_ITEMS_PREFIX + "_ac", builder.toString());
	}

	public void reloadWallpapers(Token[] wallpapers) {
		// Resets the counter so onFinish is judged against this reload only.
		this.pendingCount = 0;
		String wallpaperItems = this.mainActivity.appManager.preferences.get(WALL_PAPER_ITEMS_PREFIX + "_ac");
		StringBuilder countBuilder = new StringBuilder();
		if (wallpaperItems != null) {
			for (String item : wallpaperItems.split(",")) {
				// Only server entries are dropped; local "ls_" entries and any others remain. The
				// trimmed list is saved before downloads start, so each callback appends to it.
				if (!item.startsWith(PREFIX_RESIZED)) {
					countBuilder.append(item + ",");
				}
			}
		}

		this.mainActivity.appManager.preferences.save(WALL_PAPER_ITEMS_PREFIX + "_ac", countBuilder.toString());
		if (wallpapers != null) {
			int i = 0;

			for (int length = wallpapers.length; i < length; i++) {
				Token token = wallpapers[i];
				int count = wallpapers.length;
				String token_id = token.value;

				try {
					String photoUrl = AppUtils.getServerBaseUrl() + "/img" + token_id;
					// The image view is never attached to a layout. It is sized at 70% of screen
					// width and 50% of screen height and only receives the loaded bitmap through
					// its change listener.
					ImageViewObserver imageView = new ImageViewObserver(this.activity);
					Point screenSize = LayoutUtils.getScreenSize(this.activity);
					imageView.setLayoutParams(new RelativeLayout.LayoutParams((int) Math.round((double) screenSize.x * .7D),
							(int) Math.round((double) screenSize.y * .5D)));
					// Every callback gets the full token count, so onFinish waits until that many
					// downloads are saved.
					imageView.setImageChangeListener(new WallpaperLoadCallback(this, count));
					this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(photoUrl, imageView, "loadAsBitmap");
				} catch (Throwable ex) {
					CrashReporter.instance.report(ex, true);
				}
			}
		}
	}

	@Override
	public void onPostExecute(MainActivity mainActivity, int requestCode, final ServerResult serverResult) {
		if (serverResult != null && serverResult.success) {
			if (requestCode == 83) {
				BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
				// The progress bar is shown first, and parsing and the reload then run on the UI
				// thread, where the image views are built.
				baseActivity.showProgressBar();
				baseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Token[] wallpapers = ApiMapper.parseProductIcons(serverResult.response);
							ChatWallpaper.this.reloadWallpapers(wallpapers);
						} catch (Exception ex) {
							CrashReporter.instance.report(ex, true);
						}
					}
				});
			}
		}
	}

	@Override
	public String onPreExecute(MainActivity paramMainActivity, int paramInt, Object... paramVarArgs) {
		if (paramInt == 83) {
			StringBuilder localStringBuilder = new StringBuilder();
			// The wallpaper group code comes from the first request parameter.
			Util.appendFormattedAndString(R.string.server_sticker_loadwallpapers, new Object[0], localStringBuilder, "?groupCode=");
			return localStringBuilder.append(paramVarArgs[0]).toString();
		}
		return null;
	}

	/**
	 * Called once the number of saved downloads reaches the count a reload expects.
	 */
	public interface WallpaperCallback {
		void onFinish();
	}
}
