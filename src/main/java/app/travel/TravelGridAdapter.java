/*
 * Adapter that binds travel plan profiles into grid cells. Each cell is inflated once, and its
 * child views are cached in a ViewHolder stored as the view tag; later rebinds reuse that holder.
 * The travelType given at construction picks the icon, the action text and whether the city row
 * shows. Plan values are read from UserProfile fields and shown through labelled text and checkbox
 * widgets. Taps on the picture go to ProfileOpenListener and taps on the action button go to
 * MeetingRequestListener.
 */
package app.travel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.TextWithLabel;

import app.api.mapper.AdAwareBaseAdapter;
import app.image.LayoutUtils;
import app.model.GenderOptions;
import app.model.User;
import app.model.UserProfile;
import app.model.ValueHolder;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.util.List;

public class TravelGridAdapter extends AdAwareBaseAdapter {
	/**
	 * Values 0 and 1 select the two branches in bindView; any other value leaves the type icon,
	 * city row and action text as the layout provides them.
	 */
	public int travelType;

	/**
	 * Pixel sizes for the label widgets, recomputed from 13 and 14 dp on every bind but applied
	 * only when a cell is first inflated.
	 */
	public Integer labelWidth = null;
	public Integer labelHeight = null;

	static {
		new TravelGridAdapter();
	}

	public TravelGridAdapter() { }

	/**
	 * The args array is not used; the base adapter always receives null for it.
	 */
	public TravelGridAdapter(MainActivity activity, Object[] args, int travelType) {
		super(activity, null);

		this.travelType = travelType;
	}

	/**
	 * Any failure while binding is reported and the recycled view is returned unchanged, or an
	 * empty placeholder view when there is none, so one bad item does not stop the grid.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return bindView(convertView, position);
		} catch (Throwable e) {
			CrashReporter.instance.report(e, true);
			return convertView != null ? convertView : new View(activity);
		}
	}

	/**
	 * Builds one multi-line string from each holder's key. For example, keys "A" and "B" give
	 * "A\r\nB": each key is followed by CRLF, and trim removes the last one. A null or empty list
	 * returns null rather than an empty string.
	 */
	public final String joinLines(List<ValueHolder> labels) {
		StringBuilder result = new StringBuilder();

		if (labels != null && labels.size() > 0) {
			for (ValueHolder item : labels) {
				result.append(item.key + "\r\n");
			}

			return result.toString().trim();
		}

		return null;
	}

	/**
	 * Fills one grid cell for the item at position, creating the cell and its holder when no
	 * recycled view is given. Fields are rewritten or hidden on every call, so a recycled cell
	 * does not keep values from its previous item.
	 */
	public final View bindView(View view, int position) {
		UserProfile item = (UserProfile) getItem(position);

		final MainActivity activity = this.activity;

		if (item == null) {
			// A missing item yields a bare view with no holder instead of an inflated cell.
			return new View(activity);
		}

		labelWidth = LayoutUtils.dpToPx(activity, 13);
		labelHeight = LayoutUtils.dpToPx(activity, 14);

		final ViewHolder holder;

		// On first use of a cell, it is inflated, each child is looked up once and the labelled
		// widgets are sized. The holder goes in the tag so recycled cells skip these lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.travel_grid_item, null);
			holder = new ViewHolder();

            holder.personImage = view.findViewById(R.id.travel_person_img);
			holder.typeIcon = view.findViewById(R.id.travel_type_icon);

			holder.flightCheck = view.findViewById(R.id.travel_payment_flight);
			holder.passportVisaCheck = view.findViewById(R.id.travel_payment_passport_visa);
			holder.livingAloneCheck = view.findViewById(R.id.travel_living_alone);
			holder.passportCopyCheck = view.findViewById(R.id.travel_can_send_passport_copy);
			holder.carCheck = view.findViewById(R.id.travel_has_car);

			holder.accommodation = view.findViewById(R.id.travel_accommodation);
			holder.accommodation.setSizes(labelWidth, labelHeight);

			holder.duration = view.findViewById(R.id.travel_duration);
			holder.duration.setSizes(labelWidth, labelHeight);

			holder.minimumAge = view.findViewById(R.id.travel_minimum_age);
			holder.minimumAge.setSizes(labelWidth, labelHeight);
			holder.maximumAge = view.findViewById(R.id.travel_maximum_age);
			holder.maximumAge.setSizes(labelWidth, labelHeight);
			holder.preferredSex = view.findViewById(R.id.travel_preferred_sex);
			holder.preferredSex.setSizes(labelWidth, labelHeight);
			holder.startDate = view.findViewById(R.id.travel_start_date);
			holder.startDate.setSizes(labelWidth, labelHeight);
			holder.endDate = view.findViewById(R.id.travel_end_date);
			holder.endDate.setSizes(labelWidth, labelHeight);

			holder.lookingFor = view.findViewById(R.id.travel_looking_for);
			holder.lookingFor.setSizes(labelWidth, labelHeight);

			holder.acceptedCountries = view.findViewById(R.id.travel_accepted_countries);
			holder.acceptedCountries.setSizes(labelWidth, labelHeight);

			holder.note = view.findViewById(R.id.travel_note);

			holder.city = view.findViewById(R.id.travel_city);
			holder.city.setSizes(labelWidth, labelHeight);
			holder.country = view.findViewById(R.id.travel_country);
			holder.country.setSizes(labelWidth, labelHeight);

			holder.profileName = view.findViewById(R.id.travel_profile_name);
			holder.profileLocation = view.findViewById(R.id.travel_profile_location);

			holder.actionButton = view.findViewById(R.id.travel_action_button);

			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		// A transparent background replaces any background color the layout gives the cell.
		view.setBackgroundColor(0x00000000);
        User user = item.account;
        MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(user, "smallImage=true", holder.personImage, "circle");

		// Type 0 hides the view that contains the city field. Type 1 fills city from headline and
		// country from aboutText instead.
		if (travelType == 0) {
			holder.typeIcon.setImageResource(R.drawable.icon_passenger);
			View parent = (View) holder.city.getParent();
			parent.setVisibility(View.GONE);
			holder.actionButton.setText(StringUtils.getString(R.string.travel_seeker_action));
		}
		else if (travelType == 1) {
			holder.typeIcon.setImageResource(R.drawable.icon_home);

			holder.city.setValues(StringUtils.getString(R.string.travel_city), item.headline);
			holder.country.setValues(StringUtils.getString(R.string.travel_country), item.aboutText);

			holder.actionButton.setText(StringUtils.getString(R.string.travel_offer_action));
		}

		// Each checkbox row is shown only when its flag is true, and it is then bound with that
		// same true value. A false flag hides the row.
		if (item.verified) {
			holder.flightCheck.setVisibility(View.VISIBLE);
			holder.flightCheck.bindUnkeyed(null, StringUtils.getString(R.string.travel_payment_flight), item.verified, false);
		}
		else {
			holder.flightCheck.setVisibility(View.GONE);
		}

		if (item.online) {
			holder.passportVisaCheck.setVisibility(View.VISIBLE);
			holder.passportVisaCheck.bindUnkeyed(null, StringUtils.getString(R.string.travel_payment_passport_visa), item.online, false);
		}
		else {
			holder.passportVisaCheck.setVisibility(View.GONE);
		}

		if (item.premium) {
			holder.livingAloneCheck.setVisibility(View.VISIBLE);
			holder.livingAloneCheck.bindUnkeyed(null, StringUtils.getString(R.string.travel_living_alone), item.premium, false);
		}
		else {
			holder.livingAloneCheck.setVisibility(View.GONE);
		}

		if (item.blockedUser) {
			holder.passportCopyCheck.setVisibility(View.VISIBLE);
			holder.passportCopyCheck.bindUnkeyed(null, StringUtils.getString(R.string.travel_can_send_passport_copy), item.blockedUser, false);
		}
		else {
			holder.passportCopyCheck.setVisibility(View.GONE);
		}

		if (item.emailOn) {
			holder.carCheck.setVisibility(View.VISIBLE);
			holder.carCheck.bindUnkeyed(null, StringUtils.getString(R.string.travel_has_car), item.emailOn, false);
		}
		else {
			holder.carCheck.setVisibility(View.GONE);
		}

		holder.accommodation.setValues(StringUtils.getString(R.string.travel_accommodation), item.about);

		// Duration appends the days label to weightKg; for example, 7 gives "7 " followed by that
		// label. A null weightKg passes null to the widget.
		String durationText = item.weightKg != null ? item.weightKg + " " + StringUtils.getString(R.string.travel_days) : null;
		holder.duration.setValues(StringUtils.getString(R.string.travel_duration), durationText);

		// Minimum and maximum age show likeCount and viewCount as text.
		holder.minimumAge.setValues(StringUtils.getString(R.string.travel_minimum_age), String.valueOf(item.likeCount));
		holder.maximumAge.setValues(StringUtils.getString(R.string.travel_maximum_age), String.valueOf(item.viewCount));
		// Preferred sex looks up item.city in a copy of the KIND_500 gender options and shows the
		// result through String.valueOf.
		holder.preferredSex.setValues(StringUtils.getString(R.string.travel_preferred_sex), String.valueOf(GenderOptions.findOptionValue(GenderOptions.getOptionsCopy(GenderOptions.KIND_500), item.city, false)));
		// Start and end dates come from birthDate and lastSeen, formatted by DateUtils.formatDate.
		holder.startDate.setValues(StringUtils.getString(R.string.travel_start_date), DateUtils.formatDate(item.birthDate));
		holder.endDate.setValues(StringUtils.getString(R.string.travel_end_date), DateUtils.formatDate(item.lastSeen));

		// Both lists go through joinLines, so a null or empty list reaches the widget as null.
		holder.lookingFor.setValues(StringUtils.getString(R.string.travel_looking_for), joinLines(item.photos));
		holder.acceptedCountries.setValues(StringUtils.getString(R.string.travel_accepted_countries), joinLines(item.extraFields));

		// The location line joins city and country, e.g. city "X" and country "Y" give "X, Y"; with
		// only a country it shows just the country, and with neither it is empty.
		holder.profileLocation.setText("");
		if (!StringUtils.isEmpty(item.account.city))
			holder.profileLocation.setText(item.account.city);

		if (!StringUtils.isEmpty(item.account.country))
			holder.profileLocation.setText(!StringUtils.isEmpty(item.account.city) ? holder.profileLocation.getText() + ", " + item.account.country : item.account.country);

		// The name line is formatted from the account token, the age and whether the account is
		// the user's own.
		holder.profileName.setText(StringUtils.formatName(item.account.token, item.account.age, item.account.isSelf()));

        // New listeners are made on every bind because a recycled cell may now show a different
        // item.
        holder.personImage.setOnClickListener(new ProfileOpenListener(this, item, activity));
        holder.actionButton.setOnClickListener(new MeetingRequestListener(this, item, travelType));

        // The note comes from lastName and is hidden when lastName is empty.
        if (StringUtils.isEmpty(item.lastName)) {
			holder.note.setVisibility(View.GONE);
		}
		else {
			holder.note.setVisibility(View.VISIBLE);
			holder.note.setText(item.lastName);
		}

		return view;
	}


	/**
	 * Child views of one inflated cell, found once in bindView and reused for as long as the cell
	 * is recycled.
	 */
	public static class ViewHolder {
		public ImageView personImage;

		public ImageView typeIcon;

		public LabelWithCheckBox flightCheck;
		public LabelWithCheckBox passportVisaCheck;
		public LabelWithCheckBox livingAloneCheck;
		public LabelWithCheckBox passportCopyCheck;
		public LabelWithCheckBox carCheck;

		public TextWithLabel accommodation;
		public TextWithLabel duration;

		public TextWithLabel minimumAge;
		public TextWithLabel maximumAge;
		public TextWithLabel preferredSex;
		public TextWithLabel startDate;
		public TextWithLabel endDate;

		public TextWithLabel lookingFor;
		public TextWithLabel acceptedCountries;

		public TextView note;

		public TextWithLabel city;
		public TextWithLabel country;

		public TextView profileName;
		public TextView profileLocation;

		public Button actionButton;
	}
}
