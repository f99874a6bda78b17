/*
 * Loads remote, asset and drawable images into views and chat drawables through Glide, and adds
 * bitmap helpers for cropping, rounding, scaling, shifting and flag drawing. Most loads end in
 * loadImage, which picks a context and request options, sets the socket factory, rewrites
 * "/image?" URLs, and sends the result either to a view or to a custom target. Targets built by
 * loadRoundedImage, loadBitmapDrawable and loadScaledImage then post-process the resource with
 * createDrawable, setDrawableBounds or manual sizing. The singleton keeps a lazily measured screen
 * size and a lazily created paint, shared by every call.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.model.AppSettings;
import app.model.User;
import app.network.SslCertificateManager;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Class ImageLoader is responsible for downloading images and render it
 * to the receiving views.
 *
 */
public class ImageLoader {

	/**
	 * Draw callback is used for when loading a gif image.
	 * The loaded drawable is returned over the callback.
	 *
	 */
	public interface DrawableCallback {

		/**
		 * The loaded drawable is available.
		 *
		 */
		void onDrawableReady(Drawable drawable);
	}

	/**
	 * Shared singleton; the screenSize and paint fields below are cached on it and reused across
	 * all loads.
	 */
	public static ImageLoader instance = new ImageLoader();

	/**
	 * Filled on the first loadImage call that has a view and never refreshed, so a later rotation
	 * keeps the first size.
	 */
	public Point screenSize = null;
	/**
	 * Created on demand in scaleBitmap with bitmap filtering and reused for every later scale.
	 */
	public Paint paint = null;

	/**
	 * Caches only the source data on disk and skips the memory cache; loadImage uses it for
	 * full-width or match/wrap-width views, and loadGif uses it for bitmap loads.
	 */
	public RequestOptions dataOptions = new RequestOptions()
			.diskCacheStrategy(DiskCacheStrategy.DATA)
			.skipMemoryCache(true)
			.centerInside();

	public RequestOptions defaultOptions = new RequestOptions()
			.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
			.centerInside()
			.error(R.drawable.icon_image_load_error);

	/**
	 * Stores nothing in either cache; loadImage switches to it for any URL not starting with
	 * "http".
	 */
	public RequestOptions noCacheOptions = new RequestOptions()
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.skipMemoryCache(true)
			.centerInside()
			.error(R.drawable.icon_image_load_error);

	/**
	 * Returning false from both callbacks lets Glide go on with its normal handling, so failures
	 * still show the error drawable and results still reach the target.
	 */
	public RequestListener passthroughListener = new RequestListener() {

		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
			return false;
		}

		@Override
		public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
			return false;
		}
	};

	/**
	 * Shows the flag of a two-letter country code, drawn from its regional-indicator emoji. Any
	 * other code clears the view.
	 */
	public static void loadFlag(ImageView imageView, String countryCode) {
		// Only two ASCII letters pass; null, "D", "DEU" or "1A" all clear the view.
		if (countryCode == null || !countryCode.matches("[A-Za-z]{2}")) {
			imageView.setImageDrawable(null);
			return;
		}
		String code = countryCode.toUpperCase(java.util.Locale.US);
		// Each letter maps to its regional indicator symbol, offset from the one for 'A'; for "DE"
		// that gives 0x1F1E6+3 and 0x1F1E6+4, which the font renders as one flag glyph.
		String flag = new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
				+ new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
		Paint flagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		flagPaint.setTextSize(64);
		Paint.FontMetrics metrics = flagPaint.getFontMetrics();
		// Text metrics give the bitmap size, and the minimum of 1 keeps createBitmap from getting
		// a zero dimension when a font measures the pair as empty.
		int width = Math.max(1, (int) Math.ceil(flagPaint.measureText(flag)));
		int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The baseline is drawn at -ascent, so the top of the glyph lands on row 0 and the descent
		// fits in the height above.
		new Canvas(bitmap).drawText(flag, 0, -metrics.ascent, flagPaint);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Make image rounded.
	 *
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		// Output keeps the source size; pixels outside the circle stay transparent.
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			Paint paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);

			Canvas c = new Canvas(output);
			// The radius is half the width, so on a 200x300 bitmap the circle is centred at
			// (100,150) with radius 100 and the top and bottom bands are dropped.
			c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

			return output;
		} catch (Exception error) {
			CrashReporter.instance.report(error, true);
		}
		// Reached only after a reported failure; the unrounded input is handed back.
		return bitmap;
	}

	/**
	 * Crop the image to a given width and height value.
	 *
	 */
	public Bitmap cropBitmap(Bitmap cachedBitmap, int targetWidth, int targetHeight, boolean useDensity) {
		// Null input or a non-positive target size returns the bitmap untouched.
		if(cachedBitmap != null && targetWidth > 0 && targetHeight > 0) {
			try {
				int width = cachedBitmap.getWidth();
				int height = cachedBitmap.getHeight();

				if(useDensity) {
					// Targets are turned from pixels into density units first, for example 900 px
					// at density 3.0 becomes 300.
					targetWidth = Math.round(targetWidth / getMainActivity().getResources().getDisplayMetrics().density);
					targetHeight = Math.round(targetHeight / getMainActivity().getResources().getDisplayMetrics().density);
				}

				// Keeps the target aspect ratio at the source width: width 1000, target 500x300
				// gives 300*1000/500 = 600. The division is on ints, so the fraction is cut off
				// before the rounding.
				int validHeight = Long.valueOf(
					Math.round(targetHeight * width / targetWidth)
				).intValue();

				// Only the height is cut, from the top down; a source shorter than the target
				// ratio is left at full height and the width is never changed.
				if(height > validHeight) {
					height = validHeight;
				}

				if(width > 0 && height > 0) {
					cachedBitmap = Bitmap.createBitmap(
						cachedBitmap, 0, 0, width, height
					);
				}
			} catch (Exception error) {
				CrashReporter.instance.report(error, true);
			}
		}
		return cachedBitmap;
	}

	/**
	 * Create a drawable and apply style.
	 *
	 */
	public final Drawable createDrawable(Bitmap cachedBitmap, ImageView imageView, String... options) {
		// options[0] is the style ("circle", "rounded", "loadAsBitmap" or another value),
		// options[1] the page kind, and options[2] and [3] the target width and height in pixels.
		Drawable image = null;
		try {
			// Profile page and wallpaper images are cropped and set on the view directly; image
			// stays null, so the caller does no further drawing.
			if(options.length == 4 && ("profilePage".equals(options[1]) || "wallpaper".equals(options[1]))) {
				cachedBitmap = cropBitmap(
					cachedBitmap, Integer.parseInt(options[2]), Integer.parseInt(options[3]), true
				);
				if(imageView != null) {
					imageView.setImageBitmap(cachedBitmap);
				} else {
					// Both bitmap branches return null, so only the rounded branch below gives a
					// non-null result, always a RoundedBitmapDrawable.
					return null;
				}
			} else if("loadAsBitmap".equals(options[0])) {
				if(imageView != null) {
					imageView.setImageBitmap(cachedBitmap);
				} else {
					return null;
				}
			} else {
				// Needs a non-null view for its resources; otherwise the exception is reported and
				// null is returned.
				RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
						imageView.getResources(), cachedBitmap
				);

				if("circle".equals(options[0])) {
					rounded.setCircular(true);
				} else {
					// Only the exact style "rounded" gets radius 55; any other value, such as
					// "rounded-small", gets 25.
					rounded.setCornerRadius(options[0].equals("rounded") ? 55 : 25);
				}

				image = rounded;
			}
		} catch (Exception error) {
			CrashReporter.instance.report(error, true);
		}
		return image;
	}

	/**
	 * Load a profile image.
	 *
	 */
	public void loadPersonImage(User user, String sex, ImageView imageView, String... options) {
		// The query holds the account, avatar, person and sex values. The sex argument is appended
		// raw after a trailing "&", so it must already be in key=value form.
		String url = AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile);
		// An account id of -1 is turned into null, which StringBuilder writes as the text "null".
		Long accountId = user.accountId != null &&
				user.accountId.intValue() != -1 ? user.accountId : null;

		url = new StringBuilder().append(url).append("?fileId=").append(accountId).append("&avatarId=")
				.append(user.profileId).append("&personId=").append(user.userId).append("&sex=")
				.append(user.sex).append("&").append(sex).toString();

		loadImageWithStyle(url, imageView, options);
	}

	/**
	 * Load a gif from uri.
	 *
	 */
	public void loadGif(final String url, final GifImageView imageView, final DrawableCallback callback, final String... options) {
		try {
			// Null or empty URLs do nothing and no callback fires.
			if(StringUtils.isEmpty(url)) return;

			// The first option picks the mode: static bitmap decoding, or a raw file download
			// decoded as an animated GIF.
			boolean loadAsBitmap = options != null && options.length > 0 && "loadAsBitmap".equals(options[0]);
			// The bitmap target skips a null view, but the GIF target and the Glide.with call
			// below both use imageView, so GIF mode needs a view.
			Target target = loadAsBitmap ? new SimpleTarget() {

				@Override
				public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
					Bitmap cachedBitmap = (Bitmap) resource;
					try {
						if(imageView != null) {
							imageView.setImageBitmap(cachedBitmap);
						}

						if(callback != null) {
							callback.onDrawableReady(
									new BitmapDrawable(cachedBitmap)
							);
						}
					} catch (Exception error) {
						CrashReporter.instance.report(error, true);
					}
				}
			} : new SimpleTarget() {

				@Override
				public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
					// downloadOnly gives the cached file, which GifDrawable decodes with its own
					// decoder instead of Glide.
					File resourceFile = (File) resource;
					if(resourceFile != null) {
						try {
							// Decode failures are shown to the user as a snackbar on the current
							// activity and reported without the second flag set.
							GifDrawable gifFromFile = new GifDrawable(resourceFile);
							imageView.setImageDrawable(gifFromFile);
							if(callback != null) {
								callback.onDrawableReady(gifFromFile);
							}
						} catch (Exception error) {
							ActivityStack.instance.getCurrentActivity()
									.showSnackBar(error.getMessage());
							CrashReporter.instance.report(
								error, false
							);
						}
					}
				}
			};

			// Runs before each request because the socket factory choice depends on the URL.
			configureTls(url);
			RequestManager manager = Glide.with(imageView.getContext());
			// Both branches share the passthrough listener; only the bitmap branch then gets
			// dataOptions with ARGB_8888 decoding.
			RequestBuilder cachedBitmap = (loadAsBitmap ? manager.asBitmap() : manager.downloadOnly())
				.load(url)
				.listener(passthroughListener);
			
			if(loadAsBitmap) {
				cachedBitmap = cachedBitmap.apply(
						dataOptions.format(DecodeFormat.PREFER_ARGB_8888)
				);
			}

			cachedBitmap.into(target);
		} catch (Exception error) {
			CrashReporter.instance.report(error, true);
		}
	}

	/**
	 * Open an asset bitmap image.
	 *
	 */
	public Bitmap loadAssetBitmap(BaseActivity activity, String assetName) {
		Bitmap assetBitmap = null;
		// try-with-resources closes the asset stream on success and on failure; any error yields
		// null.
		try (InputStream stream = activity.getAssets().open(assetName)) {
			assetBitmap = BitmapFactory.decodeStream(stream);
		} catch (Exception error) {
			CrashReporter.instance.report(error, true);
		}
		return assetBitmap;
	}

	/**
	 * Resolve the image url against the server base url,
	 * or against the configured host with encoded params.
	 */
	public final String resolveUrl(Context context, String url) {
		try {
			// With no settings the URL is prefixed with the server base URL string resource.
			AppSettings settings = AppState.instance.settings;
			if (settings == null) {
				return StringUtils.getString(context, R.string.server_base_url) + url;
			} else if (!StringUtils.isEmpty(settings.notifyText)) {
				// Only the query string is kept: "/image?id=5&cache=true" gives "id=5&cache=true",
				// which is encoded and appended to notifyText. With no "?" the index is -1, so the
				// whole URL is used.
				String params = url.substring(url.indexOf("?") + 1);
				return AppState.instance.settings.notifyText + LayoutUtils.encodeParams(params);
			}
		} catch (Exception error) {
			CrashReporter.instance.reportError(error);
		}
		// Settings with an empty notifyText, or a reported failure, leave the URL as it was.
		return url;
	}

	public MainActivity getMainActivity() {
		return SessionManager.getInstance().activity;
	}

	/**
	 * Measure the performance time of the device in milliseconds
	 * this might depend on the CPU or the Memory performance.
	 * The measured value is stored and reused on later calls.
	 */
	public long measureCpuPerformance() {
		// Stays -1 when any step throws, since the catch below swallows the exception.
		long duration = -1;
		try {
			PreferenceStore store = MainActivity.appManager.preferences;
			SharedPreferences preferences = store.prefs;
			String cpu = null;
			if(preferences != null) {
				// A stored value skips the benchmark, so it runs once per install while the
				// preference is kept.
				cpu = preferences.getString("CPU_PERFORMANCE", null);
			}
			if(StringUtils.isEmpty(cpu)) {
				long start = DateUtils.currentTimeMillis();
				// Ten runs of the full bitmap pipeline (drawable to bitmap, shift by 100, fit to a
				// 600-high real-screen canvas, round) give the timed workload.
				for (int i = 0; i < 10; i++) {
					toCircle(scaleBitmap(
						shiftBitmap(
							drawableToBitmap(
								SessionManager.getInstance().activity.getResources().getDrawable(R.drawable.icon_roulette_wheel)
							), 100
						), 600, true, true)
					);
				}
				duration = DateUtils.currentTimeMillis() - start;
				SharedPreferences writablePreferences = store.prefs;
				if(writablePreferences != null) {
					SharedPreferences.Editor editor = writablePreferences.edit();
					editor.putString("CPU_PERFORMANCE", String.valueOf(duration));
					// commit writes synchronously, so the value is stored before the method
					// returns.
					editor.commit();
				}
			} else {
				duration = Long.parseLong(cpu);
			}
		} catch (Exception ignored) {}
		return duration;
	}

	/**
	 * Start fadeIn fadeOut animation for the given imageview.
	 *
	 */
	public final void fadeIn(ImageViewTarget target, RoundedBitmapDrawable rounded, String url) {
		try {
			// Cross-fades from a fully transparent color to the rounded image.
			TransitionDrawable fader = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(0x00000000), rounded });
			fader.setCrossFadeEnabled(true);
			// URLs containing "mobileApp" fade over 300 ms, all others over 150 ms.
			fader.startTransition(url.contains("mobileApp") ? 300 : 150);
			target.setDrawable(fader);
		} catch (Exception error) {
			CrashReporter.instance.report(error, false);
		}
	}

	/**
	 * Load the url into the target or the image view, choosing the
	 * request options by view size and url.
	 */
	public final void loadImage(String url, ImageView imageView, Target target) {
		if(url != null) {
			Exception error;
			try {
				BaseActivity activity = ActivityStack.instance.getCurrentActivity();
				Context context = activity;
				RequestOptions options = defaultOptions;
				// With no view the current activity is the context; with a view, its own context
				// is used, except the notification person image, which takes the application
				// context.
				if(imageView != null) {
					Context viewContext = imageView.getContext();
					if(imageView.getId() == R.id.notification_image_person && context != null) {
						context = activity.getApplicationContext();
					} else {
						context = viewContext;
					}

					// Measured once from the first view and then reused for every view.
					if(screenSize == null) {
						screenSize = LayoutUtils.getScreenSize(imageView.getContext());
					}

					// Views at full screen width or with a negative layout width (match or wrap)
					// use dataOptions instead of the default options.
					if(imageView.getLayoutParams() != null && (imageView.getLayoutParams().width == screenSize.x || imageView.getLayoutParams().width < 0)) {
						options = dataOptions;
					}
				}

				// Loading stops silently when there is no context or the activity is finishing or
				// destroyed, as Glide rejects requests for a destroyed activity.
				if(context != null && (!(context instanceof Activity) || (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing()))) {
					// Non-http sources override any choice above with noCacheOptions.
					if(!url.startsWith("http")) {
						options = noCacheOptions;
					}

					configureTls(url);
					// Checked on the original URL, before the "/image?" rewrite can change it.
					boolean adult = url.indexOf("adult=true") != -1;
					// "a/image?id=5" becomes "a/image?id=5&cache=true", and "a/image?id=5&"
					// becomes "a/image?id=5&cache=true", before resolveUrl rewrites it.
					if(url.indexOf("/image?") != -1) {
						url = resolveUrl(context, (url.endsWith("&") ? (url + "cache=true") : (url + "&cache=true")));
					}

					// A view tagged "mode-preview" keeps its current drawable as the placeholder
					// while the new image loads; all others get no placeholder. This call is made
					// on the options object chosen above.
					if(imageView != null && "mode-preview".equals(imageView.getTag()) && imageView.getDrawable() != null) {
						options.placeholder(imageView.getDrawable());
					} else {
						options.placeholder(null);
					}

					// A custom target takes priority over the view; the view then serves only for
					// context and option selection.
					if(target != null) {
						if(adult) {
							// Adult images get fresh options with a blur transformation (radius
							// 20, sampling 3) and transformed-resource disk caching, dropping the
							// options chosen above.
							options = new RequestOptions()
									.transform(new jp.wasabeef.glide.transformations.BlurTransformation(20, 3)).diskCacheStrategy(DiskCacheStrategy.RESOURCE);
							Glide.with(context)
								.load(url)
								.listener(passthroughListener)
								.apply(options).into(target);
						} else {
							Glide.with(context)
								.load(url)
								.listener(passthroughListener)
								.apply(options).into(target);
						}
					} else if(imageView != null) {
						// The plain view path uses the view's own context, even for the
						// notification image.
						Glide.with(imageView.getContext())
							.load(url)
							.listener(passthroughListener)
							.apply(options).into(imageView);
					}
				}
				return;
			} catch (IllegalArgumentException e) {
				error = e;
			} catch (Exception e2) {
				error = e2;
			}
			// Reached only from the catch blocks, because a normal run returns above.
			CrashReporter.instance.report(error, true);
		}
	}

	/**
	 * Fit the given bitmap into a black canvas with the screen ratio and the given height,
	 * then scale it down if it is larger than the given size.
	 *
	 */
	public Bitmap scaleBitmap(Bitmap source, int height, boolean isRealScreen, boolean cropVertical) {
		if(isRealScreen) {
			// The working width follows the device's real screen ratio at the requested height:
			// 1080x2340 at height 600 gives round(648000/2340) = 277.
			Point screenSize = LayoutUtils.getRealScreenSize(getMainActivity());
			int width = Math.round((float) (screenSize.x * height) / screenSize.y);
			if(source != null) {
				int sourceWidth = source.getWidth();
				int sourceHeight = source.getHeight();

				// Fitting uses the smaller scale so the whole source is visible; cropVertical uses
				// the larger one so the canvas is filled and the overflow clipped.
				float scale = Math.min(width / (float) sourceWidth, height / (float) sourceHeight);
				if(cropVertical) scale = Math.max(width / (float) sourceWidth, height / (float) sourceHeight);

				float destWidth = scale * sourceWidth;
				float destHeight = scale * sourceHeight;
				// A 200x200 source on 277x600 with cropVertical scales by 3.0 to 600x600, giving
				// left -161.5 and top 0, so both sides are clipped evenly.
				float left = (width - destWidth) / 2;
				float top = (height - destHeight) / 2;
				RectF target = new RectF(left, top, left + destWidth, top + destHeight);
				// Uses the source config and a black background for any letterbox bars.
				Bitmap scaledBitmap = Bitmap.createBitmap(width, height, source.getConfig());
				Canvas canvas = new Canvas(scaledBitmap);
				canvas.drawColor(Color.BLACK);

				if(paint == null) paint = new Paint(Paint.FILTER_BITMAP_FLAG);

				canvas.drawBitmap(source, null, target, paint);
				source = scaledBitmap;
			}
		}

		// Makes sure neither side exceeds height and keeps the aspect ratio; 800x400 with height
		// 600 scales by 0.75 to 600x300.
		if(source.getWidth() > height || source.getHeight() > height) {
			float scale = Math.min(height / (float) source.getWidth(), height / (float) source.getHeight());
			source = Bitmap.createScaledBitmap(
					source, Math.round(source.getWidth() * scale),
					Math.round(source.getHeight() * scale), true
			);
		}

		return source;
	}

	/**
	 * Configure the socket factory used for the given url.
	 *
	 */
	public final void configureTls(String url) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		// Only below Android 6.0 (API 23), and only for URLs containing one particular host
		// string, is the custom trust manager installed; every other call restores the default
		// socket factory.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
			url.contains("service.example")) {
			SslCertificateManager.instance.installTrustManager();
		} else {
			SslCertificateManager.instance.applyDefaultSocketFactory();
		}
	}

	/**
	 * Convert a drawable to a bitmap.
	 *
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A bitmap drawable hands back its own bitmap instance rather than a copy.
		if(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Drawables with no intrinsic size, such as color drawables, are drawn into a 1x1 bitmap.
		Bitmap bitmap = drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 ?
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) :
				Bitmap.createBitmap(
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888
				);

		Canvas canvas = new Canvas(bitmap);
		// The bounds are set to the full canvas so the drawable fills the new bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Shift the bitmap down for the given value.
	 *
	 */
	public Bitmap shiftBitmap(Bitmap source, int shiftValue) {
		int width = source.getWidth();
		int height = source.getHeight();
		int left = 0;
		// The output keeps the source size, so for 300x300 shifted by 100 the source covers rows
		// 100 to 400, and its bottom 100 rows fall off the canvas.
		RectF target = new RectF(left, shiftValue, left + width, shiftValue + height);
		Bitmap scaledBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// The uncovered top rows stay black.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(source, null, target, null);
		return scaledBitmap;
	}

	public void loadImageWithStyle(String url, ImageView imageView, String... options) {
		if(options != null && options.length > 0) {
			// Any of these calls routes to the rounded pipeline: a four-value call (page crop),
			// bitmap mode, circle, or a style starting with "rounded".
			if(options.length == 4 || "loadAsBitmap".equals(options[0]) || "circle".equals(options[0]) || options[0].startsWith("rounded")) {
				loadRoundedImage(url, imageView, options);
				return;
			}
		}
		// Null, empty or unrecognized options fall back to a plain Glide load into the view.
		loadImage(url, imageView, null);
	}

	public void loadBitmapDrawable(String url, final ChatImageDrawable chatImageDrawable) {
		SimpleTarget target;
		// Lottie URLs get a preview bitmap from the overlay manager; a failed preview is ignored
		// and nothing is inserted.
		if(StringUtils.isLottieUrl(url)) {
			LottieOverlayManager.newInstance().loadPreview(ActivityStack.instance.getCurrentActivity(), url, new ResultCallback() {

				@Override
				public void onSuccesfull(Object... args) {
					try {
						Bitmap image = (Bitmap) args[0];
						chatImageDrawable.image = new BitmapDrawable(chatImageDrawable.view.getResources(), image);
						setDrawableBounds(chatImageDrawable);
						chatImageDrawable.insertIntoEditor();
					} catch (Exception error) {
						CrashReporter.instance.report(error, true);
					}
				}

				@Override
				public void onFailed(Object... args) {}
			});
			return;
		}
		// The target is not tied to a view, so loadImage passes a null view and picks its context
		// from the current activity.
		target = new SimpleTarget() {

			@Override
			public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
				Drawable image = (Drawable) resource;
				// Any drawable type is flattened to a bitmap first, so setDrawableBounds works on
				// a BitmapDrawable.
				chatImageDrawable.image = new BitmapDrawable(chatImageDrawable.view.getResources(), drawableToBitmap(image));
				setDrawableBounds(chatImageDrawable);
				chatImageDrawable.insertIntoEditor();
			}
		};
		loadImage(url, null, target);
	}

	public void loadScaledImage(String smileyUrl, ImageView editorView) {
		loadImage(smileyUrl, null, new SimpleTarget() {

			@Override
			public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
				// The resource is cast straight to BitmapDrawable, so this works only while Glide
				// delivers bitmap drawables for these URLs.
				BitmapDrawable image = (BitmapDrawable) resource;
				if(editorView != null) {
					Drawable result = new BitmapDrawable(editorView.getResources(), image.getBitmap());
					int width = result.getIntrinsicWidth();
					int height = result.getIntrinsicHeight();

					// The intrinsic size is treated as dp and turned into pixels, so 40x40 at
					// density 2 gives 80x80.
					int screenWidth = LayoutUtils.dpToPx(editorView.getContext(), width);
					int screenHeight = LayoutUtils.dpToPx(editorView.getContext(), height);

					int imageMaxWidth = editorView.getMaxWidth();
					int imageMaxHeight = editorView.getMaxHeight();

					// Each side is clamped to the view's max size on its own, so 80x80 with a max
					// width of 60 becomes 60x80 and the ratio is not kept.
					if (screenWidth > imageMaxWidth) screenWidth = imageMaxWidth;
					if (screenHeight > imageMaxHeight) screenHeight = imageMaxHeight;
					result.setBounds(0, 0, screenWidth, screenHeight);
					// The layout params are changed in place without a requestLayout call here, so
					// they take effect on the next layout pass.
					editorView.getLayoutParams().width = screenWidth;
					editorView.getLayoutParams().height = screenHeight;
					editorView.setImageDrawable(result);
				}
			}
		});
	}

	public void loadRoundedImage(final String url, final ImageView imageView, final String... options) {
		// clearOnDetach lets Glide clear this request when the view leaves the window.
		loadImage(url, imageView, new ImageViewTarget(imageView) {

			// Left empty so Glide does not set the raw resource; onResourceReady sets the styled
			// drawable itself.
			@Override
			public void setResource(@Nullable Object resource) {
				Drawable image = (Drawable) resource;
			}

			@Override
			public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
				Drawable image = (Drawable) resource;
				try {
					Drawable rounded = createDrawable(
							drawableToBitmap(image), imageView, options
					);

					// A null result means createDrawable has already set a bitmap on the view
					// itself, or failed.
					if (rounded != null) {
						// Only an empty view fades in; a view that already shows an image is
						// swapped at once. The cast relies on createDrawable giving non-null
						// results only as RoundedBitmapDrawable.
						if (imageView.getDrawable() == null) {
							fadeIn(this, (RoundedBitmapDrawable) rounded, url);
						} else {
							imageView.setImageDrawable(rounded);
						}
					}
				} catch (Exception error) {
					CrashReporter.instance.report(error, false);
				}
			}
		}.clearOnDetach());
	}

	/**
	 * Size the chat image drawable by its kind, limiting its height and,
	 * for file images, its width to the screen.
	 */
	public final void setDrawableBounds(ChatImageDrawable chatImageDrawable) {
		int width = chatImageDrawable.image.getIntrinsicWidth();
		int height = chatImageDrawable.image.getIntrinsicHeight();
		int fixedHeight = -1;

		// Decides the smaller sticker sizes; outside the chat screen, stickers are drawn at half
		// height.
		boolean isChatActivity = ActivityStack.instance.getCurrentActivity() instanceof ChatActivity;
		// File images get a height of 250 dp, custom stickers 128 (64 outside chat), and stickers
		// 48 (24 outside chat or inside an editor holder); a later kind check overrides an earlier
		// one.
		if(chatImageDrawable.isFileImage()) fixedHeight = 250;
		if(chatImageDrawable.isCustomSticker()) {
			fixedHeight = 128;
			if(!isChatActivity) fixedHeight = (int) Math.round(128 * 0.5);
		}
		if(chatImageDrawable.isStickerImage()) {
			fixedHeight = 48;
			if(chatImageDrawable.editorHolder != null || !isChatActivity) {
				fixedHeight = (int) Math.round(48 * 0.5);
			}
		}

		// A 1x1 file image is taken as deleted and replaced with a placeholder background. The
		// width and height read above still come from the 1x1 image, so the sizing below uses 1
		// for both.
		boolean deletedImage = chatImageDrawable.isFileImage() && width == 1 && height == 1;
		if (deletedImage) {
			chatImageDrawable.image = chatImageDrawable.getView().getResources().getDrawable(R.drawable.round_background);
			chatImageDrawable.setDeleted(true);
		}

		int drawableWidth = width;
		int drawableHeight = height;

		int offset = 0;
		// Without a fixed height, or with zero height, the intrinsic size is used unchanged.
		if (fixedHeight > 0 && drawableHeight > 0) {
			if (drawableHeight > fixedHeight) {
				drawableWidth = (drawableWidth * fixedHeight) / drawableHeight;
				drawableHeight = fixedHeight;
				if (chatImageDrawable.isFileImage()) {
					// Screen width in dp minus 80 caps file images; on a 1080 px screen at density
					// 3 that is 360 - 80 = 280.
					int maxWidth = LayoutUtils.pxToDp(chatImageDrawable.getView().getContext(), LayoutUtils.getScreenSize(chatImageDrawable.getView().getContext()).x);
					int realWidth = maxWidth - 80;
					if (drawableWidth > realWidth) {
						// A 500-wide image capped at 280 gets offset -220, so the left bound moves
						// left by 220 dp and the drawn width stays 500 dp while only 280 dp sit
						// past the origin.
						offset = realWidth - drawableWidth;
						drawableWidth = realWidth;
					}
				}
			} else if (chatImageDrawable.isFileImage()) {
				// Shorter file images are scaled up to the fixed height, so 200x100 becomes
				// 500x250.
				drawableWidth = (drawableWidth * fixedHeight) / height;
				drawableHeight = fixedHeight;
			}
		}

		// All bounds are computed in dp and converted to pixels last; the same rectangle is set on
		// both the inner image and the wrapper.
		int left = LayoutUtils.dpToPx(chatImageDrawable.getView().getContext(), offset);
		int top = LayoutUtils.dpToPx(chatImageDrawable.getView().getContext(), 0);
		int right = LayoutUtils.dpToPx(chatImageDrawable.getView().getContext(), drawableWidth);
		int bottom = LayoutUtils.dpToPx(chatImageDrawable.getView().getContext(), drawableHeight);

		chatImageDrawable.image.setBounds(left, top, right, bottom);
		chatImageDrawable.setBounds(left, top, right, bottom);
	}
}
