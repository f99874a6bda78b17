/*
 * Builds the summary screen shown after a live broadcast ends, from a tagged DATA string and a MSG
 * string passed as extras. onCreate hands both to showBroadcastEnd, which loads the profile photo
 * for the <bsid> person, formats the duration from MSG and fills the diamond, lover and viewer
 * counts. It also fills three scrolling rows through addProfileViews, hiding each section whose
 * list is empty. It ends with showBroadcasterInfo, which reads the Session cached under BROADCAST
 * and reveals the broadcaster card only when that session has an owner with a user id.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;

import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastScreen;
import app.broadcast.ui.ViewersGridBuilder;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.model.Session;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.image.ImageLoader;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.List;

public class LiveVideoEndActivity extends BaseActivity {

    /**
     * Returns without touching any view when the BROADCAST cache entry is missing or not a
     * Session, or when its owner or the owner's user id is null. The card's layout is made visible
     * only after all of its fields have been set.
     */
    public final void showBroadcasterInfo(final MainActivity mainActivity) {
        final SessionManager sm = SessionManager.getInstance();
        Object object = sm.cache.get("BROADCAST");
        if (object == null || !(object instanceof Session)) {
            return;
        }
        Session livingSession = (Session) object;
        if (livingSession.owner == null || livingSession.owner.userId == null) {
            return;
        }
        ImageView view = (ImageView) findViewById(R.id.live_end_person_image);
        // The owner's image is loaded small and cropped to a circle through the main activity's
        // gif loader.
        mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(livingSession.owner, "smallImage=true", view, new String[]{"circle"});

        TextView name = (TextView) findViewById(R.id.live_end_person_name);
        name.setText(StringUtils.formatName(livingSession.owner.token, livingSession.owner.age, livingSession.owner.isSelf()));

        TextView locationJob = (TextView) findViewById(R.id.live_end__person_location);
        // The location line joins the owner's city and country with a comma.
        locationJob.setText(livingSession.owner.city + ", " + livingSession.owner.country);

        ImageView flag = (ImageView) findViewById(R.id.live_end_person_flag);
        ImageLoader.loadFlag(flag, livingSession.owner.countryCode);

        View mainLayout = findViewById(R.id.live_end_person_layout);
        mainLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Everything depends on the <bsid> value in data. Without it the method returns before any
     * view is touched. A non-numeric value makes parseLong throw, which is reported and leaves the
     * rest of the screen unfilled.
     */
    public final void showBroadcastEnd(String data, String message) {
        try {
            String idStr = LayoutUtils.extractBetweenMarkers(data, "<bsid>");
            if (StringUtils.isEmpty(idStr)) {
                return;
            }
            Long personId = Long.parseLong(idStr);
            final MainActivity mainActivity = SessionManager.getInstance().activity;
            ImageView profilePrimaryPhoto = (ImageView) findViewById(R.id.live_end_profile_photo);
            // The profile photo is requested at the full screen width and 205 dp high, keyed by
            // personId.
            int pvWidth = LayoutUtils.getScreenSize(this).x;
            int pvHeight = LayoutUtils.dpToPx(this, 205);
            mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile) + "?fileId=" + null + "&avatarId=" + null + "&personId=" + personId + "&sex=" + (String) null + "&", profilePrimaryPhoto, new String[]{"loadAsBitmap", "profilePage", String.valueOf(pvWidth), String.valueOf(pvHeight)});
            // Final copy of the id so the click listener below can open ProfileActivity for this
            // person.
            final Long profileId = personId;
            View view = findViewById(R.id.live_end_transparent_layout);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                    intent.putExtra("PROFILE_ID", profileId);
                    startActivity(intent);
                }
            });
            View closeIcon = findViewById(R.id.live_end_close_icon);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView lastedTime = (TextView) findViewById(R.id.live_end_lasted_time);
            // The duration comes from MSG, not from data; a missing or empty <time> value hides
            // the duration line.
            String timeStr = LayoutUtils.extractBetweenMarkers(message, "<time>");
            if (!StringUtils.isEmpty(timeStr)) {
                long time = Long.parseLong(timeStr);

                // Splits milliseconds into clock fields, with hours wrapping at 24; for example,
                // 3,725,000 ms gives sec 5, min 2, hrs 1.
                int sec = (int) (time / 1000) % 60 ;
                int min = (int) ((time / (1000*60)) % 60);
                int hrs = (int) ((time / (1000*60*60)) % 24);
                // Zero parts are left out, and seconds appear only when minutes are zero. So
                // 3,725,000 ms shows "1 h 2 m ", 3,600,000 ms shows "1 h " and 45,000 ms shows "45
                // s ", while anything under one second leaves the prefix empty.
                String prefixTime = "";
                if (hrs > 0)
                    prefixTime += hrs + " h ";
                if (min > 0)
                    prefixTime += min + " m ";
                if (sec > 0 && min == 0)
                    prefixTime += sec + " s ";
                timeStr = StringUtils.getString(R.string.live_end_lasted_time, " " + prefixTime);
                lastedTime.setText(timeStr);
            } else {
                lastedTime.setVisibility(View.GONE);
            }

            TextView diamondCount = (TextView) findViewById(R.id.live_end_diamond_count);
            TextView loverCount = (TextView) findViewById(R.id.live_end_lover_count);
            TextView viewerCount = (TextView) findViewById(R.id.live_end_viewer_count);

            // Each count overwrites the layout's default text only when its tag is present and
            // non-empty.
            String diamondCntStr = LayoutUtils.extractBetweenMarkers(data, "<bdc>");
            String loverCntStr = LayoutUtils.extractBetweenMarkers(data, "<blc>");
            String viewerCntStr = LayoutUtils.extractBetweenMarkers(data, "<bvc>");
            if (!StringUtils.isEmpty(diamondCntStr))
                diamondCount.setText(diamondCntStr);
            if (!StringUtils.isEmpty(loverCntStr))
                loverCount.setText(loverCntStr);
            if (!StringUtils.isEmpty(viewerCntStr))
                viewerCount.setText(viewerCntStr);

            // Each list is parsed from its own tagged section of data by ViewersGridBuilder.
            List<ChatItem> diamondList = ViewersGridBuilder.instance.parseViewers(LayoutUtils.extractBetweenMarkers(data, "<diamonds>"));
            List<ChatItem> loverList = ViewersGridBuilder.instance.parseViewers(LayoutUtils.extractBetweenMarkers(data, "<lovers>"));
            List<ChatItem> viewerList = ViewersGridBuilder.instance.parseViewers(LayoutUtils.extractBetweenMarkers(data, "<viewers>"));
            LinearLayout diamondLayout = (LinearLayout) findViewById(R.id.live_end_diamond_layout);
            LinearLayout loverLayout = (LinearLayout) findViewById(R.id.live_end_lovers_layout);
            LinearLayout viewerLayout = (LinearLayout) findViewById(R.id.live_end_viewers_layout);
            LinearLayout diamondLayoutScroll = (LinearLayout) findViewById(R.id.live_end_diamond_layout_scroll);
            LinearLayout loverLayoutScroll = (LinearLayout) findViewById(R.id.live_end_lovers_layout_scroll);
            LinearLayout viewerLayoutScroll = (LinearLayout) findViewById(R.id.live_end_viewers_layout_scroll);

            // A null or empty list hides the whole section layout; otherwise its rows go into the
            // section's scrolling layout.
            if (!CollectionUtils.isEmpty(diamondList)) {
                addProfileViews(diamondLayoutScroll, diamondList, mainActivity);
            } else {
                diamondLayout.setVisibility(View.GONE);
            }

            if (!CollectionUtils.isEmpty(loverList)) {
                addProfileViews(loverLayoutScroll, loverList, mainActivity);
            } else {
                loverLayout.setVisibility(View.GONE);
            }

            if (!CollectionUtils.isEmpty(viewerList)) {
                addProfileViews(viewerLayoutScroll, viewerList, mainActivity);
            } else {
                viewerLayout.setVisibility(View.GONE);
            }

            // Runs last and fills the broadcaster card from the session cache, independently of
            // data.
            showBroadcasterInfo(mainActivity);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Inflates one grid item per ChatItem, in list order, and appends each to layout. An exception
     * stops the loop but keeps the items already added.
     */
    public final void addProfileViews(LinearLayout layout, List<ChatItem> list, final MainActivity mainActivity) {
        try {
            for (final ChatItem chatItem : list) {
                View view = getLayoutInflater().inflate(R.layout.broadcast_viewers_grid_item, null);
                TextView ageNamesTv = (TextView) view.findViewById(R.id.broadcast_profile_name);
                TextView locationDateTv = (TextView) view.findViewById(R.id.broadcast_profile_location);
                ImageView v = (ImageView) view.findViewById(R.id.broadcast_profile_image);
                // The name is cut to 30 characters, and a non-null url field is appended after a
                // comma.
                ageNamesTv.setText(StringUtils.truncate(chatItem.name, 30, true));
                if (chatItem.url != null) {
                    ageNamesTv.setText(ageNamesTv.getText() + ", " + chatItem.url);
                }
                // The second line needs both title and subtitle; if either is empty it is hidden,
                // otherwise it reads "title, subtitle" with the title cut to 30 characters.
                if (StringUtils.isEmpty(chatItem.title) || StringUtils.isEmpty(chatItem.subtitle)) {
                    locationDateTv.setVisibility(View.GONE);
                } else {
                    locationDateTv.setVisibility(View.VISIBLE);
                    locationDateTv.setText(StringUtils.truncate(chatItem.title, 30, true) + ", " + chatItem.subtitle);
                }
                ageNamesTv.setTextColor(getResources().getColor(R.color.black));
                locationDateTv.setTextColor(getResources().getColor(R.color.black));

                // ChatItem fields fill the image query: replyId as fileId, threadId as avatarId,
                // userId as personId and avatar as sex, with a small circular image requested.
                String urlName = AppUtils.getServerBaseUrl() + "/image?";
                urlName += "fileId=" + chatItem.replyId +
                        "&avatarId=" + chatItem.threadId +
                        "&personId=" + chatItem.userId +
                        "&sex=" + chatItem.avatar +
                        "&smallImage=true&circle=true";

                mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(urlName, v, new String[]{"circle"});
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                        profileIntent.putExtra("PROFILE_ID", chatItem.userId);
                        // The profile screen receives the person through the PERSON cache entry,
                        // converted from this ChatItem, plus its userId as PROFILE_ID.
                        SessionManager.getInstance().cache.put("PERSON", BroadcastScreen.toPerson(chatItem));
                        startActivity(profileIntent);
                    }
                });
                layout.addView(view);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_live_video_end);
            // Null extras throw here; the exception is reported and the screen keeps only its
            // inflated layout.
            String extra = getIntent().getExtras().getString("DATA");
            String message = getIntent().getExtras().getString("MSG");
            // An empty DATA extra leaves the inflated layout unfilled.
            if (StringUtils.isEmpty(extra)) {
                return;
            }
            showBroadcastEnd(extra, message);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
    
}
