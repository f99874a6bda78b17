/*
 * Saves each downloaded wallpaper: it scales the bitmap to the screen's longer side, writes it as
 * a JPEG to a temp file from PhotoPicker, and appends the "rs_" path to the stored wallpaper list.
 * It then raises the owner's pendingCount and calls the owner's callback once the count reaches
 * expectedCount. A failed image is reported and not counted.
 */
package app.chat.photo;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mobile.eris.custom.ImageViewObserver;

import java.io.File;
import java.io.FileOutputStream;

import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.support.CrashReporter;

public class WallpaperLoadCallback implements ImageViewObserver.ImageChangeListener {
	public final int expectedCount;
	public final ChatWallpaper owner;

	public WallpaperLoadCallback(ChatWallpaper owner, int expectedCount) {
		this.owner = owner;
		this.expectedCount = expectedCount;
	}

	@Override
	public void onImageLoaded(Bitmap loadedImage) {
		try {
			Point outSize = LayoutUtils.getRealScreenSize(owner.activity);
			// Takes the longer real-screen side, so a 1080 by 2340 screen gives 2340.
			int widestSide = 0;
			if (outSize.x > 0) {
				widestSide = outSize.x;
			}

			if (widestSide < outSize.y) {
				widestSide = outSize.y;
			}

			Bitmap scaledImage = ImageLoader.instance.scaleBitmap(loadedImage, widestSide, true, true);
			File tempFile = PhotoPicker.instance.getTempImageFile();
			FileOutputStream fos = new FileOutputStream(tempFile);
			// Quality 100 writes the JPEG at full quality.
			scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			String newItem = ChatWallpaper.PREFIX_RESIZED + tempFile.getAbsolutePath();
			String wallpaperItems = owner.mainActivity.appManager.preferences.get(ChatWallpaper.WALL_PAPER_ITEMS_PREFIX + "_ac");
			// The new item goes at the end; a missing list starts a new one.
			wallpaperItems = wallpaperItems != null ? wallpaperItems + newItem + "," : newItem + ",";
			owner.mainActivity.appManager.preferences.save(ChatWallpaper.WALL_PAPER_ITEMS_PREFIX + "_ac", wallpaperItems);
			owner.pendingCount++;
			if (owner.pendingCount >= this.expectedCount) {
				if (owner.callback != null) {
					owner.callback.onFinish();
				}
			}
		} catch (Throwable ex) {
			CrashReporter.instance.report(ex, true);
		}
	}
}
