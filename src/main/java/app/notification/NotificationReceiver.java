/*
 * Turns the app's NotificationServiceAction broadcasts into system notifications and handles what
 * comes back from them. onReceive first checks for an inline reply and sends it as a chat message.
 * Otherwise it runs a cancel task or, for a new alert, loads the sender's circular picture, then
 * builds and posts the notification on a new thread once the bitmap arrives. buildNotification
 * sets the tap intent that NotificationHandler.handleIntent reads, picks a channel through
 * createChannel, and lets addActions add reply and profile buttons. currentChannelId is shared
 * state: createChannel and createScreenCaptureNotification overwrite it, and the builders read it
 * right after.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.api.mapper.AppState;
import app.model.Account;
import app.chat.photo.ChatInputController;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.google.gson.Gson;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.ImageViewObserver;

public class NotificationReceiver extends BroadcastReceiver
{
   public static final int defaultValue;

   static
   {
      defaultValue = 0;
   }

   /**
    * Filled by getNotificationManager from the first context it is given.
    */
   public NotificationManager notificationManager = null;
   /**
    * Set true after the first createChannel call that gets through without an exception.
    */
   public boolean channelCreated = false;
   public String messagesChannelId = "com.mobile.social.app.messages";
   public String liveStreamsChannelId = "com.mobile.social.app.livestreams";
   public String screenCaptureChannelId = "com.mobile.social.app.screencapturing";
   /**
    * Shared by the RemoteInput built in addActions and the lookup in onReceive, so the two always
    * match.
    */
   public String replyActionKey = "NotificationReply";
   /**
    * The channel the next built notification is posted to. createChannel and
    * createScreenCaptureNotification overwrite it.
    */
   public String currentChannelId = messagesChannelId;

   /**
    * Only TYPE_MESSAGE alerts on API 20 and up get actions. They always get a reply button with
    * inline text input, and get a go-to-profile button unless the sender is the signed-in user. A
    * null type would throw here, but buildNotification returns before calling this when the type
    * is null.
    */
   public final void addActions(Context context, String type, Long fromProfileId, NotificationCompat.Builder notificationBuilder)
   {
      if (type.equals("TYPE_MESSAGE") && Build.VERSION.SDK_INT >= 20)
      {
         RemoteInput remoteInput = new RemoteInput.Builder(replyActionKey)
               .setLabel(StringUtils.getString(R.string.text_type_message))
               .build();

         final Intent intent = new Intent();
         intent.setAction("com.mobile.eris.service.NotificationServiceAction");
         intent.addFlags(intent.FLAG_INCLUDE_STOPPED_PACKAGES);
         intent.putExtra("toProfileId", fromProfileId);
         intent.setPackage(context.getPackageName());
         // The request code is the sender id's int value, so each sender gets a separate
         // PendingIntent, and FLAG_UPDATE_CURRENT refreshes a sender's existing one with the new
         // extras. FLAG_MUTABLE lets the system add the typed reply, which onReceive reads with
         // getResultsFromIntent.
         PendingIntent replyPendingIntent =
               PendingIntent.getBroadcast(context, fromProfileId.intValue(),
                     intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

         final Intent gotoProfileIntent = new Intent(context.getApplicationContext(), ProfileActivity.class);
         gotoProfileIntent.putExtra("PROFILE_ID", fromProfileId);
         gotoProfileIntent.setAction(Intent.ACTION_MAIN);
         gotoProfileIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         // The profile button uses the same per-sender request code but stays immutable, since
         // nothing is added to it.
         final PendingIntent showProfileIntent = PendingIntent.getActivity(
               context.getApplicationContext(), fromProfileId.intValue(), gotoProfileIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         NotificationCompat.Action action =
               new NotificationCompat.Action.Builder(R.drawable.icon_msg_reply,
                     StringUtils.getString(R.string.notification_bar_reply), replyPendingIntent)
                     .addRemoteInput(remoteInput)
                     .setAllowGeneratedReplies(true)
                     .build();

         notificationBuilder.addAction(action);
         // The profile button is added unless settings and the profile are loaded and the sender
         // id equals the signed-in user's id.
         if (!(AppState.instance.settings != null && AppState.instance.settings.profileInfo != null
               && fromProfileId.equals(AppState.instance.settings.profileInfo.userId)))
         {
            action =
                  new NotificationCompat.Action.Builder(R.drawable.icon_profile_photo,
                        StringUtils.getString(R.string.notification_goto_profile), showProfileIntent)
                        .build();
            notificationBuilder.addAction(action);
         }
      }
   }

   //Build Notification
   public Notification buildNotification(Context context, String type, String name, Long fromProfileId,
                                         String text, Bitmap personIcon, boolean hasVideoCapturePermission)
   {
      // Builds, but does not post, the notification for one alert. On any failure it reports the
      // error, cancels all of this app's notifications and returns null.
      try
      {
         // When the icon bitmap, its config or the type is missing, it returns null and the caller
         // posts nothing.
         if (personIcon == null || personIcon.getConfig() == null || type == null)
            return null;

         Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
         notificationIntent.setAction(Intent.ACTION_MAIN);
         notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent through
         // onNewIntent rather than being recreated.
         notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // handleIntent reads these extras after the tap: the "true" marker, PROFILE_ID as a
         // string and NAME.
         notificationIntent.putExtra("notification", "true");
         notificationIntent.putExtra("PROFILE_ID", String.valueOf(fromProfileId));
         notificationIntent.putExtra("NAME", name);

         // Message alerts open chat, and broadcasts open the live stream only without
         // video-capture permission. In other cases no notificationType is set, so handleIntent
         // only clears the marker; unknown types also show a toast.
         if (type.equals("TYPE_MESSAGE"))
            notificationIntent.putExtra("notificationType", "chat");
         else if (type.equals("TYPE_BRODCASTING"))
         {
            if (!hasVideoCapturePermission)
               notificationIntent.putExtra("notificationType", "livestream");
         }
         else
            Toast.makeText(context, "Unknown notification:" + type, Toast.LENGTH_LONG).show();

         // FLAG_ONE_SHOT lets this content intent fire once only. The request code is one per type
         // and sender, so a sender's chat and live notifications each keep their own extras.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, (type + fromProfileId).hashCode(), notificationIntent,
               PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

         // create the channel
         if (Build.VERSION.SDK_INT >= 26)
            createChannel(context, type);

         NotificationCompat.Builder notificationBuilder;
         // Broadcast alerts get the live-stream icon and alert only once when updated, with no
         // sound, vibration or light set. Other types get sound, vibration, high priority and a
         // 0xFFFF00FF light blinking 2000 ms on and 1000 ms off.
         if (!type.equals("TYPE_BRODCASTING"))
         {
            notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), currentChannelId)
                  .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                  .setSmallIcon("com.mobile.android.eris".equals(context.getPackageName()) ? R.mipmap.ic_launcher_eris : R.mipmap.ic_launcher_erra)
                  .setContentIntent(pendingIntent)
                  .setAutoCancel(true)
                  .setWhen(System.currentTimeMillis())
                  .setPriority(NotificationCompat.PRIORITY_HIGH)
                  .setLights(0xFFFF00FF, 2000, 1000);
         }
         else
         {
            notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), currentChannelId)
                  .setSmallIcon(R.drawable.icon_live_stream_start)
                  .setContentIntent(pendingIntent)
                  .setAutoCancel(true)
                  .setOnlyAlertOnce(true)
                  .setWhen(System.currentTimeMillis());
         }

         // On API 26 and up, the channel that createChannel just chose is also set on the builder
         // explicitly.
         if (Build.VERSION.SDK_INT >= 26)
            notificationBuilder.setChannelId(currentChannelId);

         // Html.fromHtml renders markup in the text instead of showing it literally. The large
         // icon is the loaded picture cropped to a circle.
         notificationBuilder.setLargeIcon(ImageLoader.toCircle(personIcon))
               .setContentTitle(name)
               .setContentText(Html.fromHtml(text));

         addActions(context, type, fromProfileId, notificationBuilder);

         Notification notification = notificationBuilder.build();
         return notification;
      }
      catch (Throwable th)
      {
         CrashReporter.instance.report(th, true);
         try
         {
            getNotificationManager(context).cancelAll();
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      return null;
   }

   /**
    * Builds the ongoing notification shown during screen capture, on its own channel created with
    * IMPORTANCE_NONE. It takes the package name for the icon choice from the session activity,
    * which must be set, rather than from the context passed in.
    */
   @RequiresApi(api = Build.VERSION_CODES.O)
   public Notification createScreenCaptureNotification(Context context)
   {
      // currentChannelId stays on the screen-capture channel until createChannel picks the next
      // notification's channel.
      currentChannelId = screenCaptureChannelId;

      NotificationChannel notificationChannel =
            new NotificationChannel(currentChannelId, "Screen Capturing",
                  NotificationManager.IMPORTANCE_NONE);

      notificationChannel.setLightColor(Color.BLUE);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(notificationChannel);

      NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, currentChannelId);

      return notificationBuilder.setOngoing(true)
            .setSmallIcon("com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName()) ? R.mipmap.ic_launcher_eris : R.mipmap.ic_launcher_erra)
            .setContentTitle("Screen Capturing")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
   }

   /**
    * Picks the channel of the type (live streams or messages) as currentChannelId and creates it;
    * creating a channel that exists changes nothing.
    */
   public void createChannel(Context context, String type)
   {
      try
      {
         // create the channel
         if (Build.VERSION.SDK_INT >= 26)
         {
            // Reset to messages on each call, so every type other than TYPE_BRODCASTING, including
            // null, lands on the messages channel.
            currentChannelId = messagesChannelId;
            String messagesName = "Messages";
            String liveStreamsName = "Live Streams";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            if ("TYPE_BRODCASTING".equals(type))
            {
               currentChannelId = liveStreamsChannelId;
               messagesName = liveStreamsName;
            }

            // Both channels share HIGH importance and the light colour; only their ids and names
            // differ.
            NotificationChannel mChannel = new NotificationChannel(currentChannelId, messagesName, importance);
            mChannel.setDescription(messagesName);
            mChannel.enableLights(true);
            mChannel.setLightColor(0xFFFF00FF);
            getNotificationManager(context).createNotificationChannel(mChannel);

            channelCreated = true;
         }
      }
      catch (Exception ex)
      {
         CrashReporter.instance.report(ex, true);
      }
   }

   /**
    * Handles three kinds of broadcast in order: an inline reply from a notification's reply
    * button, a cancel task, or a new alert to show. Exceptions are reported rather than thrown out
    * of the receiver.
    */
   @Override
   public void onReceive(Context context, Intent intent)
   {
      try
      {
         // getResultsFromIntent returns a bundle only for intents that carry RemoteInput results,
         // which is what marks a tap on the reply button.
         Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
         if (remoteInput != null)
         {
            CharSequence text = remoteInput.getCharSequence(replyActionKey);
            // -1 when the extra is absent. The message is sent only for a positive id and
            // non-empty text, but the cancel below runs in every case.
            Long toProfileId = intent.getLongExtra("toProfileId", -1);

            // send message
            if (!StringUtils.isEmpty(text) && toProfileId != null && toProfileId > 0)
            {
               // The shared ChatInputController is created here when none exists yet.
               if (ChatInputController.instance == null)
                  ChatInputController.instance = new ChatInputController();
               ChatInputController.instance.createMessage(null, toProfileId, text.toString(), null, null,0);
            }

            // remove this notification
            getNotificationManager(context).cancel(toProfileId.intValue());
         }
         else
         {
            // Cancel tasks carry profileId as a string, parsed only after isNumeric passes.
            // cancelMessage removes the untagged notification with that id, and cancelBroadcasting
            // removes the one tagged TYPE_BRODCASTING, matching how alerts are posted below.
            String task = intent.getStringExtra("task");
            String profileId = intent.getStringExtra("profileId");
            if ("cancelMessage".equals(task) && profileId != null)
            {
               if (getNotificationManager(context) != null && StringUtils.isNumeric(profileId))
               {
                  getNotificationManager(context).cancel(Integer.parseInt(profileId));
               }
            }
            else if ("cancelBroadcasting".equals(task) && profileId != null)
            {
               if (getNotificationManager(context) != null && StringUtils.isNumeric(profileId))
               {
                  getNotificationManager(context).cancel("TYPE_BRODCASTING", Integer.parseInt(profileId));
               }
            }
            else if ("cancelAll".equals(task))
            {
               if (getNotificationManager(context) != null)
                  getNotificationManager(context).cancelAll();
            }
            else
            {
               // Any other task, including the "notification" task that sendNotificationBroadcast
               // sets, is a new alert to show.
               String type = intent.getStringExtra("type");
               String fromName = intent.getStringExtra("fromName");
               Long fromProfileId = intent.getLongExtra("fromProfileId", 0);
               // A missing text extra makes Gson return null, and reading displayName then throws
               // into the outer catch.
               String text = new Gson().fromJson(intent.getStringExtra("text"), Account.class).displayName;

               // Example: sender 42 gives the server base URL followed by
               // /image?personId=42&smallImage=true&circle=true.
               String imagePath = AppUtils.getServerBaseUrl() + "/image"+
                                                                "?personId=" + fromProfileId +
                                                                "&smallImage=true"+
                                                                "&circle=true";
               // A 75 dp square ImageViewObserver is the load target. Posting happens only in its
               // image-loaded callback, so nothing is shown if the picture never loads.
               ImageViewObserver observer = new ImageViewObserver(context);
               observer.setLayoutParams(new LinearLayout.LayoutParams(LayoutUtils.dpToPx(context, 75), LayoutUtils.dpToPx(context, 75)));
               observer.setId(R.id.notification_image_person);
               observer.setImageChangeListener(new ImageViewObserver.ImageChangeListener()
               {
                  @Override
                  public void onImageLoaded(final Bitmap bitmap)
                  {
                     // Building and posting run on a new thread started from the image callback.
                     new Thread(new Runnable()
                     {
                        public void run()
                        {
                           try
                           {
                              try
                              {
                                 // Always false here, so every broadcast alert gets the livestream
                                 // tap target.
                                 boolean hasVideoCapturePermission = false;
                                 Notification notification = buildNotification(context, type, fromName, fromProfileId, text, bitmap, hasVideoCapturePermission);
                                 if (notification != null)
                                 {
                                    if (type != null && type.equals("TYPE_BRODCASTING"))
                                    {
                                    }
                                    // Notification id is the sender id, so a newer notification
                                    // from the same sender replaces the older one of its type; a
                                    // broadcast's is tagged with its type, beside the sender's chat.
                                    getNotificationManager(context).notify("TYPE_BRODCASTING".equals(type) ? type : null, fromProfileId.intValue(), notification);
                                 }
                              }
                              catch (Throwable th)
                              {
                                 CrashReporter.instance.report(th, true);
                                 try
                                 {
                                    // After a failure, all of this app's notifications are
                                    // cleared.
                                    getNotificationManager(context).cancelAll();
                                 }
                                 catch (Exception ex)
                                 {
                                    ex.printStackTrace();
                                 }
                              }
                           }
                           catch (Exception ex)
                           {
                              CrashReporter.instance.report(ex, true);
                           }
                        }
                     }).start();
                  }
               });
               ImageLoader.instance.loadImageWithStyle(imagePath, observer, "loadAsBitmap");
            }
         }
      }
      catch (Exception ex)
      {
         CrashReporter.instance.report(ex, true);
      }
   }

   /**
    * Fetches the system service once and keeps it for every later call, whatever context that call
    * passes.
    */
   public NotificationManager getNotificationManager(Context context)
   {
      if (notificationManager == null)
         notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      return notificationManager;
   }
}
