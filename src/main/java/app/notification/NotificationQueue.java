/*
 * Keeps a static blocking queue of string-map payloads, which each new instance replaces, and a
 * map from each shown banner view to its activity. getActivity reads the session's MainActivity.
 */
package app.notification;

import android.view.View;

import app.base.ui.BaseActivity;
import app.support.SessionManager;

import com.mobile.eris.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NotificationQueue
{
   public static interface Callback
   {
      /** Called once a shown banner has slid out, to show the next queued one. */
      void onComplete();
   }

   public MainActivity getActivity()
   {
      return SessionManager.getInstance().activity;
   }

   public static BlockingQueue<Map<String, String>> queue;
   public Map<View, BaseActivity> viewHolders = new HashMap<>();

   public NotificationQueue()
   {
      // Each construction replaces the shared static queue, dropping anything queued before.
      queue = new LinkedBlockingQueue<>();
   }
}
