/*
 * Shows one in-app banner on the current activity for a queued payload. It unpacks a profile id,
 * type, name and count from the payload's first entry, fills the notify_layout views, wires taps
 * to a chat or profile screen, and slides the banner in. The shown view is then recorded against
 * its activity in the host NotificationQueue's viewHolders. run changes views directly, so it has
 * to run on the UI thread.
 */
package app.notification;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import java.util.Map;

public class NotificationViewTask implements Runnable
{
   /**
    * Supplies the activity used for dp conversion and the viewHolders map that run fills.
    */
   public final NotificationQueue host;
   /**
    * A raw map whose first entry packs "profileId|type" as its key and "name|actionCount" as its
    * value.
    */
   public final Map payload;

   public NotificationViewTask(final NotificationQueue host, final Map payload)
   {
      this.host = host;
      this.payload = payload;
   }

   @Override
   public void run()
   {
      try
      {
         //profileId,type
         String[] keysString = String.valueOf(payload.keySet().toArray()[0]).split("\\|");
         //name,actionCount
         String[] valuesString = String.valueOf(payload.values().toArray()[0]).split("\\|");
         // Needs a non-blank id and count. A value without "|" throws here, and a key without one
         // throws on reading the type; both end in the catch.
         if (!StringUtils.isBlank(keysString[0]) && !StringUtils.isBlank(valuesString[1]))
         {
            final Long profileId = Long.parseLong(keysString[0]);
            final String type = keysString[1];
            final String name = valuesString[0];
            final Integer actionCount = Integer.parseInt(valuesString[1]);

            // The banner goes onto whichever activity is current, and the task stops if that
            // activity has no notify_layout.
            final BaseActivity activity = ActivityStack.instance.getCurrentActivity();

            // bind notify view
            final View notifyLayout = activity.findViewById(R.id.notify_layout);
            if (notifyLayout == null)
               return;

            //screen controls
            final ImageView profileImage = notifyLayout.findViewById(R.id.notify_profile_img);
            final ImageView actionImage = notifyLayout.findViewById(R.id.notify_action_img);
            final TextView profileName = (TextView) notifyLayout.findViewById(R.id.notify_profile_name);
            final TextView actionCountText = (TextView) notifyLayout.findViewById(R.id.notify_action_count);

            // The profile picture is fetched by personId and drawn in circle style.
            MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(
                  AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile)
                        + "?fileId=" + null + "&avatarId=" + null + "&personId=" + profileId + "&sex=" + null
                        + "&smallImage=true",
                  profileImage, "circle");

            // The name is cut with StringUtils.truncate at 8. The count shows with a leading plus,
            // so 3 becomes "+3".
            profileName.setText(name != null ? StringUtils.truncate(name, 8, true) : null);
            actionCountText.setText("+" + actionCount);

            // Types not listed keep whatever icon the reused view already had.
            if (type.equals("TYPE_MESSAGE"))
               actionImage.setImageResource(R.drawable.icon_msg);
            else if (type.equals("TYPE_MEETING"))
               actionImage.setImageResource(R.drawable.icon_meeting);
            else if (type.equals("TYPE_VISITOR"))
               actionImage.setImageResource(R.drawable.icon_visitors);
            else if (type.equals("TYPE_GIFT"))
               actionImage.setImageResource(R.drawable.icon_gift);
            else if (type.equals("TYPE_INTEREST"))
               actionImage.setImageResource(R.drawable.icon_heart);
            else if (type.equals("TYPE_COMMENT"))
               actionImage.setImageResource(R.drawable.icon_comment);
            else if (type.equals("TYPE_PHOTO_LIKE"))
               actionImage.setImageResource(R.drawable.icon_thump_up);

            View.OnClickListener linkListener = null;
            // Message banners open chat. All other types open the sender's profile, except when
            // the sender is the signed-in user, where the tap does nothing.
            if ("TYPE_MESSAGE".equals(type))
            {
               linkListener = new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     Intent intent = new Intent(activity, ChatActivity.class);
                     intent.putExtra("PROFILE_ID", profileId);
                     intent.putExtra("SOURCE", "NOTIFIER");
                     activity.startActivity(intent);
                  }
               };
            }
            else
            {
               linkListener = new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     if (!AppUtils.isCurrentUser(profileId))
                     {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("PROFILE_ID", profileId);
                        activity.startActivity(intent);
                     }
                  }
               };
            }

            // Every view in the banner gets the same listener, so a tap anywhere on it does the
            // same thing.
            notifyLayout.setOnClickListener(linkListener);
            profileImage.setOnClickListener(linkListener);
            actionImage.setOnClickListener(linkListener);
            profileName.setOnClickListener(linkListener);
            actionCountText.setOnClickListener(linkListener);

            // In dp: the slide distance is 40, the starting margin -33 and the final margin 7.
            // They are converted to pixels using the session's MainActivity.
            final int fromY = LayoutUtils.dpToPx(host.getActivity(), 40);
            final int toY = LayoutUtils.dpToPx(host.getActivity(), -33);
            final int finalToY = LayoutUtils.dpToPx(host.getActivity(), 7);

            // The view starts at a -33 dp margin and slides down 40 dp over 500 ms. On end, the
            // animation is cleared and the margin is set to 7 dp, the same spot (-33 + 40), so the
            // banner stays where the slide left it.
            TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, fromY);
            slideAnimation.setDuration(500);
            slideAnimation.setFillAfter(true);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) notifyLayout.getLayoutParams();
            layoutParams.topMargin = toY;
            notifyLayout.setVisibility(View.VISIBLE);
            slideAnimation.setAnimationListener(new Animation.AnimationListener()
            {
               @Override
               public void onAnimationStart(Animation animation)
               {
               }

               @Override
               public void onAnimationEnd(Animation animation)
               {
                  notifyLayout.clearAnimation();
                  layoutParams.topMargin = finalToY;
                  notifyLayout.requestLayout();
               }

               @Override
               public void onAnimationRepeat(Animation animation)
               {
               }
            });

            notifyLayout.startAnimation(slideAnimation);
            // Maps this banner view to its activity in the host's shared map. A later banner on
            // the same view replaces the earlier entry.
            host.viewHolders.put(notifyLayout, activity);
         }
      }
      catch (Throwable th)
      {
         CrashReporter.instance.report(th, true);
      }
   }
}
