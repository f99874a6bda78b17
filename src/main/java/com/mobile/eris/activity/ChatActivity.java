/*
 * Runs the chat screen, wiring the header, input bar, message panel, menus and server replies
 * together. onCreate sets the layout and calls setupToolbar, which decides the chat kind from the
 * intent, builds the profile for it and then calls initFromIntent. initFromIntent either fetches a
 * light profile from the server or sets up the header directly, then posts the input-bar and
 * message-panel setup onto the UI thread. Shared fields such as profile, group, bottomBar, loader
 * and messagesById are read across these methods, so most of them assume setupToolbar has already
 * run.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.mobile.eris.custom.Ads;
import com.mopub.mobileads.MoPubView;

import app.base.ui.BaseActivity;
import app.base.ui.ChatCallTypeListener;
import app.base.ui.ChatCloseListener;
import app.base.ui.ChatOpenProfileListener;
import app.base.ui.ChatVideoCallTrackListener;
import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;

import app.anim.AdManager;
import app.image.ChatImageDrawable;
import app.image.PhotoPicker;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;
import app.model.Account;
import app.model.FlagRecord;
import app.model.ServerResult;
import app.model.Group;
import app.model.User;
import app.chat.photo.ChatInputController;
import app.chat.photo.ChatPanel;
import app.chat.photo.ChatWallpaper;
import app.chat.photo.ServiceNews;
import app.account.ui.ProfileMenu;
import app.network.RequestListener;
import app.util.Util;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one partner, a group, or the service-news feed. Server calls go through
 * RequestListener: onPreExecute builds the URL for an action code and onPostExecute handles the
 * reply. The codes are 48 (call permission), 51 (light profile), 59 (relations) and 20 (clear
 * chat).
 */
public class ChatActivity extends BaseActivity implements RequestListener {
    /**
     * Partner shown in the header. For a group chat it is a User built from the group fields in
     * setupToolbar; for a notifier or contact launch it stays null until the code-51 reply
     * arrives.
     */
    public User profile;
    /**
     * Id passed to the input bar, the message panel and the requests. It is taken from the
     * PROFILE_ID extra or from profile.userId in initFromIntent.
     */
    public Long profileId;
    /**
     * Taken from SessionManager in setupToolbar before initFromIntent runs, because that method
     * and the header issue requests through its appManager.
     */
    public MainActivity mainActivity;
    /**
     * Destroyed through AdManager in finish.
     */
    public MoPubView adView;//4 chat ads

    /**
     * Message panel, created in setupToolbar for service news or in initFromIntent otherwise.
     * showRelationStatus (hasHistory), the translator button and the clear-chat reply all read it.
     */
    public ChatPanel loader = null;
    public TextView lastSeenView = null;
    public boolean typingNotified = false;
    /**
     * Input bar. It is assigned before its attach is posted to the UI thread, so other code
     * null-checks it but may still find it unattached.
     */
    public ChatInputController bottomBar = null;
    public AlertDialog callTypeDialog = null;
    /**
     * True when the intent's PROFILE_ID equals ServiceNews.serviceNewsId. The header then shows
     * the app icon and name and hides the call, menu and translate controls.
     */
    public boolean isSelfChat;
    /**
     * Non-null only for a group chat; isGroupChat, isGroupOwner and getGroupKey all derive from
     * it.
     */
    public Group group;
    /**
     * Images of each message, keyed by the accountId of the message record. It is created empty in
     * setupProfileHeader, and the tap handler uses it both to find the touched image and to build
     * the full-screen gallery.
     */
    public Map<Long, List<ChatImageDrawable>> messagesById = null;
    public View.OnTouchListener touchListener = null;
    /**
     * This field and the next two come from LAST_MSG_ID, LAST_MSG_UNREADCOUNT and MSG_TAB_INDEX
     * and go to loader.openChat. Bundle getters return 0 for a missing key, so they are null only
     * when the intent has no extras.
     */
    public Long lastMsgId = null;
    public Long lastUnreadCount = null;
    public Integer msgTabIndex = null;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Time of the last ACTION_DOWN on a message, compared with longPressTimeout to tell a tap from
     * a long press.
     */
    public Long touchDownTime = 0L;
    /**
     * A touch that moves after being held at least this long selects the message; one released
     * sooner counts as a tap.
     */
    public Integer longPressTimeout = 700; //in milli
    /**
     * Set once a long press has toggled selection, so the following ACTION_UP does not also open
     * the image and later moves do not toggle again.
     */
    public boolean longPressTriggered = false;

    /**
     * Profile popup menu from ProfileMenu. It is created when the light-profile or relations reply
     * arrives, or by setupMenu if it is still null.
     */
    public PopupMenu popupMenu;
    /**
     * Read when the call permissions are granted after a code-48 reply, so it must be set before
     * that reply is handled.
     */
    public String callType;

    /**
     * Asks the server whether the partner may be called (code 48); onPostExecute then requests
     * permissions and starts the call. Reads profile.userId, so profile must already be loaded.
     */
    public void startCall() {
        try {
            SessionManager.getInstance().activity.appManager.requestHelper
                    .executeTask(this, 48, true, String.valueOf(profile.userId));
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * After the normal finish, sends the closed chat status for a group; onDestroy sends it again.
     */
    @Override
    public void finish() {
        super.finish();
        // Releases the chat banner held in adView.
        AdManager.destroyBanner(adView);
        if (this.isGroupChat() && this.bottomBar != null) {
            this.bottomBar.sendChatStatus(this.group.startId, false);
        }
    }

    /**
     * Hides the input frame and shows a 15-second snackbar when chatting is impossible, or only
     * shows a tooltip when the partner restricts messages. With force false, a partner who is
     * neither deleted nor suspended is skipped once the panel has history, so an existing
     * conversation keeps its input. The code-59 reply always passes true.
     */
    public void showRelationStatus(FlagRecord relations, boolean force) {
        if (this.profile == null) {
            return;
        }
        // Clears the note from an earlier call so a stale restriction text is not kept when the
        // new relations say otherwise.
        if (this.bottomBar != null) {
            this.bottomBar.memberSetText = null;
        }
        String msg;
        // Gender R and D give the deleted or suspended notice before relations are checked, so a
        // null relations argument does not stop them.
        if ("R".equals(this.profile.gender)) {
            this.findViewById(R.id.chat_bottom_frame).setVisibility(View.GONE);
            msg = StringUtils.getString(R.string.profile_deleted);
        } else if ("D".equals(this.profile.gender)) {
            this.findViewById(R.id.chat_bottom_frame).setVisibility(View.GONE);
            msg = StringUtils.getString(R.string.profile_suspended);
        } else {//get my relation status with our partner
            if (relations == null || (!force && this.loader.hasHistory)) {
                return;
            }
            // enabled is filled from the server's blockedMe flag, so false here means the partner
            // has not blocked the current user. Only then is the restricted flag and its note
            // applied, and the input stays visible.
            if (!relations.enabled) {
                if (relations.blocked && this.bottomBar != null) {
                    this.bottomBar.memberSetText = relations.note;
                    AppUtils.showTooltip(this.bottomBar.messageText, StringUtils.getString(R.string.msg_filter_coin_title), Tooltip.Gravity.TOP, 4000);
                }
                return;
            }
            // Reached when blockedMe was true. Hiding the frame is what isBlocked later reports.
            this.findViewById(R.id.chat_bottom_frame).setVisibility(View.GONE);
            msg = StringUtils.getString(R.string.restrict_youareblocked);
        }
        showSnackBar(msg, 15000);
    }

    /**
     * Reads the message-list extras and the source, starts the profile path, and creates the input
     * bar and message panel. A NOTIFIER or CONTACT source carries only an id, so the light profile
     * is requested (code 51) and the header waits for its reply; otherwise the profile from
     * setupToolbar is used. Each UI step is posted from a short-lived thread through
     * runOnUiThread, so it runs after this method returns.
     */
    public final void initFromIntent() {
        String messageSource = getIntent().getExtras() == null ? null : getIntent().getExtras().getString("SOURCE");
        lastMsgId = getIntent().getExtras() == null ? null : getIntent().getExtras().getLong("LAST_MSG_ID");
        lastUnreadCount = getIntent().getExtras() == null ? null : getIntent().getExtras().getLong("LAST_MSG_UNREADCOUNT");
        msgTabIndex = getIntent().getExtras() == null ? null : getIntent().getExtras().getInt("MSG_TAB_INDEX");
        if (messageSource != null && ("NOTIFIER".equals(messageSource) || "CONTACT".equals(messageSource))) {
            // Extras are known to exist here because messageSource was read from them.
            this.profileId = getIntent().getExtras().getLong("PROFILE_ID");
            this.mainActivity.appManager.requestHelper.executeTask(this, 51, false, String.valueOf(this.profileId));
        } else if (this.profile != null) {
            this.profileId = this.profile.userId;
            // Posted rather than run inline. By the time setupProfileHeader runs, bottomBar has
            // been assigned below, so its group-status call can go out.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setupProfileHeader();
                            } catch (Exception t) {
                                CrashReporter.instance.report(t, true);
                            }
                        }
                    });
                }
            }).start();
        }
        // Assigned on the UI thread before any posted task can run, so the posted header and panel
        // code see it.
        bottomBar = new ChatInputController();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Inflates the input-bar layout into chat_bottom_frame and attaches
                            // the controller to it with the chat's profileId.
                            FrameLayout botlaylayout = (FrameLayout) findViewById(R.id.chat_bottom_frame);
                            getLayoutInflater().inflate(R.layout.chat_bottom_bar, botlaylayout);
                            bottomBar.attach(ChatActivity.this, findViewById(R.id.coordinatorActivityChat), profileId);
                            botlaylayout.setVisibility(View.VISIBLE);
                            // For a chat with the current user, the call button is hidden and,
                            // outside a group, the hint becomes the admin message hint.
                            if (profile != null && profile.isCurrentUser()) {
                                ((View) findViewById(R.id.chat_video_call_icon).getParent()).setVisibility(View.GONE);
                                if (!isGroupChat()) {
                                    ((TextView) findViewById(R.id.message_text)).setHint(StringUtils.getString(R.string.admin_msg_hint));
                                }
                            }
                        } catch (Exception t) {
                            CrashReporter.instance.report(t, true);
                        }
                    }
                });
            }
        }).start();
        // Created here and opened later in a posted task with the saved message id, unread count
        // and tab index.
        loader = new ChatPanel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loader.openChat(ChatActivity.this, profileId, lastMsgId, lastUnreadCount, msgTabIndex);
                        } catch (Exception t) {
                            CrashReporter.instance.report(t, true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the header and builds the touch listener for messages. For the service feed it shows
     * the app icon and name and hides the call button and menu. Otherwise it loads the partner's
     * round photo, opens the profile when the photo or name is tapped, and shows the last-seen
     * text. It replaces messagesById with a new empty map, and for a group it reports the chat as
     * open.
     */
    public final void setupProfileHeader() {
        ChatOpenProfileListener userProfileListener = new ChatOpenProfileListener(this, this);
        ImageView backbtn = (ImageView) findViewById(R.id.chat_profile_back);
        ImageView photo = (ImageView) findViewById(R.id.chat_profile_img);
        TextView name = ((TextView) findViewById(R.id.chat_profile_name));
        ImageView callBtn = (ImageView) findViewById(R.id.chat_video_call_icon);
        backbtn.setOnClickListener(new ChatCloseListener(this));
        if (this.isSelfChat) {
            // Picks the launcher icon by comparing the running package name with the eris package,
            // otherwise using the erra icon.
            Drawable defaultPhoto = SessionManager.getInstance().activity.getResources().getDrawable(
                    "com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName()) ?
                    R.mipmap.ic_launcher_eris : R.mipmap.ic_launcher_erra);
            photo.setImageDrawable(defaultPhoto);
            name.setText(StringUtils.getString(com.tapjoy.sdk.R.string.app_name));
            ((View) callBtn.getParent()).setVisibility(View.GONE);
            this.findViewById(R.id.chat_menu).setVisibility(View.GONE);
            lastSeenView = ((TextView) findViewById(R.id.chat_profile_lastseen));
            lastSeenView.setText(StringUtils.getString(R.string.app_service_notifications));
        } else {
            callBtn.setOnClickListener(new ChatCallTypeListener(this));
            if (isGroupChat()) {
                ((View) callBtn.getParent()).setVisibility(View.GONE);
            }
            mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(this.profile, "smallImage=true&circle=true", photo, "circle");
            photo.setOnClickListener(userProfileListener);
            name.setOnClickListener(userProfileListener);
            name.setText(StringUtils.formatName(profile.token, profile.age, profile.isSelf()));
            this.updateLastSeen(false, null);// need to show lastlogin date if no other status
        }
        messagesById = new LinkedHashMap<>();

        // ACTION_DOWN stamps the time. A move past longPressTimeout selects the message through
        // the adapter's item loader, and an ACTION_UP before the timeout opens the touched image.
        // It returns true so the view keeps receiving the rest of the gesture.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = DateUtils.currentTimeMillis();
                    longPressTriggered = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((!longPressTriggered && DateUtils.currentTimeMillis() - touchDownTime < longPressTimeout)) {
                        ChatActivity context = ChatActivity.this;
                        // The view's tag is the message record; its accountId keys messagesById.
                        Account fullMessage = (Account) v.getTag();
                        List<ChatImageDrawable> parts = context.messagesById.get(fullMessage.accountId);
                        ChatImageDrawable imageReceived = null;
                        // The images are stacked vertically. Leftover view height is spread evenly
                        // over them, and the slot containing the touch is chosen. Example with
                        // bounds starting at 0: a view 600 high with two images 200 high gives
                        // totalHeight 400, offset 200 and diff 100, so the slots are 0–300 and
                        // 300–600 and a touch at y 350 picks the second image.
                        if (parts != null && parts.size() > 0) {
                            //calculate starting position
                            int totalHeight = 0;
                            for (ChatImageDrawable cid : parts) {
                                if (cid.image != null)
                                    totalHeight += cid.image.getBounds().bottom;
                            }
                            int offset = v.getHeight() - totalHeight;
                            // A negative offset, when the images are taller than the view, is
                            // treated as no extra spacing.
                            int diff = offset > 0 ? offset / parts.size() : 0;
                            int touchX = (int) event.getX();
                            int touchY = (int) event.getY();
                            int startHeight = 0;
                            // Defaults to the first image, so a touch below every slot still opens
                            // something.
                            imageReceived = parts.get(0);
                            for (ChatImageDrawable a : parts) {
                                if (a.image != null) {
                                    int endHeight = startHeight + a.image.getBounds().height() + diff;
                                    if (touchY >= startHeight && touchY <= endHeight) {
                                        imageReceived = a;
                                        break;
                                    }
                                    startHeight = endHeight;
                                }
                            }
                        }
                        // With no images recorded for this message, the touch is left unhandled.
                        if (imageReceived == null) return false;
                        // A map attachment's URL carries the coordinates in square brackets. The
                        // text between the first [ and the first ] is split on the comma, so
                        // [41.5,2.25] gives latitude 41.5 and longitude 2.25.
                        if (imageReceived.url != null && imageReceived.url.indexOf("type=map") != -1) {
                            //show map
                            String url = imageReceived.url;
                            String latlng = url.substring(url.indexOf("[") + 1, imageReceived.url.indexOf("]"));
                            String[] latlngsplit = latlng.split(",");
                            double lat = Double.parseDouble(latlngsplit[0]);
                            double lng = Double.parseDouble(latlngsplit[1]);
                            SessionManager.getInstance().showLocationOnMap(lat, lng);
                        } else {
                            // Otherwise opens all chat images full screen. The gallery collects
                            // each message's file ids in ascending key order and reverses them,
                            // then passes them to PhotoActivity inside a User with userId -1
                            // stored under the PERSON cache key.
                            BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                            Intent intent = new Intent(currentActivity, PhotoActivity.class);
                            intent.putExtra("actionType", "ACTION_SHOW_ATTACHMENTS_FULLSCREEN");
                            intent.putExtra("currentPhoto", imageReceived.fileId);
                            User profile = new User();
                            profile.userId = -1L;
                            ArrayList<Long> gallery = new ArrayList<>();
                            // Sorting the keys makes the gallery follow message ids rather than
                            // insertion order.
                            Long[] ids = messagesById.keySet().toArray(new Long[messagesById.size()]);
                            Arrays.sort(ids);
                            for (Long key : ids) {
                                List<ChatImageDrawable> cidList = messagesById.get(key);
                                for (ChatImageDrawable cid : cidList) {
                                    gallery.add(cid.fileId);
                                }
                            }
                            Collections.reverse(gallery);
                            Long[] photos = gallery.toArray(new Long[gallery.size()]);
                            profile.minAge = gallery.size() - 1;//current id position
                            profile.setPhotosAndOrder(app.api.mapper.AppUtils.wrapIds(photos));
                            // setupToolbar reads the chat partner from this same PERSON key, so
                            // the cached value is overwritten here.
                            SessionManager.getInstance().cache.put("PERSON", profile);
                            ActivityStack.instance.getCurrentActivity().startActivity(intent);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Fires once per gesture, on the first move past the timeout; a press held
                    // without moving does not select.
                    if (!longPressTriggered && DateUtils.currentTimeMillis() - touchDownTime >= longPressTimeout) {
                        longPressTriggered = true;
                        if (loader != null && loader.adapter != null && loader.adapter.itemLoader != null) {
                            // Hands the adapter's item loader to the app manager as userState,
                            // which onBackPressed and the home button later use to show the
                            // toolbar again.
                            SessionManager.getInstance().activity.appManager.userState = loader.adapter.itemLoader;
                            SessionManager.getInstance().activity.appManager.userState.toggleSelection((View) v.getParent().getParent(), v.getTag());
                        }
                    }
                }
                return true;
            }
        };
        // Translation is offered only to premium users outside the service feed and opens the
        // panel's translator dialog.
        ImageView translator = (ImageView) findViewById(R.id.chat_translate_icon);
        if (AppState.instance.settings.premium && !this.isSelfChat) {
            translator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loader.translator.showDialog();
                }
            });
        } else {
            translator.setVisibility(View.GONE);
        }
        // Registers the root layout for keyboard callbacks, which drive onShowKeyboard and
        // onHideKeyboard.
        attachKeyboardListeners(R.id.chat_root_layout);
        // Reports the group chat as open; finish and onDestroy send the matching closed status.
        if (this.isGroupChat() && this.bottomBar != null) {
            this.bottomBar.sendChatStatus(this.group.startId, true);
        }
    }

    /**
     * The current user owns the group when the cached user id equals group.endId; this is false
     * for a one-to-one chat.
     */
    public boolean isGroupOwner() {
        return this.group != null && AppState.instance.cache.userId.equals(this.group.endId);
    }

    /**
     * Requests the relations between the current user and profileId (code 59). The reply updates
     * the block notice, rebuilds the popup menu and requests a chat ad.
     */
    public void loadRelations() {
        try {
            mainActivity.appManager.requestHelper.executeTask(this, 59, false, String.valueOf(this.profileId));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Sets the title to remove or add, depending on whether the profile is in the local contact
     * cache, and returns that state. Any failure is reported and treated as not a contact.
     */
    public boolean updateContactMenuItem(MenuItem anItem) {
        try {
            boolean isContact = ReservoirCache.getInstance().hasContact(this.profile.userId);
            anItem.setTitle(isContact ? StringUtils.getString(R.string.contact_menu_remove_member) : StringUtils.getString(R.string.contact_menu_add_member));
            return isContact;
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return false;
    }

    /**
     * Writes the header's status line: typing text when isTyping, otherwise the group-chat label,
     * online, or the formatted last login. A typing group member's name goes through
     * StringUtils.truncate with a limit of 12, and the final text with a limit of 16.
     */
    public void updateLastSeen(boolean isTyping, String name) {
        this.lastSeenView = ((TextView) this.findViewById(R.id.chat_profile_lastseen));
        if (!isTyping) {
            if (this.isGroupChat()) {
                this.lastSeenView.setTextColor(getResources().getColor(R.color.yellowlight));
                this.lastSeenView.setText(StringUtils.getString(R.string.group_chat));
            } else if (this.profile != null) {
                // maxAge equal to 1 shows the online label. A null maxAge or any other value falls
                // back to the last-login text built from lastLogin and deletedAt.
                this.lastSeenView.setText(this.profile.maxAge != null && this.profile.maxAge == 1 ?
                        StringUtils.getString(R.string.search_online) : DateUtils.formatLatestTime(this.profile.lastLogin, this.profile.deletedAt));
            }
        } else {
            if (this.isGroupChat()) {
                name = StringUtils.truncate(name, 12, false);
                this.lastSeenView.setText(StringUtils.getString(R.string.chat_msg_person_typing, name));
            } else {
                this.lastSeenView.setText(StringUtils.getString(R.string.chat_msg_typing));
            }
        }
        if (!StringUtils.isEmpty(this.lastSeenView.getText())) {
            this.lastSeenView.setText(StringUtils.truncate(this.lastSeenView.getText().toString(), 16, false));
        }
    }

    /**
     * Routes results back to the part of the screen that launched them: the photo picker, a
     * recorded voice message, the sticker tabs, the wallpaper or speech recognition. The
     * photo-picker branch has its own try, so its failure is reported without skipping the checks
     * below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3) {
            try {
                PhotoPicker mPhotoPicker = this.bottomBar.attachmentController.scrollLoader;
                if (mPhotoPicker != null) {
                    mPhotoPicker.handleActivityResult(requestCode, resultCode, intent);
                }
            } catch (Throwable th) {
                CrashReporter.instance.report(th, true);
            }
        }
        try {
            // The recorder returns the file path and message id in extras; they are sent as a
            // voice message of type V.
            if (requestCode == 8 && intent != null) {
                String filePath = intent.getExtras().getString("filePath");
                String msgId = intent.getExtras().getString("msgId");
                if (this.bottomBar != null) {
                    try {
                        this.bottomBar.sendVoiceMessage(msgId, filePath, "V", true);
                    } catch (Throwable th) {
                        CrashReporter.instance.report(th, true);
                    }
                }
            } else if (requestCode == 12) {
                this.bottomBar.stickerPanel.buildGroupTabs(null);
            } else if (requestCode == 13) {
                ChatWallpaper.instance.applyWallpaper(this);
            } else if (requestCode == 14 && resultCode == -1 && intent != null) {
                ArrayList<String> result = intent.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if (result != null && result.size() > 0) {
                    ChatInputController c = this.bottomBar;
                    String text = result.get(0);
                    if (c.messageText != null) {
                        c.messageText.setText(text);
                    }
                }
            }
        } catch (Exception t) {
            CrashReporter.instance.report(t, true);
        }

    }

    /**
     * Back is handled in order. A visible gifts info layout goes to
     * speechInput.setInfoVisible(true), and a hidden toolbar is shown again. Otherwise the input
     * bar gets toggleBottomPanel(false, null), and the activity closes only when there is no input
     * bar or that call returns false.
     */
    @Override
    public void onBackPressed() {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.chatToolbar);
            if (this.findViewById(R.id.servicegifts_info_layout).getVisibility() == View.VISIBLE) {
                if (this.bottomBar != null && this.bottomBar.speechInput != null) {
                    this.bottomBar.speechInput.setInfoVisible(true);
                }
            } else if (toolbar != null && toolbar.getVisibility() == View.GONE) {
                SessionManager.getInstance().activity.appManager.userState.showToolbar(R.id.chatToolbar);
            } else if (this.bottomBar == null || !this.bottomBar.toggleBottomPanel(false, null)) {
                super.onBackPressed();
            }
        } catch (Exception t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Sets the chat layout before setupToolbar, because everything it starts looks up views by id.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            setContentView(R.layout.activity_chat);
            setupToolbar();
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.isGroupChat() && this.bottomBar != null) {
            this.bottomBar.sendChatStatus(this.group.startId, false);
        }
    }

    /**
     * The home button first restores a hidden toolbar; only when the toolbar is visible does it
     * finish the chat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Toolbar toolbar = (Toolbar) findViewById(R.id.chatToolbar);
                if (toolbar.getVisibility() == View.GONE) {
                    SessionManager.getInstance().activity.appManager.userState.showToolbar(R.id.chatToolbar);
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Applies a server reply by action code. Code 48 asks for camera, audio and Wi-Fi-state
     * permissions and starts the call once they are granted. Code 51 installs the light profile,
     * header and menu, and 59 turns the JSON flags into a FlagRecord. Code 20 empties the visible
     * list and the cached copy after a clear.
     */
    @Override
    public void onPostExecute(MainActivity context, int actionCode, ServerResult result) throws JSONException {
        if (actionCode == 48) {
            if (result.success) {
                requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_WIFI_STATE}, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            SessionManager.getInstance().startMediaCall(profile, callType, false);
                        } catch (Throwable th) {
                            CrashReporter.instance.report(th, true);
                        }
                    }

                    // A denied permission leaves the call unstarted and shows nothing.
                    @Override
                    public void onDenied() {
                    }
                });
            }
        } else if (actionCode == 51) {
            if (result.success) {
                // Only the first parsed profile is used.
                User[] persons = ApiMapper.parseProfiles(result.response);
                this.profile = persons[0];
                if (this.profile != null) {
                    setupProfileHeader();
                    this.popupMenu = ProfileMenu.instance.createMenu(this, this.findViewById(R.id.chat_menu), this.profile);
                    setupMenu();
                }
            } else {
                this.showToast("profile not found");
            }
        } else if (actionCode == 59) {
            // The server fields map to FlagRecord as blockedMe to enabled, iBlocked to muted,
            // restricted to blocked and msg to note. Missing or null fields leave the record's
            // defaults.
            if (result != null && result.success) {
                JSONObject json = result.response.getJSONObject("data");
                FlagRecord relations = new FlagRecord();
                if (json.isNull("blockedMe") == false) {
                    relations.enabled = json.getBoolean("blockedMe");
                }
                if (json.isNull("iBlocked") == false) {
                    relations.muted = json.getBoolean("iBlocked");
                }
                if (json.isNull("restricted") == false) {
                    relations.blocked = json.getBoolean("restricted");
                }
                if (json.isNull("msg") == false) {
                    relations.note = json.getString("msg");
                }
                this.showRelationStatus(relations, true);
            }
            // Runs whether or not the relations call succeeded, so the menu and chat ad are still
            // set up on failure.
            this.popupMenu = ProfileMenu.instance.createMenu(this, this.findViewById(R.id.chat_menu), this.profile);
            View ad = this.findViewById(R.id.ads_chat);
            if (ad != null) ((Ads) ad).requestAd(this);
        } else if (actionCode == 20) {
            // After a successful clear, the list is refreshed with no items and the chat's entry
            // in the Reservoir disk cache is deleted when that cache is ready. The partner is also
            // removed from the local contact cache.
            if (result != null && result.success) {
                ChatPanel chatPanel = this.loader;
                chatPanel.adapter.refreshItems(null);
                ReservoirCache reservoirCache = ReservoirCache.getInstance();
                Long chatProfileId = chatPanel.profileId;
                boolean groupChat = chatPanel.activity.isGroupChat();
                // drop the cached messages of this chat
                if (reservoirCache.ensureInitialized()) {
                    try {
                        String cacheKey = reservoirCache.getChatKey(chatProfileId, groupChat);
                        if (cacheKey != null && Reservoir.contains(cacheKey)) {
                            Reservoir.delete(cacheKey);
                        }
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
                ReservoirCache.getInstance().removeContact(chatPanel.profileId, false, null);
            }
        }
    }

    /**
     * Shows the return-to-call button while a paused call screen is on the activity stack, then
     * cancels any active notification for this chat. Notifications are matched by id against
     * profileId.intValue(), so an id above the int range is compared after truncation. Listing
     * active notifications needs API 23, so on older versions no cancel broadcast is sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            TextView vcallbtn = (TextView) this.findViewById(R.id.media_call_return_call);
            if (vcallbtn != null) {
                MediaCallActivity rtc = (MediaCallActivity) ActivityStack.instance.findLatestOf(MediaCallActivity.class);
                if (rtc != null && rtc.isPaused()) {
                    vcallbtn.setVisibility(View.VISIBLE);
                    vcallbtn.setOnClickListener(new ChatVideoCallTrackListener(this));
                } else {
                    vcallbtn.setVisibility(View.GONE);
                }
            }
            if (this.profileId != null) {
                boolean profileActive = false;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null && this.profileId != null) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.M) {
                        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                        if (notifications != null && notifications.length > 0) {
                            for (StatusBarNotification notification : notifications) {
                                if (notification.getId() == this.profileId.intValue()) {
                                    profileActive = true;
                                    break;
                                }
                            }
                        }

                    }
                }

                if (profileActive) {
                    Intent intent = new Intent();
                    // The broadcast is limited to this package and includes stopped packages. The
                    // receiver gets the task cancelMessage and the profile id as text.
                    intent.setAction("com.mobile.eris.service.NotificationServiceAction");
                    intent.setPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("task", "cancelMessage");
                    intent.putExtra("profileId", String.valueOf(this.profileId));
                    sendBroadcast(intent);
                }
            }
        } catch (Exception t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Builds the request path for each action code and returns null for unknown codes. Each URL
     * starts from a server path resource followed by the id in params[0]. Code 48 adds
     * actionType=MEDIA_CALL, and code 20 adds the group flags and clearChat=true with page 0 and
     * recordCount 0.
     */
    @Override
    public String onPreExecute(MainActivity context, int actionCode, Object... params) {
        if (actionCode == 48) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_check_permission, new Object[0], sb, "?profileId=");
            return Util.appendObjectStringAndBuild(sb, params[0], "&actionType=MEDIA_CALL");
        } else if (actionCode == 51) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_profile_loadlight, new Object[0], sb, "?profileId=");
            sb.append(params[0]);
            return sb.toString();
        } else if (actionCode == 59) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_profile_load_relations, new Object[0], sb, "?profileId=");
            sb.append(params[0]);
            return sb.toString();
        } else if (actionCode == 20) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_msg_removeinbox, new Object[0], sb, "?peopleIds=");
            sb.append(params[0]);
            // For a one-to-one chat getGroupKey is null, which StringBuilder writes as the text
            // null, and groupId is empty.
            sb.append("&groupMessage=").append(this.getGroupKey()).append("&groupId=");
            // For a group, groupId is group.startId, the same id setupToolbar uses as
            // profile.userId.
            return Util.appendObjectStringAndBuild(sb, this.group == null ? "" : this.group.startId, "&clearChat=true&page=0&recordCount=0");
        } else
            return null;
    }

    /**
     * Hides the chat ad row while the keyboard is up, but only on the chat screen.
     */
    @Override
    public void onShowKeyboard(int keyboardHeight) {
        if (this.bottomBar != null && this.bottomBar.isChatScreen) {
            this.bottomBar.rootView.findViewById(R.id.chat_ads_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the toolbar into an action bar with no title or home icon, then decides the chat kind.
     * Service news opens at once with its fixed id. A group chat gets a User built from the group,
     * using title or zone as the name and limitId or sessionId as accountId. Any other chat takes
     * the partner cached under PERSON. The wallpaper is applied after the chat is set up.
     */
    public final void setupToolbar() {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.chatToolbar);
            if (toolbar != null) {
                toolbar.setTitle("");
                setSupportActionBar(toolbar);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            // Must be set before initFromIntent, which issues requests through mainActivity.
            this.mainActivity = SessionManager.getInstance().activity;

            // A missing PROFILE_ID reads as 0 through getLong.
            this.isSelfChat = getIntent().getExtras() == null ? false : ServiceNews.serviceNewsId.equals(getIntent().getExtras().getLong("PROFILE_ID"));
            if (this.isSelfChat) {//service chat
                // The panel is created before setupProfileHeader so the header and touch handling
                // have it. The feed then opens on tab 0 with no saved message id.
                loader = new ChatPanel();
                setupProfileHeader();
                loader.openChat(this, ServiceNews.serviceNewsId, null, null, 0);
            } else {
                //1.set chat owner - this chat or group chat
                this.group = getIntent().getExtras() == null ? null : (Group) getIntent().getExtras().getSerializable("GROUP");
                if (this.group != null) {//group chat, set group info as chat owner
                    this.profile = new User();
                    this.profile.userId = this.group.startId;
                    this.profile.accountId = this.group.limitId == null ? this.group.sessionId : this.group.limitId;
                    this.profile.token = this.group.title != null ? this.group.title : this.group.zone;
                } else {
                    this.profile = (User) SessionManager.getInstance().cache.get("PERSON");
                }
                initFromIntent();
            }
            ChatWallpaper.instance.applyWallpaper(this);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * For a chat with the current user, shows the menu button, hides calling and leaves only
     * wallpaper, clear chat and add or remove contact visible. It first creates the popup if no
     * reply has built it yet.
     */
    public final void setupMenu() {
        if (this.profile != null && this.profile.isCurrentUser()) {
            this.findViewById(R.id.chat_menu).setVisibility(View.VISIBLE);
            ((View) this.findViewById(R.id.chat_video_call_icon).getParent()).setVisibility(View.GONE);
            if (this.popupMenu == null) {
                this.popupMenu = ProfileMenu.instance.createMenu(ChatActivity.this, this.findViewById(R.id.chat_menu), this.profile);
            }
            for (int k = 0; k < this.popupMenu.getMenu().size(); k++) {
                this.popupMenu.getMenu().getItem(k).setVisible(false);
            }
            this.popupMenu.getMenu().findItem(R.id.action_wallpaper).setVisible(true);
            this.popupMenu.getMenu().findItem(R.id.action_clear_chat).setVisible(true);
            this.popupMenu.getMenu().findItem(R.id.action_contact_menu_addremove_member).setVisible(true);//allow to add contact as member
        }
    }

    /**
     * For a group, shows the menu with only wallpaper visible, plus clear chat for the owner. It
     * leaves the items untouched while the popup has not been created.
     */
    public final void setupGroupMenu() {
        if (this.isGroupChat()) {
            this.findViewById(R.id.chat_menu).setVisibility(View.VISIBLE);
            ((View) this.findViewById(R.id.chat_video_call_icon).getParent()).setVisibility(View.GONE);
            if (this.popupMenu != null) {
                for (int k = 0; k < this.popupMenu.getMenu().size(); k++) {
                    this.popupMenu.getMenu().getItem(k).setVisible(false);
                }
                this.popupMenu.getMenu().findItem(R.id.action_wallpaper).setVisible(true);
                if (this.isGroupOwner()) {
                    this.popupMenu.getMenu().findItem(R.id.action_clear_chat).setVisible(true);
                }
            }
        }
    }

    /**
     * Value sent as groupMessage in the clear-chat request: group_owner, group_member, or null for
     * a one-to-one chat.
     */
    public String getGroupKey() {
        return isGroupChat() ? this.isGroupOwner() ? "group_owner" : "group_member" : null;
    }

    public boolean isGroupChat() {
        return this.group != null;
    }

    /**
     * True once showRelationStatus has hidden the input: the partner was deleted or suspended, or
     * blocked the current user.
     */
    public boolean isBlocked() {
        // A missing frame counts as not blocked.
        View bottomFrame = this.findViewById(R.id.chat_bottom_frame);
        return bottomFrame != null && bottomFrame.getVisibility() == View.GONE;
    }

    /**
     * Restores the ad row hidden by onShowKeyboard.
     */
    @Override
    public void onHideKeyboard() {
        if (this.bottomBar != null) {
            this.bottomBar.showAdsLayout();
        }
    }
}
