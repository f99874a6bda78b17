/*
 * Supplies the pages of a photo ViewPager in two modes. In "profilePage" mode, each page is an
 * image view filled by ProfilePage that opens the fullscreen PhotoActivity when tapped. In
 * "photoPage" mode, each page is a PhotoView loaded by the latest PhotoActivity, and non-VIP users
 * get a trailing ad page. photoIds holds the photos' messageIds in page order, with -1 marking the
 * ad slot.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.MessageRecord;
import app.model.User;
import app.support.CrashReporter;
import app.support.SessionManager;

import com.erra.dating.app.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.custom.CustomViewPager;
import com.mobile.eris.custom.ImageViewObserver;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    public User person;
    public MainActivity activity;
    /**
     * Target photo size for profile pages. When null, it is worked out on first use and then kept.
     */
    public Point imageSize;
    public ProfilePage loader;
    public String pageType;
    public boolean showAd;

    public LayoutInflater inflater = null;
    /**
     * Indexed by page position. getCount is its size, so the ad slot counts as a page.
     */
    public List<Long> photoIds = new ArrayList<>();

    public PhotoPagerAdapter(ProfilePage loader, Point imageSize, User person, String pageType) {
        this.activity = SessionManager.getInstance().activity;
        this.imageSize = imageSize;
        this.pageType = pageType;
        this.loader = loader;
        setPerson(person);

        Boolean vipUser = AppState.instance.cache.isVip();
        // The ad page is added only for a non-VIP user in fullscreen photo mode.
        if (!vipUser && "photoPage".equals(pageType)) {
            showAd = true;
        }

        if (showAd) {
            // Added after setPerson has filled the ids, so the ad slot is always the last
            // position.
            this.photoIds.add((long) -1);
        }

        inflater = (LayoutInflater) ActivityStack.instance.getCurrentActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPerson(User person) {
        this.person = person;
        // Clearing first also removes any -1 ad slot, so calling this again later leaves no ad
        // page.
        this.photoIds.clear();

        // A null person or a null photo list leaves the pager with no photo pages.
        if (person == null || person.photoList == null) return;

        for (MessageRecord photo : person.photoList) {
            this.photoIds.add(photo.messageId);
        }
    }

    @Override
    public int getCount() {
        return photoIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's key object is the view that was returned, so a page matches only its own
        // view.
        return obj != null && view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        try {
            if (pageType.equals("profilePage")) {

                if (imageSize == null) {
                    Point screenSize = LayoutUtils.getScreenSize(activity);
                    // Defaults to a square of half the screen width; for example, a screen 1080 px
                    // wide gives 540×540.
                    int effectiveSize = screenSize.x / 2;
                    imageSize = new Point(effectiveSize, effectiveSize);
                }

                BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                ImageViewObserver ivPhoto = new ImageViewObserver(currentActivity);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ivPhoto.setLayoutParams(layoutParams);
                ivPhoto.setAdjustViewBounds(true);
                // With no loader, the image view is neither filled nor added to the pager, but it
                // is still returned.
                if (loader != null) {
                    loader.loadPhoto(ivPhoto, position, imageSize);
                    ((ViewPager) container).addView(ivPhoto);
                }

                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(activity, PhotoActivity.class);
                        i.putExtra("actionType", "ACTION_SHOW_PHOTOS_FULLSCREEN");
                        // The position captured for this page picks the photo id, which tells
                        // PhotoActivity which photo to open.
                        i.putExtra("currentPhoto", photoIds.get(position));
                        // The full User object goes through the session cache under "PERSON",
                        // while the Intent carries only the photo id.
                        SessionManager.getInstance().cache.put("PERSON", person);
                        activity.startActivity(i);
                    }
                });
                return ivPhoto;
            } else if (pageType.equals("photoPage")) {

                PhotoActivity pActivity = (PhotoActivity) ActivityStack.instance.findLatestOf(PhotoActivity.class);

                // With showAd set, the last position is always the ad page, and every other
                // position is a photo.
                if (showAd && position == getCount() - 1) {
                    View layout = inflater.inflate(R.layout.photo_fullscreen_ads, null);
                    ((ViewPager) container).addView(layout, 0);
                    // The activity's selectedIndex is set to the ad page's position when that page
                    // is built.
                    pActivity.selectedIndex = position;
                    return layout;
                } else {
                    View view = inflater.inflate(R.layout.activity_photo_fullscreen, null);
                    PhotoView photoView = view.findViewById(R.id.user_fullscreen_photo);
                    CustomViewPager cvp = view.findViewById(R.id.view_pager_photo_fullscreen);
                    // The PhotoView is detached from its inflated parent first, because a view can
                    // have only one parent.
                    cvp.removeView(photoView);
                    ((ViewPager) container).addView(photoView, 0);
                    if (pActivity != null) {
                        pActivity.loadImage(photoView, position);
                    }
                    return photoView;
                }
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        // Reached when pageType is neither mode or when an exception occurred.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Only ImageView or RelativeLayout pages are removed. Pages of any other type are left
            // in the container.
            if (object instanceof ImageView) {
                ((ViewPager) container).removeView((ImageView) object);
            } else if (object instanceof RelativeLayout) {
                ((ViewPager) container).removeView((RelativeLayout) object);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
