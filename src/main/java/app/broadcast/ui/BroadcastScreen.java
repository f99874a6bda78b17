/*
 * Drives one live broadcast screen. The constructor looks up the activity's views, builds the
 * helper controllers and wires the listeners; after that, room events are turned into chat lines,
 * member avatars, status lines, counters and dialogs. Incoming notices (block, kick, suspend,
 * unblock, favourite, member removal) arrive as "|"-separated or tagged text and are rewritten in
 * place into ChatItem lines. Those lines are pushed onto pendingMessages for a QueueDrainer thread
 * started on demand, while lines sent by the user go straight into chatAdapter. The info layout
 * holds one panel at a time, and the tag of its content decides whether the bottom bars hide. Host
 * mode (broadcastType 1) gets the toolbar options and the block dialog, a viewer gets
 * bindViewerControls, and releaseAll ends the background loops by clearing their flags.
 */
package app.broadcast.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.broadcast.gifts.GiftPanel;
import app.chat.photo.ChatInputController;
import app.chat.photo.EmoticonPanel;
import app.facemask.drawing.FaceFilterManager;
import app.image.LayoutUtils;
import app.media.CallMediaRecorder;
import app.media.MediaDownloader;
import app.media.MediaMessageView;
import app.model.Attachment;
import app.model.ChatItem;
import app.model.Session;
import app.model.Stats;
import app.model.StatsRecord;
import app.model.User;
import app.account.ui.AbuseReportDialog;
import app.account.ui.DiamondDialog;
import app.account.ui.ProfileMenu;
import app.notification.AppPromptDialogs;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.broadcast.BroadcasterService;
import com.mobile.eris.custom.ImageViewObserver;
import com.mobile.eris.custom.PeriscopeLayout;

import net.midezo.yasea.SrsCameraView;
import net.midezo.yasea.SrsPublisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * Helpers built in the constructor and the many listeners created here are handed this instance,
 * so its public fields are shared with them.
 */
public class BroadcastScreen {
    /**
     * The broadcast session: roomId addresses most dispatched events, maxCount, minCount and count
     * feed the counters, and owner is the host's profile. endTime is compared with user ids, and
     * handleKickNotice takes owner.token for a match.
     */
    public Session currentUser;
    public LiveVideoBroadcastActivity activity;
    public MainActivity mainActivity;
    public NextMatchController viewerTracker;
    public BroadcastEffects commandHandler;
    public BroadcastController memberList;
    public GridView chatList;
    public AdAwareBaseAdapter chatAdapter;
    public BroadcastEventHandler apiClient;
    public DiamondDialog chatListener;
    /**
     * When set, scrollToLast ignores every call made within 3000 ms of this time.
     */
    public Long lastScrollTime;
    public Thread progressThread;
    /**
     * Loop flag of progressThread; clearing it (releaseAll does) ends the loop at its next 30 ms
     * step.
     */
    public boolean progressRunning = false;
    public int counter;
    /**
     * Holds 405 once this viewer has sent a camera request; while it does, the camera button asks
     * to cancel instead of sending again.
     */
    public int displayCount = 0;
    /**
     * Copied into the deleted slot of each message this user sends, the same slot
     * buildMessageFromTags fills from <bmfav>.
     */
    public boolean favoriteEnabled = false;
    /**
     * Set each time showInfoView slides a panel in; canShowNotification measures from it.
     */
    public Long lastShownTime = null;
    /**
     * Camera join requests, one ChatItem per requester; the count badge and the "J" people list
     * are built from it, and removal goes by userId.
     */
    public List<ChatItem> camRequests = new ArrayList<ChatItem>();
    /**
     * Private call requests; updateParticipant moves an accepted one into participants.
     */
    public List<ChatItem> privateRequests = new ArrayList<ChatItem>();
    /**
     * Members already taking part; updateMembersBar leaves their avatars out of the strip.
     */
    public List<ChatItem> participants = new ArrayList<ChatItem>();
    /**
     * Sent along as the body of each outgoing chat message.
     */
    public String pendingSource;
    public boolean requestPending;
    public boolean isExpanded;
    /**
     * Lines waiting for the drainer thread; enqueueMessage pushes, releaseAll clears.
     */
    public Stack<ChatItem> pendingMessages = new Stack<ChatItem>();
    public Thread workerThread;
    /**
     * Checked and set under this object's lock in enqueueMessage, so at most one drainer is
     * started while the flag stays set; releaseAll clears it.
     */
    public boolean workerRunning;
    /**
     * Avatar strip of recent speakers, looked up on the first updateMembersBar call. Its tag is
     * "unavailable" when there was no room; otherwise tags under two view ids hold the avatar size
     * and margin in pixels.
     */
    public LinearLayout membersLayout = null;

    // Subtracts the cost from the current user's stats total when the current user is the sender, never below zero.
    public static void decrementBalance(Long ownerUserId, Integer cost) {
        // cache.userId must not be null. Example: a total of 50 and a cost of 80 give -30, which
        // is clamped to 0; a null cost or missing stats leave the total untouched.
        if (AppState.instance.cache.userId.equals(ownerUserId) && cost != null && AppState.instance.cache.stats != null
                && AppState.instance.cache.stats.total != null) {
            Stats stats = AppState.instance.cache.stats;
            stats.total -= cost;
            if (stats.total < 0) {
                stats.total = 0;
            }
        }
    }

    /**
     * Shows the full-screen waiting layout with the host's picture and a looping progress bar;
     * without a session it does nothing.
     */
    public void showBroadcastProgress() {
        try {
            if (this.currentUser != null) {
                RelativeLayout progressLayout = this.activity.findViewById(R.id.broadcast_inprogress_layout);
                progressLayout.setVisibility(View.VISIBLE);
                // Consumes clicks so they do not reach the views underneath.
                progressLayout.setOnClickListener(new NoOpClickListener(this));
                final ImageView profilePhoto = this.activity.findViewById(R.id.broadcast_progress_profile_photo);
                ImageViewObserver backgroundPhoto = this.activity.findViewById(R.id.broadcast_progress_background_photo);
                // The background view reports each new bitmap; a non-null one is also cut to a
                // circle and shown as the profile photo, so one download fills both views.
                backgroundPhoto.setImageChangeListener(new ImageViewObserver.ImageChangeListener() {
                    public void onImageChanged(Bitmap bitmap) {
                        if (bitmap != null) {
                            try {
                                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(BroadcastScreen.this.mainActivity.getApplicationContext().getResources(), bitmap);
                                drawable.setCircular(true);
                                profilePhoto.setImageDrawable(drawable);
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }

                    }
                });
                // Starts that download; the listener above fires when the bitmap arrives.
                this.mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(this.currentUser.owner, "mobileApp=true", backgroundPhoto, "loadAsBitmap");
                final ProgressBar progressBar = this.activity.findViewById(R.id.broadcast_progressbar);
                // Must be set before the thread starts, or its loop would exit at once.
                this.progressRunning = true;
                this.progressThread = new Thread(new Runnable() {
                    public void run() {
                        // Cycles the progress bar from zero to its maximum until stopped.
                        int progress = 0;

                        while (BroadcastScreen.this.progressRunning) {
                            int next = progress + 1;
                            try {
                                progressBar.setProgress(progress);
                                Thread.sleep(30L);
                                // next is reset only after it passes getMax(), so the maximum
                                // itself is shown. With a maximum of 100, values 0 to 100 appear
                                // 30 ms apart, 101 wraps to 0, and one sweep takes about 3 s.
                                if (next > progressBar.getMax()) {
                                    next = 0;
                                }
                            } catch (Exception e) {
                                // A failed step is reported and the loop carries on with the next
                                // value.
                                CrashReporter.instance.report(e, false);
                            }

                            progress = next;
                        }

                    }
                });
                this.progressThread.start();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Drops every entry whose userId equals the given id, so duplicates all go; each entry needs a
     * non-null userId. With hideWhenEmpty, a list left empty (or already empty) also slides the
     * info panel away.
     */
    public void removeRequestsFrom(List<ChatItem> requests, Long userId, boolean hideWhenEmpty) {
        if (requests != null) {
            Iterator iterator = requests.iterator();

            while (iterator.hasNext()) {
                if (((ChatItem) iterator.next()).userId.equals(userId)) {
                    iterator.remove();
                }
            }

            if (requests.size() == 0 && hideWhenEmpty) {
                this.hideInfoLayout(true);
            }
        }

    }

    /**
     * Does nothing unless the activity is alive and the status line is showing; the fade that
     * showStatusCode keeps in the text's tag is cancelled along with the hide.
     */
    public final void hideStatusView(View statusLayout, TextView statusText) {
        try {
            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed() && statusLayout != null && statusLayout.getVisibility() == View.VISIBLE && statusText != null) {
                statusLayout.setVisibility(View.GONE);
                if (statusText.getTag() != null && statusText.getTag() instanceof Animation) {
                    ((Animation) statusText.getTag()).cancel();
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Fills the love, viewer and diamond counters from the session's maxCount, minCount and count.
     */
    public void updateCounters() {
        ((TextView) this.activity.findViewById(R.id.broadcast_love_count)).setText(StringUtils.formatCount(this.currentUser.maxCount));
        ((TextView) this.activity.findViewById(R.id.broadcast_viewer_count)).setText(StringUtils.formatCount(this.currentUser.minCount));
        ((TextView) this.activity.findViewById(R.id.broadcast_diamont_count)).setText(StringUtils.formatCount(this.currentUser.count));
        // On the user's own room the diamond count is also kept as the cached stats rating,
        // creating the record when it is absent.
        if (AppState.instance.cache.userId.equals(this.currentUser.roomId)) {
            User cache = AppState.instance.cache;
            if (cache.statsRecord == null) {
                cache.statsRecord = new StatsRecord();
            }

            cache.statsRecord.rating = this.currentUser.count;
        }

    }

    /**
     * Throttled by lastScrollTime. Example with 40 rows: lastIndex is 39; if row 36 is the last
     * visible (3 behind) and jump is false it scrolls smoothly, but if row 20 is the last visible
     * (19 behind) or jump is true it jumps, re-setting the adapter first when resetAdapter is set.
     */
    public void scrollToLast(boolean jump, boolean resetAdapter) {
        try {
            if (this.lastScrollTime == null || DateUtils.currentTimeMillis() - this.lastScrollTime > 3000L) {
                int lastIndex = this.chatAdapter.getCount() - 1;
                // An empty adapter gives -1 and nothing scrolls.
                if (lastIndex >= 0) {
                    if (!jump && lastIndex - this.chatList.getLastVisiblePosition() <= 5) {
                        this.chatList.smoothScrollToPosition(lastIndex);
                    } else {
                        if (resetAdapter) {
                            this.chatList.setAdapter(this.chatAdapter);
                        }

                        this.chatList.setSelection(lastIndex);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Sends one chat line and shows it locally. It returns the built message whenever the text
     * passes the link filter, even if dispatching failed and the line was not shown, and null for
     * empty or refused text.
     */
    public ChatItem sendChatMessage(String text, boolean force) {
        if (!StringUtils.isEmpty(text)) {
            String lowerText = text.toLowerCase(Locale.ENGLISH);
            String baseUrl = AppUtils.getServerBaseUrl();
            boolean allowed;
            // Sticker links of this server skip the link filter entirely; replaceStickerTags turns
            // them into images.
            if (lowerText.contains(baseUrl + "/img/stickers/")) {
                allowed = true;
            } else {
                allowed = !lowerText.contains("https://") && !lowerText.contains("http://") && !lowerText.contains("www.") && !lowerText.contains("www.") && !lowerText.contains("ftp://");

                // The pattern has to match the whole lowercased text, so a message that is only a
                // host name such as "abc.de" or "abc.de/x" is refused, while plain words with no
                // dotted part pass.
                if (allowed && Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$").matcher(lowerText).find()) {
                    allowed = false;
                }

                if (!allowed) {
                    this.activity.showToast("You can not send links!");
                }
            }

            if (allowed) {
                ChatItem message = new ChatItem();
                // The send time in milliseconds serves as the local id; updateMessageInAdapter
                // finds the line again by it.
                message.itemId = DateUtils.currentTimeMillis();
                User cache = AppState.instance.cache;
                // The sender fields take the slots buildMessageFromTags fills from incoming tags:
                // age in url, city in title, country in subtitle, and the cached account and
                // profile ids in replyId and threadId, which updateMembersBar puts into the avatar
                // URL.
                message.userId = cache.userId;
                message.avatar = cache.sex;
                message.name = cache.token;
                Integer age = cache.age;
                if (age != null) {
                    message.url = String.valueOf(age);
                }

                cache = AppState.instance.cache;
                message.subtitle = cache.countryCode;
                message.title = cache.city;
                message.text = text.trim();
                cache = AppState.instance.cache;
                message.replyId = cache.accountId;
                message.threadId = cache.profileId;
                message.body = this.pendingSource;
                message.deleted = this.favoriteEnabled;
                // With force the line is shown without sending. Otherwise event 403 goes to the
                // room and the line is shown only when dispatchEvent reports success; shown lines
                // go straight into the adapter, not through the queue.
                if (force || this.apiClient.dispatchEvent(this.currentUser.roomId, text, 403)) {
                    this.enqueueMessage(message, false, true);
                }

                return message;
            }
        }

        return null;
    }

    /**
     * A null target means the activity on top. Only a live broadcast activity opens the dialog
     * now; any other keeps the text as "message|type", e.g. "Blocked|3", in pendingAction instead.
     */
    public final void showSystemMessage(BaseActivity target, String message, int type) {
        if (target == null) {
            target = ActivityStack.instance.getCurrentActivity();
        }

        if (target instanceof LiveVideoBroadcastActivity) {
            AppPromptDialogs.instance.showActionInfoDialog(target, message, type);
        } else {
            AppPromptDialogs.instance.pendingAction = message + "|" + type;
        }

    }

    /**
     * result is the server's viewer list; empty text, or a list that builds no view, gives the
     * emptyRes snackbar instead of the panel.
     */
    public final void showSearchResults(String result, int titleRes, int emptyRes) {
        try {
            if (!StringUtils.isEmpty(result)) {
                List<ChatItem> viewers = ViewersGridBuilder.instance.parseViewers(result);
                View view = ViewersGridBuilder.instance.buildViewersView(this.activity, viewers, this, StringUtils.getString(titleRes));
                if (view != null) {
                    // The "peopleList" tag makes showInfoView hide the bottom bars while the list
                    // is up.
                    view.setTag("peopleList");
                    this.showInfoView(view, R.color.black_transparent_level4, 16);
                } else {
                    this.activity.showSnackBar(emptyRes);
                }
            } else {
                this.activity.showSnackBar(emptyRes);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Keeps a strip of at most eight recent speakers' avatars, newest first. The first call
     * measures the room left between the profile block and the top-right buttons.
     */
    public final void updateMembersBar(final ChatItem item) {
        try {
            if (this.membersLayout == null) {
                LinearLayout topRightLayout = this.activity.findViewById(R.id.broadcast_topright_layout);
                LinearLayout profileLayout = this.activity.findViewById(R.id.broadcast_profile_layout);
                HorizontalScrollView membersScroll = this.activity.findViewById(R.id.broadcast_chat_members_scroll);
                this.membersLayout = this.activity.findViewById(R.id.broadcast_chat_members);
                
				LayoutTransition transition = new LayoutTransition();
				// Added avatars animate in, but removing the oldest or moving one to the front
				// happens at once.
				transition.disableTransitionType(LayoutTransition.DISAPPEARING);
				membersLayout.setLayoutTransition(transition);

                int[] profileLoc = new int[2];
                int[] rightLoc = new int[2];
                profileLayout.getLocationOnScreen(profileLoc);
                topRightLayout.getLocationOnScreen(rightLoc);
                // Free width in pixels: with the profile block ending at 300 and the right-hand
                // block starting at 700, 400 px are free, enough for one 30 dp avatar plus its 4
                // dp margin (68 px at density 2). The views must already be laid out for these
                // positions to be real.
                int freeWidth = rightLoc[0] - (profileLoc[0] + profileLayout.getMeasuredWidth());
                int avatarSize = LayoutUtils.dpToPx(this.activity, 30);
                int avatarMargin = LayoutUtils.dpToPx(this.activity, 4);
                if (freeWidth > avatarSize + avatarMargin) {
                    this.membersLayout.setTag(R.id.broadcast_chat_members_scroll, avatarSize);
                    this.membersLayout.setTag(R.id.broadcast_chat_members, avatarMargin);
                    membersScroll.getLayoutParams().width = freeWidth;
                    membersScroll.setLayoutParams(membersScroll.getLayoutParams());
                } else {
                    // Without room for one avatar the strip stays unusable for this screen's life,
                    // because the measuring branch runs only while membersLayout is null.
                    this.membersLayout.setTag("unavailable");
                }
            }

            if (!"unavailable".equals(this.membersLayout.getTag())) {
                // Lines from the session's endTime id, from listed members and from current
                // participants never get an avatar.
                if (this.currentUser.endTime.equals(item.userId)) {
                    return;
                }

                if (this.currentUser.hasMember(item.userId)) {
                    return;
                }

                if (this.participants != null && this.participants.size() > 0) {
                    Iterator iterator = this.participants.iterator();

                    while (iterator.hasNext()) {
                        if (item.userId.equals(((ChatItem) iterator.next()).userId)) {
                            return;
                        }
                    }
                }

                // A speaker already in the strip moves to the front instead of being added twice.
                View existing = this.findMemberView(item.userId);
                if (existing != null) {
                    if (!existing.equals(this.membersLayout.getChildAt(0))) {
                        this.membersLayout.removeView(existing);
                        this.membersLayout.addView(existing, 0);
                    }
                } else {
                    // Size and margin come from the tags stored on the first call.
                    int avatarSize = (Integer) this.membersLayout.getTag(R.id.broadcast_chat_members_scroll);
                    int avatarMargin = (Integer) this.membersLayout.getTag(R.id.broadcast_chat_members);
                    ImageView avatarView = new ImageView(this.activity);
                    RelativeLayout avatarContainer = new RelativeLayout(this.activity);
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                    containerParams.rightMargin = avatarMargin;
                    avatarContainer.setLayoutParams(containerParams);
                    // The item tag is what findMemberView matches against.
                    avatarContainer.setTag(item);
                    avatarContainer.addView(avatarView);
                    this.membersLayout.addView(avatarContainer, 0);
                    avatarView.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
                    // Small circular avatar: photo id, avatar id, user id and sex go into the
                    // query, taken from replyId, threadId, userId and avatar.
                    String imageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId + "&avatarId=" + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar + "&smallImage=true&circle=true";
                    this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, avatarView, "circle");
                    avatarContainer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            BroadcastScreen.this.openProfile(item);
                        }
                    });
                }

                // Each call adds at most one view, so dropping the last child when there are nine
                // keeps the strip at eight and discards the least recent speaker.
                if (this.membersLayout.getChildCount() > 8) {
                    LinearLayout members = this.membersLayout;
                    members.removeViewAt(members.getChildCount() - 1);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Queued lines are pushed for the drainer thread; direct lines are added to the adapter and
     * the list refreshed on the spot, and are dropped when there is no adapter. showMember also
     * puts the sender in the avatar strip.
     */
    public void enqueueMessage(ChatItem message, boolean queued, boolean showMember) {
        try {
            if (queued) {
                this.pendingMessages.push(message);
                // The check and the set of workerRunning happen under one lock, so two callers
                // cannot both start a drainer; a new one starts only after the flag has been
                // cleared.
                synchronized (this) {
                    if (!this.workerRunning) {
                        this.workerRunning = true;
                        this.workerThread = new Thread(new QueueDrainer(this));
                        this.workerThread.start();
                    }
                }
            } else if (this.chatAdapter != null) {
                this.chatAdapter.addItems(new Object[]{message}, true);
                this.refreshChatList();
            }

            if (showMember) {
                this.updateMembersBar(message);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Builds the "J" grid of camRequests; a null view gives the nobody-asked snackbar instead.
     */
    public void showJoinList() {
        try {
            final View view = BroadcastPeopleGridView.instance.createView(this.activity, this.camRequests, this, "J");
            if (view != null) {
                view.setTag("peopleList");
                this.showInfoView(view, R.color.black_transparent_level4, 16);
            } else {
                this.activity.showSnackBar(R.string.broadcast_join_nobody);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Same as showJoinList for privateRequests, passing "P" instead of "J".
     */
    public void showPrivateList() {
        try {
            final View view = BroadcastPeopleGridView.instance.createView(this.activity, this.privateRequests, this, "P");
            if (view != null) {
                view.setTag("peopleList");
                this.showInfoView(view, R.color.black_transparent_level4, 16);
            } else {
                this.activity.showSnackBar(R.string.broadcast_private_nobody);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Event 408 goes to the requester's own id, not the room, with the request's pinned value as
     * payload, and it is sent even when the list is left alone. The badge is refreshed either way.
     */
    public void removeCamRequest(ChatItem request, boolean removeFromList, boolean hideWhenEmpty) {
        this.apiClient.dispatchEvent(request.userId, String.valueOf(request.pinned), 408);
        if (removeFromList) {
            this.removeRequestsFrom(this.camRequests, request.userId, hideWhenEmpty);
        }

        this.updateCamRequestCount();
    }

    /**
     * Reads a gift out of "prefix|gift" or "prefix|cost@gift". Example "G|25@rose": cost 25, gift
     * "rose", and 25 comes off the cached total when the item's sender is this user. "G|ab@rose"
     * keeps "rose" with a null cost, so the balance is unchanged. There must be text after the
     * first "|"; a command without "|" returns null and shows nothing.
     */
    public String handleTextCommand(ChatItem item, String command) {
        Integer cost = null;
        if (command != null && command.contains("|")) {
            String[] parts = command.split("\\|");
            String giftName = parts[1];
            if (giftName.contains("@")) {
                String costText = giftName.substring(0, giftName.indexOf("@"));
                if (StringUtils.isNumeric(costText)) {
                    cost = Integer.parseInt(costText);
                }

                giftName = giftName.substring(giftName.indexOf("@") + 1);
                decrementBalance(item.userId, cost);
            }

            // The gift is shown through BroadcastEffects with the name and cost found, cost null
            // when none was given.
            this.commandHandler.showGift(item, giftName, cost);
            return giftName;
        } else {
            return null;
        }
    }

    /**
     * Turns an incoming line and its tag string into a ChatItem, using the same slots
     * sendChatMessage fills for outgoing lines.
     */
    public ChatItem buildMessageFromTags(String tags, Long userId, String avatar, String name, String text) {
        ChatItem message = new ChatItem();
        message.userId = userId;
        message.avatar = avatar;
        message.name = name;
        if (text != null) {
            message.text = text.trim();
        }

        String photoId = LayoutUtils.extractBetweenMarkers(tags, "<pid>");
        // a member without a photo or avatar sends "null" in these tags
        if (StringUtils.isNumeric(photoId)) {
            message.replyId = Long.parseLong(photoId);
        }

        String avatarId = LayoutUtils.extractBetweenMarkers(tags, "<aid>");
        if (StringUtils.isNumeric(avatarId)) {
            message.threadId = Long.parseLong(avatarId);
        }

        message.body = LayoutUtils.extractBetweenMarkers(tags, "<bgf>");
        message.url = LayoutUtils.extractBetweenMarkers(tags, "<bage>");
        message.title = LayoutUtils.extractBetweenMarkers(tags, "<bcity>");
        message.subtitle = LayoutUtils.extractBetweenMarkers(tags, "<bccode>");
        String favorite = LayoutUtils.extractBetweenMarkers(tags, "<bmfav>");
        // Only the exact text "true" marks the sender as favourite, stored in deleted.
        if (!StringUtils.isEmpty(favorite) && "true".equals(favorite)) {
            message.deleted = true;
        }

        return message;
    }

    /**
     * Linear search over the strip's children, each tagged with its ChatItem by updateMembersBar;
     * returns null when the strip was never built, the id is null or no child matches.
     */
    public final View findMemberView(Long userId) {
        if (this.membersLayout != null && userId != null) {
            int index;
            for (index = 0; index < this.membersLayout.getChildCount(); ++index) {
                if (userId.equals(((ChatItem) this.membersLayout.getChildAt(index).getTag()).userId)) {
                    break;
                }
            }

            if (index < this.membersLayout.getChildCount()) {
                return this.membersLayout.getChildAt(index);
            }
        }

        return null;
    }

    /**
     * data is "userId|photoId|name[|avatarId]". Example "42||Ann|7": photo id null, avatar id 7.
     * The first three fields are required.
     */
    public void handleRemoveMember(Long timestamp, String senderName, String data) {
        String[] parts = data.split("\\|");
        Long removedUserId = Long.parseLong(parts[0]);
        Long removedPid = StringUtils.isEmpty(parts[1]) ? null : Long.parseLong(parts[1]);
        String removedName = parts[2];
        Long removedAid = null;
        if (parts.length > 3 && !StringUtils.isEmpty(parts[3])) {
            removedAid = Long.parseLong(parts[3]);
        }
        // The removed user leaves the broadcast screen and gets the notice as a dialog; for
        // everyone else the removal becomes an archived chat line stamped with the given
        // timestamp.
        if (AppState.instance.cache.userId.equals(removedUserId)) {
            activity.finish();
            showSystemMessage(mainActivity, StringUtils.getString(R.string.broadcast_group_member_remove_selfmsg, senderName), 3);
        } else {
            ChatItem memberItem = new ChatItem();
            memberItem.userId = removedUserId;
            memberItem.replyId = removedPid;
            memberItem.threadId = removedAid;
            memberItem.name = removedName;
            memberItem.text = StringUtils.getString(R.string.broadcast_group_member_remove_publicmsg, removedName);
            memberItem.archived = true;
            memberItem.timestamp = timestamp;
            enqueueMessage(memberItem, true, false);
        }
    }

    /**
     * Before hiding, a tagged panel's effect on the bottom bars is undone by forcing them visible.
     */
    public void hideInfoLayout(boolean animated) {
        final RelativeLayout infoLayout = activity.findViewById(R.id.broadcast_info_layout);
        if (infoLayout.getChildCount() > 0) {
            View child = infoLayout.getChildAt(0);
            if (child != null && child.getTag() != null) {
                setBottomLayoutVisible((String) child.getTag(), true);
            }
        }

        if (infoLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                // Slides the panel down by its own height over 300 ms; ClearAnimationListener is
                // attached to the slide and RemoveViewTask is posted 100 ms later.
                TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, infoLayout.getHeight());
                animation.setDuration(300L);
                animation.setFillAfter(true);
                animation.setAnimationListener(new ClearAnimationListener(this, infoLayout));
                infoLayout.startAnimation(animation);
                (new Handler()).postDelayed(new RemoveViewTask(this, animation, infoLayout), 100L);
            } else {
                // Without animation the views are dropped, the layout hidden and its tag cleared
                // at once.
                infoLayout.removeAllViews();
                infoLayout.setVisibility(View.GONE);
                infoLayout.clearAnimation();
                infoLayout.setTag((Object) null);
            }
        }

    }

    // Handles admin suspend notices.
    public void handleSuspendNotice(ChatItem item) {
        try {
            if (!StringUtils.isEmpty(item.text) && item.text.contains("|")) {
                // text is "userId|name", e.g. "42|Ann". The item is rewritten in place into an
                // archived rank 4 line about that user, whose timestamp holds the settings'
                // profileInfo.userId rather than a time.
                String[] parts = item.text.split("\\|");
                if (!StringUtils.isEmpty(parts[0])) {
                    BaseActivity current = ActivityStack.instance.getCurrentActivity();
                    Long suspendedUserId = Long.parseLong(parts[0]);
                    String suspendedName = parts[1];
                    String message = StringUtils.getString(R.string.broadcast_admin_suspend_msg, suspendedName);
                    item.name = suspendedName;
                    item.userId = suspendedUserId;
                    item.text = message;
                    item.rank = 4;
                    item.archived = true;
                    item.timestamp = AppState.instance.settings.profileInfo.userId;
                    this.enqueueMessage(item, true, false);
                    // The suspended user sees the dialog on the session's main activity; everyone
                    // else sees it on whatever activity is on top.
                    if (AppState.instance.cache.userId.equals(suspendedUserId)) {
                        SessionManager sessionManager = SessionManager.getInstance();
                        this.showSystemMessage(sessionManager.activity, message, 4);
                    } else {
                        this.showSystemMessage(current, message, 4);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    // Handles block notices; a blocked current user leaves the broadcast and the room's block time is remembered.
    public void handleBlockNotice(ChatItem item) {
        try {
            if (!StringUtils.isEmpty(item.text) && item.text.contains("|")) {
                // text is "userId|name[|seconds]", and seconds become whole minutes: "42|Ann|600"
                // gives 10, while "42|Ann|30" and "42|Ann|0" both give 0 and use the stream-only
                // wording. No third field means a plain block.
                String[] parts = item.text.split("\\|");
                Long blockedUserId = Long.parseLong(parts[0]);
                String blockedName = parts[1];
                Integer blockMinutes = null;
                if (parts.length > 2) {
                    blockMinutes = Integer.parseInt(parts[2]) / 60;
                }

                // The blocked user leaves the screen, and the room is recorded in
                // BroadcastListFragment.userIdMap with the block time; handleUnblockNotice removes
                // that entry again.
                if (AppState.instance.cache.userId.equals(blockedUserId)) {
                    this.activity.finish();
                    if (blockMinutes == null) {
                        this.showSystemMessage(this.mainActivity, StringUtils.getString(R.string.broadcast_blocked_selfmsg, item.name), 3);
                    } else if (blockMinutes <= 0) {
                        this.showSystemMessage(this.mainActivity, StringUtils.getString(R.string.broadcast_stream_blocked_selfmsg, item.name), 2);
                    } else {
                        this.showSystemMessage(this.mainActivity, StringUtils.getString(R.string.broadcast_timed_blocked_selfmsg, item.name, String.valueOf(blockMinutes)), 2);
                    }

                    Long roomId = this.currentUser.roomId;
                    if (roomId != null) {
                        BroadcastListFragment.userIdMap.put(roomId, DateUtils.currentTimeMillis());
                    }
                } else {
                    // Bystanders get rank 3 for a plain block and rank 2 for a timed or
                    // stream-only one.
                    int level;
                    if (blockMinutes == null) {
                        level = 3;
                    } else {
                        level = 2;
                    }

                    item.rank = level;
                    item.replyId = null;
                    item.threadId = null;
                    item.archived = true;
                    // The sender's id must be saved into timestamp before userId is overwritten
                    // with the blocked user's id.
                    item.timestamp = item.userId;
                    item.userId = blockedUserId;
                    item.seen = true;
                    item.name = blockedName;
                    if (blockMinutes == null) {
                        item.text = StringUtils.getString(R.string.broadcast_blocked_publicmsg, blockedName);
                    } else if (blockMinutes <= 0) {
                        item.text = StringUtils.getString(R.string.broadcast_stream_blocked_publicmsg, blockedName);
                    } else {
                        item.text = StringUtils.getString(R.string.broadcast_timed_blocked_publicmsg, blockedName, String.valueOf(blockMinutes));
                    }

                    this.enqueueMessage(item, true, false);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public void handleFavoriteNotice(ChatItem item) {
        try {
            if (!StringUtils.isEmpty(item.text) && item.text.contains("|")) {
                // text needs at least three "|" fields. The first is only checked to be a number
                // (a bad one ends in the catch with no line), and the third, HTML-escaped, is
                // shown in pink bold.
                String[] parts = item.text.split("\\|");
                if (!StringUtils.isEmpty(parts[0])) {
                    Long.parseLong(parts[0]);
                    String toName = "<font color='#fe4e89'><b>" + TextUtils.htmlEncode(parts[2]) + "</b></font>";
                    item.starred = true;
                    item.kind = "F";
                    item.text = StringUtils.getString(R.string.broadcast_favorited_msg, toName);
                    enqueueMessage(item, true, false);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

	// Handles kick notices; an admin kick that is not a bad-word kick is shown as a suspension.
    public void handleKickNotice(ChatItem chatItem) {
        try {
            if (!StringUtils.isEmpty(chatItem.text) && chatItem.text.contains("|")) {
                // text is "userId|name[|extra]"; extra is either "badword" or a ready message
                // text.
                String[] arrayString = chatItem.text.split("\\|");
                if (!StringUtils.isEmpty(arrayString[0])) {
					Long longUserId = Long.parseLong(arrayString[0]);
					String strUserName = arrayString[1];
					String strExtra = null;
					if (arrayString.length > 2) {
						strExtra = arrayString[2];
					}
					// A kick counts as an admin kick when its sender is the settings'
					// profileInfo.userId.
					boolean isAdminKick = chatItem.userId.equals(AppState.instance.settings.profileInfo.userId);
					
					// For the kicked user, all three cases finish the screen: a given extra is
					// shown (badword replaced by the stock text) as type 1; an admin kick without
					// extra sends the user's status first and shows type 4; any other kick names
					// the kicker in a type 1 dialog.
					if (AppState.instance.cache.userId.equals(longUserId)) {
                        if (!StringUtils.isEmpty(strExtra)) {
                            this.activity.finish();
                            MainActivity mainActivity = this.mainActivity;
                            if ("badword".equals(strExtra)) {
                                strExtra = StringUtils.getString(R.string.broadcast_kick_out_badword_selfmsg, "Admin");
                            }

                            this.showSystemMessage(mainActivity, strExtra, 1);
                        } else if (isAdminKick) {
                            this.apiClient.sendUserStatus(longUserId, AppState.instance.cache.token);
                            this.activity.finish();
                            this.showSystemMessage(this.mainActivity, StringUtils.getString(R.string.broadcast_kick_out_selfmsg, "Admin"), 4);
                        } else {
                            this.activity.finish();
                            this.showSystemMessage(this.mainActivity, StringUtils.getString(R.string.broadcast_kick_out_selfmsg, chatItem.name), 1);
                        }
                    } else {
                        chatItem.replyId = null;
                        chatItem.threadId = null;
                        chatItem.archived = true;
                        // As in handleBlockNotice, the kicker's id moves into timestamp before
                        // userId is replaced.
                        chatItem.timestamp = chatItem.userId;
                        chatItem.userId = longUserId;
                        chatItem.name = strUserName;
						
						// For a suspension the shown name is looked up again: the host's name when
						// the kicked id is the session's endTime, otherwise the name of a joined
						// slot's owner, and the name from the notice when neither matches.
						boolean hideMessage = isAdminKick && !"badword".equals(strExtra);
                        if (hideMessage) {
							if (longUserId != null && longUserId.equals(this.currentUser.endTime)) {
								if (this.currentUser != null && this.currentUser.owner != null) {
									strUserName = this.currentUser.owner.token;
								}
							} else if (this.memberList != null && memberList.slots != null) {
                                for(PlayerState playerState : memberList.slots) {
                                    if (playerState != null && playerState.data != null && playerState.data.owner != null && longUserId.equals(playerState.data.owner.userId)) {
                                        strUserName = playerState.data.owner.token;
                                        break;
                                    }
                                }
                            }
                            chatItem.text = StringUtils.getString(R.string.broadcast_admin_suspend_msg, strUserName);
                            // Suspension lines get the profileInfo id as timestamp and rank 4, as
                            // in handleSuspendNotice, and bystanders also get the dialog.
                            chatItem.timestamp = AppState.instance.settings.profileInfo.userId;
                            chatItem.rank = 4;
                            this.showSystemMessage(this.mainActivity, chatItem.text, 4);
                        } else {
                            // Ordinary kicks are rank 1; an extra other than "badword" is used as
                            // the public text unchanged.
                            chatItem.rank = 1;
                            if (!StringUtils.isEmpty(strExtra)) {
                                if ("badword".equals(strExtra)) {
                                    strExtra = StringUtils.getString(R.string.broadcast_kick_out_badword_publicmsg, strUserName);
                                }
                            } else {
                                strExtra = StringUtils.getString(R.string.broadcast_kick_out_publicmsg, strUserName);
                            }
                            chatItem.text = strExtra;
                        }
                        this.enqueueMessage(chatItem, true, false);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    // Sends the edited message, then updates the matching chat item when its state is 2.
    public void updateMessageInAdapter(ChatItem item) {
        apiClient.dispatchEvent(currentUser.roomId, item.text, 403);
        // Each adapter line with the same itemId takes the new text and counter; lines with a null
        // id are skipped.
        if (chatAdapter != null && chatAdapter.getCount() > 0 && item.counter == 2) {
            for (Object o : chatAdapter.items) {
                ChatItem chatItem = (ChatItem) o;
                if (chatItem.itemId != null && chatItem.itemId.equals(item.itemId)) {
                    chatItem.text = item.text;
                    chatItem.counter = item.counter;
                }
            }
            refreshChatList();
        }
    }

    /**
     * Codes 450, 451 and 453 show the busy, photo-sharing and screen-sharing texts with a pulsing
     * fade; 452 hides the line; any other code is ignored.
     */
    public void showStatusCode(int statusCode) {
        try {
            View statusLayout = this.activity.findViewById(R.id.broadcast_status_layout);
            TextView statusText = this.activity.findViewById(R.id.broadcast_status_text);
            if (statusCode == 450 || statusCode == 451 || statusCode == 453) {
                String statusMessage = null;
                if (statusCode == 450) {
                    statusMessage = StringUtils.getString(R.string.broadcast_satus_busy);
                    statusText.setText(statusMessage);
                } else if (statusCode == 451) {
                    statusMessage = StringUtils.getString(R.string.broadcast_satus_photosharing);
                    statusText.setText(statusMessage);
                } else if (statusCode == 453) {
                    statusMessage = StringUtils.getString(R.string.broadcast_satus_screensharing);
                    statusText.setText(statusMessage);
                }

                // Fades in over 5 s and back out, repeating without end: repeat mode 2 is REVERSE
                // and count -1 is INFINITE.
                AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(5000L);
                animation.setStartOffset(20L);
                animation.setRepeatMode(2);
                animation.setRepeatCount(-1);
                statusText.startAnimation(animation);
                // Kept on the text view so hideStatusView can cancel it.
                statusText.setTag(animation);
                statusLayout.setVisibility(View.VISIBLE);
                // Only the photo-sharing notice hides itself, after 10 s; busy and screen sharing
                // stay until code 452.
                if (statusCode == 451) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            BroadcastScreen.this.hideStatusView(statusLayout, statusText);
                        }
                    }, 10000L);
                }
            } else if (statusCode == 452) {
                this.hideStatusView(statusLayout, statusText);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    public void handleStatusMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            // Only the first "|" field is used and it must be an integer: "451|x" shows the
            // photo-sharing notice, while a non-number throws from here, outside showStatusCode's
            // catch.
            String[] parts = message.split("\\|");
            if (!StringUtils.isEmpty(parts[0])) {
                this.showStatusCode(Integer.parseInt(parts[0]));
            }
        }

    }

    // Handles unblock notices and forgets the room's recorded block time.
    public void handleUnblockNotice(ChatItem item) {
        try {
            if (!StringUtils.isEmpty(item.text)) {
                // <ub_profileId> must hold a number and <ub_name> the name; a bad id ends in the
                // catch without a chat line.
                Long unblockedUserId = Long.parseLong(LayoutUtils.extractBetweenMarkers(item.text, "<ub_profileId>"));
                String unblockedName = LayoutUtils.extractBetweenMarkers(item.text, "<ub_name>");
                item.rank = 5;
                item.replyId = null;
                item.threadId = null;
                item.archived = true;
                // Same rewrite as for a block, at rank 5, with the sender's id moved into
                // timestamp first.
                item.timestamp = item.userId;
                item.userId = unblockedUserId;
                item.seen = true;
                item.name = unblockedName;
                item.text = StringUtils.getString(R.string.broadcast_unblocked_publicmsg, unblockedName);
                this.enqueueMessage(item, true, false);
                Long roomId = this.currentUser.roomId;
                if (roomId != null) {
                    // Removes the entry handleBlockNotice put for this room.
                    BroadcastListFragment.userIdMap.remove(roomId);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Removes the member's avatar only when both the strip and a matching avatar exist.
     */
    public void removeMemberView(Long userId) {
        if (this.membersLayout != null && userId != null) {
            View memberView = this.findMemberView(userId);
            if (memberView != null) {
                this.membersLayout.removeView(memberView);
            }
        }

    }

    /**
     * The badge shows the request count and is hidden at zero.
     */
    public void updateCamRequestCount() {
        TextView countView = this.activity.findViewById(R.id.broadcast_cam_request_count);
        countView.setText(String.valueOf(this.camRequests.size()));
        countView.setVisibility(this.camRequests.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Same badge rule for private requests.
     */
    public void updatePrivateRequestCount() {
        TextView countView = this.activity.findViewById(R.id.broadcast_private_request_count);
        countView.setText(String.valueOf(this.privateRequests.size()));
        countView.setVisibility(this.privateRequests.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the chat list's height from the screen's longer side, so the height is the same in
     * either orientation.
     */
    public void setExpandedLayout(boolean expanded) {
        this.isExpanded = expanded;
        Point size = LayoutUtils.getScreenSize(activity);

        int longestSide = size.y < size.x ? size.x : size.y;

        double ratio = expanded ? 0.8D : 0.37D;
        // Example on a 1080 x 1920 screen: expanded 1920 x 0.8 = 1536 px, collapsed 1920 x 0.37 =
        // 710.4, rounded to 710 px.
        int chatHeight = (int) Math.round((double) longestSide * ratio);
        ViewGroup.LayoutParams chatParams = this.chatList.getLayoutParams();
        chatParams.height = chatHeight;
        // Jumps to the newest line and re-sets the adapter before the new height is laid out.
        this.scrollToLast(true, true);
        this.chatList.requestLayout();
    }

    public void setPendingSource(String source) {
        this.pendingSource = source;
    }

    public void setRequestPending(boolean pending) {
        this.requestPending = pending;
    }

    /**
     * Sets or clears one flag bit and leaves the others: with flags 0x80, clearing 0x80 gives 0,
     * and setting 0x400 gives 0x480.
     */
    public void setWindowFlag(final int flag, final boolean enabled) {
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled) {
            winParams.flags |= flag;
        } else {
            winParams.flags &= ~flag;
        }
        window.setAttributes(winParams);
    }

    /**
     * Panels tagged gift, profile, block, facemask or peopleList hide both bottom bars; any other
     * tag, or forceVisible, shows them.
     */
    public void setBottomLayoutVisible(String tag, boolean forceVisible) {
        if (!"gift".equals(tag) && !"profile".equals(tag) && !"block".equals(tag) && !"facemask".equals(tag) && !"peopleList".equals(tag) || forceVisible) {
            this.activity.findViewById(R.id.broadcast_bottom_layout).setVisibility(View.VISIBLE);
            this.activity.findViewById(R.id.broadcast_bottom_right_layout).setVisibility(View.VISIBLE);
        } else {
            this.activity.findViewById(R.id.broadcast_bottom_layout).setVisibility(View.GONE);
            this.activity.findViewById(R.id.broadcast_bottom_right_layout).setVisibility(View.GONE);
        }

    }

    /**
     * Replaces whatever the info layout held with content, whose tag decides the bottom bars and
     * the padding; a null colorRes uses the profile page background.
     */
    public void showInfoView(final View content, Integer colorRes, Integer paddingDp) {
        final RelativeLayout infoLayout = this.activity.findViewById(R.id.broadcast_info_layout);
        infoLayout.removeAllViews();
        // Kept invisible until laid out, because the slide below needs the real height.
        infoLayout.setVisibility(View.INVISIBLE);
        infoLayout.addView(content);
        if (colorRes == null) {
            infoLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.profilePageBg));
        } else {
            infoLayout.setBackgroundColor(this.activity.getResources().getColor(colorRes));
        }

        this.setBottomLayoutVisible(String.valueOf(content.getTag()), false);
        if (paddingDp != null) {
            int padding = LayoutUtils.dpToPx(activity, paddingDp);
            if ("gift".equals(content.getTag())) {
                // Gift panels get half the top padding: at density 2, 16 dp is 32 px on three
                // sides and 16 px on top.
                infoLayout.setPadding(padding, padding / 2, padding, padding);
            } else {
                infoLayout.setPadding(padding, padding, padding, padding);
            }
        }

        // Posted so it runs after the layout pass has measured the new content.
        infoLayout.post(new Runnable() {
            public void run() {
                infoLayout.requestLayout();
                infoLayout.setVisibility(View.VISIBLE);
                // The tag reads "showing" only while the slide-in runs; the animation's end clears
                // it.
                infoLayout.setTag("showing");
                BroadcastScreen.this.lastShownTime = DateUtils.currentTimeMillis();
                TranslateAnimation translate = new TranslateAnimation(0.0F, 0.0F, infoLayout.getHeight(), 0.0F);
                translate.setDuration(300L);
                translate.setFillAfter(true);
                translate.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        infoLayout.clearAnimation();
                        infoLayout.setTag((Object) null);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                infoLayout.startAnimation(translate);
                infoLayout.setOnClickListener(new NoOpClickListener(BroadcastScreen.this));
            }
        });
    }

    // Replaces each sticker path in the text with an HTML image tag pointing at the server.
    public String replaceStickerTags(String text) {
        // Example: "hi /img/stickers/a.png ok" becomes "hi <img src="…/img/stickers/a.png" /> ok"
        // with the server base URL in front; a path runs to the next space or to the end of the
        // text.
        if (text != null) {
            int searchFrom = 0;
            int start;
            while ((start = text.indexOf("/img/stickers/", searchFrom)) != -1) {
                int end = text.indexOf(" ", start);
                if (end == -1) {
                    end = text.length();
                }

                String stickerPath = text.substring(start, end);
                String imageTag = Util.builderOf("<img src=\"").append(AppUtils.getServerBaseUrl()).append(stickerPath).append("\" />").toString();
                text = text.substring(0, start) + imageTag + text.substring(end);
                // The search resumes after the inserted tag, which itself contains
                // "/img/stickers/"; resuming at start would match the same path again and never
                // end.
                searchFrom = start + imageTag.length();
            }
        }

        return text;
    }

    public int getTopCountsBottom() {
        // Screen y of the top counters' lower edge, e.g. a top of 50 and a height of 120 give 170;
        // the view must be measured.
        View topCounts = this.activity.findViewById(R.id.broadcast_topcounts_layout);
        int[] location = new int[2];
        topCounts.getLocationOnScreen(location);
        int top = location[1];

        int height = topCounts.getMeasuredHeight();
        return top + height;
    }

    public BroadcastEffects getCommandHandler() {
        return this.commandHandler;
    }

    public BroadcastController getMemberList() {
        return this.memberList;
    }

    public BroadcastEventHandler getApiClient() {
        return this.apiClient;
    }

    public boolean canShowNotification() {
        // True when no panel has slid in yet or the last one did more than 500 ms ago.
        return this.lastShownTime == null || DateUtils.currentTimeMillis() - this.lastShownTime > 500L;
    }

    /**
     * Acts only while expanded and re-applies the expanded or collapsed height.
     * setExpandedLayout(false) clears isExpanded and the last line sets it back, so after a
     * collapse here the next call still enters the branch.
     */
    public void refreshExpandedLayout(boolean collapse) {
        if (this.isExpanded) {
            if (collapse) {
                this.setExpandedLayout(false);
            } else {
                this.setExpandedLayout(true);
            }

            this.isExpanded = true;
        }

    }

    /**
     * Redraws the chat and follows to the newest line: smoothly when within five rows of it,
     * otherwise by a jump that also re-sets the adapter.
     */
    public void refreshChatList() {
        this.chatAdapter.notifyDataSetChanged();
        this.scrollToLast(false, true);
    }

    // The presenter's own state below; the fields above are shared with its listeners and tasks.
    public int broadcastType;
    public View rootView;
    public EditText messageInput;
    public boolean inputEmpty = true;
    public boolean inputChanged;
    public boolean keyboardShown;
    public int keyboardHeight;
    public boolean panelOpen;
    public int emoticonLayout;
    public WordGameBroadcast wordGame;
    public EmoticonPanel emoticonPanel;
    public ResultCallback emoticonCallback;
    public MirrorViewController mirror;
    public MediaMessageView mediaView;
    /**
     * Created by the first applyFaceMask call; null until a mask is put on.
     */
    public FaceFilterManager faceFilterManager;
    public GiftPanel giftPanel;
    /**
     * Created by the first showRoulette call and kept so the roulette icon can reopen it.
     */
    public RouletteDialog rouletteDialog;
    public ConferenceViewController conferenceView;
    public List<ChatItem> moderators;
    /**
     * Top diamond senders; bindDiamondSender shows each with its zero-based index plus one.
     */
    public List<ChatItem> topDiamondSenders = new ArrayList<ChatItem>();
    // Whether the broadcast is a private stream (the server's privateStream, kept in the session's
    // active flag); BroadcastToggleListener switches both.
    public boolean enabled;
    public boolean topMessageEnabled;
    /**
     * Time of the last touch, recorded by wakeScreen.
     */
    public Long lastTouchTime;
    public View faceMaskToggle;
    /**
     * The face mask chooser, built by the first showOptions call and reused afterwards.
     */
    public View faceMaskView;
    /**
     * The profile dialog of a viewer and the user it shows; its duration dialog picks how long
     * that user is blocked (option 1..4) and matchId is the match it is reported under.
     */
    public AlertDialog dialog;
    /**
     * The member the block dialog was last opened for.
     */
    public User profile;
    public AlertDialog durationDialog;
    /**
     * Reset to 0 each time showBlockDialog opens.
     */
    public int selectedDurationOption;
    public Long matchId;
    // Sends group member actions (remove a member) for the broadcast's group; created on first use.
    public GroupListLoader actionLogger;
    // Speech-to-text input for the chat; created on first use.
    public ChatInputController chatInputController;
    // The photo and screen share overlays; created on first use.
    public SharedPhotosController sharedPhotos;
    // The toolbar whose menu holds the make private / make public items.
    public Toolbar toolbar;
    // Stream quality step picked on the quality seek bar, and when the bar was last released
    // (null while it is being dragged).
    public int qualityLevel;
    public Long lastSeekTime;
    // Whether a word game dialog of this screen is open.
    public boolean dialogOpen;
    // The user's choice in the opt-out box of the last confirmed dialog.
    public boolean optedOut;
    // Unread private messages of the user, counted while this screen is open.
    public int unreadMessageCount;

    /**
     * Builds the presenter of one live screen. broadcastType 1 is the user's own broadcast, 2 a
     * watched one. The activity's layout must already be set, because the views are looked up here.
     */
    public BroadcastScreen(Session session, LiveVideoBroadcastActivity activity, int broadcastType) {
        // The session's active flag seeds enabled, which decides the privacy menu item shown.
        this.currentUser = session;
        this.activity = activity;
        this.mainActivity = SessionManager.getInstance().activity;
        this.broadcastType = broadcastType;
        this.enabled = session.active;
        // A failure while wiring is reported; fields assigned before it keep their values and the
        // later ones stay null.
        try {
            this.rootView = activity.findViewById(R.id.live_video_view);
            this.apiClient = new BroadcastEventHandler(activity, this);
            this.commandHandler = new BroadcastEffects(activity);
            this.memberList = new BroadcastController(activity, this);
            this.viewerTracker = new NextMatchController(activity, this);
            this.wordGame = new WordGameBroadcast(activity, this);
            this.conferenceView = new ConferenceViewController(activity, this);
            this.emoticonPanel = new EmoticonPanel();
            this.giftPanel = new GiftPanel(activity, session.roomId);
            this.mediaView = new MediaMessageView();
            this.chatList = activity.findViewById(R.id.broadcast_chat_grid_view);
            // the chat's first row is its info header, which binds no message
            this.chatAdapter = new BroadcastChatAdapter(this.mainActivity, activity, new Object[]{new ChatItem()});
            this.chatList.setAdapter(this.chatAdapter);
            this.chatList.setOnItemClickListener(new ItemClickListener(this));
            this.messageInput = activity.findViewById(R.id.broadcast_chat_input);
            this.messageInput.setOnKeyListener(new ChatEnterKeyListener(this));
            ImageView emoticonButton = activity.findViewById(R.id.broadcast_send_msg);
            // The send icon is passed as both views of the action listener.
            emoticonButton.setOnClickListener(new ChatActionClickListener(this, emoticonButton, emoticonButton, this.messageInput));
            this.chatList.setOnTouchListener(new TouchWakeListener(this));
            // The animations' layer lies over the whole screen and takes no tap; a group's broadcast opens with the group's welcome.
            if (session.settings != null) {
                new Handler().postDelayed(new ItemUpdateTask(this.commandHandler, session), 1000L);
            }
            this.rootView.setOnTouchListener(new BroadcastTouchListener(this));
            // On the own broadcast the toolbar shows the privacy item to offer; it opens the options.
            if (this.isHostMode()) {
                this.toolbar = activity.findViewById(R.id.broadcast_toolbar);
                this.toolbar.setVisibility(View.VISIBLE);
                this.toolbar.inflateMenu(R.menu.broadcast_options_menu);
                // A public stream offers "make private" and a private one "make public".
                this.toolbar.getMenu().findItem(R.id.action_broadcast_makeprivate).setVisible(!this.enabled);
                this.toolbar.getMenu().findItem(R.id.action_broadcast_makepublic).setVisible(this.enabled);
                this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The tapped item's title becomes the label of the privacy option in the
                        // options dialog.
                        showOptions(item.getTitle());
                        return true;
                    }
                });
                // the viewer's controls are not the host's; the hearts keep their place, where the emoticons rise
                for (int control : new int[]{R.id.broadcast_chat_gifts, R.id.broadcast_favorite, R.id.broadcast_report, R.id.broadcast_share, R.id.broadcast_show_love_word, R.id.broadcast_favorite_word}) {
                    activity.findViewById(control).setVisibility(View.GONE);
                }
                activity.findViewById(R.id.broadcast_show_love).setVisibility(View.INVISIBLE);
            } else {
                this.bindViewerControls();
            }
            // Counters are filled last, once the view lookups above have succeeded.
            this.updateCounters();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The broadcast session shown on this screen.
     */
    public Session getSession() {
        return this.currentUser;
    }

    public WordGameBroadcast getWordGame() {
        return this.wordGame;
    }

    public EmoticonPanel getEmoticonPanel() {
        return this.emoticonPanel;
    }

    public ConferenceViewController getConference() {
        return this.conferenceView;
    }

    /**
     * True on the user's own broadcast (type 1), false while watching someone else's.
     */
    public boolean isHostMode() {
        return this.broadcastType == 1;
    }

    /**
     * True while the user's own stream is on the air, as host or as a joiner of another broadcast.
     */
    public boolean isBroadcasting() {
        BroadcasterService broadcaster = this.activity.broadcasterService;
        // False whenever the service or its publisher has not been created yet.
        return broadcaster != null && broadcaster.publisher != null && broadcaster.publisher.publishing;
    }

    /**
     * Both audio checks read the activity's audioOnly flag.
     */
    public boolean isAudioBroadcast() {
        return this.activity.audioOnly;
    }

    public boolean isAudioOnly() {
        return this.activity.audioOnly;
    }

    /**
     * Switches the players between audio only and audio with video.
     */
    public void setAudioOnly(boolean audioOnly) {
        this.activity.updateAudioOnly(audioOnly);
    }

    /**
     * Back closes an open emoticon panel or info panel first; it returns true when it did.
     */
    public boolean handleBackPressed() {
        // Order matters: an open emoticon panel closes first, together with the input panel and
        // the keyboard; only then does an open info panel slide away.
        EmoticonPanel.PanelState panelState = this.emoticonPanel.panelState;
        if (panelState != null && panelState.layout != null && panelState.layout.getVisibility() == View.VISIBLE) {
            this.emoticonPanel.setPanelVisibility(false);
            this.toggleInputPanel(false, Boolean.FALSE);
            return true;
        }
        RelativeLayout infoLayout = this.activity.findViewById(R.id.broadcast_info_layout);
        if (infoLayout != null && infoLayout.getVisibility() == View.VISIBLE) {
            this.hideInfoLayout(true);
            return true;
        }
        return false;
    }

    /**
     * Shows the text input above the keyboard, or puts the bottom bar back. forceKeyboard, when
     * given, also opens or closes the soft keyboard.
     */
    public void toggleInputPanel(boolean open, Boolean forceKeyboard) {
        this.panelOpen = open;
        // Opening passes "input", which is not one of the hiding tags, and closing forces the bars
        // visible, so the bottom bars end up shown in both cases.
        this.setBottomLayoutVisible(open ? "input" : "", !open);
        // A null forceKeyboard leaves the soft keyboard as it is.
        if (forceKeyboard != null) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (forceKeyboard) {
                this.messageInput.requestFocus();
                imm.showSoftInput(this.messageInput, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
            }
        }
    }

    public boolean isPanelOpen() {
        return this.panelOpen;
    }

    /**
     * While the keyboard is up the top counters and the right-hand buttons are hidden, so the chat
     * stays readable above it.
     */
    public void setKeyboardMode(boolean keyboardOn) {
        this.keyboardShown = keyboardOn;
        int visibility = keyboardOn ? View.GONE : View.VISIBLE;
        this.activity.findViewById(R.id.broadcast_topcounts_layout).setVisibility(visibility);
        this.activity.findViewById(R.id.broadcast_topright_layout).setVisibility(visibility);
    }

    /**
     * Only the plain info views (no gift or profile panel) may be collapsed for picture-in-picture.
     */
    public boolean isInfoCollapsible() {
        RelativeLayout infoLayout = this.activity.findViewById(R.id.broadcast_info_layout);
        // An empty layout or an untagged first child gives true; tagged panels such as
        // "peopleList" or "gift" give false.
        return infoLayout.getChildCount() == 0 || infoLayout.getChildAt(0).getTag() == null;
    }

    public void setInfoHidden(boolean hidden) {
        // Hiding drops the panel's views, so showing again makes the layout visible without its
        // old content.
        if (hidden) {
            this.hideInfoLayout(false);
        } else {
            this.activity.findViewById(R.id.broadcast_info_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops what this screen started: the chat worker, the progress loop, the game sounds and
     * the face detection.
     */
    public void releaseAll() {
        // The flags stop the loops only at their next check; the threads are not joined.
        this.progressRunning = false;
        this.workerRunning = false;
        if (this.wordGame != null) {
            this.wordGame.stopAllSounds();
        }
        if (this.faceFilterManager != null) {
            this.faceFilterManager.stopDetection(true);
        }
        // Lines still waiting in the queue are dropped.
        this.pendingMessages.clear();
    }

    public boolean isTouchInside(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Edges count as inside. Example: a view at 100,200 of size 50 x 40 takes raw points from
        // 100 to 150 across and 200 to 240 down.
        return x >= location[0] && x <= location[0] + view.getWidth() && y >= location[1] && y <= location[1] + view.getHeight();
    }

    /**
     * A touch on the screen counts as activity: it keeps the overlay controls shown.
     */
    public static void wakeScreen(BroadcastScreen screen) {
        // Records the touch time and shows the controls layout again.
        screen.lastTouchTime = DateUtils.currentTimeMillis();
        screen.setControlsVisible(true);
    }

    public void setControlsVisible(boolean visible) {
        // Hidden controls are INVISIBLE, so they keep their space.
        this.activity.findViewById(R.id.broadcast_controls_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setClearIconVisibility(ImageView firstIcon, ImageView secondIcon, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        firstIcon.setVisibility(visibility);
        secondIcon.setVisibility(visibility);
    }

    public int getTopBarHeight() {
        return this.activity.findViewById(R.id.broadcast_topcounts_layout).getMeasuredHeight();
    }

    public int getBottomOffset() {
        return this.activity.findViewById(R.id.broadcast_bottom_layout).getMeasuredHeight();
    }

    /**
     * The gift, info and request buttons of the bottom bar follow the gift setting.
     */
    public void setGiftsEnabled(boolean giftsEnabled) {
        this.activity.findViewById(R.id.broadcast_chat_gifts).setEnabled(giftsEnabled);
    }

    public boolean canReceiveGift() {
        // Gifts can be received only on a watched broadcast.
        return !this.isHostMode();
    }

    /**
     * Shows or hides the top message icon; with notify set the room is told of the change.
     */
    public void updateTopMessage(ImageView icon, boolean notify, boolean on) {
        // Half transparent when off. With notify the room gets "<topmsg>true</topmsg>" or
        // "<topmsg>false</topmsg>".
        icon.setAlpha(on ? 1.0F : 0.5F);
        if (notify) {
            this.apiClient.sendBroadcastCommand(Util.builderOf("<topmsg>").append(on).append("</topmsg>").toString());
        }
    }

    public void addItem(ChatItem item) {
        // Always goes through the queue and never touches the avatar strip.
        this.enqueueMessage(item, true, false);
    }

    /**
     * Opens the profile of the chat item's sender. The person is put in the session cache under
     * "PERSON" before ProfileActivity starts.
     */
    public void openProfile(ChatItem item) {
        // on the own broadcast another member's line offers to block the member first
        if (this.isHostMode() && item.userId != null && !item.userId.equals(AppState.instance.cache.userId)) {
            this.showBlockDialog(toPerson(item));
            return;
        }
        // The user's own line, a line without a sender id, and every line while watching open the
        // profile.
        this.openUserProfile(toPerson(item));
    }

    /**
     * The host's dialog for a member of the broadcast: how long to block the member (the spinner's
     * option, kept by ItemSelectionListener; Block sends it through DurationClickListener), or the
     * member's profile.
     */
    public void showBlockDialog(final User person) {
        // Remembered for the duration listeners, with the option reset to the first entry.
        this.profile = person;
        this.selectedDurationOption = 0;
        final Spinner durations = new Spinner(this.activity);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.activity, R.array.broadcast_block_durations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durations.setAdapter(adapter);
        durations.setOnItemSelectedListener(new ItemSelectionListener(this));
        int padding = LayoutUtils.dpToPx(this.activity, 16);
        durations.setPadding(padding, padding, padding, padding);
        // below the durations the member can be offered a roulette instead
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(durations);
        AppCompatButton roulette = new AppCompatButton(this.activity);
        roulette.setText(StringUtils.getString(R.string.broadcast_roulette_offer));
        roulette.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The block dialog closes before the roulette offer opens.
                durationDialog.dismiss();
                showRouletteOffer(person);
            }
        });
        content.addView(roulette);
        // The Block button is registered here without a listener; the real one is set after show()
        // below.
        this.durationDialog = new AlertDialog.Builder(this.activity, R.style.RoundedDialog)
                .setTitle(StringUtils.getString(R.string.broadcast_block_title, person.token))
                .setView(content)
                .setPositiveButton(StringUtils.getString(R.string.broadcast_block), null)
                .setNeutralButton(StringUtils.getString(R.string.update_user_profile), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUserProfile(person);
                    }
                })
                .setNegativeButton(StringUtils.getString(R.string.general_cancel), new BlockDialogDismissListener(this))
                .create();
        durations.setTag(this.durationDialog);
        this.durationDialog.show();
        // getButton returns the button only after show(), and a listener set this way replaces the
        // builder's, so a tap no longer closes the dialog by itself; TagDismissClickListener
        // reaches the dialog through the spinner's tag.
        this.durationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new TagDismissClickListener(this, durations));
    }

    /**
     * Offers the member a roulette of the picked number of spins (ReportSubmitClickListener sends
     * event 433, stage "S"): the member's screen spins it and shows each spin to the room.
     */
    public void showRouletteOffer(User person) {
        // The spin choices come from a string array resource; the send listener gets the same
        // array to read the pick.
        String[] spins = this.activity.getResources().getStringArray(R.array.broadcast_roulette_trials);
        Spinner spinner = new Spinner(this.activity);
        spinner.setAdapter(new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_dropdown_item, spins));
        spinner.setOnItemSelectedListener(new EmptyItemSelectedListener(this));
        AppCompatButton send = new AppCompatButton(this.activity);
        send.setText(StringUtils.getString(R.string.general_send));
        send.setOnClickListener(new ReportSubmitClickListener(this, spins, spinner, person, send));
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(spinner);
        content.addView(send);
        AlertDialog offer = new AlertDialog.Builder(this.activity, R.style.RoundedDialog)
                .setTitle(StringUtils.getString(R.string.broadcast_roulette_offer_title, person.token))
                .setView(content)
                .create();
        // The Send button's tag holds the dialog for its listener.
        send.setTag(offer);
        Window window = offer.getWindow();
        // Once shown, the dialog is sized to four fifths of the screen width, e.g. 864 px on a
        // 1080 px wide screen, and to its content's height.
        offer.setOnShowListener(new DialogFixedSizeListener(this, window.getAttributes(), LayoutUtils.getScreenSize(this.activity).x * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT, window));
        offer.show();
    }

    /**
     * A viewer's controls: hearts for the host (event 404 without payload, counted as the stream's
     * loves), a request to join on camera (405; a second tap offers to cancel it, 406), the gift
     * panel, a report of the stream with its screenshot, the host added to favourites (the
     * room hears it, 418) and the stream shared with the host's picture.
     */
    public void bindViewerControls() {
        // One listener serves all six controls and branches on the view id.
        final ImageView camera = this.activity.findViewById(R.id.broadcast_camera_button);
        View.OnClickListener controls = new View.OnClickListener() {
            public void onClick(View control) {
                try {
                    int id = control.getId();
                    if (id == R.id.broadcast_show_love) {
                        // A heart sends event 404 with an empty payload and floats one heart
                        // locally.
                        apiClient.dispatchEvent(currentUser.roomId, "", 404);
                        ((PeriscopeLayout) activity.findViewById(R.id.broadcast_heart_animation_layout)).floatDrawable(activity.getResources().getDrawable(R.drawable.icon_heart));
                    } else if (id == R.id.broadcast_camera_button && displayCount == 405) {
                        // displayCount 405 means a request is already out, so a second tap asks
                        // whether to cancel it.
                        new AlertDialog.Builder(activity, R.style.RoundedDialog)
                                .setMessage(StringUtils.getString(R.string.broadcast_camera_cancel_confirm))
                                .setPositiveButton(StringUtils.getString(R.string.general_yes), new CameraCancelClickListener(BroadcastScreen.this, camera))
                                .setNegativeButton(StringUtils.getString(R.string.general_no), new CameraCancelDismissListener(BroadcastScreen.this))
                                .create().show();
                    } else if (id == R.id.broadcast_camera_button) {
                        // First tap: sends the request, remembers it in displayCount and swaps the
                        // camera icon.
                        requestJoin(false);
                        displayCount = 405;
                        camera.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_record_camera));
                        activity.showSnackBar(R.string.broadcast_camera_request_sent);
                    } else if (id == R.id.broadcast_chat_gifts) {
                        giftPanel.loadGiftView();
                    } else if (id == R.id.broadcast_report) {
                        new AbuseReportDialog(activity, currentUser.roomId).showReportDialog("LP");
                    } else if (id == R.id.broadcast_favorite) {
                        User host = currentUser.owner;
                        // Favouriting runs request 34 for the session's endTime id and tells the
                        // room through sendInvite with the host's avatar and name.
                        MainActivity.appManager.requestHelper.executeTask(ProfileMenu.instance, 34, false, currentUser.endTime);
                        apiClient.sendInvite(currentUser.endTime, host.avatar, host.token);
                    } else if (id == R.id.broadcast_share) {
                        // the host's picture, once loaded, is shared with a line about the stream
                        activity.showPopupProgressSpinner(Boolean.TRUE, false);
                        ImageViewObserver picture = new ImageViewObserver(activity);
                        // the picture is never shown; its size lets the loader fetch it
                        int size = LayoutUtils.getScreenSize(activity).x;
                        picture.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                        // ShareImageObserver receives the bitmap together with the share text
                        // naming the host.
                        picture.setImageChangeListener(new ShareImageObserver(BroadcastScreen.this, StringUtils.getString(R.string.broadcast_share_text, currentUser.owner.token)));
                        mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(currentUser.owner, "mobileApp=true", picture, "loadAsBitmap");
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        };
        this.activity.findViewById(R.id.broadcast_show_love).setOnClickListener(controls);
        camera.setOnClickListener(controls);
        this.activity.findViewById(R.id.broadcast_chat_gifts).setOnClickListener(controls);
        this.activity.findViewById(R.id.broadcast_report).setOnClickListener(controls);
        this.activity.findViewById(R.id.broadcast_favorite).setOnClickListener(controls);
        this.activity.findViewById(R.id.broadcast_share).setOnClickListener(controls);
    }

    public void openUserProfile(User person) {
        Intent intent = new Intent(this.activity, ProfileActivity.class);
        intent.putExtra("PROFILE_ID", person.userId);
        SessionManager.getInstance().cache.put("PERSON", person);
        this.activity.startActivity(intent);
    }

    // The sender of a chat item as a person, as far as the item knows it.
    public static User toPerson(ChatItem item) {
        // Only id, name and avatar carry over; every other field of the person keeps its default.
        User person = new User();
        person.userId = item.userId;
        person.token = item.name;
        person.avatar = item.avatar;
        return person;
    }

    public void refreshDisplay(boolean force) {
        // Refreshes the three counters and both request badges.
        this.updateCounters();
        this.updateCamRequestCount();
        this.updatePrivateRequestCount();
    }

    /**
     * Rebuilds the gift panel with the gift lists at hand when it is open; a closed panel is built
     * when it is next opened (the gifts button).
     */
    public void refreshGiftPanel() {
        if (this.giftPanel != null && this.giftPanel.isOpen()) {
            this.giftPanel.loadGiftView();
        }
    }

    public void refreshGiftState() {
        if (this.giftPanel != null && this.giftPanel.isOpen()) {
            // Only the coin display of an open panel changes; a closed panel is left untouched.
            this.giftPanel.updateCoinDisplay();
        }
    }

    /**
     * Shows one moderator in the top bar: the avatar, and a tap opens the moderator's profile.
     */
    public void bindModerator(final ChatItem item, View personView, ImageView imageView) {
        personView.setVisibility(View.VISIBLE);
        // Same circular avatar URL as the member strip builds.
        String imageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId + "&avatarId=" + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar + "&smallImage=true&circle=true";
        this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, imageView, "circle");
        personView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BroadcastScreen.this.openProfile(item);
            }
        });
    }

    /**
     * Shows one of the top diamond senders: the avatar, the sender's rank among senders of the same
     * sex (counted from 1), and a tap opens the sender's profile.
     */
    public void bindDiamondSender(ChatItem item, View personView, ImageView imageView, TextView rankView, int rank) {
        this.bindModerator(item, personView, imageView);
        // rank is zero-based: 0 is shown as "1".
        rankView.setText(String.valueOf(rank + 1));
    }

    /**
     * Pauses or resumes the camera of the user's own broadcast, e.g. while a shared photo is shown.
     */
    public void setCameraPaused(boolean paused) {
        BroadcasterService broadcaster = this.activity.broadcasterService;
        if (broadcaster != null && broadcaster.publisher != null) {
            broadcaster.publisher.setActivityPaused(paused);
        }
    }

    /**
     * Routes an admin command (event 446) by its tag family: next-match commands go to the
     * next-match controller, word-game commands to the word game. Commands reach this screen only
     * for its own room.
     */
    public void handleCommand(ChatItem item, String payload) {
        if (payload == null) {
            return;
        }
        // A payload with both tags goes to the next-match controller only; a null payload or one
        // with neither tag is ignored.
        if (payload.contains("<nm_action>")) {
            this.viewerTracker.handleMessage(this.currentUser.endTime, payload);
        } else if (payload.contains("<wg_action>")) {
            this.wordGame.onMessage(item, payload);
        }
    }

    /**
     * A text notice from the room (event 437) is added to the chat as a starred line.
     */
    public void showTextNotice(String text) {
        ChatItem item = new ChatItem();
        item.setText(text);
        item.setStarred(true);
        this.enqueueMessage(item, true, false);
    }

    /**
     * A status notice (event 439) shows in the status line for five seconds.
     */
    public void showStatusNotice(String text) {
        final View statusLayout = this.activity.findViewById(R.id.broadcast_status_layout);
        final TextView statusText = this.activity.findViewById(R.id.broadcast_status_text);
        statusText.setText(text);
        statusLayout.setVisibility(View.VISIBLE);
        // Hides after 5 s, unless the line has been hidden already, in which case hideStatusView
        // does nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BroadcastScreen.this.hideStatusView(statusLayout, statusText);
            }
        }, 5000L);
    }

    /**
     * A notice addressed to this user (event 440) opens as an info dialog.
     */
    public void showDirectNotice(String body, String text) {
        this.showSystemMessage(this.activity, text, 1);
    }

    /**
     * Asks the host to take this viewer on camera (event 405). notified is the first "|" field
     * the host reads back as the request's notified flag.
     */
    public void requestJoin(boolean notified) {
        // notified is sent as the text "true" or "false"; bindViewerControls always sends false.
        this.apiClient.dispatchEvent(this.currentUser.roomId, String.valueOf(notified), 405);
    }

    /**
     * When the roulette popup closes with trials left, its icon stays so a tap opens the popup
     * again; otherwise the icon goes.
     */
    public void onRouletteDismissed(boolean reopen) {
        View rouletteIcon = this.activity.findViewById(R.id.broadcast_roulette_icon_wrapper);
        rouletteIcon.setVisibility(reopen ? View.VISIBLE : View.GONE);
        // Not reopening removes the tap listener together with the icon.
        rouletteIcon.setOnClickListener(reopen ? new View.OnClickListener() {
            public void onClick(View view) {
                BroadcastScreen.this.rouletteDialog.dialog.show();
            }
        } : null);
    }

    /**
     * A roulette offer (event 433, stage "S") or a roulette state from the room (event 434) opens
     * or updates the roulette popup, which is created on first use.
     */
    public void showRoulette(ChatItem item, String roulettePart) {
        // Created once and reused, so a later state updates the same popup.
        if (this.rouletteDialog == null) {
            this.rouletteDialog = new RouletteDialog(this.activity);
        }
        this.rouletteDialog.show(item, roulettePart);
    }

    /**
     * An audio gift (event 436: <bmm_id>, <bmm_type>, <bmm_duration>) is fetched from the server
     * and added to the chat as an audio message, which the chat list plays when it is shown.
     */
    public void showItemNotice(final ChatItem item, String payload) {
        final String mediaId = LayoutUtils.extractBetweenMarkers(payload, "<bmm_id>");
        final String mediaType = LayoutUtils.extractBetweenMarkers(payload, "<bmm_type>");
        final String seconds = LayoutUtils.extractBetweenMarkers(payload, "<bmm_duration>");
        // Downloads under the sender's id; a failed download adds nothing.
        new MediaDownloader().downloadMedia(new MediaDownloader.DownloadCallback() {
            public void onCompleted(boolean success) {
                if (success) {
                    // The callback switches to the UI thread before touching the item and the
                    // chat.
                    BroadcastScreen.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Attachment attachment = new Attachment();
                                attachment.file = CallMediaRecorder.getMediaFile(mediaId, null);
                                attachment.mimeType = mediaType;
                                // <bmm_duration> must be a whole number of seconds; otherwise the
                                // catch reports it and no line is added.
                                attachment.duration = Integer.parseInt(seconds);
                                attachment.uploaded = true;
                                item.attachment = attachment;
                                item.text = StringUtils.getString(R.string.broadcast_gift_received);
                                BroadcastScreen.this.enqueueMessage(item, true, false);
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    });
                }
            }
        }, String.valueOf(item.userId), mediaId, mediaType);
    }

    /**
     * Puts the named face mask (an asset of the facemask folder) over the faces the overlay
     * tracks: on the host's camera preview, or on the played stream for a viewer (event 425).
     * "0_0" is the empty mask and takes the mask off. callback, when given, draws the mask in
     * place of the overlay.
     */
    public void applyFaceMask(String maskName, BroadcastEffects.BroadcastEffectsCallback callback) {
        // The empty mask "0_0" takes the mask off through setFaceMaskEnabled(false).
        if ("0_0".equals(maskName)) {
            this.setFaceMaskEnabled(false);
            return;
        }
        if (this.faceFilterManager == null) {
            // The manager is built on first use; only host mode hands it the camera preview, and a
            // viewer's manager gets null.
            SrsCameraView cameraView = this.isHostMode() ? (SrsCameraView) this.activity.findViewById(R.id.broadcast_surface_view) : null;
            this.faceFilterManager = new FaceFilterManager(this.activity, cameraView);
        }
        this.faceFilterManager.overlay.setMaskName(maskName);
        this.faceFilterManager.overlay.setCallBack(callback);
        // Detection is switched on only after the mask and callback are in place.
        this.faceFilterManager.detecting = true;
    }

    /**
     * Turning the face mask off clears the overlay and stops the face detection.
     */
    public void setFaceMaskEnabled(boolean enabled) {
        if (!enabled && this.faceFilterManager != null) {
            this.faceFilterManager.clearOverlay(true);
        }
    }

    /**
     * Blocks the user in this broadcast (event 411, "userId|name"): for good when permanent,
     * otherwise only from the current stream ("userId|name|0").
     */
    public static void blockUser(BroadcastScreen screen, User user, boolean permanent) {
        // Payload example: "42|Ann" for good, "42|Ann|0" for the stream only; handleBlockNotice
        // reads a third field of 0 as zero minutes, the stream-only wording.
        screen.apiClient.dispatchEvent(screen.currentUser.roomId, user.userId + "|" + user.token + (permanent ? "" : "|0"), 411);
    }

    /**
     * Marks a room member as present in the broadcast (join, event 401) or gone (leave, 402).
     */
    public void setMemberActive(Long userId, boolean active) {
        if (this.currentUser != null && this.currentUser.members != null) {
            for (ChatItem member : this.currentUser.members) {
                // Every member with that id is updated; userId must not be null.
                if (userId.equals(member.userId)) {
                    member.visible = active;
                }
            }
        }
    }

    /**
     * An accepted private-call request (joined) moves the user from the private requests into
     * the participants; otherwise the user is dropped from the participants.
     */
    public void updateParticipant(List<ChatItem> participants, Long userId, boolean joined) {
        if (joined) {
            // Each matching private request is copied into participants unless an equal one is
            // already there, then all of that user's requests are removed; when not joined, only
            // participants lose the user.
            for (ChatItem request : this.privateRequests) {
                if (userId.equals(request.userId) && !participants.contains(request)) {
                    participants.add(request);
                }
            }
            this.removeRequestsFrom(this.privateRequests, userId, false);
        } else {
            this.removeRequestsFrom(participants, userId, false);
        }
    }

    /**
     * Shows the room's main member (event 401, <bmn>, "userId_..."; "0_0" is none) as a joiner of
     * the broadcast; data, when given, is the member's profile.
     */
    public void selectMember(String mainMember, User data) {
        ChatItem message = new ChatItem();
        // "42_7" gives user id 42; whatever follows the first "_" is ignored.
        message.userId = Long.parseLong(mainMember.split("_")[0]);
        this.memberList.addJoiner(message, data);
    }

    /**
     * The photo and screen share overlays of this screen.
     */
    public SharedPhotosController getSharedPhotos() {
        if (this.sharedPhotos == null) {
            // Created on first call and returned from then on.
            this.sharedPhotos = new SharedPhotosController(this.activity, this);
        }
        return this.sharedPhotos;
    }

    /**
     * Frame rate of the user's own stream, used from the next start of the publisher.
     */
    public void setBitrate(int frameRate) {
        BroadcasterService broadcaster = this.activity.broadcasterService;
        if (broadcaster != null && broadcaster.publisher != null) {
            // Nothing changes while the broadcaster service or its publisher is missing.
            broadcaster.publisher.setFrameRate(frameRate);
        }
    }

    /**
     * With adaptive on, the video bitrate follows the measured upload rate; off, it stays fixed.
     */
    public void setAdaptive(boolean adaptive) {
        BroadcasterService broadcaster = this.activity.broadcasterService;
        if (broadcaster != null && broadcaster.publisher != null) {
            broadcaster.publisher.adaptive = adaptive;
        }
    }

    /**
     * HD picks the camera size nearest the high preset's 720 lines for the output, otherwise the
     * normal preset's 480; it is used from the next start of the stream.
     */
    public void setHdEnabled(boolean hdEnabled) {
        BroadcasterService broadcaster = this.activity.broadcasterService;
        if (broadcaster != null) {
            // HD asks chooseResolution for 720 lines, otherwise for 480; nothing happens without
            // the service.
            broadcaster.outputSize = broadcaster.chooseResolution(hdEnabled ? 720 : 480);
        }
    }

    /**
     * Asks to confirm the switch, then makes the user's own broadcast private or public through
     * BroadcastToggleListener, which also shows only the menu item for the other state.
     */
    public static void setPrivacy(BroadcastScreen screen, boolean isPrivate, MenuItem makePrivate, MenuItem makePublic) {
        // The dialog is titled with the menu item for the state being switched to.
        MenuItem chosen = isPrivate ? makePrivate : makePublic;
        new AlertDialog.Builder(screen.activity, R.style.RoundedDialog)
                .setTitle(chosen.getTitle())
                .setPositiveButton(StringUtils.getString(R.string.general_yes), new BroadcastToggleListener(screen, isPrivate, makePrivate, makePublic))
                .setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The own broadcast's options: the privacy switch (titled as the toolbar item), face masks, the
     * camera and its resolution, screen and photo sharing, screen recording, a spoken chat message,
     * next-match, a conference, a word game and the end of the broadcast. The options view's tag holds the dialog, which each option
     * dismisses.
     */
    public void showOptions(CharSequence privacyTitle) {
        final View view = this.activity.getViewFromLayout(R.layout.broadcast_options, null);
        ((TextView) view.findViewById(R.id.broadcast_options_privacy)).setText(privacyTitle);
        // The privacy row is labelled with the toolbar item's title.
        view.findViewById(R.id.broadcast_options_privacy).setOnClickListener(new PrivacyToggleClickListener(this, view));
        // The face mask chooser is built once, with the masks of the facemask assets.
        if (this.faceMaskView == null) {
            this.faceMaskView = this.activity.getViewFromLayout(R.layout.broadcast_facemask_view, null);
            new FaceMaskPanel(this.activity, this.faceMaskView).populate(false);
        }
        this.faceMaskToggle = view.findViewById(R.id.broadcast_options_facemask);
        this.faceMaskToggle.setOnClickListener(new FacemaskClickListener(this, view));
        // The camera, its resolution and the photo share are the publisher's and the share's own.
        View.OnClickListener handOn = new View.OnClickListener() {
            public void onClick(View option) {
                try {
                    ((AlertDialog) view.getTag()).dismiss();
                    // The options dialog is closed through the view's tag before the id picks the
                    // action.
                    if (option.getId() == R.id.broadcast_options_switchcamera) {
                        activity.broadcasterService.switchCamera();
                    } else if (option.getId() == R.id.broadcast_options_resolution) {
                        activity.broadcasterService.showResolutionDialog();
                    } else if (option.getId() == R.id.broadcast_options_nextmatch) {
                        viewerTracker.showNextMatchPopup();
                    } else if (option.getId() == R.id.broadcast_options_conference) {
                        conferenceView.enableConference();
                    } else if (option.getId() == R.id.broadcast_options_password) {
                        showPasswordDialog(null);
                    } else {
                        // Any other view given this listener, here the photo share row, opens the
                        // shared photos dialog.
                        getSharedPhotos().showSharedPhotosDialog();
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        };
        view.findViewById(R.id.broadcast_options_switchcamera).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_resolution).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_photoshare).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_nextmatch).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_conference).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_password).setOnClickListener(handOn);
        view.findViewById(R.id.broadcast_options_countryfilter).setOnClickListener(new CountryFilterClickListener(new CountryFilter(this.activity)));
        // The pinned top message (its icon shows whether it is on) and the stream's quality step.
        ImageView topMsgIcon = view.findViewById(R.id.broadcast_options_topmsg_icon);
        // The icon shows the current top message state without telling the room.
        this.updateTopMessage(topMsgIcon, false, this.topMessageEnabled);
        view.findViewById(R.id.broadcast_options_topmsg).setOnClickListener(new TopMsgClickListener(this, topMsgIcon));
        SeekBar quality = view.findViewById(R.id.broadcast_options_quality);
        // The bar starts at the last picked quality step.
        quality.setProgress(this.qualityLevel);
        quality.setOnSeekBarChangeListener(new QualitySeekBarListener(this));
        view.findViewById(R.id.broadcast_options_screensharing).setOnClickListener(new PermissionDialogClickListener(this, view));
        view.findViewById(R.id.broadcast_options_record).setOnClickListener(new RecordPermissionClick(this, view));
        view.findViewById(R.id.broadcast_options_speech).setOnClickListener(new SpeechOptionClickListener(this, view));
        view.findViewById(R.id.broadcast_options_wordgame).setOnClickListener(new WordGameOptionClickListener(this, view));
        view.findViewById(R.id.broadcast_options_end).setOnClickListener(new EndOptionClickListener(this, view));
        AlertDialog dialog = new AlertDialog.Builder(this.activity, R.style.RoundedDialog).setView(view).create();
        // The tag is set before show so every option's listener can dismiss the dialog.
        view.setTag(dialog);
        dialog.show();
        // Once the quality bar is let go the options close by themselves (TimeoutTask); closed otherwise, the timer stops.
        this.lastSeekTime = null;
        final Timer timer = new Timer();
        // Checks every 500 ms, the first time after 500 ms; dismissing the dialog cancels the
        // timer.
        timer.schedule(new TimeoutTask(this, timer, dialog), 500L, 500L);
        dialog.setOnDismissListener(closed -> timer.cancel());
    }

    /**
     * The private stream's password, kept under PRIVATE_STREAM_PASSWORD: OK saves it and sends the
     * broadcast's settings again (StreamPasswordDialogListener); a statusView tagged "conversion" only
     * shows it.
     */
    public void showPasswordDialog(TextView statusView) {
        View view = this.activity.getViewFromLayout(R.layout.broadcast_private_password_enter, null);
        EditText input = view.findViewById(R.id.broadcast_private_password);
        SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
        // Prefilled with the stored password, or empty when there is none or no preferences.
        input.setText(prefs != null ? prefs.getString("PRIVATE_STREAM_PASSWORD", "") : "");
        new AlertDialog.Builder(this.activity, R.style.RoundedDialog)
                .setTitle(StringUtils.getString(R.string.broadcast_options_password))
                .setView(view)
                .setPositiveButton(StringUtils.getString(R.string.general_okay), new StreamPasswordDialogListener(this, input, statusView))
                .setNegativeButton(StringUtils.getString(R.string.general_cancel), new StreamPasswordDismissListener(this))
                .create().show();
    }

    /**
     * Shows the info layout when it is hidden, hides it when it is shown.
     */
    public void toggleInfo() {
        RelativeLayout infoLayout = this.activity.findViewById(R.id.broadcast_info_layout);
        // A visible layout is hidden without animation, a hidden one is shown.
        this.setInfoHidden(infoLayout.getVisibility() == View.VISIBLE);
    }

    public void setDialogOpen(boolean open) {
        this.dialogOpen = open;
    }

    public void applyCheckedState(boolean checked) {
        this.optedOut = checked;
    }

    /**
     * Sends the duration option picked in the block duration dialog (see DurationClickListener).
     */
    public static void handleOptionClick(BroadcastScreen screen) {
        // Runs the same listener as the dialog's Block button, passing rootView as the tapped
        // view.
        new DurationClickListener(screen).onClick(screen.rootView);
    }

    /**
     * The emoticon icon shows as selected while the emoticon panel is open.
     */
    public void updateEmoticonButton(ImageView emoticonView, boolean open, EmoticonPanel panel) {
        // Selected only while open and a panel exists.
        emoticonView.setSelected(open && panel != null);
    }

    /**
     * Sends the broadcast's settings again (request 89) with the private stream password kept
     * under PRIVATE_STREAM_PASSWORD, so a new or removed password applies to the running stream.
     */
    public void refreshStream() {
        SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
        Session broadcast = this.currentUser;
        // streamUrl is overwritten with the stored password, or null when there is none, before
        // the settings are sent again with the session's other values.
        broadcast.streamUrl = prefs != null ? prefs.getString("PRIVATE_STREAM_PASSWORD", null) : null;
        this.activity.broadcasterService.requestBroadcastAdd(this.enabled, broadcast.count, broadcast.nickname, broadcast.password, broadcast.token, broadcast.muted, broadcast.flagA, broadcast.roomId, broadcast.streamUrl, true);
    }

    /**
     * A seek bar for the gain of the user's own stream, from 0 to the server's maxGain: the
     * microphone's (mic, also kept under BROADCAST_MIC_GAIN for the next publisher) or that of
     * the voice messages mixed into the stream.
     */
    public void showVoiceSettings(final boolean mic) {
        final SrsPublisher publisher = this.activity.broadcasterService.publisher;
        final SeekBar seekBar = new SeekBar(this.activity);
        // The bar's maximum is the chat state's retries value, and it starts at the publisher's
        // current mic or echo gain.
        seekBar.setMax(AppState.instance.settings.getChatState().retries);
        seekBar.setProgress(mic ? publisher.gain : publisher.echoGain);
        new AlertDialog.Builder(this.activity, R.style.RoundedDialog)
                .setView(seekBar)
                .setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int gain = seekBar.getProgress();
                        if (mic) {
                            publisher.setGain(gain);
                            SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
                            if (prefs != null) {
                                // Only the mic gain is saved, as a string under
                                // BROADCAST_MIC_GAIN.
                                prefs.edit().putString("BROADCAST_MIC_GAIN", String.valueOf(gain)).apply();
                            }
                        } else {
                            publisher.setEchoGain(gain);
                        }
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Keeps the user's unread message count from the badge update while this screen is open. The
     * live layout has no badge for it yet.
     */
    public void setUnreadMessageCount(int count) {
        this.unreadMessageCount = count;
    }
}
