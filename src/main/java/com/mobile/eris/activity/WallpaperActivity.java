/*
 * Lists chat wallpapers kept as a comma-separated string under WALL_PAPER_ITEMS_PREFIX_ac, and
 * lets the user pick, remove, download or add them. loadWallpapers rebuilds the whole list from
 * that preference. Every change (removing an entry, the download callback, a gallery pick, remove
 * all) first updates the stored items and then reloads. Tapping a preview stores its entry under
 * DEFAULT_WALL_PAPER_PREFIX_ac and closes the screen. Gallery picks come back to onActivityResult
 * with request code 3, are re-encoded to a temporary JPEG and added through ChatWallpaper.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.api.mapper.ActivityStack;
import app.chat.photo.ChatWallpaper;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public class WallpaperActivity extends BaseActivity
{
   /**
    * Session's main activity, captured in onCreate.
    */
   public MainActivity mainActivity = null;
   /**
    * Created in onCreate; starts the gallery picker and resolves its result paths.
    */
   public PhotoPicker imagePicker;

   /**
    * Clears and rebuilds every preview from the stored string, so it can be called again after any
    * change.
    */
   public void loadWallpapers()
   {
      String savedItems = MainActivity.appManager.preferences.get("WALL_PAPER_ITEMS_PREFIX_ac");
      LinearLayout wallItems = (LinearLayout) findViewById(R.id.wallpaper_list);
      wallItems.removeAllViews();
      if(!StringUtils.isEmpty(savedItems))
      {
         String[] items = savedItems.split(",");
         int margin = LayoutUtils.dpToPx(this, 20);
         int spaceToRemove = LayoutUtils.dpToPx(this, 30);
         int width = LayoutUtils.getScreenSize(this).x;
         int height = LayoutUtils.getScreenSize(this).y;
         // On a portrait 1080x1920 screen, previews come out 756 wide (70% of width) and 960 high
         // (50% of height).
         if(height < width)
            height = width;
         int remove = width * 30 / 100;
         width -= remove;
         remove = height * 50 / 100;
         height -= remove;
         for(final String path: items)
         {
            RelativeLayout place = new RelativeLayout(this);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.setMargins(0, 0, 0, spaceToRemove);
            place.setLayoutParams(params2);
            place.setBackgroundColor(getResources().getColor(R.color.black));

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, height);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ImageView wallItem = new ImageView(this);
            wallItem.setLayoutParams(params3);
            wallItem.setScaleType(ImageView.ScaleType.FIT_XY);
            try
            {
               // entries carry a three-character source prefix before the file path
               if(path.startsWith("df_") || path.startsWith("ls_") || path.startsWith("rs_"))
                  wallItem.setImageBitmap(BitmapFactory.decodeFile(path.substring(3)));
            }
            catch(Exception e)
            {
               CrashReporter.instance.report(e, true);
            }

            place.addView(wallItem);

            ImageView remove1 = new ImageView(this);
            remove1.setImageResource(R.drawable.icon_remove_green_circle);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutUtils.dpToPx(this,50), LayoutUtils.dpToPx(this,50));
            params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params4.setMargins(margin, margin, margin, margin);
            remove1.setLayoutParams(params4);
            remove1.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view)
                       {
                          String stored = MainActivity.appManager.preferences.get("WALL_PAPER_ITEMS_PREFIX_ac");
                          if(stored != null)
                          {
                             // Deletes every occurrence of the entry followed by a comma; the
                             // pattern is a regular expression built from the path.
                             String remaining = stored.replaceAll(path + ",", "");
                             MainActivity.appManager.preferences.save("WALL_PAPER_ITEMS_PREFIX_ac", remaining);
                          }
                          loadWallpapers();
                       }
                    }
            );
            place.addView(remove1);

            wallItem.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view)
                                  {
                                     // Writes to SharedPreferences directly and stores the entry
                                     // with its prefix; apply saves in the background before the
                                     // screen closes.
                                     SharedPreferences preferences = MainActivity.appManager.preferences.prefs;
                                     if(preferences != null)
                                     {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("DEFAULT_WALL_PAPER_PREFIX_ac", path);
                                        editor.apply();
                                     }
                                     finish();
                                  }
                               }
            );

            wallItems.addView(place);
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      try
      {
         super.onActivityResult(requestCode, resultCode, data);

         // 3 is the request code used when the gallery picker is started from the options menu.
         if(requestCode == 3)
         {
            String photoUrl = imagePicker.resolveResultPaths(this, data);
            // Only results containing '|' are used; the part before the first '|' is taken as the
            // file path.
            if(photoUrl != null && photoUrl.indexOf("|") != -1)
            {
               photoUrl = photoUrl.substring(0, photoUrl.indexOf("|"));
               Bitmap tmp = ChatWallpaper.instance.decodeSampledBitmap(photoUrl, null, true, 0, true, true);
               String newPhotoUrl = null;
               if(tmp != null)
               {
                  File f = PhotoPicker.instance.getTempImageFile();
                  // The finally block closes the stream even if compress throws; the image is
                  // written as JPEG at quality 100.
                  FileOutputStream os = new FileOutputStream(f);
                  try
                  {
                     tmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                     os.flush();
                  }
                  finally
                  {
                     os.close();
                  }

                  newPhotoUrl = f.getAbsolutePath();
               }

               if(newPhotoUrl != null)
               {
                  // The re-encoded copy is registered with ChatWallpaper, then the list is rebuilt
                  // to include it.
                  ChatWallpaper.instance.addLocalWallpaper(newPhotoUrl);
                  loadWallpapers();
               }
            }
         }
      }
      catch (Throwable e)
      {
         CrashReporter.instance.report(e, true);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      try
      {
         setContentView(R.layout.activity_wallpaper);

         mainActivity = SessionManager.getInstance().activity;
         Toolbar toolbar = (Toolbar) findViewById(R.id.wallpaperPageToolbar);
         toolbar.setTitle(StringUtils.getString(R.string.wallpaper_title));
         setSupportActionBar(toolbar);
         if(getSupportActionBar() != null)
         {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
         }

         String savedItems = MainActivity.appManager.preferences.get("WALL_PAPER_ITEMS_PREFIX_ac");
         // With no saved wallpapers, the options menu opens after one second to show the ways to
         // add some.
         if(StringUtils.isEmpty(savedItems))
         {
            new Handler().postDelayed(new Runnable() {
                                         @Override public void run()
                                         {
                                            openOptionsMenu();
                                         }
                                      }
                                      , 1000);
         }

         imagePicker = new PhotoPicker();
         loadWallpapers();

      }
      catch (Throwable e)
      {
         CrashReporter.instance.report(e, true);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      if(id == android.R.id.home)
         finish();

      else if(id == R.id.action_download_wallpapers)
      {
         showProgressBar();
         ChatWallpaper wallpaper = ChatWallpaper.instance;
         // Hides the progress bar and rebuilds the list when the download task reports that it is
         // finished.
         ChatWallpaper.WallpaperCallback callback = new ChatWallpaper.WallpaperCallback() { public void onFinish() { hideProgressBar(); loadWallpapers(); } };

         try
         {
            // The shared ChatWallpaper instance gets this activity and callback before the task
            // starts.
            wallpaper.activity = this;
            wallpaper.callback = callback;
            // Once every downloaded wallpaper is saved, the callback lists them on this screen.
            MainActivity.appManager.requestHelper.executeTask(wallpaper, 83, true, "ac");
         }
         catch (Throwable t)
         {
            CrashReporter.instance.report(t, true);
         }
      }
      else if(id == R.id.action_get_from_gallery) {
         try {
            // Permission is requested through the activity on top of ActivityStack; only when it
            // is granted does the picker start, and its result returns here with code 3. onDenied
            // does nothing.
            ActivityStack.instance.getCurrentActivity().requestPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new BaseActivity.PermissionCallback() {
               @Override
               public void onGranted() {
                  try {
                     startActivityForResult(imagePicker.createPickerIntent(false, false, true, false), 3);
                  }
                  catch (Throwable t) {
                     CrashReporter.instance.report(t, true);
                  }
               }
               @Override public void onDenied() {}
            });
         }
         catch (Throwable t) {
            CrashReporter.instance.report(t, true);
         }
      }
      else if(id == R.id.action_set_default)
      {
         // Stores the built-in background with the df_ prefix and closes, leaving the saved list
         // unchanged.
         MainActivity.appManager.preferences.save("DEFAULT_WALL_PAPER_PREFIX_ac", "df_chat_background.png");
         finish();
      }
      else if(id == R.id.action_remove_all)
      {
         // Deleting the preference leaves an empty list on reload.
         MainActivity.appManager.preferences.remove("WALL_PAPER_ITEMS_PREFIX_ac");
         loadWallpapers();
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.wallpapers_top_menu, menu);
      // Returning true lets the inflated menu be shown.
      return true;
   }
}
