/*
 * Builds a user's profile screen in two phases. The constructor asks the shared request helper to
 * run task 4 with the user id; onPreExecute turns that into the profile load URL and onPostExecute
 * fills the view from the parsed result. Meanwhile loadProfile, given the inflated root view,
 * shows any cached copy of the same user at once, sizes the photo area, sets up the photo pager
 * and starts the thread chain that inflates the chat bottom bar. onPostExecute draws nothing until
 * loadProfile has set rootView, and it reuses the photoAdapter and photoPager created there.
 */
package app.account.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.eftimoff.viewpagertransformers.RotateDownTransformer;
import com.erra.dating.app.R;
import com.google.android.material.appbar.AppBarLayout;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.Ads;
import com.mobile.eris.custom.CircularProgressBar;
import com.mobile.eris.custom.CustomViewPager;
import com.mobile.eris.custom.ImageViewObserver;
import com.mobile.eris.custom.TextWithLabel;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

import app.anim.ProgressAnimatorListener;
import app.anim.ProgressUpdateListener;
import app.chat.photo.ChatInputController;
import app.image.LayoutUtils;
import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

/**
 * Profile screen of a user: photos, details, gifts and score.
 */
public class ProfilePage implements RequestListener {

    /**
     * Latest ProfileActivity on the activity stack at construction time; setupToolbar and
     * sizeImageLayout check it for null before use.
     */
    public ProfileActivity activity;
    /**
     * Starts as the cached person from loadProfile when its userId matches, then is replaced by
     * the first profile parsed in onPostExecute.
     */
    public User profile;
    /**
     * Pixel size of the main photo area, computed by sizeImageLayout and passed to the photo
     * adapter.
     */
    public Point imageSize;
    public Long userId;
    public PhotoPagerAdapter photoAdapter;
    public CustomViewPager photoPager;
    /**
     * labelColor and valueColor are handed to each TextWithLabel made in addInfoRow; loadProfile
     * sets them from dpToPx of 13 and 14.
     */
    public Integer labelColor;
    public Integer valueColor;
    /**
     * Set by loadProfile; while it is still null, onPostExecute skips all view work.
     */
    public View rootView = null;
    /**
     * BottomBarInflater attaches this controller to the root view, and its messageText anchors the
     * coin filter tooltip in onPostExecute.
     */
    public ChatInputController helper;
    /**
     * Photo count shown from the cache, 0 when nothing was cached; onPostExecute rebuilds
     * thumbnails and pager only when the server's count differs.
     */
    public int photoCount = 0;
    public Dialog dialog;

    /**
     * Instantiates a new Profile page.
     *
     * @param id the user id
     */
    public ProfilePage(Long id) {
        activity = (ProfileActivity) ActivityStack.instance.findLatestOf(ProfileActivity.class);
        userId = id;

        helper = new ChatInputController();

        try {
            // The helper gets this page as its RequestListener, so onPreExecute and onPostExecute
            // receive task id 4 with the user id as params[0].
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 4, true, String.valueOf(userId));
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * The photo counter follows the selected page. Touches on the page body let the outer profile
     * pager swipe again, since loadPhoto's touch listener turns swiping off on the photos. The
     * adapter receives the current profile and image size.
     */
    private void setupPhotoPager(final View rootView) {

        photoPager = (CustomViewPager) rootView.findViewById(R.id.profile_photo_pager);

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePhotoCounter(rootView, position);
            }

            @Override
            public void onPageScrolled(int pageIndex, float v, int i2) {

                // ViewPager does not report its first page through onPageSelected, so the counter
                // is also set when the pager rests exactly on page 0 with no offset, once a
                // profile is present.
                if (profile != null && pageIndex == 0 && v == 0 && i2 == 0) {
                    updatePhotoCounter(rootView, pageIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };

        activity.profilePager.setSwipeable(true);//allow flipping the profile user pager
        rootView.findViewById(R.id.profile_page_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.profilePager.setSwipeable(true);//allow flipping the profile user pager

                // Returning false lets the event continue to the normal handling of the views
                // below.
                return false;
            }
        });

        // profile may still be null here when no cached copy matched; onPostExecute may later hand
        // the server profile to this adapter through setPerson.
        photoAdapter = new PhotoPagerAdapter(this, imageSize, profile, "profilePage");
        photoPager.setAdapter(photoAdapter);
        photoPager.setPageTransformer(true, new RotateDownTransformer());
        photoPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Fills the thumbnail strip with one round image per photo that has a messageId, and only when
     * the profile has more than one photo. Each thumbnail is added to the layout only once its
     * image arrives, so the strip's order follows load completion, while the tag keeps each one's
     * pager index.
     */
    private void loadOtherPhotos(final View rootView) {

        try {
            final View scroll = rootView.findViewById(R.id.profile_other_photos_scroll);
            final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.profile_other_photos_layout);
            // Clearing first lets onPostExecute run this again without doubling the thumbnails
            // already present.
            layout.removeAllViews();

            if (profile.photoList != null && profile.photoList.length > 1) {

                int width = LayoutUtils.dpToPx(activity, 75);
                int height = LayoutUtils.dpToPx(activity, 75);
                int marginLeft = LayoutUtils.dpToPx(activity, 4);
                int index = 0;

                for (MessageRecord msg : profile.photoList) {
                    if (msg.messageId != null) {
                        final ImageViewObserver observer = new ImageViewObserver(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                        layoutParams.setMargins(marginLeft, 0, 0, 0);

                        // index advances only for photos with a messageId; a click reads it back
                        // under this tag key to select that pager page.
                        observer.setTag(R.id.profile_other_photos_layout, index++);
                        observer.setLayoutParams(layoutParams);

                        observer.setImageChangeListener(new ImageViewObserver.ImageChangeListener() {
                            @Override
                            public void onImageChanged(Bitmap bitmap) {
                                observer.setBackground(activity.getResources().getDrawable(R.drawable.round_profile_page_img));
                                layout.addView(observer);

                                // The strip stays hidden until the first thumbnail actually loads.
                                if (scroll.getVisibility() == View.GONE) {
                                    scroll.setVisibility(View.VISIBLE);
                                }

                                observer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photoPager.setCurrentItem((Integer) v.getTag(R.id.profile_other_photos_layout));
                                    }
                                });
                            }
                        });

                        // Thumbnails ask the server for the small variant of each file, drawn in
                        // the circle style.
                        final String url = AppUtils.getServerBaseUrl() + "/image?fileId=" + msg.messageId + "&smallImage=true";
                        SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(url, observer, new String[]{"circle"});

                    }
                }
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Load profile.
     *
     * @param rootView the root view
     */
    public void loadProfile(final View rootView) {

        // Must run once the view is inflated; it supplies the root view that onPostExecute fills.
        try {
            this.rootView = rootView;

            // The thread only calls runOnUiThread, which queues BottomBarInflater on the UI
            // thread, so the bar is inflated in a later UI step.
            new Thread(new ProfileLoadTask(this, rootView)).start();

            //show the cached person's photos first, if any
            FrameLayout imgLayout = (FrameLayout) this.rootView.findViewById(R.id.profile_image_layout);
            // imageSize must be set before setupPhotoPager, which passes it to the adapter.
            imageSize = sizeImageLayout(imgLayout);

            labelColor = LayoutUtils.dpToPx(activity, 13);
            valueColor = LayoutUtils.dpToPx(activity, 14);
            // The cached entry under "PERSON" is used only when its userId equals this page's
            // user.
            User cachedPerson = (User) SessionManager.getInstance().cache.get("PERSON");

            if (cachedPerson != null && userId.equals(cachedPerson.userId)) {
                profile = cachedPerson;

                // default preview photo message id
                if (profile.photoList == null && profile.accountId != null) {
                    // With no photo list but an accountId, a one-entry list holding that accountId
                    // as messageId lets the pager show the photo at once.
                    MessageRecord[] photos = new MessageRecord[]{new MessageRecord()};
                    photos[0].messageId = profile.accountId;
                    profile.setPhotosAndOrder(photos);
                }

                if (profile.photoList != null) {
                    loadOtherPhotos(this.rootView);
                    // Remembered so onPostExecute skips rebuilding thumbnails and pager when the
                    // server returns the same number of photos.
                    photoCount = profile.photoList.length;
                }

                profile.setPhotosAndOrder(profile.photoList);

            }

            // Runs even without a cached profile, so the pager exists, with a null profile, before
            // the server answers.
            setupPhotoPager(rootView);

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }

    }

    /**
     * Setup profile back navigation toolbar.
     *
     * @param rootView the root view
     */
    public void setupToolbar(final View rootView) {

        try {
            if (activity != null) {
                Toolbar tb = (Toolbar) rootView.findViewById(R.id.profile_toolbar);
                tb.setTitle("");
                activity.setSupportActionBar(tb);

                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                // Setting isFirstLoad to true stops onPostExecute from calling this again for the
                // same activity.
                activity.isFirstLoad = true;
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Load selected profile photo.
     *
     * @param observer the observer
     * @param level    the photo index
     * @param point    the point
     */
    public void loadPhoto(final ImageViewObserver observer, final int level, final Point point) {

        // Nothing is loaded until profile is set.
        try {
            if (profile != null) {
                if (profile.accountId == null || profile.accountId == -1) {
                    // An accountId of null or -1 pads the image by a third of the screen width on
                    // each side; a 1080-pixel-wide screen gives 360 pixels.
                    int scaleC = Math.round(LayoutUtils.getScreenSize(activity).x / 3);
                    observer.setPadding(scaleC, scaleC, scaleC, scaleC);
                }

                observer.setScaleType(ImageView.ScaleType.CENTER_CROP);
                User person = new User();
                // When level indexes an existing photo, a new User carries that photo's messageId
                // as accountId plus the profile's userId, sex and profileId, so the loader fetches
                // that photo. Otherwise, for example with no photo list, the whole profile is
                // passed.
                if (profile.photoList != null && level < profile.photoList.length) {
                    person.accountId = profile.photoList[level].messageId;
                    person.userId = profile.userId;
                    person.sex = profile.sex;
                    person.profileId = profile.profileId;
                } else {
                    person = profile;
                }

                // Only the first photo of a profile opened from search results, on an untagged
                // observer, is loaded with mobileApp=true and PhotoLoadCallback. That callback
                // tags the observer when it schedules the reload without the parameter.
                if (activity.fromSearchResults && level == 0 && observer.getTag() == null) {
                    observer.setImageChangeListener(new PhotoLoadCallback(this, observer, person, point));

                    SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(person, "mobileApp=true", observer, new String[]{"loadAsBitmap", "profilePage", String.valueOf(point.x), String.valueOf(point.y)});
                } else {
                    SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(person, "", observer, new String[]{"loadAsBitmap", "profilePage", String.valueOf(point.x), String.valueOf(point.y)});
                }

                // Touching a photo stops the outer profile pager from swiping, so drags flip
                // photos instead; the page layout's listener in setupPhotoPager turns swiping back
                // on.
                observer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        activity.profilePager.setSwipeable(false);//don't flip chat profile pager
                        return false;
                    }
                });
            }

        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * The photo area gets the full screen width and a height from the activity's height/width
     * ratio, or half the screen height without an activity. For example, width 1080 with activity
     * width 4 and height 5 gives (1080 * 5) / 4 = 1350. The Point from getScreenSize is
     * overwritten with that size and returned.
     */
    private Point sizeImageLayout(FrameLayout imgLayout) {
        Point displaySize = LayoutUtils.getScreenSize(SessionManager.getInstance().activity);
        int width = displaySize.x;
        int height = displaySize.y / 2;

        if (activity != null) {
            height = (width * activity.height) / activity.width;
        }

        imgLayout.getLayoutParams().width = width;
        imgLayout.getLayoutParams().height = height;

        displaySize.x = width;
        displaySize.y = height;

        return displaySize;
    }

    @Override
    public String onPreExecute(MainActivity activity, int taskId, Object... params) {

        // Only task 4 yields a URL, built by Util.appendFormattedAndString from the
        // server_profile_load string and "?profileId=" with params[0] appended; any other task id
        // returns null.
        if (taskId == 4) { //load profile
            StringBuilder sb = new StringBuilder();

            Util.appendFormattedAndString(R.string.server_profile_load, new Object[0], sb, "?profileId=");
            sb.append(params[0]);

            return sb.toString();
        }

        return null;
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int taskId, ServerResult result) throws JSONException {
        if (taskId == 4) {
            if (result.success) {

                // Only the first parsed profile is used; nothing is drawn unless it is non-null
                // and loadProfile has already set a root view.
                User[] users = ApiMapper.parseProfiles(result.response);
                this.profile = users[0];

                if (this.profile != null && rootView != null) {
                    // The final local copy lets the listeners created below capture the view.
                    final View rootView = this.rootView;
                    FrameLayout imgLayout = (FrameLayout) rootView.findViewById(R.id.profile_image_layout);

                    // default preview photo message id
                    if (this.profile.photoList == null || this.profile.photoList.length == 0) {
                        // A missing or empty photo list becomes a single entry wrapping id -1, and
                        // the photo area gets the no-photo background.
                        MessageRecord[] photoList = app.api.mapper.AppUtils.wrapIds(new Long[]{-1L});
                        this.profile.setPhotosAndOrder(photoList);
                        imgLayout.setBackground(this.activity.getResources().getDrawable(R.drawable.background_nophoto));
                    }

                    // Refreshes when the server's photo count differs from the cached one, for
                    // example 3 cached and 4 from the server. Because photoCount is 0 without a
                    // cache, any server list then triggers it.
                    if (this.profile.photoList != null && photoCount != this.profile.photoList.length) {
                        loadOtherPhotos(rootView);
                        photoAdapter.setPerson(this.profile);
                        photoAdapter.notifyDataSetChanged();
                    }


                    // setupToolbar runs only while isFirstLoad is false, and it sets the flag to
                    // true itself.
                    if (!this.activity.isFirstLoad) {
                        setupToolbar(rootView);
                    }

                    TextView nameLbl = (TextView) rootView.findViewById(R.id.user_profile_name);

                    ImageView imageStatus = (ImageView) rootView.findViewById(R.id.imageViewStatus);
                    ImageView imageVipMembership = (ImageView) rootView.findViewById(R.id.imageVipMembership);

                    // show online status
                    if (this.profile.maxAge.equals(1)) {
                        imageStatus.setImageResource(R.drawable.icon_online);
                    } else {
                        imageStatus.setImageResource(R.drawable.icon_offline);
                    }

                    // show VIP membership icon
                    if (!this.profile.isMale()) {
                        imageVipMembership.setVisibility(View.GONE);
                    } else {
                        imageVipMembership.setVisibility(View.VISIBLE);
                    }

                    // show location and distance
                    TextView accountName = rootView.findViewById(R.id.textViewLocation);

                    // The location line is built as city, then ", " and country, then two spaces,
                    // the distance and " km". For example, city X, country Y and distance 12 give
                    // "X, Y  12 km". With neither city nor country set, the distance is appended to
                    // the label's existing text.
                    if (!StringUtils.isEmpty(this.profile.city)) {
                        accountName.setText(this.profile.city);
                    }
                    if (!StringUtils.isEmpty(this.profile.country)) {
                        if (!StringUtils.isEmpty(this.profile.city)) {
                            accountName.setText(accountName.getText() + ", " + this.profile.country);
                        } else {
                            accountName.setText(this.profile.country);
                        }
                    }

                    if (this.profile.distance != null) {
                        accountName.setText(accountName.getText() + "  " + this.profile.distance + " km");
                    }

                    // The name line comes from StringUtils.formatName with token, age and whether
                    // the profile is the user's own.
                    nameLbl.setText(StringUtils.formatName(this.profile.token, this.profile.age, this.profile.isSelf()));

                    // show last seen online time
                    TextView lastSeenTextView = rootView.findViewById(R.id.textViewLastSeen);
                    // The last-seen line appears only for maxAge 0, formatted from lastLogin and
                    // deletedAt; any other value hides it.
                    if (this.profile.maxAge.intValue() == 0) {
                        lastSeenTextView.setVisibility(View.VISIBLE);
                        this.activity.getApplicationContext();
                        lastSeenTextView.setText(DateUtils.formatLatestTime(this.profile.lastLogin, this.profile.deletedAt));
                    } else {
                        lastSeenTextView.setVisibility(View.GONE);
                    }

                    View chatButton = rootView.findViewById(R.id.buttonGotoChat);
                    // The click handlers hold this page, so they read the loaded profile through
                    // it when clicked.
                    chatButton.setOnClickListener(new ChatOpenListener(this));

                    View buyProfileButton = rootView.findViewById(R.id.buttonPayForProfile);
                    buyProfileButton.setOnClickListener(new PaymentDialogClickListener(this));

                    // An empty aboutMe or aboutOpponent hides only that section's caption view;
                    // the value view is left untouched.
                    if (!StringUtils.isEmpty(this.profile.aboutMe)) {
                        ((TextView) rootView.findViewById(R.id.profile_aboutme_value))
                                .setText(this.profile.aboutMe);
                    } else {
                        rootView.findViewById(R.id.profile_aboutme_caption).setVisibility(View.GONE);
                    }

                    if (!StringUtils.isEmpty(this.profile.aboutOpponent)) {
                        ((TextView) rootView.findViewById(R.id.profile_looking_for_value))
                                .setText(this.profile.aboutOpponent);
                    } else {
                        rootView.findViewById(R.id.profile_looking_for_caption).setVisibility(View.GONE);
                    }

                    // religion holds the tag string. The tags caption shows only when ProfileTags
                    // builds a view from it, and that view is added inside
                    // profile_mytags_for_value.
                    if (!StringUtils.isEmpty(this.profile.religion)) {
                        RelativeLayout profile_mytags_for_value = (RelativeLayout) rootView.findViewById(R.id.profile_mytags_for_value);
                        ProfileTags profileTags = ProfileTags.INSTANCE;
                        View tagsView = profileTags.buildTagsView(this.activity, profileTags.selectTagsFromString(this.profile.religion), true);
                        if (tagsView != null) {
                            profile_mytags_for_value.addView(tagsView);
                            rootView.findViewById(R.id.profile_maytags_caption).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.profile_maytags_caption).setVisibility(View.GONE);
                        }
                    } else {
                        rootView.findViewById(R.id.profile_maytags_caption).setVisibility(View.GONE);
                    }

                    // The three tables are filled only when settings exists. Each one hides
                    // itself, its caption and its divider when none of its addInfoRow calls shows
                    // a value.
                    if (this.profile.settings != null) {
                        TableLayout table = (TableLayout) rootView.findViewById(R.id.profile_table_appearance);
                        // count grows by the 1 that addInfoRow returns for each row it actually
                        // shows.
                        int count = 0;
                        count += addInfoRow(table, R.string.profile_eyecolortype_label, this.profile.settings.question9);
                        count += addInfoRow(table, R.string.profile_haircolortype_label, this.profile.settings.question11);
                        count += addInfoRow(table, R.string.profile_eyeweartype_label, this.profile.settings.question10);
                        count += addInfoRow(table, R.string.profile_bodytype_label, this.profile.settings.question5);
                        count += addInfoRow(table, R.string.profile_bodyarttype_label, this.profile.settings.question4);
                        count += addInfoRow(table, R.string.profile_etnicitytype_label, this.profile.settings.question8);
                        count += addInfoRow(table, R.string.profile_bestfeaturetype_label, this.profile.settings.question3);
                        count += addInfoRow(table, R.string.profile_appearancetype_label, this.profile.settings.question2);

                        // A null height or weight becomes "null" here, and addInfoRow drops it.
                        count += addInfoRow(table, R.string.profile_height_label, String.valueOf(this.profile.height == null ? null : this.profile.height.intValue()));
                        count += addInfoRow(table, R.string.profile_weight_label, String.valueOf(this.profile.weight == null ? null : this.profile.weight.intValue()));

                        if (count == 0) {
                            table.setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_appearance_caption).setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_appearance_div).setVisibility(View.GONE);
                        }

                        TableLayout table2 = (TableLayout) rootView.findViewById(R.id.profile_table_lifestyle);
                        count = 0;
                        count += addInfoRow(table2, R.string.profile_orientationtype_label, this.profile.settings.question15);
                        count += addInfoRow(table2, R.string.profile_drinkingtype_label, this.profile.settings.question6);
                        count += addInfoRow(table2, R.string.profile_smokingtype_label, this.profile.settings.question20);
                        count += addInfoRow(table2, R.string.profile_relationtype_label, this.profile.settings.question16);
                        count += addInfoRow(table2, R.string.profile_occupationtype_label, this.profile.settings.question14);
                        // profession and the interest, activity, book, movie and music fields come
                        // from the profile itself, not from settings.
                        count += addInfoRow(table2, R.string.profile_profession_label, this.profile.profession);
                        count += addInfoRow(table2, R.string.profile_annualincometype_label, this.profile.settings.question1);
                        count += addInfoRow(table2, R.string.profile_livingtype_label, this.profile.settings.question21);
                        count += addInfoRow(table2, R.string.profile_relocationtype_label, this.profile.settings.question18);
                        count += addInfoRow(table2, R.string.profile_seekingrelationshiptype_label, this.profile.settings.question19);

                        count += addInfoRow(table2, R.string.profile_interests_label, this.profile.interests);
                        count += addInfoRow(table2, R.string.profile_activities_label, this.profile.activities);
                        count += addInfoRow(table2, R.string.profile_books_label, this.profile.books);
                        count += addInfoRow(table2, R.string.profile_movies_label, this.profile.movies);
                        count += addInfoRow(table2, R.string.profile_music_label, this.profile.music);

                        if (count == 0) {
                            table2.setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_lifestyle_caption).setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_lifestyle_div).setVisibility(View.GONE);
                        }

                        TableLayout table3 = (TableLayout) rootView.findViewById(R.id.profile_table_cultural);
                        count = 0;
                        count += addInfoRow(table3, R.string.profile_educationtype_label, this.profile.settings.question7);
                        count += addInfoRow(table3, R.string.profile_languagetype_label, this.profile.settings.question0);
                        count += addInfoRow(table3, R.string.profile_religiontype_label, this.profile.settings.question17);
                        count += addInfoRow(table3, R.string.profile_starsigntype_label, this.profile.settings.question21b);

                        if (count == 0) {
                            table3.setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_cultural_caption).setVisibility(View.GONE);
                            rootView.findViewById(R.id.profile_table_cultural_div).setVisibility(View.GONE);
                        }
                    }

                    //check profile status for chat draft and bottom info
                    String profileNote = "";
                    // The bottom note starts hidden and the chat's memberSetText is cleared, so
                    // the checks below start from empty on every load.
                    final TextView bottomView = (TextView) this.rootView.findViewById(R.id.profile_bottom_info);
                    bottomView.setVisibility(View.GONE);
                    activity.getCurrentChat().memberSetText = null;

                    // gender "R" shows profile_deleted and "D" profile_suspended. Otherwise the
                    // location flags decide: enabled shows restrict_youareblocked, while blocked
                    // with a note stores the note as memberSetText and shows the coin filter
                    // tooltip, with 4000 as its duration, and no bottom note.
                    if ("R".equals(this.profile.gender)) {
                        bottomView.setText(profileNote = StringUtils.getString(R.string.profile_deleted));
                    } else if ("D".equals(this.profile.gender)) {
                        bottomView.setText(profileNote = StringUtils.getString(R.string.profile_suspended));
                    } else if (this.profile.location != null) {
                        if (this.profile.location.enabled || this.profile.location.blocked) {
                            if (this.profile.location.enabled) {
                                bottomView.setText(profileNote = StringUtils.getString(R.string.restrict_youareblocked));
                            } else if (this.profile.location.blocked && !StringUtils.isEmpty(this.profile.location.note)) {
                                activity.getCurrentChat().memberSetText = this.profile.location.note;
                                if (helper != null) { //show the coin filter tooltip on the message input
                                    AppUtils.showTooltip(helper.messageText, StringUtils.getString(R.string.msg_filter_coin_title), Tooltip.Gravity.TOP, 4000);
                                }
                            }
                        }

                        if (profile.location.muted) {
                            // A muted location makes the activity rebuild its options menu.
                            activity.invalidateOptionsMenu();
                        }
                    }


                    // Any bottom note text shows the note and hides the chat bottom frame, the
                    // chat button and the pay button.
                    if (!StringUtils.isBlank(bottomView.getText())) {
                        bottomView.setVisibility(View.VISIBLE);
                        this.rootView.findViewById(R.id.chat_bottom_frame).setVisibility(View.GONE);
                        this.rootView.findViewById(R.id.buttonGotoChat).setVisibility(View.GONE);
                        this.rootView.findViewById(R.id.buttonPayForProfile).setVisibility(View.GONE);
                    }

                    // Verification views start hidden. "VE" in pronouns or hobby shows the
                    // caption, and only pronouns "VE" also shows verify_photo_layout; otherwise
                    // the divider is hidden as well.
                    rootView.findViewById(R.id.profile_verification_caption).setVisibility(View.GONE);
                    rootView.findViewById(R.id.verify_photo_layout).setVisibility(View.GONE);
                    if ("VE".equals(this.profile.pronouns) || "VE".equals(this.profile.hobby)) {
                        rootView.findViewById(R.id.profile_verification_caption).setVisibility(View.VISIBLE);
                        if ("VE".equals(this.profile.pronouns)) {
                            rootView.findViewById(R.id.verify_photo_layout).setVisibility(View.VISIBLE);
                        }
                    } else {
                        rootView.findViewById(R.id.profile_verification_div).setVisibility(View.GONE);
                    }

                    View.OnClickListener action = new PersonActionListener(this);
                    ImageView imgSendGift = rootView.findViewById(R.id.send_gift_icon);
                    imgSendGift.setOnClickListener(action);

                    LinearLayout giftsLayout = (LinearLayout) rootView.findViewById(R.id.profile_gifts_layout);

                    //loading profile gifts
                    if (!StringUtils.isEmpty(this.profile.tagline)) {

                        // tagline is a comma-separated list of gift names, each loaded from
                        // /img/gifts/ on the server. Names containing ".gif" go through loadGif
                        // and the rest load as bitmaps.
                        String[] tagline = this.profile.tagline.split(",");
                        LinearLayout.LayoutParams iconPmP = (LinearLayout.LayoutParams) imgSendGift.getLayoutParams();
                        // When gifts are present the send icon loses its left margin; each gift
                        // then gets a 60 dp square view with a 15 dp left margin, centred.
                        iconPmP.leftMargin = LayoutUtils.dpToPx(activity, 0);
                        imgSendGift.setLayoutParams(iconPmP);

                        for (String gift : tagline) {

                            // No gift views are created while the activity is finishing.
                            if (activity != null && !activity.isFinishing()) {
                                GifImageView imageView = new GifImageView(activity);
                                imageView.setId(AppUtils.nextRequestId());

                                if (gift == null || !gift.contains(".gif")) {
                                    SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl() + "/img/gifts/" + gift, imageView, new String[]{"loadAsBitmap"});
                                } else {
                                    SessionManager.getInstance().activity.appManager.requestHelper.loadGif(AppUtils.getServerBaseUrl() + "/img/gifts/" + gift, imageView);
                                }

                                int size = LayoutUtils.dpToPx(activity, 60);
                                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
                                iconParams.setMargins(LayoutUtils.dpToPx(activity, 15), 0, 0, 0);
                                iconParams.gravity = Gravity.CENTER;
                                imageView.setLayoutParams(iconParams);

                                giftsLayout.addView(imageView);
                            }

                        }

                    }

                    Button blockUnBlockBtn = (AppCompatButton) rootView.findViewById(R.id.profile_block_btn);
                    Button reportAbuseBtn = (AppCompatButton) rootView.findViewById(R.id.profile_report_abuse_btn);
                    // isMuted both relabels the block button to the unblock text and is passed to
                    // ActionClickListener.
                    boolean isMuted = this.profile.location != null && this.profile.location.muted;

                    if (isMuted) {
                        blockUnBlockBtn.setText(StringUtils.getString(R.string.profile_menu_unblock));
                    }

                    blockUnBlockBtn.setOnClickListener(new ActionClickListener(this, isMuted));
                    reportAbuseBtn.setOnClickListener(new ReportClickListener(this));

                    final CircularProgressBar circularProgressBar = (CircularProgressBar) rootView.findViewById(R.id.profile_score_bar);
                    final TextView scoreText = (TextView) rootView.findViewById(R.id.profile_score_text);
                    final LinearLayout scoreLayout = (LinearLayout) rootView.findViewById(R.id.profile_score_value_layout);

                    int positive = 0;
                    int negative = 0;
                    int percent = 0;

                    // website holds the scores as comma-separated items, L followed by the like
                    // count and D by the dislike count. "L30,D10" gives positive 30 and negative
                    // 10. A later item with the same letter overwrites an earlier one, and a
                    // non-number after the letter makes parseInt throw.
                    if (!StringUtils.isEmpty(this.profile.website)) {
                        String[] scores = this.profile.website.split(",");

                        for (String score : scores) {
                            if (score.startsWith("L")) {
                                positive = Integer.parseInt(score.substring(1));
                            } else if (score.startsWith("D")) {
                                negative = Integer.parseInt(score.substring(1));
                            }
                        }
                    }

                    int total = positive + negative;
                    if (total > 0) {
                        // Integer division rounds down: 30 likes and 10 dislikes give 3000 / 40 =
                        // 75.
                        percent = (positive * 100) / total;

                        scoreText.setVisibility(View.GONE);
                        scoreLayout.setVisibility(View.VISIBLE);

                        TextView scoreLike = (TextView) rootView.findViewById(R.id.profile_score_like);
                        TextView scoreDislike = (TextView) rootView.findViewById(R.id.profile_score_dislike);
                        scoreLike.setText(String.valueOf(positive));
                        scoreDislike.setText(String.valueOf(negative));

                        ImageView imageThumpUp = rootView.findViewById(R.id.icon_thump_up);
                        ImageView imageThumpDown = rootView.findViewById(R.id.icon_thump_down);

                        imageThumpUp.setColorFilter(activity.getResources().getColor(R.color.aluminum));
                        imageThumpDown.setColorFilter(activity.getResources().getColor(R.color.aluminum));
                    } else {
                        // With no votes the score caption is hidden, the bar is titled 0% and the
                        // animation below runs to 0.
                        rootView.findViewById(R.id.profile_score_caption).setVisibility(View.GONE);
                        circularProgressBar.setTitle("0%");
                    }

                    ProgressListener listener = new ProgressListener(this, circularProgressBar);
                    // Animates the bar's animateProgress property from 0 to percent over 1200 ms
                    // at constant speed; both listeners report progress to ProgressListener.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(circularProgressBar, "animateProgress", 0, percent);
                    animator.setDuration(1200);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addListener(new ProgressAnimatorListener(circularProgressBar, percent, listener));
                    animator.addUpdateListener(new ProgressUpdateListener(circularProgressBar, listener));
                    animator.start();

                    if (this.profile.photoList != null) {
                        // Created only when a photo list exists, with its length, the pager and
                        // the slide_show_play frame.
                        new AutoSlideController(activity, photoPager, this.profile.photoList.length, (FrameLayout) rootView.findViewById(R.id.slide_show_play));
                    }

                    final AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.profile_appbarlayout);
                    final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.profile_toolbar);
                    final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.profile_scrollview);
                    final TypedValue typedValue = new TypedValue();
                    // The theme's colorPrimary is resolved for ProfileScrollListener, and the
                    // title is read from the name label only after formatName has set it above.
                    this.activity.getTheme().resolveAttribute(com.airbnb.lottie.R.attr.colorPrimary, typedValue, true);
                    final String title = String.valueOf(((TextView) rootView.findViewById(R.id.user_profile_name)).getText());

                    // Registered on the scroll view's tree observer, so the listener sees every
                    // scroll change of the page.
                    scrollView.getViewTreeObserver().addOnScrollChangedListener(new ProfileScrollListener(this, scrollView, title, appBarLayout, typedValue, toolbar, rootView));

                    // insert advertisement
                    Ads native_ads = (Ads) rootView.findViewById(R.id.profile_native_ads_original);
                    // Both ad views request their ads with the activity each time a profile is
                    // drawn.
                    native_ads.requestAd(activity);

                    // insert advertisement banner
                    Ads banner_ads = (Ads) rootView.findViewById(R.id.profile_banner_ads_original);
                    banner_ads.requestAd(activity);
                }
            } else {
                // A failed load closes the profile activity.
                activity.finish();
            }
        }
    }

    /**
     * Adds one labelled value to a table that holds two per row, returning 1 when shown and 0 when
     * skipped. Empty values and the literal "null" are skipped, and commas gain a space, so "a,b"
     * shows as "a, b". A shown caption joins the last row when it holds fewer than two, otherwise
     * a new row is appended; three values give rows of two and one.
     */
    private int addInfoRow(TableLayout table, int label, String value) {
        TextWithLabel caption = new TextWithLabel(activity, labelColor, valueColor);
        caption.setVisibility(View.GONE);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(LayoutUtils.dpToPx(activity, 6), LayoutUtils.dpToPx(activity, 6), LayoutUtils.dpToPx(activity, 6), LayoutUtils.dpToPx(activity, 6));

        boolean show = false;

        if (!StringUtils.isEmpty(value) && !"null".equals(value)) {
            value = value.replace(",", ", ");
            caption.setValues(StringUtils.getString(label), value.trim());
            caption.setVisibility(View.VISIBLE);
            show = true;
        }

        if (show) {
            TableRow row = null;
            boolean newRow = true;

            // Every child of the table must be a TableRow for this cast.
            if (table.getChildCount() > 0) {
                row = (TableRow) table.getChildAt(table.getChildCount() - 1);
                newRow = row.getChildCount() == 2;
            } else {
                row = new TableRow(activity);
            }

            if (newRow) {
                row = new TableRow(activity);
            }

            caption.setLayoutParams(layoutParams);

            // layoutParams is the object just given to the caption, so this width of a third of
            // the screen, 360 px on a 1080-px screen, applies to it.
            layoutParams.width = LayoutUtils.getScreenSize(activity).x / 3;
            row.addView(caption);

            // add the row only if it is a new one
            if (newRow) {
                table.addView(row);
            }

            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Shows "page+1 / photoCount"; page 0 of 5 photos gives "1 / 5". The counter is blank when
     * photoCount is null or 0. profile must be non-null.
     */
    public void updatePhotoCounter(final View rootView, int page) {
        ((TextView) rootView.findViewById(R.id.textViewProfileCount)).setText(profile.photoCount != null && profile.photoCount > 0
                ? (page + 1) + " / " + profile.photoCount
                : "");
    }

}
