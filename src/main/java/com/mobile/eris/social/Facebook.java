/*
 * Runs a Facebook sign-up data fetch through the Facebook SDK and the Graph API.
 * initSocialMediaIntegration must run first: it sets the callback manager, currentActivity and
 * isLogin, then binds a login callback either to a LoginButton in the activity (when logged in) or
 * to LoginManager plus a fetch-photos button in the given layout. A successful login, or a tap
 * while a token already exists, calls fetchDataFromFacebook, which reads the profile
 * asynchronously. Its callback chains fetchPhotos, whose callback builds a pipe-terminated photo
 * list and hands everything to SocialNetwork.checkForSignUpMissingFields. Failure paths report the
 * error, and most of them also re-enable the fetch button.
 */
package com.mobile.eris.social;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.base.ui.BaseActivity;
import app.network.SslCertificateManager;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook {
    /**
     * Stays null until initSocialMediaIntegration creates it; each call replaces it, so callbacks
     * registered on an earlier manager stay with that one.
     */
    public CallbackManager facebookCallbackManager;
    public BaseActivity currentActivity;
    /**
     * Passed on to checkForSignUpMissingFields: when true, a missing birthday or gender is asked
     * for in a dialog; when false, both are sent as null.
     */
    public boolean isLogin = false;
    /**
     * Assigned only in the not-logged-in branch; disabled while a fetch is running and re-enabled
     * on failure so the user can retry.
     */
    private Button fetchPhotosButton;

    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    /**
     * The null check is needed because the logged-in branch never assigns fetchPhotosButton.
     */
    private void enableFetchButton() {
        if (fetchPhotosButton != null) fetchPhotosButton.setEnabled(true);
    }

    /**
     * The Bundle is filled after the request is built but attached with setParameters before
     * executeAsync, so the fields list is what the request sends. Errors while building or
     * starting the request are caught here; errors in the response are caught in the callback.
     */
    public void fetchDataFromFacebook(final AccessToken accessToken, final SocialNetwork.SignUpListener listener) {
        try {
            Bundle params = new Bundle();
            final GraphRequest graphRequest = new GraphRequest(accessToken, "me", params, HttpMethod.GET, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    try {
                        final JSONObject user = response.getJSONObject();

                        // A missing response object or email stops sign-up with a toast, because
                        // email is required and also yields regHandle.
                        if (user == null || user.isNull("email")) {
                            SessionManager.getInstance().activity.showToast("We could not get your email from facebook.");
                            enableFetchButton();

                        } else {
                            user.getString("id");
                            final String email = user.getString("email");

                            final String regHandle = email.substring(0, email.indexOf("@"));
                            final String name = user.getString("name");
                            // Optional fields fall back to an empty string so
                            // checkForSignUpMissingFields can spot them with isEmpty.
                            final String birthDate = user.isNull("birthday") ? "" : user.getString("birthday");
                            final String about = user.isNull("about") ? "" : user.getString("about");
                            // Gender becomes one letter: 'male' maps to M, any other present value
                            // maps to F, and an absent value gives an empty string.
                            final String tmpGender = user.isNull("gender") ? "" : ("male".equals(user.getString("gender")) ? "M" : "F");

                            // Chains the second request, carrying the profile values as parameters
                            // because nothing else stores them.
                            fetchPhotos(accessToken, listener, email, name, regHandle, birthDate, tmpGender, about);
                        }

                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                        enableFetchButton();
                    }
                }
            });
            params.putString("limit", "20");
            params.putString("type", "uploaded");
            params.putString("fields", "id,name,email,gender,birthday,about");
            graphRequest.setParameters(params);
            graphRequest.executeAsync();

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            enableFetchButton();
        }
    }

    /**
     * Requests the user's uploaded photos at 'me/photos' and joins their source URLs, each
     * followed by '|'. If the response has no non-empty data array, the large profile picture URL
     * is used instead, so photos is never empty when passed on.
     */
    public void fetchPhotos(final AccessToken accessToken, final SocialNetwork.SignUpListener listener, final String email, final String name,
                     final String regHandle, final String birthDate, final String tmpGender, final String about) {
        try {
            final GraphRequest graphRequest = GraphRequest.newGraphPathRequest(accessToken, "me/photos",
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            try {
                                final JSONObject images = response.getJSONObject();
                                String photos = "";

                                if (images == null || images.isNull("data") ||
                                        !(images.get("data") instanceof JSONArray) || images.getJSONArray("data").length() <= 0) {
                                    photos = "https://graph.facebook.com/" + accessToken.getUserId() + "/picture?type=large" + "|";

                                } else {
                                    final JSONArray arr = images.getJSONArray("data");
                                    // Caps the list at 20 even if the server returns more: 25
                                    // entries give 20 URLs, 3 entries give 'urlA|urlB|urlC|'.
                                    final int listSize = (arr.length() < 20) ? arr.length() : 20;

                                    for (int i = 0; i < listSize; i++) {
                                        photos += ((JSONObject) arr.get(i)).getString("source") + "|";
                                    }
                                }

                                // Uses the activity and isLogin saved by
                                // initSocialMediaIntegration; if currentActivity is null, the
                                // callee falls back to the top of the activity stack.
                                SocialNetwork.getInstance().checkForSignUpMissingFields(currentActivity, isLogin, listener,
                                        email, name, regHandle, birthDate, tmpGender, about, photos);

                            } catch (Throwable e) {
                                CrashReporter.instance.report(e, true);
                                enableFetchButton();
                            }
                        }
                    });

            Bundle params = new Bundle();
            // The request asks for a limit of 20 here; the loop above also caps at 20 on its own.
            params.putString("limit", "20");
            params.putString("type", "uploaded");
            params.putString("width", "800");
            params.putString("height", "800");
            params.putString("fields", "id,source");
            graphRequest.setParameters(params);
            graphRequest.executeAsync();

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            enableFetchButton();
        }
    }

    /**
     * With isLoggedIn true, the first child of facebook_login_button_layout in activity is used as
     * the LoginButton. Otherwise the callback goes to LoginManager, and layout must contain a
     * facebook_fetch_photos button. Any failure during setup is reported and swallowed.
     */
    public void initSocialMediaIntegration(final BaseActivity activity, boolean isLoggedIn, final View layout, final SocialNetwork.SignUpListener listener) {
        try {
            this.isLogin = isLoggedIn;
            facebookCallbackManager = CallbackManager.Factory.create();

            currentActivity = activity;

            final FacebookCallback callback = new FacebookCallback() {
                @Override
                public void onSuccess(Object obj) {
                    // The cast is needed because the callback is declared with a raw type.
                    LoginResult loginResult = (LoginResult) obj;
                    if (loginResult != null) {
                        try {
                            fetchDataFromFacebook(loginResult.getAccessToken(), listener);

                        } catch (Throwable throwable) {
                            CrashReporter.instance.report(throwable, true);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // Cancel and error both re-enable the fetch button so the user can try again.
                    activity.showToast(StringUtils.getString(R.string.signup_failed));
                    enableFetchButton();
                }

                @Override
                public void onError(FacebookException error) {
                    activity.showToast(StringUtils.getString(R.string.signup_failed) + ", detail:" + error.getMessage());
                    enableFetchButton();
                }
            };

            if (isLoggedIn) {
                final RelativeLayout layoutFacebook = activity.findViewById(R.id.facebook_login_button_layout);
                final LoginButton loginButton = (LoginButton) layoutFacebook.getChildAt(0);

                if (loginButton != null)
                    loginButton.setReadPermissions("public_profile", "user_photos",
                            "email", "user_about_me", "user_birthday");

                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Applies the app's default socket factory each time the login button is
                        // tapped.
                        SslCertificateManager.instance.applyDefaultSocketFactory();
                    }
                });
                loginButton.registerCallback(facebookCallbackManager, callback);

            } else {
                LoginManager.getInstance().registerCallback(facebookCallbackManager, callback);

                final Button btnFacebookLogin = layout.findViewById(R.id.facebook_fetch_photos);
                fetchPhotosButton = btnFacebookLogin;
                btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            SslCertificateManager.instance.applyDefaultSocketFactory();

                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            // Disabled before either path starts, so a second tap cannot start a
                            // parallel fetch until a failure path enables it again.
                            btnFacebookLogin.setEnabled(false);

                            // With no current token, a login starts and the LoginManager callback
                            // registered above continues the flow; with a token, the profile fetch
                            // starts at once.
                            if (accessToken == null) {
                                LoginManager.getInstance().logInWithReadPermissions(activity,
                                        Arrays.asList("public_profile", "user_photos", "email", "user_about_me", "user_birthday"));
                            } else {
                                fetchDataFromFacebook(accessToken, listener);
                            }

                        } catch (Throwable e) {
                            CrashReporter.instance.report(e, true);
                            btnFacebookLogin.setEnabled(true);
                        }
                    }
                });
            }

        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
