package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.InfoActivity;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PhoneValidatorActivity;
import com.mobile.eris.activity.PhotoShotActivity;
import com.mobile.eris.activity.PhotoValidatorActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.api.mapper.AppState;
import host.AppHost;
import server.StandInServer;
import server.Store;

/** Access and account: forgotten password, log out, delete the account, server notices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.FrontCamera.class)
public class AccountTest {

    /**
     * Each test starts the app logged out, whatever an earlier test in this process left behind. The store holds a
     * newer release than this build (job 46): the app reads it from the config once, at the process's first start.
     */
    @Before
    public void loggedOut() throws Exception {
        Member.logOut();
        StandInServer.forApp().store.lastAppVersionCode = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode + 1;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void forgottenPasswordIsSentToAKnownAddressOnly() throws Exception {
        StandInServer.forApp().store.addMember("Pia", "pia@example.org", "secret12", 631152000000L, "F", "en");
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        host.top().findViewById(R.id.link_passwordreminder).performClick();
        host.run(200);
        ((EditText) dialog().findViewById(R.id.editTextEmailInput)).setText("nobody@example.org");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "No account has this e-mail address.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.top().findViewById(R.id.link_passwordreminder).performClick();
        host.run(200);
        ((EditText) dialog().findViewById(R.id.editTextEmailInput)).setText("pia@example.org");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "Your password has been sent to pia@example.org.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void logOutAsksForTheLoginAgain() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Lou").signUp(host, false);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        Activity login = host.top();
        host.run(500);
        assertSame(login, host.top());
    }

    /**
     * Jobs 8 and 11: a new login to a deleted account is refused with the server's notice, which counts the admin's
     * messages, opens the admin chat and restores the account.
     */
    @Test
    public void deletedAccountIsRefusedWithTheServersNotice() throws Exception {
        AppHost host = new AppHost();
        Member del = new Member("Del");
        MainActivity main = del.signUp(host, true);
        Long me = AppState.instance.cache.userId;
        Store store = StandInServer.forApp().store;
        synchronized (store) {
            store.addMessage(AppState.instance.settings.profileInfo.userId, me, "C", null, null, "Welcome", null);
        }
        deleteAccount(host, main);

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        host.run(500);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        ((EditText) host.top().findViewById(R.id.input_email)).setText(del.email);
        ((EditText) host.top().findViewById(R.id.input_password)).setText(del.password);
        host.top().findViewById(R.id.btn_login).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 10000));
        InfoActivity info = (InfoActivity) host.top();
        assertEquals("This account is deleted. Contact the admin to restore it.",
                ((TextView) info.findViewById(R.id.info_msg_detail)).getText().toString());
        assertTrue(host.runUntil(() -> "Messages from admin: 1".equals(info.adminMessages.getText().toString()), 5000));
        assertTrue(info.adminMessages.isShown());
        info.findViewById(R.id.info_msg_contact_admin).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == info, 5000));
        info.findViewById(R.id.info_msg_restore_account).performClick();
        assertTrue(host.runUntil(() -> "A".equals(Store.account(store.member(me)).optString("status")), 5000));
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
    }

    /** Deletes the signed-up member's account on the settings' account tab and waits until the server has it deleted. */
    static void deleteAccount(AppHost host, MainActivity main) throws Exception {
        Long me = AppState.instance.cache.userId;
        main.findViewById(R.id.main_bottom_settings).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && host.top().findViewById(R.id.button_delete_account) != null, 5000));
        host.top().findViewById(R.id.button_delete_account).performClick();
        host.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store store = StandInServer.forApp().store;
        assertTrue(host.runUntil(() -> "D".equals(Store.account(store.member(me)).optString("status")), 5000));
    }

    /** Job 8: a member who deleted the account is stopped with the server's notice there, and restores it from it. */
    @Test
    public void deletedAccountIsRestoredFromTheServersNotice() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Rhea").signUp(host, true);
        Long me = AppState.instance.cache.userId;
        deleteAccount(host, main);
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        main.findViewById(R.id.main_bottom_visitors).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 5000));
        assertEquals("This account is deleted. Contact the admin to restore it.",
                ((TextView) host.top().findViewById(R.id.info_msg_detail)).getText().toString());
        assertFalse(host.top().findViewById(R.id.info_msg_verify).isShown());
        assertTrue(host.top().findViewById(R.id.info_msg_restore_account).isShown());
        host.top().findViewById(R.id.info_msg_restore_account).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        assertEquals("A", Store.account(StandInServer.forApp().store.member(me)).getString("status"));
        main.findViewById(R.id.main_bottom_msg).performClick();
        host.run(1000);
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Job 9: where the site asks for a verified phone, the SMS code the server sent verifies it; a wrong one does not. */
    @Test
    public void verifyPhoneWithTheSmsCode() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Phil").signUp(host, false);
        Long me = AppState.instance.cache.userId;
        Store store = StandInServer.forApp().store;
        store.verifyPhone = true;
        try {
            main.findViewById(R.id.main_bottom_visitors).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 10000));
            assertEquals("Please verify your phone number by SMS to go on.",
                    ((TextView) host.top().findViewById(R.id.info_msg_detail)).getText().toString());
            host.top().findViewById(R.id.info_msg_verify).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof PhoneValidatorActivity, 5000));
            PhoneValidatorActivity phone = (PhoneValidatorActivity) host.top();
            assertFalse(phone.findViewById(R.id.phone_validator_sms_code).isShown());
            ((EditText) phone.findViewById(R.id.phone_validator_number)).setText("5551234567");
            phone.findViewById(R.id.phone_validator_send_code).performClick();
            host.run(200);
            String number = phone.pendingNumber;
            assertTrue(number.matches("\\+\\d+5551234567"));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.runUntil(() -> phone.findViewById(R.id.phone_validator_sms_code).isShown(), 5000));
            String sent = store.phoneCodes.get(me);
            assertTrue(sent.startsWith(number + "|"));
            String code = sent.substring(sent.indexOf('|') + 1);

            ((EditText) phone.findViewById(R.id.phone_validator_sms_code)).setText(code.equals("000000") ? "111111" : "000000");
            phone.findViewById(R.id.phone_validator_verify_code).performClick();
            assertTrue(host.runUntil(() -> "The code is not right.".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertEquals("N", Store.account(store.member(me)).getString("phoneVerified"));
            ((EditText) phone.findViewById(R.id.phone_validator_sms_code)).setText(code);
            phone.findViewById(R.id.phone_validator_verify_code).performClick();
            assertTrue(host.runUntil(() -> "VE".equals(Store.account(store.member(me)).optString("phoneVerified")), 5000));
            assertEquals(number, store.member(me).getString("mobile"));
            assertTrue(host.runUntil(() -> host.top() instanceof MainActivity
                    && ShadowToast.showedToast("Your phone number is verified"), 5000));
            host.run(1000);
            assertTrue(host.top() instanceof MainActivity);
        } finally {
            store.verifyPhone = false;
        }
    }

    /** The device's front camera: a shot gives the picture's data, where Robolectric's camera gives an empty one. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(Paths.get("stubs/server/img/avatar/F/3.png")), camera);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Job 10: a member with a profile photo takes the gesture selfie from the account tab; the server gets it as her verification photo. */
    @Test
    public void verifiesThePhotoWithAGestureSelfie() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Vera").signUp(host, true);
        Long me = AppState.instance.cache.userId;
        Store store = StandInServer.forApp().store;
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        main.findViewById(R.id.main_bottom_settings).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && host.top().findViewById(R.id.verify_photo_layout) != null, 5000));
        UpdateUserActivity settings = (UpdateUserActivity) host.top();
        assertTrue(settings.findViewById(R.id.verify_photo_layout).isShown());
        // Without a profile photo the app asks for one first; the gallery hands one to its photos tab.
        settings.findViewById(R.id.verify_photo_layout).performClick();
        host.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() != settings && host.top() instanceof UpdateUserActivity, 5000));
        Activity photos = host.top();
        // Without photos the tab offers the avatars of her sex; the one she taps is stored as hers.
        photos.findViewById(R.id.photos_avatar_layout).performClick();
        host.run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.photos_avatar_list_layout).findViewWithTag("3").performClick();
        assertTrue(host.runUntil(() -> store.member(me).optLong("avatarId") == 3, 5000));
        File picked = new File(photos.getCacheDir(), "picked.png");
        Files.copy(Paths.get("stubs/server/img/avatar/F/1.png"), picked.toPath());
        assertTrue(host.runUntil(() -> shadowOf(photos).peekNextStartedActivityForResult() != null, 5000));
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(host.runUntil(() -> AppState.instance.cache.photoList != null && AppState.instance.cache.photoList.length == 1, 10000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == settings, 5000));

        settings.findViewById(R.id.verify_photo_layout).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoValidatorActivity, 5000));
        host.top().findViewById(R.id.photo_validator_take_photo).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoShotActivity, 5000));
        PhotoShotActivity shot = (PhotoShotActivity) host.top();
        // The window gives the preview its surface; the app opens the front camera on it.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) shot.findViewById(R.id.photo_shot_camera)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface);
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 960);
        assertFalse(shot.findViewById(R.id.take_shot_ok).isShown());
        shot.findViewById(R.id.take_shot_icon).performClick();
        assertTrue(shot.findViewById(R.id.take_shot_ok).isShown());
        shot.findViewById(R.id.take_shot_ok).performClick();
        // The app returns to the account tab with the uploaded file, and shows it as under review.
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity && host.top() != settings, 10000));
        Activity account = host.top();
        assertTrue(host.runUntil(() -> account.findViewById(com.google.android.material.R.id.snackbar_text) != null, 5000));
        assertEquals("Verification in progress",
                ((TextView) account.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertTrue(account.findViewById(R.id.verified_photo_img).isShown());
        long file = ((UpdateUserActivity) account).verificationFileId;
        synchronized (store) {
            assertEquals(me.longValue(), store.files.get(file).getLong("personId"));
            assertEquals("V", store.files.get(file).getString("fileType"));
            byte[] sent = store.fileBytes.get(file);
            assertTrue(sent[0] == (byte) 0xFF && sent[1] == (byte) 0xD8);
        }
    }

    /** Logs the member out and in again the given number of times, through the drawer and the login screen. */
    static void logInAgain(AppHost host, Member member, int times) {
        for (int i = 0; i < times; i++) {
            Member.logOut();
            member.logIn(host);
        }
    }

    /** The text of a view of the dialog on top. */
    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog on top, lets the app handle it and sees the dialog closed. */
    static void click(AppHost host, int button) {
        AlertDialog dialog = dialog();
        dialog.getButton(button).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());
    }

    /**
     * Job 46: every fifth login offers a newer release of the app, which the member can turn off; every tenth asks
     * whether she likes the app and offers to rate it. On a device without the Play Store's review service the store
     * page opens. Rating is asked again until the member answers "No".
     */
    @Test
    public void loginsOfferTheUpdateAndAskForARating() throws Exception {
        AppHost host = new AppHost();
        Member rae = new Member("Rae");
        rae.signUp(host, true);
        // The app counts logins in its preferences, over this process's earlier tests too: the next is the fifth.
        SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
        prefs.edit().putString("LOGIN_TIMES", "4").commit();
        logInAgain(host, rae, 1);
        assertEquals("Update available", text(androidx.appcompat.R.id.alertTitle));
        click(host, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("No", prefs.getString("ASK_FOR_APP_UPDATE", null));

        // The host has no Play Store: Android binds no review service, and the library's request fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        logInAgain(host, rae, 5);
        assertEquals("Do you like the app?", text(android.R.id.message));
        click(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Don’t show again", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> shadowOf(host.top()).peekNextStartedActivityForResult() != null, 5000));
        Intent page = shadowOf(host.top()).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.erra.dating.app", page.getDataString());

        // Rating does not stop the asking: the twentieth login asks again. "No" does.
        prefs.edit().putString("LOGIN_TIMES", "19").commit();
        logInAgain(host, rae, 1);
        assertEquals("Do you like the app?", text(android.R.id.message));
        click(host, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("No", prefs.getString("ASK_FOR_RATING", null));
    }
}
