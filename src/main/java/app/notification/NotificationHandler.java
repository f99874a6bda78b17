/*
 * Turns taps on system notifications, and alerts to be shown, into app actions. handleIntent reads
 * the extras that NotificationReceiver.buildNotification put on a tapped notification's
 * MainActivity intent, and opens a chat or live-stream screen from them. sendNotificationBroadcast
 * packs an alert into a broadcast to this package on the NotificationServiceAction action. The
 * NotificationReceiver that registerReceiver installs turns that broadcast into a notification.
 * The shared instance holds that receiver, so the receiver is registered at most once per handler.
 */
package app.notification;

import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.config.AppSettings;
import app.model.Account;
import app.model.Session;
import app.model.User;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;

public class NotificationHandler
{
   /**
    * Created eagerly and shared; its receiver field is what stops registerReceiver from
    * registering twice.
    */
   public static NotificationHandler instance = new NotificationHandler();

   /**
    * Synchronized, so on the same handler it never runs at the same time as another handleIntent
    * or sendNotificationBroadcast call.
    */
   public synchronized void handleIntent(final BaseActivity activity)
   {
      try
      {
         // When the app's cache is not loaded yet, the tap is ignored and the extras stay on the
         // intent, so a later call can still act on them.
         if (AppState.instance.cache == null)
            return;

         if (activity.getIntent() == null || activity.getIntent().getExtras() == null)
            return;
         String notificationIntent = activity.getIntent().getExtras().getString("notification");
         if (!"true".equals(notificationIntent))
            return;
         // Removing the marker before acting means a second call with the same intent stops at the
         // check above and does not open the screen twice.
         activity.getIntent().removeExtra("notification");

         String notificationType = activity.getIntent().getExtras().getString("notificationType");
         if ("chat".equals(notificationType))
         {
            // PROFILE_ID arrives as a string because buildNotification stores String.valueOf of
            // the id. A missing or non-numeric value throws here and ends in the outer catch, with
            // nothing started.
            Long profileId = Long.parseLong(activity.getIntent().getExtras().getString("PROFILE_ID"));
            Intent messageIntent = new Intent(activity, ChatActivity.class);
            messageIntent.putExtra("PROFILE_ID", profileId);
            messageIntent.putExtra("SOURCE", "NOTIFIER");
            // Chat screens found on the ActivityStack are finished before the new one starts.
            for (BaseActivity chatActivity : (ArrayList<BaseActivity>) ActivityStack.instance.findAllOf(ChatActivity.class))
            {
               if (!this.equals(chatActivity))
                  chatActivity.finish();
            }
            // When the alert came from the signed-in user's own id, their profile is cached under
            // PERSON before the chat opens.
            if (profileId.equals(AppState.instance.settings.profileInfo.userId))
               SessionManager.getInstance().cache.put("PERSON", AppState.instance.settings.profileInfo);
            // REORDER_TO_FRONT brings a running instance of the target activity to the top of the
            // task instead of stacking another.
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(messageIntent);
         }
         else if ("livestream".equals(notificationType))
         {
            final Long profileId = Long.parseLong(activity.getIntent().getExtras().getString("PROFILE_ID"));
            String livestreamName = activity.getIntent().getExtras().getString("NAME");

            Intent messageIntent = new Intent(activity, LiveVideoBroadcastActivity.class);
            // When a broadcast screen is already open, the intent carries no stream extras and
            // only brings that screen forward.
            boolean hasLiveStream = ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class) != null;
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (!hasLiveStream)
            {
               StringBuilder strStreamName = new StringBuilder();
               String encodedValue = String.valueOf(profileId);
               try
               {
                  // With audio chat on, the id gets an "s" prefix, is encrypted with DesCipher
                  // under AppSettings.tag and has its separators stripped. Any failure is reported
                  // and the plain id is kept.
                  if (AppState.instance.settings != null && AppState.instance.settings.getChatState() != null
                        && AppState.instance.settings.getChatState().hasAudio)
                     encodedValue = DesCipher.stripSeparators(DesCipher.encrypt("s" + encodedValue, AppSettings.tag));
               }
               catch (Exception ex)
               {
                  CrashReporter.instance.report(ex, false);
               }
               strStreamName.append(encodedValue);
               // Example: profile 42 without audio gives STREAM_NAME "42 live=1".
               strStreamName.append(" live").append("=").append(1);
               messageIntent.putExtra("STREAM_NAME", strStreamName.toString());
               messageIntent.putExtra("MEMBER_BROADCAST_TYPE", 2);
               messageIntent.putExtra("TYPE_BRODCASTING", "true");

               //Store Broadcast
               Session session = new Session();
               // The profile id fills the session's roomId and endTime and its owner's userId, and
               // the notification's NAME fills the owner's token, before the session is cached
               // under BROADCAST.
               session.roomId = profileId;
               session.endTime = profileId;
               User user = new User();
               user.userId = profileId;
               user.token = livestreamName;
               session.owner = user;
               SessionManager.getInstance().cache.put("BROADCAST", session);
            }
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(messageIntent);
         }
         // Only reached when nothing above throws. After a failure, notificationType stays on the
         // intent, but the marker is already gone, so the tap is not acted on again.
         activity.getIntent().removeExtra("notificationType");
      }
      catch (Exception ex)
      {
         CrashReporter.instance.report(ex, true);
      }
   }

   /**
    * Stays null until registerReceiver first succeeds in creating it.
    */
   public NotificationReceiver receiver = null;

   /**
    * Registers one NotificationReceiver for the service action on the first context given. Later
    * calls, even with other contexts, do nothing.
    */
   public void registerReceiver(Context context)
   {
      try
      {
         if (receiver == null)
         {
            receiver = new NotificationReceiver();
            IntentFilter intentFilter = new IntentFilter("com.mobile.eris.service.NotificationServiceAction");
            // The not-exported flag exists from API 33 on; older systems take no flag.
            if (Build.VERSION.SDK_INT >= 33)
               context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
               context.registerReceiver(receiver, intentFilter);
         }
      }
      catch (Exception ex)
      {
         CrashReporter.instance.reportError(ex);
      }
   }

   /**
    * Sends an alert as a broadcast to this app's own receivers, where
    * NotificationReceiver.onReceive builds the notification. With a context, it first makes sure
    * the receiver is registered and reads preferences through that context. With null, it falls
    * back to MainActivity's app-manager preferences and the session activity's application
    * context, which must then be set.
    */
   public synchronized void sendNotificationBroadcast(final Context context, final String type, final String fromName, final Long fromProfileId, final String extra)
   {
      try
      {
         PreferenceStore storage;
         Context localContext;
         if (context != null)
         {
            registerReceiver(context);
            storage = new PreferenceStore(context);
            localContext = context;
         }
         else
         {
            storage = MainActivity.appManager.preferences;
            localContext = SessionManager.getInstance().activity.getApplicationContext();
         }

         //--- only send notify if enabled
         SharedPreferences preferences = storage.prefs;
         // Alerts are dropped only when NOTIFY_ALERTS is stored as the string "false". A missing
         // value or missing prefs lets them through, and TYPE_BRODCASTING alerts are sent
         // regardless.
         String value = preferences != null ? preferences.getString("NOTIFY_ALERTS", null) : null;
         if ("false".equals(value) && !"TYPE_BRODCASTING".equals(type))
            return;

         if ("TYPE_BRODCASTING".equals(type))
         {
         }

         // The text travels as JSON of an Account whose displayName holds extra. onReceive parses
         // it back with Gson and reads displayName.
         Account account = new Account();
         account.displayName = extra;
         String text = StringUtils.toJson(account);

         final Intent intent = new Intent();
         intent.setAction("com.mobile.eris.service.NotificationServiceAction");
         // Naming the package limits delivery to this app's receivers.
         intent.setPackage(localContext.getPackageName());
         // FLAG_INCLUDE_STOPPED_PACKAGES also delivers to the package while it is in the stopped
         // state.
         intent.addFlags(intent.FLAG_INCLUDE_STOPPED_PACKAGES);
         intent.putExtra("task", "notification");
         intent.putExtra("type", type);
         intent.putExtra("fromName", fromName);
         // onReceive reads this back with getLongExtra, defaulting to 0 when it is absent.
         intent.putExtra("fromProfileId", fromProfileId);
         intent.putExtra("text", text);

         localContext.sendBroadcast(intent);
      }
      catch (Throwable th)
      {
         CrashReporter.instance.report(th, true);
      }
   }
}
