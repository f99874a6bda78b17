/*
 * Manages the allowed and blocked country lists of a broadcast. Each list is stored as
 * comma-separated country codes in shared preferences under its own key. setupFilterViews resets
 * the filter layout and, through populateList, shows a row with a flag and a name for each saved
 * country. showInputDialog opens a country picker whose options come from getFilteredCountries,
 * and saveSelection writes the picked codes back. getCountries loads the country options once and
 * caches them in countries, so later calls share the same option objects.
 */
package app.broadcast.ui;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.profile.UpdateUserFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.image.LayoutUtils;
import app.model.FilterOption;
import app.model.GenderOptions;
import app.image.ImageLoader;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;

public class CountryFilter
{
	/**
	 * Shared instance built with the no-argument constructor, so its activity and prefs stay null
	 * until they are assigned.
	 */
	public static CountryFilter            instance  = new CountryFilter();
	public        LiveVideoBroadcastActivity activity;
	public        PreferenceStore          prefs;
	public        List<FilterOption>       countries = null;

	public CountryFilter(LiveVideoBroadcastActivity activity)
	{
		this.activity = activity;
		// Throws NullPointerException when the session has no activity yet, before prefs is read.
		Objects.requireNonNull(SessionManager.getInstance().activity);
		this.prefs = MainActivity.appManager.preferences;
	}

	public CountryFilter()
	{
	}

	public static void setupFilterViews(final CountryFilter filter, final View filterLayout)
	{
		final ScrollView allowedScrollLayout = (ScrollView) filterLayout.findViewById(R.id.broadcast_country_filter_allowed_scroll);
		final ScrollView blockedScrollLayout = (ScrollView) filterLayout.findViewById(R.id.broadcast_country_filter_blocked_scroll);
		final View removeView = filterLayout.findViewById(R.id.broadcast_country_filter_remove);

		// Set click listeners
		((LinearLayout) allowedScrollLayout.getChildAt(0)).setOnClickListener(new ViewRevealClickListener(filter, filterLayout));
		((LinearLayout) blockedScrollLayout.getChildAt(0)).setOnClickListener(new ViewClickListener(filter, filterLayout));

		// Reset both lists
		((LinearLayout) allowedScrollLayout.getChildAt(0)).removeAllViews();
		// Both lists start empty and hidden, so a list reappears only when its saved string is
		// non-empty.
		allowedScrollLayout.setVisibility(View.GONE);
		((LinearLayout) blockedScrollLayout.getChildAt(0)).removeAllViews();
		blockedScrollLayout.setVisibility(View.GONE);
		removeView.setVisibility(View.GONE);

		String allowed = filter.getAllowedCountries();
		if (!StringUtils.isEmpty(allowed))
		{
			filter.populateList(allowedScrollLayout, allowed);
			allowedScrollLayout.setVisibility(View.VISIBLE);
		}

		String blocked = filter.getBlockedCountries();
		if (!StringUtils.isEmpty(blocked))
		{
			filter.populateList(blockedScrollLayout, blocked);
			blockedScrollLayout.setVisibility(View.VISIBLE);
		}

		// The remove control is shown and wired only when at least one list has content.
		if ((allowedScrollLayout.getVisibility() == View.VISIBLE) || (blockedScrollLayout.getVisibility() == View.VISIBLE))
		{
			removeView.setVisibility(View.VISIBLE);
			removeView.setOnClickListener(new RemoveFilterClickListener(filter, filterLayout));
		}
	}

	public final void populateList(ScrollView scrollView, String filter)
	{
		LinearLayout countriesLayout = (LinearLayout) scrollView.getChildAt(0);
		// createSelection matches the saved string against the full country list; only the options
		// it marks as selected become rows below.
		List<FilterOption> selected = UpdateUserFragment.getInstance().createSelection(getCountries(true), filter);

		if (!CollectionUtils.isEmpty(selected))
		{
			int rowPad = LayoutUtils.dpToPx(activity, 25);
			int imgPad = LayoutUtils.dpToPx(activity, 20);
			// Text padding is half the icon height, so 20 dp gives 10 dp.
			int textPad = imgPad / 2;

			for (FilterOption option : selected)
			{
				if (option.selected)
				{
					LinearLayout rowLayout = new LinearLayout(activity);
					rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);

					ImageView countryIcon = new ImageView(activity);
					// Each flag is rowPad wide and imgPad tall, that is 25 by 20 dp.
					countryIcon.setLayoutParams(new LinearLayout.LayoutParams(rowPad, imgPad));
					ImageLoader.loadFlag(countryIcon, option.code);

					TextView countryText = new TextView(activity);
					countryText.setText(option.description);
					countryText.setGravity(Gravity.CENTER);
					countryText.setPadding(textPad, 0, 0, 0);

					rowLayout.addView(countryIcon);
					rowLayout.addView(countryText);
					countriesLayout.addView(rowLayout);
				}
			}

			// Limit the list height
			scrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// The scroll view is first measured without limits to get its full content height,
			// then capped at 200 dp so a long list scrolls instead of growing.
			int maxHeight = LayoutUtils.dpToPx(activity, 200);

			if (scrollView.getMeasuredHeight() > maxHeight)
			{
				scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
			}
		}
	}

	public String getAllowedCountries()
	{
		// Returns null when the preference store has no SharedPreferences, the same result as a
		// key that was never saved.
		if (prefs.prefs != null)
		{
			return prefs.prefs.getString("BROADCAST_COUNTRY_FILTER_ALLOWED", null);
		}

		return null;
	}

	public String getBlockedCountries()
	{
		if (prefs.prefs != null)
		{
			return prefs.prefs.getString("BROADCAST_COUNTRY_FILTER_BLOCKED", null);
		}

		return null;
	}

	public static void showInputDialog(final CountryFilter filter, final View filterLayout, boolean allowed)
	{
		String title;
		String filterRaw;

		if (allowed)
		{
			title = StringUtils.getString(R.string.broadcast_country_filter_allowed);
			filterRaw = filter.getAllowedCountries();
		}
		else
		{
			title = StringUtils.getString(R.string.broadcast_country_filter_blocked);
			filterRaw = filter.getBlockedCountries();
		}

		try
		{
			InputConfirmListener listener = new InputConfirmListener(filter, allowed, filterLayout);
			String message = StringUtils.getString(R.string.broadcast_country_filter_max);
			// The picker lists the top countries first, with the saved codes already selected.
			List<FilterOption> countryList = filter.getFilteredCountries(true, filterRaw);

			View dialogLayout = filter.activity.getLayoutInflater().inflate(R.layout.input_dialog, null);
			InputDialog me = (InputDialog) dialogLayout.findViewById(R.id.input_dialog);

			me.configure("list_countries", title, filterRaw, message, countryList, listener);
			me.dialog.show();
		}
		catch (Throwable t)
		{
			CrashReporter.instance.report(t, true);
		}
	}

	/**
	 * prependEmpty only matters on the first call; after that the cached list is returned
	 * unchanged, whatever is passed.
	 */
	public final List<FilterOption> getCountries(boolean prependEmpty)
	{
		if (countries == null)
		{
			countries = GenderOptions.getOptions(GenderOptions.KIND_25, true);

			if (prependEmpty)
			{
				for (FilterOption option : countries)
				{
					// With prependEmpty set, each option's name is replaced by its country code.
					option.name = option.code;
				}
			}

			// The first option that GenderOptions returns is removed before caching, so it is
			// never shown.
			countries.remove(0);
		}

		return countries;
	}

	public List<FilterOption> getFilteredCountries(boolean prependEmpty, String filter)
	{
		List<FilterOption> allCountries = getCountries(prependEmpty);
		String[] topCountriesRaw = {"IN", "PK", "US", "TR", "ID", "IT", "BR", "PH", "CO", "MY", "GB", "DE", "SA", "MX", "ES", "AR", "DO", "BD", "KE", "FR", "RU"};
		List<String> topCountries = new ArrayList<>();

		for (String tc : topCountriesRaw)
		{
			topCountries.add(tc);
		}

		// Sort options by priority
		List<FilterOption> topSelected = new ArrayList<>();

		for (String tc : topCountries)
		{
			for (FilterOption o : allCountries)
			{
				// Top codes form the outer loop, so the result follows the order of
				// topCountriesRaw, not the order of the loaded list.
				if (tc.equals(o.code))
				{
					topSelected.add(o);
				}
			}
		}

		// Add all other items at the end
		for (FilterOption o : allCountries)
		{
			// All other countries follow the top block in their loaded order.
			if (!topCountries.contains(o.code))
			{
				topSelected.add(o);
			}
		}

		List<FilterOption> selectedList = UpdateUserFragment.getInstance().createSelection(topSelected, filter);

		int idx = 0;
		for (FilterOption filterOption : selectedList)
		{
			// optionId is renumbered 0, 1, 2 and so on to match the new order; because the options
			// are cached objects, later callers of getCountries also see these ids.
			filterOption.optionId = idx++;
		}

		return selectedList;
	}

	public static void saveSelection(CountryFilter countryFilter, List filterList, boolean allowed)
	{
		// Both saved keys are removed first, so saving one list also erases the other; if nothing
		// is selected, both stay cleared.
		countryFilter.clearSavedFilters();
		StringBuilder buffer = new StringBuilder();
		Iterator<FilterOption> iterator = filterList.iterator();
		int idx = 0;

		while (iterator.hasNext())
		{
			FilterOption option = iterator.next();

			if (!option.selected)
			{
				continue;
			}

			buffer.append(option.code);
			buffer.append(",");
			idx++;

			// Stops after 20 selected codes.
			if (idx >= 20)
			{
				break;
			}
		}

		String filter = null;
		if (buffer.length() > 0)
		{
			// Strips the trailing comma, so IN and US give "IN,US".
			filter = buffer.substring(0, buffer.length() - 1);
		}

		if (filter != null)
		{
			if (allowed)
			{
				if (countryFilter.prefs.prefs == null)
				{
					return;
				}

				SharedPreferences.Editor editor = countryFilter.prefs.prefs.edit();
				editor.putString("BROADCAST_COUNTRY_FILTER_ALLOWED", filter);
				// apply writes in the background, while clearSavedFilters uses commit, which
				// writes before it returns.
				editor.apply();
			}
			else
			{
				if (countryFilter.prefs.prefs == null)
				{
					return;
				}

				SharedPreferences.Editor editor = countryFilter.prefs.prefs.edit();
				editor.putString("BROADCAST_COUNTRY_FILTER_BLOCKED", filter);
				editor.apply();
			}
		}
	}

	public final void clearSavedFilters()
	{
		if (prefs.prefs != null)
		{
			SharedPreferences.Editor editor = prefs.prefs.edit();
			editor.remove("BROADCAST_COUNTRY_FILTER_ALLOWED");
			editor.commit();
		}

		if (prefs.prefs != null)
		{
			SharedPreferences.Editor editor = prefs.prefs.edit();
			editor.remove("BROADCAST_COUNTRY_FILTER_BLOCKED");
			editor.commit();
		}
	}
}
