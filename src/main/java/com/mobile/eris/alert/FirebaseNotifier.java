/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a local notification
 * broadcast through NotificationHandler. It also stores refreshed registration tokens through
 * FirebaseTokenRegistrar. Messages whose type is 400 are treated as broadcast alerts, and their
 * text may be rebuilt from string resources according to subType; every other type, including a
 * missing one, is treated as a chat message.
 */
package com.mobile.eris.alert;

import com.erra.dating.app.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.api.mapper.FirebaseTokenRegistrar;
import app.notification.NotificationHandler;
import app.support.StringUtils;
import app.support.CrashReporter;

/**
 * Listener for Firebase Notification messages
 */
public class FirebaseNotifier extends FirebaseMessagingService
{
  @Override
  public void onMessageReceived (RemoteMessage message)
  {
    try
    {
      // Messages without a data payload are skipped, because only the data map drives the
      // notification.
      if (message.getData ().size () > 0)
      {
        String type = message.getData ().get ("type");
        String subType = message.getData ().get ("subType");
        String notitificationType = null;
        String fromName = message.getData ().get ("fromName");
        // A missing or non-numeric fromProfileId makes parseLong throw, so the catch below reports
        // it and no notification is sent.
        Long fromProfileId = Long.parseLong (message.getData ().get ("fromProfileId"));
        String userMsg = message.getData ().get ("userMsg");
        // Calling equals on the constant means a null type does not throw; it falls through to the
        // chat branch.
        if (String.valueOf (400).equals (type)) // for broadcast notification
        {
          notitificationType = "TYPE_BRODCASTING";
          // An empty subType stays -1 and matches neither case, so the sender's userMsg is used
          // unchanged. A non-numeric subType throws and is reported by the catch.
          int subTypeInt = -1;
          if (! StringUtils.isEmpty (subType))
          {
            subTypeInt = Integer.parseInt (subType);
          }
          if (subTypeInt == 424) // app streaming
          {
            userMsg = StringUtils.getString (R.string.broadcast_notification_app_streaming, StringUtils.getString (com.tapjoy.sdk.R.string.app_name));
          }
          else if (subTypeInt == 427) // group streaming
          {
            userMsg = StringUtils.getString (R.string.broadcast_notification_group_streaming, userMsg);
          }
        } 
        else // for chat
        {
          notitificationType = "TYPE_MESSAGE";
        }
        
        NotificationHandler.instance.sendNotificationBroadcast (getApplicationContext (), notitificationType, fromName, fromProfileId, userMsg);
      }

      RemoteMessage.Notification notification = message.getNotification ();
    }
    catch (Exception e)
    {
      CrashReporter.instance.report (e, false);
    }
  }

  /**
   * Called when a new registration token is issued; saves a non-empty token.
   */
  @Override
  public void onNewToken (String token)
  {
    if (! StringUtils.isEmpty (token))
    {
      FirebaseTokenRegistrar.instance.saveToken (token, true, getApplicationContext ());
    }
  }
}
