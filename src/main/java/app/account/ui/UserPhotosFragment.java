/*
 * Runs the photos tab of the profile editor. It shows the user's photos in a grid, offers an
 * avatar choice when there are none, and opens the photo picker for a user without photos. When a
 * Facebook app key is configured, it also lists and saves Facebook photos. Work goes through the
 * shared request helper with four request types, each given a URL by onPreExecute and handled by
 * onPostExecute: 11 loads the user's photos, 55 loads Facebook photos, 56 adds or removes one, and
 * 71 saves them after a Facebook sign-up. A request 11 reply refreshes the grid, the cached photo
 * list and the avatar selector.
 */
package app.account.ui;

import android.Manifest;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.misc.ApplicationExt;
import com.mobile.eris.profile.UpdateUserFragment;
import com.mobile.eris.social.Facebook;
import com.mobile.eris.social.SocialNetwork;

import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.model.Keyword;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.SneakyThrows;

import org.json.JSONException;

/**
 * Fragment for managing user photos in the update user screen.
 * Provides functionality for:
 * - Viewing user photos
 * - Loading and saving Facebook photos
 * - Photo picking
 * - Avatar selection
 */
public class UserPhotosFragment extends UpdateUserFragment implements RequestListener{

    /**
     * Taken from the session in onCreateView; loadUserPhotos needs it set first.
     */
    public MainActivity mainActivity;
    public GridView photosGrid;
    /**
     * Built in onCreateView from the cached photo list; each non-empty request 11 reply replaces
     * its items.
     */
    public PhotoGridAdapter photoAdapter=null;
    /**
     * Exists only after a request 55 or 71 reply that held albums; a 56 reply writes into it.
     */
    public FacebookPhotoAdapter facebookPhotoAdapter;
    public PhotoPicker imagePicker;
    /**
     * Last photo list parsed from a request 11 reply; cleared in onCreateView, so isPhotoApproved
     * answers null until a fresh reply lands.
     */
    public MessageRecord[] avatarPhotos;
    public Facebook facebook;
    public View rootView=null;

        /**
     * Opens the photo picker when the photos tab is active and the user has no photos yet.
     * Storage and camera permissions are requested first.
     */
    public final void openPhotoPicker(){
        try {
            final UpdateUserActivity baseActivity = getUpdateUserActivity();
            // Only tab index 2 proceeds; on any other tab, or with no update activity, nothing
            // opens.
            if(baseActivity==null || baseActivity.activeTabIndex!=2){
                return;
            }
            User cache = AppState.getInstance().cache;
            // A null cache skips the picker, as does any existing photo, so it opens only for an
            // empty or missing photo list.
            if(cache!=null && (cache.photoList==null || cache.photoList.length==0)){
                BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            // Open photo picker with specified options
                            baseActivity.startActivityForResult(getImagePicker().createPickerIntent(false, false, false, false), 3);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(e, true);
                        }
                    }

                    @Override
                    public void onDenied() {
                    }

                };
                baseActivity.requestPermission(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                }, callback);



            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Shows the avatar selector when the user has no photos.
     * Tapping it opens a dialog listing the avatars to choose from.
     */
    public void loadAvatar(){
        try {
            final View avatarLayout = rootView.findViewById(R.id.photos_avatar_layout);
            MessageRecord[] photoList = AppState.getInstance().cache.photoList;
            // The selector is hidden as soon as the cache holds any photo.
            if(photoList!=null && photoList.length!=0){
                avatarLayout.setVisibility(View.GONE);
                return;
            }

            final ImageView avatarImage = rootView.findViewById(R.id.photos_avatar_photo);
            // Shows the current avatar as a small image inside the selector.
            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(AppState.getInstance().cache, "smallImage=true", avatarImage, "loadAsBitmap");
            avatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Build avatar URL and dialog layout
                        String baseUrl = AppUtils.getServerBaseUrl()+"/img/avatar/"+ AppState.getInstance().cache.sex+"/";
                        LayoutInflater li = updateUserActivity.getLayoutInflater();
                        final View avatarListView = li.inflate(R.layout.photos_avatar_list, null);
                        ScrollView scrollView = (ScrollView)avatarListView.findViewById(R.id.photos_avatar_list_scroll);
                        Point screenSize = LayoutUtils.getScreenSize(updateUserActivity);
                        LinearLayout photosListLayout = (LinearLayout) avatarListView.findViewById(R.id.photos_avatar_list_layout);
                        // The list scrolls within 60% of the screen height, rounded, for example
                        // 1152 px on a 1920 px tall screen.
                        int deviceHeight = Math.round(((float)screenSize.y) * 0.6f);
                        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, deviceHeight);
                        scrollView.setLayoutParams(scrollParams);

                        AlertDialog.Builder d = new AlertDialog.Builder(updateUserActivity, R.style.RoundedDialogNoTitle);
                        AlertDialog ad=null;
                        d.setView(avatarListView);

                        AvatarPickListener clickListener;

                        d.setPositiveButton(StringUtils.getString(R.string.general_okay), new AvatarListDismissListener(UserPhotosFragment.this));
                        // When the activity is finishing, the dialog is not created and ad stays
                        // null, but the avatar views below are still built and receive that null
                        // dialog.
                        if(!updateUserActivity.isFinishing()){
                            ad = d.create();
                            ad.show();

                        }

                        int imageSize = LayoutUtils.dpToPx(updateUserActivity, 100);
                        int margin = LayoutUtils.dpToPx(updateUserActivity, 6);


                        // The dialog is already showing, so these views go into its live layout;
                        // each tag holds the number that AvatarPickListener parses as the avatar
                        // id.
                        for(int i=1; i<=20; i++){
                            ImageView imageView = new ImageView(updateUserActivity);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
                            lp.setMargins(margin, margin, margin, margin);
                            imageView.setLayoutParams(lp);
                            imageView.setTag(String.valueOf(i));

                            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(baseUrl+String.valueOf(i)+".png", imageView, "loadAsBitmap");

                            clickListener = new AvatarPickListener(UserPhotosFragment.this, imageView, ad, avatarImage);
                            imageView.setOnClickListener(clickListener);

                            photosListLayout.addView(imageView);
                        }
                    } catch (Exception e) {
                        CrashReporter.getInstance().report(e, true);
                    }
                }
            });
            avatarLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Loads user photos from the server.
     * Makes a request to fetch user's photos based on their ID.
     */
    public void loadUserPhotos() {
        // The null album id is concatenated into the URL as the text null.
        mainActivity.appManager.requestHelper.executeTask(this, 11, true, String.valueOf(AppState.getInstance().cache.userId), null);
    }

    /**
     * Approval state of one photo as the last photo list (request 11) gave it: true for status
     * "A", false for any other status, null while that list does not hold the photo.
     */
    public Boolean isPhotoApproved(Long fileId) {
        if (avatarPhotos != null) {
            for (MessageRecord photo : avatarPhotos) {
                // fileId must be non-null once the list has entries, since equals is called on it.
                if (fileId.equals(photo.messageId)) {
                    return "A".equals(photo.body);
                }
            }
        }
        return null;
    }

    /**
     * Creates and initializes the fragment's view hierarchy.
     * Features:
     * - Photo grid setup
     * - Facebook integration initialization when Facebook is configured
     * - Photo loading coordination
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The cached photo list fills the grid at once, before request 11 refreshes it.
            rootView = inflater.inflate(R.layout.update_user_photos_fragment, container, false);
            this.mainActivity = SessionManager.getInstance().activity;
            this.photoAdapter = new PhotoGridAdapter(mainActivity, this, AppState.getInstance().cache.photoList);
            this.photosGrid = (GridView)rootView.findViewById(R.id.gridViewUserPhotos);
            this.photosGrid.setAdapter(this.photoAdapter);
            final Button fetchButton = (Button) rootView.findViewById(R.id.facebook_fetch_photos);
            // The Facebook section is enabled only when the app key is non-empty and not X;
            // request 55 then fetches the linked photos.
            if(!StringUtils.isEmpty(AppState.getInstance().settings.appKey) && !"X".equals(AppState.getInstance().settings.appKey)) {
                fetchButton.setVisibility(View.VISIBLE);
                this.mainActivity.appManager.requestHelper.executeTask(UserPhotosFragment.this, 55, true);


                SocialNetwork.SignUpListener signUpListener = new SocialNetwork.SignUpListener() {
                    @Override
                    public void onSignUpDataReady(String email, String name, String password, String birthdate, String sex, String about, String social_image) {
                        try {
                            // Forwards all seven sign-up values as request 71 data, in the order
                            // onPreExecute reads them, then re-enables the fetch button.
                            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(UserPhotosFragment.this, 71, true, email, name, password, birthdate, sex, about, social_image);
                            fetchButton.setEnabled(true);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(e, true);
                        }
                    }
                };
                this.facebook = new Facebook();
                this.facebook.initSocialMediaIntegration(this.updateUserActivity, false, rootView, signUpListener);
            }

            // Order matters here: the photo request goes out first, then the picker check, which
            // reads the cached list as it is now, not the reply.
            avatarPhotos = null;
            loadUserPhotos();
            openPhotoPicker();
        } catch (Throwable e) {
            CrashReporter.getInstance().report(e, true);
        }
        return rootView;
    }

    /**
     * Handles post-request execution.
     * Processes:
     * - Facebook photo loading and saving
     * - Adding/removing Facebook photos
     * - User photo loading and the avatar selector
     */
    @Override
    public void onPostExecute(MainActivity mainActivity, int requestType, ServerResult serverResult) throws JSONException {
        // Failed replies are dropped for every type, leaving the views as they were.
        if(serverResult.success) {
            // Both replies carry the same link list, so either one rebuilds the Facebook grid with
            // a new adapter, or hides the frame when the list is empty.
            if(requestType==55 || requestType==71){ // Facebook photos loaded or saved
                Keyword[] albums = ApiMapper.parseProfileLinks(serverResult.response);
                if(albums!=null && albums.length>0){
                    rootView.findViewById(R.id.facebook_photos_frame).setVisibility(View.VISIBLE);
                    ((GridView)rootView.findViewById(R.id.grid_facebook_photos)).setAdapter(this.facebookPhotoAdapter = new FacebookPhotoAdapter(mainActivity, this, albums));
                } else {
                    rootView.findViewById(R.id.facebook_photos_frame).setVisibility(View.GONE);
                }
            } else if(requestType==56){ // Adding/removing Facebook photos
                Keyword[] facebookPhotos = ApiMapper.parseProfileLinks(serverResult.response);
                View facebookPhotosFrame = rootView.findViewById(R.id.facebook_photos_frame);
                // An empty or null list hides the frame; the adapter still receives the list, and
                // request 11 then reloads the user photos.
                if(facebookPhotos==null || facebookPhotos.length==0){
                    facebookPhotosFrame.setVisibility(View.GONE);
                }
                // Relies on facebookPhotoAdapter having been created by an earlier 55 or 71 reply.
                facebookPhotoAdapter.items = facebookPhotos;
                facebookPhotoAdapter.notifyDataSetChanged();
                loadUserPhotos();
            } else if(requestType==11) { // Loading user photos
                avatarPhotos = ApiMapper.parseMediaFiles(serverResult.response);
                // An empty reply leaves the cache and grid untouched; loadAvatar still runs and
                // decides visibility from the cached list.
                if(avatarPhotos!=null && avatarPhotos.length>0){
                    AppState.getInstance().cache.setPhotosAndOrder(avatarPhotos);
                    AppState.getInstance().cache.photoCount = avatarPhotos.length;
                    photoAdapter.setItems(avatarPhotos);
                    photoAdapter.notifyDataSetChanged();
                }
                this.loadAvatar();
            }
        }
    }

    /**
     * Prepares the request URL for photo operations.
     * Supports:
     * - Loading Facebook photos
     * - Managing Facebook photos
     * - Saving Facebook photos
     * - Loading user photos
     */
    @SneakyThrows
    @Override
    public String onPreExecute(final MainActivity mainActivity, final int requestType, final Object... data) {
        if(requestType==55){ // Loading Facebook photos
            return StringUtils.getString(R.string.server_photo_load_facebook_photos);
        } else if(requestType==56){ // Adding/removing Facebook photos
            // opType and linkId are appended as given, without encoding.
            return StringUtils.getString(R.string.server_photo_add_remove_facebook_photo)+"?opType="+data[0]+"&linkId="+data[1];
        } else if(requestType==11){ // Loading user photos
            // photoType is fixed to P; profileId and albumId come from data[0] and data[1].
            return StringUtils.getString(R.string.server_photo_loadphotos)+"?profileId="+data[0]+"&albumId="+data[1]+"&photoType="+"P";
        } else if(requestType==71) { // Saving Facebook photos
            // data[0] to data[5] are URL-encoded through encodeParam. data[6], the social image,
            // is encoded only when non-empty and otherwise appended as is, and the config
            // parameters come last as returned. @SneakyThrows lets URLEncoder's checked
            // UnsupportedEncodingException pass without a throws clause.
            String photos = StringUtils.getString(R.string.server_photo_savefacebookphotos)+"?"+ "email="+encodeParam(data[0])+"&name="+encodeParam(data[1])+"&password="+encodeParam(data[2])+"&birthdate="+encodeParam(data[3])+
                    "&sex="+encodeParam(data[4])+"&about="+encodeParam(data[5])+"&photos="+ (!StringUtils.isEmpty(((String)data[6])) ? URLEncoder.encode(((String)data[6]),"UTF-8"):data[6])+
                    "&loginType="+ "facebook" + "&site="+StringUtils.getString(R.string.server_base_url)+"&lang="+ ApplicationExt.getInstance().language+
                    SessionManager.getInstance().activity.appManager.config.getParams();
            return photos;
        }
        return null;
    }

    /**
     * Same helper as in GiftDialog: null becomes the encoded text null, and the raw text is
     * returned only if UTF-8 were unsupported.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Gets or creates the photo picker instance.
     * Ensures single instance of the picker is reused.
     * @return The photo picker instance
     */
    public PhotoPicker getImagePicker() {
        // Created once and bound to the photoAdapter of that moment; adapters built later are not
        // passed to it.
        if (imagePicker == null) {
            imagePicker = new PhotoPicker(this.photoAdapter);
        }
        return imagePicker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
} // End of UserPhotosFragment class
