/*
 * Paged search controller for a GridView. It owns a ProfileGridAdapter and a
 * SearchItemClickListener, and each page request runs request 0 through the shared request helper.
 * onPreExecute builds the request URL from the basic search endpoint, the saved criteria from
 * buildQueryString, the paging query from buildQuery and the search type. onPostExecute parses the
 * returned profiles and, when appending a later page, drops those already at the end of the grid.
 * It then interleaves VIP or boost-up promotion placeholders, appends or replaces the adapter
 * items and caches the result.
 */
package app.account.ui;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.profile.UpdateUserFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.SearchParams;
import app.model.User;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

/**
 * Search controller for the search display grid.
 */
public class SearchTask extends PagedGridController
		implements RequestListener {

	public int searchType;
	public GridView gridView;

	public SearchTask(GridView gridView, final int searchType) {
		this.searchType = searchType;
		this.gridView = gridView;
		MainActivity activity = SessionManager.getInstance().activity;
		this.adapter = new ProfileGridAdapter(activity, null);
		this.gridView.setOnItemClickListener(new SearchItemClickListener(this, activity));
		attachToGrid(this.gridView);
	}

	@Override
	public String onPreExecute(final MainActivity activity,
			final int requestId, final Object... params) {
		// Only request id 0 produces a URL; any other id returns null.
		if (requestId == 0) {
			final StringBuilder query = new StringBuilder(StringUtils.getString(R.string.server_search_basic))
					.append("?")
					.append(buildQueryString(null, null))
					.append("&")
					.append(buildQuery())
					.append("&").append("searchType").append("=").append(searchType);

			return query.toString();
		}
		return null;
	}

	/**
	 * Builds the search query parameters; null arguments fall back to the stored search settings.
	 */
	public static String buildQueryString(final Boolean offerOnly, final Boolean invitesOnly) {

		try {
			AppState appState = AppState.instance;
			// Makes sure subscriptionInfo exists before it is read below, falling back to the
			// session search params and creating them if needed.
			if (appState.cache.subscriptionInfo == null) {
				if (appState.session == null) {
					appState.session = new SearchParams(null);
				}
				appState.cache.subscriptionInfo = appState.session;
			}

			SearchParams session;
			// Both branches read the member's saved criteria (subscriptionInfo, edited on the search
			// settings screen); when ready, the default session is still made on demand.
			if (appState.ready) {
				// If there is no session then we must create a default session
				if (appState.session == null) {
					appState.session = new SearchParams(null);
				}
				session = appState.cache.subscriptionInfo;
			} else {
				session = appState.cache.subscriptionInfo;
			}

			// Values are joined as strings, so a null field is sent as the text "null".
			String queryString = new StringBuilder()
					.append("sex=")
					.append(AppState.instance.cache.subscriptionInfo.countryId)
					.append("&hasPhoto=")
					.append(session.onlineOnly)
					.append("&distance=")
					.append(AppState.instance.cache.distance)
					.append("&hasVideo=")
					.append(session.photoOnly)
					.append("&showOnlyNew=")
					.append(session.recentOnly)
					.toString();

			// Explicit arguments override the stored criteria, e.g. buildQueryString(true, null)
			// sends hasTravelOffer=true but takes hasTravelSeeker from the session.
			if (offerOnly == null) {
				queryString = queryString + "&hasTravelOffer=" + session.verifiedOnly;
			} else {
				queryString = queryString + "&hasTravelOffer=" + offerOnly;
			}
			if (invitesOnly == null) {
				queryString = queryString + "&hasTravelSeeker=" + session.hasVideo;
			} else {
				queryString = queryString + "&hasTravelSeeker=" + invitesOnly;
			}
			// Ampersands in the free-text keyword and location are replaced with ^ so they cannot
			// split the query; a null text becomes "null".
			queryString = queryString + "&showDeletedProfiles=" + session.withDetails +
					"&cityCode=" + session.cityId +
					"&countryCode=" + session.regionId +
					"&keyword=" + String.valueOf(session.keyword).replaceAll("\\&", "\\^") +
					"&onlineStatus=" + session.religionId +
					"&relationShipStatus=" + session.educationId +
					"&orientation=" + session.incomeId +
					"&viewType=" + session.sortOrder +
					"&ageFrom=" + session.pageIndex +
					"&ageTo=" + session.pageSize +
					"&weightFrom=" + session.minHeight +
					"&weightTo=" + session.maxHeight +
					"&heightFrom=" + session.minAge +
					"&heightTo=" + session.maxAge +
					"&locId=" + session.userId +
					"&region=" + session.nickname +
					"&locationText=" + String.valueOf(session.location).replaceAll("\\&", "\\^") +
					"&lastLoginDays=" + session.sortField +
					"&lastLoginLimit=" + session.sortDirection;

			return queryString;
		} catch (Exception e) {
			// On any failure, such as a null cache, the error is reported and null is returned,
			// which onPreExecute then appends as "null".
			CrashReporter.instance.report(e, true);
			return null;
		}

	}

	@Override
	public void onPageRequested(int pageIndex) {
		// The page index is stored first because onPostExecute reads it to decide between
		// appending and replacing.
		this.pageIndex = pageIndex;
		MainActivity.appManager.requestHelper.executeTask(
                this, 0, this.pageIndex > 0);

	}

	@Override
	public void onPostExecute(final MainActivity activity,
			final int requestId, final ServerResult result) throws JSONException {

		// A failed result leaves the grid unchanged.
		if (requestId == 0 && result.success) {
			// Collect the persons
			boolean isMore = this.pageIndex > 0;
			User[] persons = ApiMapper.parseProfiles(result.response);
			// Stays null when the response holds no profiles, and null is then passed to addItems.
			User[] gridItems = null;
			if (persons != null && persons.length > 0) {
				User[] uniquePersons = persons;
				// Drop persons already shown at the end of the grid.
				if (adapter.items != null && this.pageIndex > 0) {
					List<User> newList = new ArrayList<>();
					for (User person : persons) {
						newList.add(person);
					}
					List<Long> existingIds = new ArrayList<>();
					// Walks backward over the current items, looking at no more than
					// persons.length + 1 of them, and collects real user ids. For example, with 30
					// existing items and 10 new persons, the last 11 items are compared.
					for (int i = adapter.items.length - 1, j = persons.length; j >= 0 && i >= 0; i--, j--) {
						User existingPerson = (User) adapter.getItem(i);
						if (!ProfileGridAdapter.headerId.equals(existingPerson.userId)) {
							existingIds.add(existingPerson.userId);
						}
					}
					if (existingIds.size() > 0) {
						for (Iterator<User> i = newList.iterator(); i.hasNext(); ) {
							User person = i.next();
							if (existingIds.contains(person.userId)) {
								i.remove();
							}
						}
					}
					uniquePersons = new User[newList.size()];
					int index = 0;
					for (User person : newList) {
						uniquePersons[index++] = person;
					}
				}
				// The first promotion follows 16 profiles on the first page or 24 on later pages,
				// and each further one follows 24 more. The count restarts with every page.
				int secondAdInterval = 24;
				int interval = 0;
				if (this.pageIndex > 0) {
					interval = 24;
				} else {
					interval = 16;
				}
				List<User> newList = new ArrayList<>();
				User person = AppState.instance.cache;
				boolean male = person != null ? person.isMale() : false;
				// The user counts as vip whenever the fragment reports a non-null boost coin
				// usage.
				boolean vip = UpdateUserFragment.getInstance().getBoostProfileCoinUsage() != null ? true : false;

				int counter = 1;
				boolean addedFirst = false;
				int lastAdded = 0;
				for (int i = 0, k = uniquePersons.length; i < k; i++) {
					newList.add(uniquePersons[i]);
					if (counter > 0) {
						if (counter % interval == 0) {
							// No promotions are inserted for a male user who is also vip.
							if (!male || !vip) {
								person = new User();
								person.userId = ProfileGridAdapter.headerId;
								// When the user is neither male nor vip, placeholders alternate:
								// first VIP (0), then boost up (1), then VIP again, and so on.
								if (addedFirst && !male && !vip) {
									if (lastAdded == 0) {
										lastAdded = 1;
										person.maxAge = lastAdded; // 1 for boost up
									} else {
										lastAdded = 0;
										person.maxAge = lastAdded; // 0 for vip ads
									}
								} else {
									// Otherwise a non-male vip user always gets VIP placeholders
									// and a non-vip male always gets boost-up ones.
									if (!male) {
										lastAdded = 0;
										person.maxAge = lastAdded; // 0 for vip ads
									} else if (!vip) {
										lastAdded = 1;
										person.maxAge = lastAdded; // 1 for boost ads
									}
								}
								newList.add(person);
								interval = secondAdInterval;
								counter = 0;
								addedFirst = true;
							}
						}
						counter++;
					}
				}
				gridItems = new User[newList.size()];
				int index = 0;
				for (User editedPerson : newList) {
					gridItems[index++] = editedPerson;
				}
			}


			// This sets the items on the dataset.
			adapter.addItems(gridItems, isMore);
			adapter.notifyDataSetChanged();

			//if is search all
			if (searchType == 0) {
				// For search type 0, the whole adapter item array, placeholders included, is kept
				// in the session cache.
				SessionManager.getInstance().cache.put("ALL_PEOPLE", adapter.items);
			}

			// The raw parsed persons are cached, without placeholders and before duplicates are
			// dropped.
			cacheData(persons, "personlist", searchType);
		}

	}

}
