package app.signin;

import android.view.View;
import android.view.ViewGroup;

import com.erra.dating.app.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.social.SocialNetwork;

import app.base.ui.BaseActivity;
import app.base.ui.GoogleLoginListener;
import app.support.CrashReporter;

/**
 * Google sign-in on the login screen. setup puts a Google sign-in button under the Facebook one; a
 * tap opens Google's account chooser for request 21, whose result LoginActivity.onActivityResult
 * reads back and hands, with activity, isLogin and listener from here, to the sign-up check.
 */
public class GoogleSignInHolder {
    public static final int REQUEST_CODE = 21;

    public BaseActivity activity;
    public boolean isLogin;
    public SocialNetwork.SignUpListener listener;
    public GoogleSignInClient client;

    public void setup(final LoginActivity loginActivity, boolean isLogin, GoogleLoginListener listener) {
        this.activity = loginActivity;
        this.isLogin = isLogin;
        this.listener = listener;
        try {
            // The e-mail and the basic profile (name, photo) are what the sign-up check needs.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();
            client = GoogleSignIn.getClient(loginActivity, options);

            SignInButton button = new SignInButton(loginActivity);
            button.setSize(SignInButton.SIZE_WIDE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A previous account is signed out first, so the chooser is shown every time.
                        client.signOut();
                        loginActivity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE);
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            });

            View facebookLayout = loginActivity.findViewById(R.id.facebook_login_button_layout);
            ViewGroup parent = (ViewGroup) facebookLayout.getParent();
            parent.addView(button, parent.indexOfChild(facebookLayout) + 1);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
