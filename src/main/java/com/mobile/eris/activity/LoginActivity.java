/*
 * Login screen that checks typed credentials, runs a device check and then hands the email and
 * password to the shared main state's login. It also opens signup, a password-reminder dialog and,
 * depending on app settings, Facebook and Google sign-in, whose results come back through
 * onActivityResult. As a request listener, onPreExecute builds the request URL for each method
 * number and onPostExecute handles the server result for that same number. progressDialog,
 * passwordReminderDialog and lastEmail are shared between these callbacks and the click handlers.
 */
package com.mobile.eris.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.erra.dating.app.R;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.mobile.eris.misc.ApplicationExt;
import com.mobile.eris.social.Facebook;
import com.mobile.eris.social.SocialNetwork;

import app.api.mapper.AppState;
import app.model.ServerResult;
import app.network.RequestListener;
import app.signin.GoogleSignInHolder;
import app.support.DeviceInfo;
import app.support.DeviceVerifier;
import app.support.CrashReporter;
import app.support.LogoHelper;
import app.support.SessionManager;
import app.support.StringUtils;
import app.base.ui.BaseActivity;
import app.base.ui.FacebookLoginListener;
import app.base.ui.GoogleLoginListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

/**
 * Requests started with this activity as listener get their URL from onPreExecute and their result
 * in onPostExecute, both keyed by the same method number (6 for the password reminder, 54 for
 * social-media login).
 */
public class LoginActivity extends BaseActivity implements RequestListener 
{
	/** DATA STRUCTURES */
	public EditText passwordInput, emailInput;
	public TextView signupLink, passwordReminderLink, policyTermsLink;
	public Button loginButton;
	public MainActivity mainActivity;
	/**
	 * Replaced by each showProgressBar call and dismissed on finish, on signup failure and on a
	 * failed device check.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Set only when the reminder link is clicked, so the method 6 result in onPostExecute relies
	 * on the dialog having been created first.
	 */
	public AlertDialog passwordReminderDialog;
	public Facebook facebookIntegration;
	public GoogleSignInHolder googleIntegration;
	/**
	 * Prefills the reminder dialog; it comes from the saved user name on auto login or from the
	 * email last sent from the dialog.
	 */
	public String lastEmail;
	
	////////////////METHODS////////////////
	
	@Override
	public void finish()
	{
        // A dismiss failure is reported and swallowed so super.finish still runs.
        try 
        {
    		if (progressDialog != null)
			progressDialog.dismiss();
        } catch (Exception ex) 
        {
            CrashReporter.instance.report(ex, false);
        }
        
        super.finish();
    }
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Code 0 is the one the signup link starts, so a successful signup also closes this
    	// screen.
    	if (requestCode == 0)
    	{
		    if (resultCode == RESULT_OK)  
		    {
				finish();
		    }
    	}
    	else if (googleIntegration != null && requestCode == 21)
		{
			try
			{
				if (data != null)
				{
					// getResult throws ApiException when sign-in did not succeed, which the first
					// catch below reports.
					GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
					if (account != null && account.getEmail() != null)
					{
						String email = account.getEmail();
						// Name falls back from display name to given name to family name, ending
						// at null if all are empty.
						String name = !StringUtils.isEmpty(account.getDisplayName()) ? account.getDisplayName()
								: !StringUtils.isEmpty(account.getGivenName()) ? account.getGivenName()
								: !StringUtils.isEmpty(account.getFamilyName()) ? account.getFamilyName() : null;
						String userName = email.substring(0, email.indexOf("@"));
						String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
						// Hands the Google data to the shared social sign-up check with the
						// holder's own activity, login flag and listener; the return keeps the
						// error toast below from showing.
						SocialNetwork.getInstance().checkForSignUpMissingFields(googleIntegration.activity, googleIntegration.isLogin, googleIntegration.listener, email, name, userName, null, null, null, photoUrl);
						return;
					}
					googleIntegration.activity.showToast("Google login account data error");
				}
				else
				{
					googleIntegration.activity.showToast("Google login access error");
				}
			}
			catch (ApiException ex)
			{
				CrashReporter.instance.report(ex, false);
			}
			catch (Exception ex)
			{
				CrashReporter.instance.report(ex, true);
			}
		}
    	else if (facebookIntegration != null && facebookIntegration.getFacebookCallbackManager() != null) 
		{
			try
			{
				facebookIntegration.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
			}
			catch(Throwable ex)
			{
				CrashReporter.instance.report(ex, true);
			}
    	}
    }
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// All setup shares one try, so a failure part way is reported and leaves the later views
		// unwired.
		try 
		{
			super.onCreate(savedInstanceState);
			hideProgressBar();
			setContentView(R.layout.activity_login);
			emailInput = findViewById(R.id.input_email);
			passwordInput = findViewById(R.id.input_password);
			signupLink = findViewById(R.id.link_signup);
			loginButton = findViewById(R.id.btn_login);
			passwordReminderLink = findViewById(R.id.link_passwordreminder);
			policyTermsLink = findViewById(R.id.link_policy_terms);

			// Later code uses mainActivity.appManager without a null check, so the main activity
			// must be registered in the session before this screen opens.
			mainActivity = SessionManager.getInstance().activity;
	        loginButton.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
	            public void onClick(View p1)
				{
					try 
					{
						attemptLogin();
					} catch (Throwable e) 
					{
						CrashReporter.instance.report(e, true);
					}
			    }
			});
	        signupLink.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View p1) {
	                Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
	                // Request code 0 lets onActivityResult close this screen after a successful
	                // signup.
	                startActivityForResult(intent, 0);
	            }
	        });
	        // Kept so the nested listeners can reach the activity, where this would mean the
	        // listener.
	        final LoginActivity activity = this;
	        passwordReminderLink.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View p1) 
	            {
					View passwordReminderView = LayoutInflater.from(activity).inflate(R.layout.passwordreminder_view, null);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
					dialogBuilder.setView(passwordReminderView);
					final AppCompatEditText text = passwordReminderView.findViewById(R.id.editTextEmailInput);
					text.setText(lastEmail);
					text.requestFocus();
					dialogBuilder
							.setTitle(R.string.login_forgotpassword)
							.setPositiveButton(StringUtils.getString(R.string.loginl_send_password),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) 
								{
									try 
									{
										lastEmail = text.getText().toString();
										// Starts method 6 with the email as data[0], which
										// onPreExecute encodes into the URL and onPostExecute
										// answers by toasting and closing the dialog.
										mainActivity.appManager.requestHelper.executeTask(activity, 6, true, text.getText().toString());
									} catch (Throwable e) 
									{
										CrashReporter.instance.report(e, true);
									}
								}//end onClick()
							}).setNegativeButton(StringUtils.getString(R.string.general_cancel),new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.cancel();
								}//end onClick()
							});
	    			passwordReminderDialog = dialogBuilder.create();
	    			passwordReminderDialog.show();
	            }//end onClick()
	        });
	        policyTermsLink.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View p1) 
				{
					Intent termsIntent = new Intent(getApplicationContext(), TermsActivity.class);
					termsIntent.putExtra("TYPE_BRODCASTING", false);
					startActivity(termsIntent);
				}
	        });
	        boolean isAutoLogin = false;
	        if(mainActivity.appManager.preferences != null)
	        {
				String autoLoginValue = mainActivity.appManager.preferences.prefs != null ? mainActivity.appManager.preferences.prefs.getString("AUTO_LOGIN", null) : null;
				// Auto login stays on unless the stored value is exactly "false": a missing key or
				// missing prefs map gives "false".equals(null), which is false, so it is on, while
				// null preferences leave it off.
				isAutoLogin = !"false".equals(autoLoginValue);
	        }
	        if(isAutoLogin)
	        {
	            // Only fills the fields; nothing is submitted until the login button is pressed.
	            emailInput.setText(mainActivity.appManager.preferences.prefs != null ? mainActivity.appManager.preferences.prefs.getString("USER_NAME", null) : null);
	            passwordInput.setText(mainActivity.appManager.preferences.prefs != null ? mainActivity.appManager.preferences.prefs.getString("PASSWORD", null) : null);
	            lastEmail = emailInput.getText() != null ? emailInput.getText().toString() : null;
	        }
	        //Set show password action.
	        ImageView passwordToggle = findViewById(R.id.icon_password_showhide);
	        passwordToggle.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View p1)
	            {
					// The tag holds the toggle state: null means the password is masked, "show"
					// means it is visible, and each click flips both the text mode and the icon.
					if(passwordToggle.getTag() == null)
					{
						passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						passwordToggle.setTag("show");
						passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_password_show));
					}
					else
					{
						passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
						passwordToggle.setTag(null);
						passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_password_hide));
					}
				}//end onClick()
	        });
	        //Check for facebook login option.
	        if(!StringUtils.isEmpty(AppState.instance.settings.appKey) && !"X".equals(AppState.instance.settings.appKey))
	        {
		        try
		        {
		        	RelativeLayout layout = findViewById(R.id.facebook_login_button_layout);
					// Whatever the layout held is replaced by a LoginButton created in code before
					// the integration is wired to it.
					layout.removeAllViews();
		    		LoginButton loginBtn = new LoginButton(this);
					layout.addView(loginBtn);
					//Init integration.
		        	facebookIntegration = new Facebook();
		        	facebookIntegration.initSocialMediaIntegration(this, true, null, new FacebookLoginListener(this));
		        }
		        catch(Exception ex)
		        {
		        	CrashReporter.instance.report(ex, true);
		        }
	        }
	        //Check for google login option.
	        if(AppState.instance.settings.firstRun)
	        {
	        	try
		        {
		        	googleIntegration = new GoogleSignInHolder();
		        	googleIntegration.setup(this, true, new GoogleLoginListener(this));
		        }
		        catch(Exception ex)
		        {
		        	CrashReporter.instance.report(ex, true);
		        }
	        }
	        ((ImageView) findViewById(R.id.icon_logo_text)).setImageDrawable(LogoHelper.getLogo());
			GifImageView backgroundGif = findViewById(R.id.login_background_gif);
			// Background GIF depends on the host package name; any other package keeps the
			// layout's default.
			if("com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName()))
			{
				backgroundGif.setImageResource(R.drawable.login_eris_background);
			}
			else if("com.erra.dating.app".equals(SessionManager.getInstance().activity.getPackageName()))
			{
				backgroundGif.setImageResource(R.drawable.login_erra_background);
			}
		} catch (Throwable e)
		{
			CrashReporter.instance.report(e, true);
		}
    }//End onCreate()
	
	
	/** Override request listeners */

	@Override
	public void onPostExecute(MainActivity activity, int method, ServerResult result) throws JSONException 
	{
		//Check for data.
		if(result == null)
			return;
		//Check for request method.
		if (method  == 6) 
		{
			// Shows the server's message whether or not the reminder succeeded, then closes the
			// dialog.
			showToast(result.message);
			passwordReminderDialog.dismiss();
		}
		else if(method == 54)
		{
			//Check for success register.
			if(result.success)
	    	{
				//Set password from response.
				if(result.response != null && !result.response.isNull("data"))
					passwordInput.setText(result.response.getString("data"));
				// The server-supplied password, if present, is written into the field first
				// because the login call below reads the fields, trimmed, for email and password.
				showProgressBar();
				// autoLogin is cleared before each login call, as in attemptLogin.
				SessionManager.getInstance().activity.appManager.mainState.autoLogin = false;
				SessionManager.getInstance().activity.appManager.mainState.login(emailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), this, false);
	    	}
    		else
    		{
	            // On failure the server message is shown in a dialog and the progress dialog
	            // closed so the user can retry.
	            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedDialog);
	            builder.setPositiveButton(StringUtils.getString(R.string.general_okay),new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                	dialog.dismiss();
	                }
	            });
	            builder.setTitle(StringUtils.getString(R.string.signup_failed));
	            builder.setMessage(result.message);

	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            
	            if(progressDialog != null)
	    			progressDialog.dismiss();
    		}
		}
	}//End onPostExecute()

	@SneakyThrows
	@Override
	public String onPreExecute(MainActivity activity, int method, Object... data) 
	{
		//Check for send password to email method.
		if(method == 6)
		{
			// Email is URL-encoded while lang is appended as it stands.
			return StringUtils.getString(R.string.server_auth_sendpwd) + "?email=" + encodeParam(data[0]) + "&lang=" + ApplicationExt.getInstance().language;
		}
		else if(method == 54)
		{
    		// For method 54 data holds, in order: email, name, password, birthdate, sex, about,
    		// avatar path and login type.
    		final String subUrl = StringUtils.getString(R.string.server_auth_dosocialmedialogin);
    		String avatarPathStr = (String) data[6];
    		String isGoogleStr = (String) data[7];
    		//Fix data for post request.
			if(!StringUtils.isEmpty(avatarPathStr))
				avatarPathStr = URLEncoder.encode(avatarPathStr, "UTF-8");
            // prepareRequest runs before the URL is built.
            ApplicationExt.getInstance().prepareRequest(activity);
            // Config params are appended with no separator, so their text follows the aindata
            // value directly.
            return subUrl + "?email=" + encodeParam(data[0]) + "&name=" + encodeParam(data[1]) + "&password=" + encodeParam(data[2]) + "&birthdate=" + encodeParam(data[3]) + "&sex=" + encodeParam(data[4]) +
            		"&about=" + encodeParam(data[5]) + "&photos=" + avatarPathStr + "&loginType=" + isGoogleStr + "&site=" + StringUtils.getString(R.string.server_base_url) + "&lang=" + ApplicationExt.getInstance().language + "&aiNotEm=" + DeviceInfo.instance.isRealDevice + 
            		"&aiFromSto=" + DeviceInfo.instance.installedFromStore + "&sha1=" + ApplicationExt.getInstance().signatureHash +  "&aindata=" + ApplicationExt.getInstance().token + SessionManager.getInstance().activity.appManager.config.getParams();
		}
		// Any other method number yields null.
		return null;
	}//End onPreExecute()

	private static String encodeParam(Object value) throws UnsupportedEncodingException
	{
		// String.valueOf turns null into "null"; for example "a b@c" encodes to "a+b%40c".
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	
	////////////////////OTHER METHODS////////////////////
	
	//For login
	public void attemptLogin() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		//for client-side validations on email and password 
	    boolean valid = true;
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
       
        // Empty email fails; text containing "@" must match the platform email pattern, while text
        // without "@" passes as any non-empty name.
        if (email.isEmpty() || (email.indexOf("@") != -1 && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()==false)) 
        {
        	emailInput.setError(StringUtils.getString(R.string.signup_email_error));
            valid = false;
        } 
        else 
        {
        	emailInput.setError(null);
        }
        
        // Password must be 4 to 15 characters; for example "abc" fails and "abcd" passes.
        if (password.isEmpty() || password.length() < 4 || password.length() > 15) 
        {
        	passwordInput.setError(StringUtils.getString(R.string.signup_password_error));
            valid = false;
        } 
        else 
        {
            passwordInput.setError(null);
        }
        // Both checks run before returning so each invalid field shows its own error.
        if(!valid)
        {
            return;
        }
		showProgressBar();
        final String loginEmail = emailInput.getText().toString();
        final String loginPassword = passwordInput.getText().toString();
        // Login runs only after the device check completes for this email against the configured
        // server URL.
        DeviceVerifier.instance.verify(this, AppState.instance.settings.serverUrl, loginEmail, new DeviceVerifier.VerifyCallback() 
        {
			@Override
			public void completed() {
				SessionManager.getInstance().activity.appManager.mainState.autoLogin = false;
				SessionManager.getInstance().activity.appManager.mainState.login(loginEmail, loginPassword, LoginActivity.this, false);
			}

			@Override
			public void onFailed() {
				// Dismissing goes through runOnUiThread, so the failure callback may arrive off
				// the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (progressDialog != null)
							progressDialog.dismiss();
					}
				});
				showToast("Please contact to info@support.example for information");
			}
		});
	}
	
	
	/** others */
	
	@Override
	public void onBackPressed() 
	{
		//Move the app to background instead of closing it.
		moveTaskToBack (true);
    }
	
	
	@Override
	public void showProgressBar()
	{
		// Posted to the UI thread so network callbacks can call it too; the old dialog is
		// dismissed first so only one is ever shown.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				try 
				{
					if (progressDialog != null)
						progressDialog.dismiss();
					progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_Dark_Dialog);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(StringUtils.getString(R.string.login_authentication));
					// No dialog is shown once the activity is finishing, since it would attach to
					// a window being torn down.
					if(!isFinishing())
						progressDialog.show();
				} catch (Exception ex) 
				{
					CrashReporter.instance.report(ex, false);
				}
			}//end run()
		});
	}
}
