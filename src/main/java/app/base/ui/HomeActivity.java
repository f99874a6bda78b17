package app.base.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MatchesActivity;
import com.mobile.eris.activity.PhotoStackActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.SearchSettingsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;
import com.mobile.eris.custom.CustomTabLayout;
import com.mobile.eris.custom.ImageViewObserver;

import app.account.ui.MainPagerInitializer;
import app.account.ui.VisitorsFragment;
import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.SettingsScreen;
import app.broadcast.gifts.GiftFragment;
import app.broadcast.ui.StreamTabsController;
import app.chat.photo.CallsPanel;
import app.chat.photo.ChatPanel;
import app.chat.photo.MessageTabsController;
import app.chat.photo.NotificationPanel;
import app.chat.photo.ServiceNews;
import app.image.LayoutUtils;
import app.model.BadgeCounts;
import app.model.FilterList;
import app.model.Filter;
import app.model.ItemList;
import app.model.ProfileDetails;
import app.model.ProfileList;
import app.model.User;
import app.notification.BadgeCounter;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.EmptyDeleteCallback;
import app.support.LocaleManager;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;
import app.broadcast.BroadcastTestTask;
import app.travel.TravelTabsController;
import app.util.Util;

import java.util.Iterator;

/**
 * Main screen. It hosts the drawer, the toolbar popups, the bottom bar and the badges, and swaps
 * page content into dynamic_content.
 */
public class HomeActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * -1 means no drawer page is current.
	 */
	public Integer currentMenuId = -1;

	public Menu optionsMenu;
	public View lastContactsView = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the options menu for later use. Returning true displays it.
		optionsMenu = menu;
		return true;
	}

	public void resetSession() {
		// The socket is disconnected before its reference is cleared, so it is not left running
		// unreachable.
		if (SessionManager.getInstance().activity.webSocket != null) {
			SessionManager.getInstance().activity.webSocket.disconnect();
			SessionManager.getInstance().activity.webSocket = null;
		}
		// A null cache makes onNavigationItemSelected reload instead of navigating. Methods here
		// that read cache fields need it to be set again first.
		AppState.instance.cache = null;
		AppState.instance.chatState = new BadgeCounts();
		SessionManager.getInstance().activity.stopWebSocketService();
		Intent intent = new Intent();
		intent.setAction("com.mobile.eris.service.NotificationServiceAction");
	    intent.putExtra("task", "cancelAll");
	    intent.addFlags(32);
	    this.sendBroadcast(intent);
	    // Drops the reference so the next header build inflates a new contacts strip.
	    this.setLastContactsLayout(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == android.R.id.home) {
			SessionManager.getInstance().activity.appManager.getUserState().showToolbar(R.id.main_toolbar);
		}

		return super.onOptionsItemSelected(item);
	}

	public void initNavigationView()
	{
		try {
			// Inflating activity_main replaces the whole content view. A failure is reported but
			// not rethrown, so nav_view may then be missing.
			try { this.setContentView(R.layout.activity_main);}
			catch(Exception e) { CrashReporter.instance.report(e , false); }

			final NavigationView navView = (NavigationView)this.findViewById(R.id.nav_view);
			if(navView != null) {
				navView.setNavigationItemSelectedListener(this);
				((DrawerLayout)this.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.DrawerListener() {
					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
						// keep the menu list scrolled to the top while the drawer moves
						try { ((LinearLayoutManager)((RecyclerView)navView.getChildAt(0)).getLayoutManager()).scrollToPosition(0); }
						catch(Exception e) {}
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						// Refreshes the contacts strip on every opening. The fingerprint check
						// keeps unchanged lists cheap.
						updateLastContacts(null);
					}

					@Override
					public void onDrawerClosed(View drawerView) {
					}

					@Override
					public void onDrawerStateChanged(int newState) {
					}
				});
			}
		} catch(Throwable e) { CrashReporter.instance.reportError(e); }
	}

	public final void showLiveStreamsMenu(View anchor)
	{
		final PopupMenu popup = new PopupMenu(this, anchor);
		popup.inflate(R.menu.livestreams_topright_menu);
		if(Build.VERSION.SDK_INT >= 28) {popup.getMenu().setGroupDividerEnabled(true); }
		MenuItem menuItem = (MenuItem)popup.getMenu().findItem(R.id.broadcast_menu_mycountry);
		// Requires AppState.instance.cache to be set. The "my country" entry takes the country as
		// its title when one is present.
		if(!StringUtils.isBlank(AppState.instance.cache.country)) {menuItem.setTitle(AppState.instance.cache.country); }

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch(menuItem.getItemId()) {
					case R.id.broadcast_group_joingroups:
						try {
							Intent intent = new Intent(HomeActivity.this.getApplicationContext(), GroupListActivity.class);
							// -1 as PROFILE_ID opens the general group list. The drawer's group
							// entry instead passes the user's id together with USER_GROUPS.
							intent.putExtra("PROFILE_ID", -1L);
							HomeActivity.this.startActivity(intent);
						} catch (Exception e) {
							CrashReporter.instance.report(e,true);
						}
						break;
					case R.id.broadcast_menu_allcountries:
						try {
							StreamTabsController.instance.selectTab(false,false);
						} catch (Exception e) {
							CrashReporter.instance.report(e,true);
						}
						break;
					case R.id.broadcast_menu_favorites:
						try {
							StreamTabsController.instance.selectTab(true,false);
						} catch (Exception e) {
							CrashReporter.instance.report(e,true);
						}
						break;
					case R.id.broadcast_menu_mycountry:
						try {
							StreamTabsController.instance.selectTab(false,true);
						} catch (Exception e) {
							CrashReporter.instance.report(e,true);
						}
						break;
				}
				return false;
			}
		});

		// A popup is built for each anchor setup. Calling this again replaces the click listener
		// with a new popup.
		anchor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.show();
			}
		});
	}

	public boolean updateContactMenuTitle(MenuItem item){
		SharedPreferences prefs = SessionManager.getInstance().activity.appManager.preferences.prefs;
		boolean pinDisabled;
		// The preference is stored as a string, and only the exact value "false" counts as off. A
		// missing key or missing prefs means pinning is on. Returns true when pinning is off, in
		// which case the title offers to show contacts.
		if("false".equals(prefs != null ? prefs.getString("AUTOMATICALLY_PIN_CONTACTS", null) : null)) {
			item.setTitle(StringUtils.getString(R.string.contact_menu_show));
			pinDisabled = true;
		} else {
			item.setTitle(StringUtils.getString(R.string.contact_menu_hide));
			pinDisabled = false;
		}
		return pinDisabled;
	}

	public final void showMessagesMenu(View anchor)
	{
		final PopupMenu popup = new PopupMenu(this, anchor);
		popup.inflate(R.menu.messages_topright_menu);
		updateContactMenuTitle((MenuItem)popup.getMenu().findItem(R.id.action_contact_menu_showhide));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch(menuItem.getItemId()) {
					case R.id.action_contact_menu_showhide:
						try {
							SharedPreferences prefs = SessionManager.getInstance().activity.appManager.preferences.prefs;
							boolean pinEnabled;
							if("false".equals(prefs != null ? prefs.getString("AUTOMATICALLY_PIN_CONTACTS", null) : null))
							{
								pinEnabled = false;
							} else {
								pinEnabled = true;
							}

							// Toggles pinning. Turning it off writes "false" and queues deletion
							// of the cached contacts entry. Turning it on writes "true" and shows
							// a toast straight away.
							if(pinEnabled) {
								SharedPreferences prefs2 = SessionManager.getInstance().activity.appManager.preferences.prefs;
								if(prefs2 != null) {
									SharedPreferences.Editor editor = prefs2.edit();
									editor.putString("AUTOMATICALLY_PIN_CONTACTS", "false");
									editor.commit();
								}

								ReservoirCache reservoirCache = ReservoirCache.getInstance();
								boolean deleted = false;

								if(reservoirCache.ensureInitialized()) {
									try {
										String key = reservoirCache.getContactsKey();
										if(key != null && Reservoir.contains(key)) {
											// The delete runs asynchronously, so "deleted" only
											// means the request was issued. The toast can appear
											// before the cache entry is gone.
											Reservoir.deleteAsync(key, new EmptyDeleteCallback(reservoirCache));
											deleted = true;
										}
									} catch(Exception ex) {
										CrashReporter.instance.report(ex , true);
									}
								}

								if(deleted) {
									showToast(StringUtils.getString(R.string.contact_menu_hide_done));
								}
							} else {
								SharedPreferences prefs3 = SessionManager.getInstance().activity.appManager.preferences.prefs;
								if(prefs3 != null) {
									SharedPreferences.Editor editor = prefs3.edit();
									editor.putString("AUTOMATICALLY_PIN_CONTACTS", "true");
									editor.commit();
								}

								showToast(StringUtils.getString(R.string.contact_menu_show_done));
							}

							// Re-reads the preference to relabel the item. If prefs was null,
							// nothing was written and the label stays the same.
							updateContactMenuTitle(menuItem);
						} catch (Exception e) {
							CrashReporter.instance.report(e,true);
						}
						break;
				}
				return false;
			}
		});

		anchor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.show();
			}
		});
	}

	public void updateLastContacts(View navHeader)
	{
		try {
			View header = navHeader;
			// Without a supplied header, the first header of nav_view is used. Lookup failures
			// fall into the catch below.
			if(navHeader == null) {
				NavigationView navView = (NavigationView)this.findViewById(R.id.nav_view);
				header = navView.getHeaderView(0);
			}

			ReservoirCache cache = ReservoirCache.getInstance();
			ItemList contacts = cache.getContacts();
			if(contacts != null && !CollectionUtils.isEmpty(((ItemList)contacts).getItems())) {
				if(this.lastContactsView == null) {
					this.lastContactsView = (View)this.getViewFromLayout(Integer.valueOf(R.layout.last_contacts), null);
				}

				if(this.lastContactsView == null) {
					return;
				}

				// Builds a fingerprint of the first five contacts and their unread counts, for
				// example users 12 with 3 unread and 40 with none give "12-3,40-0,". It is kept as
				// the view's tag, so an unchanged list returns early and does not rebuild the
				// avatars.
				String idlist = this.buildContactsSummary(contacts, 5);
				String previousIdlist = null;
				if(this.lastContactsView.getTag() != null) {
					previousIdlist = (String)this.lastContactsView.getTag();
				}

				if(previousIdlist != null && previousIdlist.equals(idlist)) {
					return;
				}

				this.lastContactsView.setTag(idlist);
				boolean exists = false;
				if(header instanceof LinearLayout) {
					LinearLayout linearLayout = (LinearLayout)header;
					int count = 0;

					// Scans the header's children so the contacts strip is added once. Repeated
					// calls, such as every drawer opening, then reuse the view already in place.
					while(count < linearLayout.getChildCount()) {
						if(linearLayout.getChildAt(count).equals(lastContactsView)) {
							exists = true;
							break;
						}
						++count;
					}

					if(!exists) {
						// A view can have only one parent, so it is detached from its old
						// container before being added to this header. The cast assumes that old
						// container is a LinearLayout.
						if(this.lastContactsView.getParent() != null) {
							((LinearLayout)this.lastContactsView.getParent()).removeView(this.lastContactsView);
						}

						linearLayout.addView(this.lastContactsView);
					}
				}

				LinearLayout mainLayout = (LinearLayout)this.lastContactsView.findViewById(R.id.nav_header_last_contacts);
				mainLayout.removeAllViews();
				int size = LayoutUtils.dpToPx(this, 40);
				int position = LayoutUtils.dpToPx(this, 14);
				int margin = LayoutUtils.dpToPx(this, 7);
				int padding = LayoutUtils.dpToPx(this, 2);
				int idx = 0;
				Iterator iterator = contacts.getItems().iterator();

				while(iterator.hasNext()) {
					final User item = (User)iterator.next();
					RelativeLayout rel1 = new RelativeLayout(this);
					rel1.setPadding(padding, padding, padding, padding);
					rel1.setBackgroundResource(R.drawable.circle_background_orange);
					ImageView imageView = new ImageView(this);
					imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
					rel1.addView(imageView);
					RelativeLayout rel2 = new RelativeLayout(this);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
					params2.rightMargin = margin;
					rel2.setLayoutParams(params2);
					rel2.addView(rel1);
					int badgeCount = ChatPanel.getInstance().getUnreadCount(item.userId);
					final TextView badgeTextView = new TextView(this);
					if(badgeCount > 0) {
						badgeTextView.setText(String.valueOf(badgeCount));
						badgeTextView.setTextColor(this.getResources().getColor(R.color.white));
						badgeTextView.setGravity(17);
						badgeTextView.setBackground(this.getResources().getDrawable(R.drawable.round_red_bg));
						badgeTextView.setTextSize(2,7.0F);
						RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(position , position);
						// Places the unread badge at three quarters of the avatar size. With a
						// 40dp avatar the badge starts at 30dp and, being 14dp wide, ends at 44dp,
						// the outer edge of the circle with its 2dp padding on each side.
						int badgeOffset = size * 3 / 4;
						params3.leftMargin = badgeOffset;
						params3.topMargin = badgeOffset;
						badgeTextView.setLayoutParams(params3);
						rel2.addView(badgeTextView);
					}

					SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(item, "smallImage=true&circle=true", imageView, "circle");
					mainLayout.addView(rel2);
					// The click handler reads the User back from the tag rather than from the loop
					// variable.
					rel2.setTag(item);
					rel2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							User contact = (User)v.getTag();
							Intent intent = new Intent(HomeActivity.this.getApplicationContext(), ChatActivity.class);
							intent.putExtra("PROFILE_ID", contact.userId);
							intent.putExtra("SOURCE", "CONTACT");
							HomeActivity.this.startActivity(intent);
							// Hides this avatar's badge at once. It is redrawn only when the
							// fingerprint changes on a later update.
							badgeTextView.setVisibility(View.GONE);
						}
					});
					++idx;
					// The cap of five must match the maxCount passed to buildContactsSummary. If
					// the two differ, the early return compares entries that are not drawn, or
					// misses changes to ones that are.
					if(idx >= 5) {
						break;
					}
				}

				return;
			}

			// With no cached contacts the strip is removed and the reference dropped, so the next
			// non-empty list inflates a fresh view. The reference is only cleared when the header
			// is a LinearLayout.
			if(this.lastContactsView != null) {
				View contactsView = this.lastContactsView;
				if(header instanceof LinearLayout) {
					((LinearLayout)header).removeView(contactsView);
					this.lastContactsView = null;
				}
			}
		} catch (Exception e) {
			CrashReporter.instance.report(e,true);
		}
	}

	public final String buildContactsSummary(ItemList contacts, int maxCount) {
		String idString = null;
		// Returns null for an empty list, and a trailing comma follows every entry.
		if(contacts.getItems() != null && contacts.getItems().size() > 0) {
			StringBuffer idlist = new StringBuffer();
			int size = 0;
			Iterator iterator = ((ItemList)contacts).getItems().iterator();
			while(iterator.hasNext()) {
				User item = (User)iterator.next();
				int badgeCount = ChatPanel.getInstance().getUnreadCount(item.userId);
				idlist.append(item.userId + "-" + badgeCount + ",");
				++size;
				if(size >= maxCount) {
					break;
				}
			}

			idString = idlist.toString();
		}
		return idString;
	}


	public void setLastContactsLayout(View view) {
		this.lastContactsView = view;
	}

	public void loadProfileImage(boolean smallImage) {
		try {
			NavigationView navView = (NavigationView)this.findViewById(R.id.nav_view);
			ImageViewObserver profileIcon = (ImageViewObserver)navView.getHeaderView(0).findViewById(R.id.navProfileImageView);
			profileIcon.setImageChangeListener(new ImageViewObserver.ImageChangeListener() {
				public void onImageChanged(Bitmap bitmap) {
				}
			});
			SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(AppState.instance.cache, "smallImage=true", profileIcon, "circle");
			profileIcon.setOnClickListener(this.profileClickListener);
		} catch(Exception e) { CrashReporter.instance.report(e,true); }
	}

	public android.view.View.OnClickListener profileClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(HomeActivity.this.getApplicationContext(), ProfileActivity.class);
			// The profile screen gets both the user id and the cached "PERSON" entry.
			intent.putExtra("PROFILE_ID", AppState.instance.cache.userId);
			SessionManager.getInstance().cache.put("PERSON", AppState.instance.cache);
			startActivity(intent);
		}
	};

	public void highlightClickedBottomIcon(View clickedView) {
		try {
			ImageView searchIcon = (ImageView)this.findViewById(R.id.main_bottom_search);
			ImageView broadcastIcon = (ImageView)this.findViewById(R.id.main_bottom_broadcast);
			ImageView msgIcon = (ImageView)this.findViewById(R.id.main_bottom_msg);
			ImageView visitorsIcon = (ImageView)this.findViewById(R.id.main_bottom_visitors);
			ImageView settingsIcon = (ImageView)this.findViewById(R.id.main_bottom_settings);
			RelativeLayout search = (RelativeLayout)this.findViewById(R.id.main_bottom_search_wrapper);
			RelativeLayout broadcast = (RelativeLayout)this.findViewById(R.id.main_bottom_broadcast_wrapper);
			RelativeLayout msg = (RelativeLayout)this.findViewById(R.id.main_bottom_msg_wrapper);
			RelativeLayout visitors = (RelativeLayout)this.findViewById(R.id.main_bottom_visitors_wrapper);
			RelativeLayout settings = (RelativeLayout)this.findViewById(R.id.main_bottom_settings_wrapper);
			search.setBackgroundColor(0);
			searchIcon.setColorFilter(null);
			broadcast.setBackgroundColor(0);
			broadcastIcon.setColorFilter(null);
			visitors.setBackgroundColor(0);
			visitorsIcon.setColorFilter(null);
			msg.setBackgroundColor(0);
			msgIcon.setColorFilter(null);
			settings.setBackgroundColor(0);
			settingsIcon.setColorFilter(null);
			setSelectedBottomBackground(clickedView);
		} catch(Exception ex) { CrashReporter.instance.report(ex ,true); }
	}

	public void bindNavHeader() {
		NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
		// When the drawer is absent, the layout is rebuilt through initNavigationView before the
		// header is bound.
		if(navigationView == null) {
			this.initNavigationView();
			navigationView = (NavigationView)findViewById(R.id.nav_view);
		}

		View headerView = navigationView.getHeaderView(0);
		LinearLayout editContents = (LinearLayout)headerView.findViewById(R.id.usedEditContainer);
		ImageView userImageEdit = (ImageView)headerView.findViewById(R.id.userImageEdit);
		TextView userProfileName = (TextView)headerView.findViewById(R.id.userProfileName);
		LinearLayout vipAdLayout = (LinearLayout)headerView.findViewById(R.id.userVipLayout);
		TextView vipUpgradeTitle = (TextView)headerView.findViewById(R.id.vip_upgrade_text);
		loadProfileImage(false);
		String token = AppState.instance.cache.token;
		// Long values are cut to 15 characters plus ".", so a 20-character value shows as 16
		// characters.
		if(token != null && token.length() > 15) {
			token = token.substring(0, 15) + ".";
		}

		// The header line is the shortened token, then ", ", then the city.
		String name = Util.builderOfTwoStrings(token,", ").append(AppState.instance.cache.city).toString();
		userProfileName.setText(name);
		editContents.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this.getApplicationContext(), UpdateUserActivity.class);
				intent.putExtra("activeTabIndex", 0);
				startActivity(intent);
			}
		});

		userImageEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this.getApplicationContext(), UpdateUserActivity.class);
				intent.putExtra("activeTabIndex", 2);
				startActivity(intent);
			}
		});

		vipAdLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this.getApplicationContext(), VipActivity.class);
				startActivity(intent);
			}
		});
		if(AppState.instance.cache.isMale()) {
			// The VIP upgrade text is hidden for male users, while the VIP area stays clickable.
			vipUpgradeTitle.setVisibility(View.GONE);
		}

		SessionManager.getInstance().activity.appManager.getUserState().showToolbar(R.id.main_toolbar);
		this.setupBottomBar(this);
		// Passes the header that is already looked up, so updateLastContacts does not fetch it
		// again.
		this.updateLastContacts(headerView);
		updateMatchesBadge(navigationView , null);
		updateCallsBadge(navigationView , null);
	}

	public final void toggleMessageButton(boolean show) {
		RelativeLayout msgLayout = (RelativeLayout)this.findViewById(R.id.main_toolbar_msg_layout);
		if(show) {
			msgLayout.setVisibility(View.VISIBLE);
			Integer msgCount = AppState.instance.chatState.serviceMessageCount;
			final TextView msgCountText = (TextView)this.findViewById(R.id.main_toolbar_msg_icon_text);
			if(msgCount != null && msgCount.intValue() > 0) {
				msgCountText.setText(String.valueOf(msgCount));
				msgCountText.setVisibility(View.VISIBLE);
			}

			// The listener is attached only once. It captures msgCountText, so a later call reuses
			// the first one. A tap opens the service news chat and resets the count to 0.
			if(!msgLayout.hasOnClickListeners()) {
				msgLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, ChatActivity.class);
						intent.putExtra("PROFILE_ID", ServiceNews.serviceNewsId);
						HomeActivity.this.startActivity(intent);
						AppState.instance.chatState.serviceMessageCount = Integer.valueOf(0);
						msgCountText.setText("0");
						msgCountText.setVisibility(View.GONE);
					}
				});
			}
		} else {
			msgLayout.setVisibility(View.GONE);
		}

	}


	/**
	 * Walks the view tree and detaches the adapter from every GridView in the outgoing page before
	 * that page is removed.
	 */
	public final void clearGridAdapters(View view) {
		if(view != null) {
			if(view instanceof GridView) {
				((GridView)view).setAdapter(null);
			} else if(view instanceof ViewGroup) {
				for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
					this.clearGridAdapters(((ViewGroup)view).getChildAt(i));
				}
			}
		}

	}

	public void showDynamicContent(View view, int menuTitleId) {
		try {
			LocaleManager.getInstance().applyLanguage(this);
			final ViewGroup content_dynamic = (ViewGroup)this.findViewById(R.id.dynamic_content);
			if(content_dynamic != null) {
				if(content_dynamic.getChildCount() > 0) {
					this.clearGridAdapters(content_dynamic.getChildAt(0));
				}

				content_dynamic.removeAllViews();
				// getRootView returns the view itself when it is not attached to a window. The
				// result must have no parent, or addView fails.
				content_dynamic.addView(view.getRootView());
				this.toggleMessageButton(false);
				Toolbar mainToolbar = (Toolbar)this.findViewById(R.id.main_toolbar);
				ImageView rightIcon = (ImageView)this.findViewById(R.id.main_toolbar_right_icon);
				TextView rightWord = (TextView)this.findViewById(R.id.main_toolbar_right_word);
				// Sets the toolbar's right icon per page. Messages and live streams get a popup
				// menu. Search and travels get search settings and the page tabs. Every other page
				// hides both. The message button is hidden just above and shown again only for
				// messages.
				if(menuTitleId == R.string.left_menu_messages) {
					rightIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_menu));
					rightIcon.setVisibility(View.VISIBLE);
					rightWord.setText(R.string.main_toolbar_menu_word);
					showMessagesMenu(rightIcon);
					this.toggleMessageButton(true);
				} else if(menuTitleId == R.string.left_menu_live_streams) {
					rightIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_menu));
					rightIcon.setVisibility(View.VISIBLE);
					rightWord.setText(R.string.main_toolbar_menu_word);
					showLiveStreamsMenu(rightIcon);
				} else {
					if (menuTitleId == R.string.left_menu_search || menuTitleId == R.string.left_menu_travels) {
						rightIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_settings));
						rightIcon.setVisibility(View.VISIBLE);
						rightWord.setText(R.string.search_settings);
						String searchType = "search";
						if(menuTitleId != R.string.left_menu_search) {
							searchType = "travel";
						}

						rightIcon.setOnClickListener(this.createSearchSettingsListener(searchType));
						View tabs = this.findViewById(R.id.main_page_tabs);
						if(tabs != null) {
							tabs.setVisibility(View.VISIBLE);
						}
					} else {
						rightIcon.setVisibility(View.GONE);
						rightWord.setText(null);
						View tabs = this.findViewById(R.id.main_page_tabs);
						if(tabs != null) {
							tabs.setVisibility(View.GONE);
						}
					}
				}

				// The bottom bar handlers read this to avoid re-opening the page that is already
				// shown.
				this.currentMenuId = Integer.valueOf(menuTitleId);
				mainToolbar.setTitle(StringUtils.getString(menuTitleId));
				DrawerLayout mainDrawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
				if(mainDrawer != null) {
					// A new toggle is created on every page switch for the current toolbar.
					// syncState matches the navigation icon to the drawer's open or closed state.
					ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mainDrawer, mainToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
					mainDrawer.setDrawerListener(toggle);
					toggle.syncState();
				}

				this.resetAppBarScroll();
			}
			int requestCounter = AppUtils.requestCounter;
		} catch(Exception e) {
			CrashReporter.instance.reportError(e);
		}
	}

	public void resetAppBarScroll() {
		if(SessionManager.getInstance().activity != null) {
			AppBarLayout appbarLayout = (AppBarLayout)SessionManager.getInstance().activity.findViewById(R.id.appbarLayout);
			if(appbarLayout != null) {
				CoordinatorLayout.LayoutParams appbarlayout_params = (CoordinatorLayout.LayoutParams)appbarLayout.getLayoutParams();
				AppBarLayout.Behavior appbarlayout_behavior = (AppBarLayout.Behavior)appbarlayout_params.getBehavior();
				if(appbarlayout_behavior != null) {
					// Puts the app bar back at offset 0, then passes a 1px nested pre-scroll
					// through the behaviour. The consumed array needs two slots, for x and y.
					appbarlayout_behavior.setTopAndBottomOffset(0);
					CoordinatorLayout coordinatelayout = (CoordinatorLayout)appbarLayout.getParent();
					int consumed_res[] = new int[2];
					appbarlayout_behavior.onNestedPreScroll(coordinatelayout , appbarLayout, null, 0, 1, consumed_res);
				}
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		try {
			// While the user cache is null, no item navigates. The activity is reloaded instead,
			// and the drawer is still closed below.
			if(AppState.instance.cache != null) {
				final int id = item.getItemId();
				ImageView searchIcon = (ImageView) this.findViewById(R.id.main_bottom_search);
				ImageView broadcastIcon = (ImageView) this.findViewById(R.id.main_bottom_broadcast);
				ImageView msgIcon = (ImageView) this.findViewById(R.id.main_bottom_msg);
				ImageView visitorsIcon = (ImageView) this.findViewById(R.id.main_bottom_visitors);
				ImageView settingsIcon = (ImageView) this.findViewById(R.id.main_bottom_settings);
				// entries without a bottom bar icon clear the highlight
				if (id == R.id.nav_live_streams) {
					StreamTabsController.instance.setupViewPager(SessionManager.getInstance().activity);
					highlightClickedBottomIcon(broadcastIcon);
				} else if (id == R.id.nav_messages) {
					MessageTabsController.INSTANCE.showTab(SessionManager.getInstance().activity, 0);
					highlightClickedBottomIcon(msgIcon);
				} else if (id == R.id.nav_my_matches) {
					Intent matchesIntent = new Intent(getApplicationContext(), MatchesActivity.class);
					startActivity(matchesIntent);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_group_messages) {
					Intent groupsIntent = new Intent(getApplicationContext(), GroupListActivity.class);
					groupsIntent.putExtra("PROFILE_ID", AppState.instance.cache.userId);
					groupsIntent.putExtra("USER_GROUPS", "true");
					startActivity(groupsIntent);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_favorites) {
					MessageTabsController.INSTANCE.showTab(SessionManager.getInstance().activity, 3);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_search) {
					MainPagerInitializer.instance.setupMainPager(SessionManager.getInstance().activity, true);
					highlightClickedBottomIcon(searchIcon);
				} else if (id == R.id.nav_travels) {
					TravelTabsController.instance.setupPager(SessionManager.getInstance().activity, true);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_photos) {
					Intent sendIntent = new Intent(this, PhotoStackActivity.class);
					startActivity(sendIntent);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_calls) {
					new CallsPanel().showCallsGrid();
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_gifts) {
					new GiftFragment().openGiftPanel();
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_visitors) {
					new VisitorsFragment().setupVisitorsView(SessionManager.getInstance().activity.appManager.requestHelper);
					highlightClickedBottomIcon(visitorsIcon);
				} else if (id == R.id.nav_notifications) {
					new NotificationPanel().buildView(SessionManager.getInstance().activity.appManager.requestHelper);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_settings) {
					SettingsScreen.instance.show();
					highlightClickedBottomIcon(settingsIcon);
				} else if (id == R.id.nav_help) {
					Intent helpIntent = new Intent(this, ChatActivity.class);
					// Help opens a chat with no PROFILE_ID. The person is passed only through the
					// session cache.
					SessionManager.getInstance().cache.put("PERSON", AppState.instance.settings.profileInfo);
					this.startActivity(helpIntent);
					highlightClickedBottomIcon(null);
				} else if (id == R.id.nav_test) {
					// Test, logout and shutdown leave the bottom highlight unchanged.
					BroadcastTestTask.instance.runTest();
				} else if (id == R.id.nav_logout) {
					SessionManager.getInstance().activity.logout();
					// as InfoActivity.exitToLogin does: logout() opens no login screen itself
					startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 5);
				} else if (id == R.id.nav_shutdown) {
					showExitDialog();
				}
			} else if(SessionManager.getInstance().activity != null) {
				SessionManager.getInstance().activity.reload();
			}

			DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
		} catch (Throwable ex) { CrashReporter.instance.report(ex,true); }

		// Always returns true, so the tapped item is displayed as selected.
		return true;
	}

	public void updateBottomBadges(BaseActivity activity, BadgeCounts counts) {
		if(counts != null) {
			if(activity.findViewById(R.id.main_bottom_bar) != null) {
				TextView msgDotView = (TextView) activity.findViewById(R.id.main_bottom_msg_dot);
				TextView visitorsDotView = (TextView) activity.findViewById(R.id.main_bottom_visitors_dot);
				setBadgeCount(msgDotView, counts.messageCount);
				setBadgeCount(visitorsDotView, counts.visitorCount);
			}
		}
	}

	public void updateBadges(BadgeCounts counts)
	{
		// The most recent broadcast screen gets the message count even when it is not on top.
		LiveVideoBroadcastActivity broadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
		if(broadcastActivity != null) {
			if(broadcastActivity.getMessagePanel() != null) {
				broadcastActivity.getMessagePanel().setUnreadMessageCount(counts.messageCount);
			}
		}

		BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
		// UpdateUserActivity carries its own bottom bar, so it is updated as well as this
		// activity's bar.
		if(currentActivity instanceof UpdateUserActivity) {
			updateBottomBadges(currentActivity, counts);
		}

		updateBottomBadges(this, counts);
	}

	public void updateCallsBadge(NavigationView navView, FilterList callsList){
		try {
			int count = 0;
			NavigationView navigationView = (navView == null ? (NavigationView) this.findViewById(R.id.nav_view) : navView);
			if(navigationView != null) {
				MenuItem callsMenuItem = navigationView.getMenu().findItem(R.id.nav_calls);
				FilterList calls = (callsList == null ? (FilterList) ReservoirCache.getInstance().getCalls() : callsList);
				// The Calls item is hidden when the list is null or empty. Otherwise the badge
				// counts filters that are not enabled, so 3 filters with 2 disabled give 2.
				if (calls != null && calls.getFilters() != null && calls.getFilters().size() > 0) {
					callsMenuItem.setVisible(true);
					for(Filter f : calls.getFilters()) {
						if (!f.isEnabled()) {
							count++;
						}
					}
					BadgeCounter.instance.setBadge(callsMenuItem, count);
				} else {
					callsMenuItem.setVisible(false);
				}
			}
		} catch (Exception ex) { CrashReporter.instance.reportError(ex); }
	}

	public void updateMatchesBadge(NavigationView navView, ProfileList matchList) {
		try {
			int count = 0;
			NavigationView navigationView = (navView == null ? (NavigationView) this.findViewById(R.id.nav_view) : navView);
			if(navigationView != null) {
				MenuItem matchesMenuItem = navigationView.getMenu().findItem(R.id.nav_my_matches);
				ProfileList matches = (matchList == null ? (ProfileList) ReservoirCache.getInstance().getMatches() : matchList);
				// Same rule as for calls: no matches hides the item, and the badge counts profiles
				// that are not enabled.
				if (matches != null && matches.getProfiles() != null && matches.getProfiles().size() > 0) {
					matchesMenuItem.setVisible(true);
					for(ProfileDetails p : matches.getProfiles()) {
						if (!p.isEnabled()) {
							count++;
						}
					}
					BadgeCounter.instance.setBadge(matchesMenuItem, count);
				} else {
					matchesMenuItem.setVisible(false);
				}
			}
		} catch (Exception ex) { CrashReporter.instance.reportError(ex); }
	}

	/**
	 * Shows "+" and the count, capped at 99 with a smaller font for two digits. For example, 5
	 * gives "+5" at size 10 and 150 gives "+99" at size 9. Zero or negative hides the dot.
	 */
	public final void setBadgeCount(TextView dotView, int count) {
		if(count > 0) {
			dotView.setVisibility(View.VISIBLE);
			String dotString = "+";
			if(count > 99) {
				count = 99;
			}

			dotString = Util.builderOf(dotString)
					.append(String.valueOf(count)).toString();
			dotView.setText(dotString);
			int size = 10;
			if(count > 9) {
				size = 9;
			}

			dotView.setTextSize(2,size);
		} else {
			dotView.setVisibility(View.GONE);
		}

	}

	public final void setSelectedBottomBackground(View view) {
		if(view != null) {
			// The view must be one of the bottom bar ImageViews, and its parent must be the
			// RelativeLayout wrapper whose background shows the selection.
			ImageView icon = (ImageView) view;
			TypedValue typedValue = new TypedValue();
			// Only typedValue.resourceId is used, so the theme attribute must point to a color
			// resource rather than hold a literal color.
			this.getTheme().resolveAttribute(R.attr.colorBottombarSelectedBackground, typedValue, true);
			((RelativeLayout) icon.getParent()).setBackgroundColor(this.getResources().getColor(typedValue.resourceId));
		}

	}

	public void setupBottomBar(BaseActivity activity) {
		// Inside UpdateUserActivity, settings is highlighted and currentMenuId is reset to -1. Any
		// other bottom icon then counts as a page change and opens its page.
		final boolean isUpdateUser = activity instanceof UpdateUserActivity;
		final View bottomBar = activity.findViewById(R.id.main_bottom_bar);
		if(bottomBar != null) {
			ImageView searchIcon = (ImageView)activity.findViewById(R.id.main_bottom_search);
			ImageView broadcastIcon = (ImageView)activity.findViewById(R.id.main_bottom_broadcast);
			ImageView msgIcon = (ImageView)activity.findViewById(R.id.main_bottom_msg);
			ImageView visitorsIcon = (ImageView)activity.findViewById(R.id.main_bottom_visitors);
			ImageView settingsIcon = (ImageView)activity.findViewById(R.id.main_bottom_settings);
			searchIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Pages are re-shown only when they are not already current, but the highlight
					// is always reapplied. An UpdateUserActivity on top is finished first so the
					// page is visible.
					if(HomeActivity.this.currentMenuId.intValue() != R.string.left_menu_search) {
						finishUpdateUserIfOpen();
						MainPagerInitializer.instance.setupMainPager(SessionManager.getInstance().activity, true);
					}
					highlightClickedBottomIcon(HomeActivity.this.findViewById(R.id.main_bottom_search));
				}
			});
			broadcastIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(HomeActivity.this.currentMenuId.intValue() != R.string.left_menu_live_streams) {
						finishUpdateUserIfOpen();
						StreamTabsController.instance.setupViewPager(SessionManager.getInstance().activity);
					}
					highlightClickedBottomIcon(HomeActivity.this.findViewById(R.id.main_bottom_broadcast));
				}
			});
			msgIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(HomeActivity.this.currentMenuId.intValue() != R.string.left_menu_messages) {
						finishUpdateUserIfOpen();
						MessageTabsController.INSTANCE.showTab(SessionManager.getInstance().activity, 0);
					}
					highlightClickedBottomIcon(HomeActivity.this.findViewById(R.id.main_bottom_msg));
				}
			});
			visitorsIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(HomeActivity.this.currentMenuId.intValue() != R.string.left_menu_visitors) {
						try {
							finishUpdateUserIfOpen();
							new VisitorsFragment().setupVisitorsView(SessionManager.getInstance().activity.appManager.requestHelper);
						} catch(Exception ex) { CrashReporter.instance.report(ex ,true); }
					}
					highlightClickedBottomIcon(HomeActivity.this.findViewById(R.id.main_bottom_visitors));
				}
			});
			settingsIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// The settings icon does nothing when the bar belongs to
						// UpdateUserActivity itself.
						if(!isUpdateUser) {
							Intent intent = new Intent(HomeActivity.this.getApplicationContext(), UpdateUserActivity.class);
							intent.putExtra("activeTabIndex", 0);
							startActivity(intent);
						}
					} catch(Exception ex) { CrashReporter.instance.report(ex , true); }
				}
			});
			if(isUpdateUser) {
				setSelectedBottomBackground(settingsIcon);
				DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
				if(drawer != null) {
					drawer.closeDrawer(GravityCompat.START);
				}

				this.currentMenuId = Integer.valueOf(-1);
			}

			// A click listener makes the bar clickable, so taps in gaps between icons are consumed
			// instead of reaching views below.
			bottomBar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}

	}

	/**
	 * Closes UpdateUserActivity only when it is the activity on top.
	 */
	public final void finishUpdateUserIfOpen() {
		BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
		if(currentActivity instanceof UpdateUserActivity) {
			currentActivity.finish();
		}
	}

	/**
	 * searchType is "search" or "travel", as chosen in showDynamicContent.
	 */
	public final OnClickListener createSearchSettingsListener(final String searchType) {
		return new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this.getApplicationContext(), SearchSettingsActivity.class);
				intent.putExtra("searchType", searchType);
				startActivity(intent);
			}
		};
	}

	public CustomTabLayout getPageTabs() {
		return (CustomTabLayout)this.findViewById(R.id.main_page_tabs);
	}


	public void showExitDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.RoundedDialog);
		alertBuilder.setTitle(StringUtils.getString(R.string.app_exit_title));
		// Not cancelable, so back or an outside tap do not close it and only the two buttons
		// dismiss it.
		alertBuilder.setMessage(StringUtils.getString(R.string.app_exit_message)).setCancelable(false).setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Moves the task to the background first, then ends the process.
				HomeActivity.this.moveTaskToBack(true);
				int requestCounter = AppUtils.requestCounter;
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertBuilder.create().show();
	}

}
