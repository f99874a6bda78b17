/*
 * Shows a user's photos or message attachments full-screen in a swipeable pager. For the signed-in
 * user's own photos it also lets them delete a photo or make it the profile photo. onCreate reads
 * the action type, starting photo id and screenshot flag from the intent extras, takes the person
 * from the session cache and calls setupViews, which builds the pager and jumps to the page whose
 * id matches. Each page change goes through updatePhotoPage, which records currentPhotoId. Menu
 * tasks 9 and 10 read that id in onPreExecute, and when either succeeds it starts task 11, whose
 * result rewrites the cached photo ids and count before the screen closes.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.eftimoff.viewpagertransformers.CubeOutTransformer;
import com.erra.dating.app.R;
import com.mobile.eris.custom.CustomViewPager;
import com.mopub.mobileads.MoPubView;

import app.account.ui.AutoSlideController;
import app.account.ui.CommentVoteHelper;
import app.account.ui.PhotoPagerAdapter;
import app.anim.AdManager;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;

import app.base.ui.BaseActivity;
import app.base.ui.PhotoSaveAction;
import app.broadcast.ui.NextMatchController;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PhotoActivity
    extends BaseActivity
    implements RequestListener
{
  /**
   * Taken from the session in onCreate; its appManager.requestHelper runs every server task and
   * image load on this screen.
   */
  public MainActivity mainActivity;
  public User person;
  public String actionType;
  /**
   * Null until onCreate fills it from the "currentPhoto" extra, where a missing key gives 0. It is
   * then replaced on every page change, and tasks 9 and 10 and the screenshot image use it.
   */
  public Long currentPhotoId;
  public boolean nextMatchScreenshot;
  public MoPubView adView;
  /**
   * Maps pager position to the ImageView loadImage filled for it; cleared in finish.
   */
  public Map<Integer, View> photoViews = new HashMap<>();
  /**
   * Set to 0 in the static block; the pager starts here whenever the photo-id search is skipped.
   */
  public static final int DEFAULT_INDEX;
  public PopupMenu photosMenu;
  public int currentPosition;
  /**
   * While it stays -1 it matches no page, so updatePhotoPage passes false to setControlsVisible
   * and the share, download and counter views stay visible.
   */
  public int selectedIndex = -1;
  
  public PhotoActivity()
  {
    currentPhotoId = null;
  }
  
  /**
   * Hides the menu button's parent unless the person shown is the signed-in user and this is not a
   * next-match screenshot. Otherwise it attaches a popup whose items start tasks 10 and 9 against
   * currentPhotoId. It must run after setContentView, because it looks up the button by id.
   */
  public final void setupMenu()
  {
    final ImageView cameraMenuButton = (ImageView)this.findViewById(R.id.photos_menu);
    // Kept so the anonymous listener can pass this activity as the task's RequestListener.
    final PhotoActivity activity = this;
    // The menu is only offered on the user's own photos
    if (!this.person.userId.equals(AppState.instance.cache.userId) || this.nextMatchScreenshot)
    {
      ((View) cameraMenuButton.getParent()).setVisibility(View.GONE);
    }
    else
    {
    	this.photosMenu = new PopupMenu(this, cameraMenuButton);
    	this.photosMenu.inflate(R.menu.photos_top_menu);
      PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
      {
        public boolean onMenuItemClick(MenuItem item)
        {
          try
          {
            switch (item.getItemId())
            {
            case R.id.action_make_profile: 
              // Task 10: onPreExecute builds the make-profile URL from the cached user id and
              // currentPhotoId, and a success reloads the photo list through task 11.
              PhotoActivity.this.mainActivity.appManager.requestHelper.executeTask(activity, 10, true, new Object[0]);
              break;
            case R.id.action_delete: 
              // Task 9 builds the remove URL for currentPhotoId; as the last case it needs no
              // break.
              PhotoActivity.this.mainActivity.appManager.requestHelper.executeTask(activity, 9, true, new Object[0]);
            }
          }
          catch (Throwable er)
          {
            CrashReporter.instance.report(er, true);
          }
          // Returning false reports the click as not consumed; the task has already been started.
          return false;
        }
      };
      this.photosMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)menuListener);
      cameraMenuButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          PhotoActivity.this.photosMenu.show();
        }
      });
    }
  }
  
  /**
   * Only the two full-screen action types build the pager layout. The reload action sets no layout
   * and just sends task 11, and any other action type leaves the activity with no content view.
   * Any throwable is reported instead of crashing.
   */
  public final void setupViews()
  {
    try
    {
      if (("ACTION_SHOW_PHOTOS_FULLSCREEN".equals(this.actionType)) || ("ACTION_SHOW_ATTACHMENTS_FULLSCREEN".equals(this.actionType)))
      {
        setContentView(R.layout.activity_photo_fullscreen);
        final ViewPager viewPaper = (CustomViewPager)findViewById(R.id.view_pager_photo_fullscreen);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
        {
          public void onPageScrollStateChanged(int state) {}
          
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
          {
        	  // A settled scroll at the first page also calls updatePhotoPage(0), so page 0 gets
        	  // its counter and comment binding even when no page-selection event fires for it.
        	  if(position == 0 && positionOffset == 0.0 && positionOffsetPixels == 0)
        	  {
        	       updatePhotoPage(0);
        	   }
          }
          
          public void onPageSelected(int position)
          {
            try
            {
              PhotoActivity.this.updatePhotoPage(position);
            }
            catch (Exception er)
            {
              CrashReporter.instance.report(er, false);
            }
          }
        };
        // The adapter gets the person, so the pages are built from person.photoList.
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(null, null, this.person, "photoPage");
        viewPaper.setAdapter(adapter);
        viewPaper.setPageTransformer(true, new CubeOutTransformer());
        // The search below runs only when a nonzero photo id was passed and the list exists. For
        // example, ids [5, 8, 12] with currentPhotoId 8 stop at index 1. With no match, index ends
        // equal to the list length.
        int index = DEFAULT_INDEX;
        viewPaper.addOnPageChangeListener((ViewPager.OnPageChangeListener)pageListener);
        if (this.currentPhotoId != null) {
          if ((this.currentPhotoId != 0L) && (this.person.photoList != null))
          {
            index = 0;
            MessageRecord[] arrayOfMessageRecord = this.person.photoList;
            int j = arrayOfMessageRecord.length;
            for (int i = 0; i < j; i++)
            {
              MessageRecord photo = arrayOfMessageRecord[i];
              if (this.currentPhotoId.equals(photo.messageId)) {
                break;
              }
              index++;
            }
            // The slide show is created only when the search ran, using the page count and the
            // play button frame; no reference to it is kept.
            new AutoSlideController(this, viewPaper, this.person.photoList.length, (FrameLayout)findViewById(R.id.slide_show_play));
          }
        }
        viewPaper.setCurrentItem(index);
        ImageView backButton = (ImageView)findViewById(R.id.imageViewPhotoBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            PhotoActivity.this.finish();
          }
        });
        setupMenu();
        findViewById(R.id.photos_share).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // Share and download both request storage read and write permission first and then run
            // PhotoSaveAction. The flag is true for the share button and false for download.
            PhotoActivity.this.requestPermission(new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, new PhotoSaveAction(PhotoActivity.this, true));
          }
        });
        findViewById(R.id.photos_download).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            PhotoActivity.this.requestPermission(new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, new PhotoSaveAction(PhotoActivity.this, false));
          }
        });
      }
      else if ("ACTION_RELOAD_USER_PHOTOS".equals(this.actionType))
      {
        reloadUserPhotos();
      }
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Sends task 11 for the signed-in user's own id with a null album. String concatenation in
   * onPreExecute turns that null into the text "null".
   */
  public void reloadUserPhotos()
  {
    this.mainActivity.appManager.requestHelper.executeTask(this, 11, true, new Object[] { String.valueOf(AppState.instance.cache.userId), null });
  }
  
  /**
   * super.finish runs first; the banner and the view map are released afterwards. A failure in any
   * step is reported rather than thrown.
   */
  public void finish()
  {
    try
    {
      super.finish();
      AdManager.destroyBanner(this.adView);
      this.photoViews.clear();
    }
    catch (Exception er)
    {
      CrashReporter.instance.report(er, false);
    }
  }
  
  /**
   * In screenshot mode the position is ignored and the local candidate file for currentPhotoId is
   * shown. Otherwise the position must lie inside photoList. Attachments load by file id alone,
   * while profile photos also send the person's avatar id, user id and sex.
   */
  public void loadImage(ImageView imageView, int position)
  {
    try
    {
      if (this.nextMatchScreenshot)
      {
        this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(NextMatchController.candidateImageFile(this.currentPhotoId).getAbsolutePath(), imageView, new String[] { "loadAsBitmap" });
      }
      else if ((imageView != null) && (this.person != null) && (this.person.photoList != null) && (position < this.person.photoList.length))
      {
        MessageRecord photo = this.person.photoList[position];
        if (photo != null)
        {
          // The message id is stored under the photos_share key so share or save code can find
          // which photo a view shows.
          imageView.setTag(R.id.photos_share, photo.messageId);
          this.photoViews.put(Integer.valueOf(position), imageView);
          if ("ACTION_SHOW_ATTACHMENTS_FULLSCREEN".equals(this.actionType)) {
            this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl() + "/image" + "?fileId=" + photo.messageId, imageView, new String[] { "loadAsBitmap" });
          } else {
            this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile) + "?fileId=" + photo.messageId + "&avatarId=" + this.person.profileId + "&personId=" + this.person.userId + "&sex=" + this.person.sex + "&", imageView, new String[] { "loadAsBitmap" });
          }
        }
      }
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Records the position, updates the counter and currentPhotoId, and shows or hides the comments
   * and slide-show frames. The int additions run before the string join, so position 2 with
   * photoCount 7 shows "3 / 7".
   */
  public void updatePhotoPage(int position)
  {
    try
    {
      this.currentPosition = position;
      if ((this.person.photoCount != null) && (this.person.photoList != null) && (position < this.person.photoList.length))
      {
        ((TextView)findViewById(R.id.textViewFullscreenPhotosCount)).setText(position + 1 + " / " + this.person.photoCount);
        // From here on, the menu tasks and comments act on the photo now on screen.
        this.currentPhotoId = this.person.photoList[position].messageId;
        // Comments are bound only for real profile photos: the photos action, a positive id, and
        // not a screenshot. The "PI" tag is passed through as-is.
        if (("ACTION_SHOW_PHOTOS_FULLSCREEN".equals(this.actionType)) && 
          (this.currentPhotoId != null) && (this.currentPhotoId.longValue() > 0L) && (!this.nextMatchScreenshot))
        {
          CommentVoteHelper.instance.bind(this, findViewById(R.id.comments_frame), this.person.userId, this.currentPhotoId, "PI");
          findViewById(R.id.slide_show_play).setVisibility(View.VISIBLE);
        }
        if ("ACTION_SHOW_ATTACHMENTS_FULLSCREEN".equals(this.actionType))
        {
          findViewById(R.id.slide_show_play).setVisibility(View.VISIBLE);
        }
      }
      else if (("ACTION_SHOW_PHOTOS_FULLSCREEN".equals(this.actionType)) || ("ACTION_SHOW_ATTACHMENTS_FULLSCREEN".equals(this.actionType)))
      {
        findViewById(R.id.comments_frame).setVisibility(View.GONE);
        findViewById(R.id.slide_show_play).setVisibility(View.GONE);
      }
      if (this.selectedIndex == position) {
        setControlsVisible(true);
      } else {
        setControlsVisible(false);
      }
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Without intent extras, getExtras() is null and the call throws. The error is reported, and no
   * layout is set.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      this.actionType = getIntent().getExtras().getString("actionType");
      this.currentPhotoId = Long.valueOf(getIntent().getExtras().getLong("currentPhoto"));
      // Only the exact string "true" turns screenshot mode on; a missing extra leaves it off.
      this.nextMatchScreenshot = "true".equals(getIntent().getExtras().getString("nextmatchScreenshot"));
      this.mainActivity = SessionManager.getInstance().activity;
      this.person = (User)SessionManager.getInstance().cache.get("PERSON");
      setupViews();
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Failed results are ignored. Tasks 9 and 10 chain into task 11. Task 11 clears the cached photo
   * order and account photo id, rebuilds them from the response and then closes the screen.
   */
  public void onPostExecute(MainActivity activity, int taskId, ServerResult result)
  {
    try
    {
      if (result.success) {
        if ((taskId == 9) || (taskId == 10)) {
          reloadUserPhotos();
        } else if (taskId == 11) {
          AppState.instance.cache.setPhotosAndOrder(null);
          AppState.instance.cache.accountId = null;
          MessageRecord[] photos = ApiMapper.parseMediaFiles(result.response);
          if ((photos != null) && (photos.length > 0))
          {
            Long[] ids = new Long[photos.length];
            int index = 0;
            for (MessageRecord photo : photos)
            {
              // A photo with title "P" and body "A" becomes the cached accountId; if several
              // match, the last one wins.
              if (("P".equals(photo.title)) && ("A".equals(photo.body))) {
                AppState.instance.cache.accountId = photo.messageId;
              }
              // Ids keep the order the server returned, and setPhotosAndOrder stores that order.
              ids[(index++)] = photo.messageId;
            }
            AppState.instance.cache.setPhotosAndOrder(app.api.mapper.AppUtils.wrapIds(ids));
            AppState.instance.cache.photoCount = photos.length;
          }
          else
          {
            // An empty or unparsable list leaves the order cleared and the count at 0.
            AppState.instance.cache.photoCount = 0;
          }
          finish();
        }
      }
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Builds the relative request URL for each task id and returns null for any other id. For task
   * 9, currentPhotoId 42 yields "?fileIds=42|" after the remove path.
   */
  public String onPreExecute(MainActivity activity, int taskId, Object... parameters)
  {
    if (taskId == 9) {
      return StringUtils.getString(R.string.server_photo_removephoto) + "?fileIds=" + this.currentPhotoId + "|";
    }
    if (taskId == 10) {
      return StringUtils.getString(R.string.server_photo_makeprofilephoto) + "?profileId=" + AppState.instance.cache.userId + "&fileId=" + this.currentPhotoId;
    }
    if (taskId == 11) {
      // parameters[0] is the profile id and parameters[1] the album id, which reloadUserPhotos
      // passes as null, giving "albumId=null".
      return StringUtils.getString(R.string.server_photo_loadphotos) + "?profileId=" + parameters[0] + "&albumId=" + parameters[1] + "&photoType=P";
    }
    return null;
  }
  
  /**
   * The flag's meaning is inverted: true hides share, download and the counter, and false shows
   * them.
   */
  public void setControlsVisible(boolean control)
  {
	  findViewById(R.id.photos_share).setVisibility(control ? View.GONE : View.VISIBLE);
	  findViewById(R.id.photos_download).setVisibility(control ? View.GONE : View.VISIBLE);
	  findViewById(R.id.textViewFullscreenPhotosCount).setVisibility(control ? View.GONE : View.VISIBLE);
  }
  
  static
  {
    DEFAULT_INDEX = 0;
  }
}
