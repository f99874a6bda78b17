package app.account.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.ImageViewObserver;

import app.api.mapper.AdAwareBaseAdapter;
import app.image.LayoutUtils;
import app.model.User;
import app.support.CrashReporter;
import app.support.StringUtils;

/**
 * This adapter controls the overall look of the profile grid presented in the search view.
 * It displays images as well as limited user details, and promotion items between the profiles.
 */
public class ProfileGridAdapter extends AdAwareBaseAdapter {

	/**
	 * This value is set to something apart from a valid userId
	 * on the server, and is used to discriminate between promotion and profile data in the adapter.
	 */
	public static Long headerId = -1L;
	/**
	 * Caches the child views of one grid cell so a recycled cell skips the lookups. It holds both
	 * the profile and the promotion views, because a recycled cell may be rebound as either kind.
	 */
	public static class ViewHolder {
		public TextView profileText;
		public ImageViewObserver photo;
		public ImageView statusIcon;
		public ImageView vipIcon;
		public TextView distanceText;
		public TextView photosCountText;
		public FrameLayout frameLayout;
		public LinearLayout promotionLayout;
		public TextView promotionText;
		public ImageView promotionIcon;
		public FrameLayout photoCountLayout;
	}

	/**
	 * This is the last profile cell bound. Promotion cells copy its measured height so both kinds
	 * line up in the grid. It stays null until a profile has been bound.
	 */
	public View promotionView = null;
	public int gridSpacing = 0;

	/**
	 * The photos argument is not used. gridSpacing is subtracted once from the screen width before
	 * halving it into two columns. For example, on a 1080 px screen at 3x density: (1080 - 45) / 2
	 * = 517 px per image.
	 */
	public ProfileGridAdapter(final MainActivity activity,
			final Object[] photos) {
		super(activity, null);
		gridSpacing = LayoutUtils.dpToPx(activity, 15);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder = null;

		try {

			// Inflate a new view or reuse the holder of a recycled one.
			if (vi == null) {
				vi = inflater.inflate(R.layout.profile_grid_item, null);
				holder = createViewHolder(vi);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi
						.getTag();
			}

			// A null item returns the cell as it is, so a recycled cell keeps whatever it showed
			// last.
			final User person = (User) getItem(position);
			if (person == null) {
				return vi;
            }

			// This ensures that contents are hidden or made visible as
			// needed depending on whether the item is a promotion or a
			// profile.
			if (!headerId.equals(person.userId)) {

				holder.frameLayout.setVisibility(View.VISIBLE);
				holder.promotionLayout.setVisibility(View.GONE);
				// Set the number of photos on the view.
				if (person.photoCount != null && person.photoCount > 0) {
					// The server's photo count; a profile without photos hides the count.
					holder.photosCountText.setText(String
							.valueOf(person.photoCount));
					holder.photoCountLayout.setVisibility(View.VISIBLE);
				} else {
					holder.photoCountLayout.setVisibility(View.GONE);
				}
				holder.profileText.setText(StringUtils.formatName(StringUtils.truncate(String.valueOf(person.token), 12, true),
						person.age,
						person.isSelf()));
				holder.distanceText.setText(person.distanceToMe + " km");

				// Online or offline status icon.
				if (person.maxAge.equals(1)) {
					// A profile item needs a non-null maxAge here. A value of 1 shows the online
					// icon and any other value the offline one.
					holder.statusIcon.setImageResource(R.drawable.icon_online);
				} else {
					holder.statusIcon.setImageResource(R.drawable.icon_offline);
				}

				if (!person.isMale()) {
					holder.vipIcon.setVisibility(View.GONE);
				} else {
					holder.vipIcon.setVisibility(View.VISIBLE);
				}

				// Without an account id a padded placeholder background is shown.
				if (person.accountId == null) {

					// Both branches set padding and background, so a recycled placeholder cell is
					// reset when it gets a real account.
					final int padding = LayoutUtils.dpToPx(activity, 40);
					((ImageViewObserver) holder.photo).setPadding(padding,
							padding, padding, padding);
					((ImageViewObserver) holder.photo)
							.setBackground(activity
									.getResources()
									.getDrawable(R.drawable.background_nophoto));

				} else {
					((ImageViewObserver) holder.photo).setPadding(0, 0, 0, 0);
					((ImageViewObserver) holder.photo).setBackgroundColor(0);
				}

				// Two columns sized from the screen width.
				final int imageSize = (LayoutUtils.getScreenSize(activity).x - gridSpacing) / 2;
				((ImageViewObserver) holder.photo).getLayoutParams().width = imageSize;
				((ImageViewObserver) holder.photo).getLayoutParams().height = imageSize;

				// This is the section where we actually pull the profile images.
				MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(
						person, "mobileApp=true", holder.photo, new String[]{"roundedSoft"});

				// Remembered so that promotion cells bound later can match this height.
				promotionView = vi;
			} else {
				// A promotion with maxAge 0 shows VIP and 1 shows boost up. Any other value leaves
				// the text and icon as a recycled cell last had them.
				holder.frameLayout.setVisibility(View.GONE);
				holder.promotionLayout.setVisibility(View.VISIBLE);
				if (promotionView != null) {
					holder.promotionLayout.getLayoutParams().height = promotionView.getMeasuredHeight();
					// The params are set again so the new height takes effect.
					holder.promotionLayout.setLayoutParams(holder.promotionLayout.getLayoutParams());
				}
				if (person.maxAge != null) {
					if (person.maxAge == 0) {
						holder.promotionText.setText(StringUtils.getString(R.string.account_activate_vip_status));
						holder.promotionIcon.setImageResource(R.drawable.icon_vip_on_search);
					} else if (person.maxAge == 1) {
						holder.promotionText.setText(StringUtils.getString(R.string.account_boost_up_profile));
						holder.promotionIcon.setImageResource(R.drawable.icon_boost_up_on_search);
					}
				}
			}

		} catch (final Throwable e) {
			// Any error is reported, and the cell is returned even if only partly bound, so the
			// grid keeps drawing.
			CrashReporter.instance.report(e, true);
		}
		return vi;
	}

	public final ViewHolder createViewHolder(final View vi) {
		final ViewHolder holder = new ViewHolder();
		holder.profileText = (TextView) vi
				.findViewById(R.id.textViewProfileView);
		holder.statusIcon = (ImageView) vi
				.findViewById(R.id.imageViewStatus);
		holder.vipIcon = (ImageView) vi
				.findViewById(R.id.imageVipMembership);
		holder.distanceText = (TextView) vi
				.findViewById(R.id.textViewDistance);
		holder.photosCountText = (TextView) vi
				.findViewById(R.id.textViewSearchPhotosCount);
		ImageView imageIcon = (ImageView) vi
				.findViewById(R.id.imageViewSearchPhotosIcon);
		holder.photo = (ImageViewObserver) vi
				.findViewById(R.id.imageProfileView);
		holder.frameLayout = (FrameLayout) vi
				.findViewById(R.id.profile_grid_item_frame);
		holder.promotionLayout = (LinearLayout) vi
				.findViewById(R.id.profile_grid_item_promotion);
		holder.promotionText = (TextView) vi
				.findViewById(R.id.profile_grid_promotion_text);
		holder.promotionIcon = (ImageView) vi
				.findViewById(R.id.profile_grid_promotion_icon);
		holder.photoCountLayout = (FrameLayout) vi
				.findViewById(R.id.photoCountLayout);
		return holder;
	}

}
