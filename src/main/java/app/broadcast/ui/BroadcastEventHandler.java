/*
 * Routes the socket events of a broadcast room to the UI, and sends this client's events back out.
 * Incoming events enter through dispatchToUi, which posts a MessageRunnable to the activity's UI
 * thread. That runnable calls back into the static helpers here to rebuild the moderator, top
 * diamond sender and history views of the BroadcastScreen from marker-delimited body text, and
 * into showPrivateRequestStatus for codes 413 to 416. Every outgoing send goes through
 * dispatchEvent, which writes a "|"-joined payload with a numeric event code to the main
 * activity's web socket, reconnecting first if needed. An instance is built for either a
 * BroadcastScreen or a BroadcastListFragment, and eventStatusMap is static, so every instance
 * shares it.
 */
package app.broadcast.ui;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.base.ui.BaseActivity;
import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.model.ChatItem;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.util.IdGenerator;
import app.support.SessionManager;
import app.support.StringUtils;

public class BroadcastEventHandler {
    /**
     * Used by dispatchToUi to reach the UI thread and by dispatchEvent for the connecting
     * snackbar, so it must be set before either is called.
     */
    public BaseActivity activity;
    /**
     * Null when the instance was built for a list fragment; the screen helpers and every send*
     * method except sendStatusRequest dereference it without a check.
     */
    public BroadcastScreen screen;
    public BroadcastListFragment listFragment;

    /**
     * Starts at 452 and is replaced only by setStatus.
     */
    public int statusCode = 452;
    /**
     * Last known private-request status per user id: the numeric 413 payload, 3 after a 415 and 4
     * after a 416. In this code it is written only from showPrivateRequestStatus, which
     * MessageRunnable calls on the UI thread.
     */
    public static Map<Long, Integer> eventStatusMap = new HashMap<>();

    /**
     * Leaves activity, screen and listFragment null, so dispatchToUi, dispatchEvent's offline path
     * and any screen helper would throw until they are assigned.
     */
    public BroadcastEventHandler(){

    }

    public BroadcastEventHandler(BaseActivity activity, BroadcastScreen screen){
        this.activity = activity;
        this.screen = screen;
    }

    public BroadcastEventHandler(BaseActivity activity, BroadcastListFragment listScreen){
        this.activity = activity;
        this.listFragment = listScreen;
    }

    /**
     * Passes the raw data unchanged to the screen's search-result view; showDiamondSenders and
     * showLoverList differ from this only in the title and empty-text resources.
     */
    public static void showViewersList(BroadcastEventHandler handler, String data) {
        handler.screen.showSearchResults(data,
                R.string.broadcast_viewers_title,
                R.string.broadcast_viewers_notexist);
    }

    public static void showDiamondSenders(BroadcastEventHandler handler, String data) {
        handler.screen.showSearchResults(data,
                R.string.broadcast_diamondsenders_title,
                R.string.broadcast_diamondsenders_notexist);
    }

    /**
     * Reads the first "|" token as a number and returns -1 when the part is null, contains no "|"
     * or starts with a non-numeric token. For example, "1|hello" gives 1, while "1" alone gives -1
     * because splitPart needs a "|".
     */
    public static int parseEventCode(BroadcastEventHandler handler, String part) {
        String code = handler.splitPart(part, 0);

        return code != null && StringUtils.isNumeric(code) ?  Integer.parseInt(code) : -1;
    }

    public static void showLoverList(BroadcastEventHandler handler, String data) {
        handler.screen.showSearchResults(data,
                R.string.broadcast_lover_title,
                R.string.broadcast_lover_notexist);
    }

    /**
     * Rewrites a chat item that carries raw moderator data into a starred notice. String.split
     * drops trailing empty tokens, so "12||Ann" yields three tokens with replyId and threadId left
     * null. Fewer than three tokens throw an index error to the caller. The ids must be parsed
     * before the text is replaced, because the text is the only source of them.
     */
    public static void applyModerator(BroadcastEventHandler handler, ChatItem item, boolean made){
        // the text carries "userId|replyId|name|threadId"
        String[] tokens = item.text.split("\\|");
        final Long userId = Long.parseLong(tokens[0]);
        final Long replyId = StringUtils.isEmpty(tokens[1]) ? null :
                Long.parseLong(tokens[1]);
        final String name = tokens[2];
        final Long threadId = tokens.length > 3 && !StringUtils.isEmpty(tokens[3]) ? Long.parseLong(tokens[3]): null;

        item.userId = userId;
        item.replyId = replyId;
        item.threadId = threadId;
        item.name = name;
        // Overwrites the raw token text with the localized made or removed notice, chosen by the
        // flag.
        item.text = made ? StringUtils.getString(R.string.broadcast_maked_moderator):
                StringUtils.getString(R.string.broadcast_removed_moderator);
        item.starred = true;
        // Enqueued as a starred chat message with the same flags that MessageRunnable uses for its
        // other notices.
        handler.screen.enqueueMessage(item, true, false);
    }

    /**
     * Rebuilds the three-slot moderator strip from the "<bmdl>" section of an event body. A null
     * body or an empty section leaves the strip exactly as it was; only a section that parses to
     * an empty list hides it. Parse and view errors are reported and swallowed, so a bad body
     * never stops the caller's remaining steps.
     */
    public static void updateModeratorList(BroadcastEventHandler handler, String body) {
        if(body != null){
            final String list = LayoutUtils.extractBetweenMarkers(body, "<bmdl>");
            if(!StringUtils.isEmpty(list)) {
                final BroadcastScreen screen = handler.screen;
                try {
                    // Stored on the screen before any view work, so screen.moderators is updated
                    // even if a later view lookup throws.
                    List<ChatItem> moderators = ViewersGridBuilder.instance.parseViewers(list);
                    screen.moderators = moderators;
                    LinearLayout moderatorList = (LinearLayout) screen.rootView.findViewById(R.id.broadcast_moderator_list);
                    // A new transition is installed on each call, with disappearing animations
                    // turned off so that slots hide at once while the others still animate in.
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                    moderatorList.setLayoutTransition(transition);
                    if (!CollectionUtils.isEmpty(moderators)) {
                        View person1 = screen.rootView.findViewById(R.id.broadcast_moderator_person1);
                        View person2 = screen.rootView.findViewById(R.id.broadcast_moderator_person2);
                        View person3 = screen.rootView.findViewById(R.id.broadcast_moderator_person3);
                        ImageView image1 = (ImageView) screen.rootView.findViewById(R.id.broadcast_moderator_image1);
                        ImageView image2 = (ImageView) screen.rootView.findViewById(R.id.broadcast_moderator_image2);
                        ImageView image3 = (ImageView) screen.rootView.findViewById(R.id.broadcast_moderator_image3);
                        // Only lists of one, two or three entries bind slots; unused trailing
                        // slots are set to GONE.
                        if (moderators.size() == 1) {
                            screen.bindModerator(moderators.get(0), person1, image1);
                            person2.setVisibility(View.GONE);
                            person3.setVisibility(View.GONE);
                        }
                        if (moderators.size() == 2) {
                            screen.bindModerator(moderators.get(0), person1, image1);
                            screen.bindModerator(moderators.get(1), person2, image2);
                            person3.setVisibility(View.GONE);
                        }
                        if (moderators.size() == 3) {
                            screen.bindModerator(moderators.get(0), person1, image1);
                            screen.bindModerator(moderators.get(1), person2, image2);
                            screen.bindModerator(moderators.get(2), person3, image3);
                        }
                        // Shown again only if it had been hidden, so an already visible strip is
                        // not touched.
                        if (moderatorList.getVisibility() == View.GONE) {
                            moderatorList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        moderatorList.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }
        }
    }

    /**
     * Same flow as updateModeratorList, for the "<bdsl>" section and the top diamond sender strip,
     * which also has a text view per slot. The parsed list replaces screen.topDiamondSenders
     * before the views are bound.
     */
    public static void updateTopDiamondSenders(BroadcastEventHandler handler, String body) {
        if(body != null){
            final String list = LayoutUtils.extractBetweenMarkers(body, "<bdsl>");
            if(!StringUtils.isEmpty(list)) {
                final BroadcastScreen screen = handler.screen;
                try {
                    screen.topDiamondSenders = ViewersGridBuilder.instance.parseViewers(list);
                    LinearLayout senderList = (LinearLayout) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_list);
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                    senderList.setLayoutTransition(transition);
                    if (!CollectionUtils.isEmpty(screen.topDiamondSenders)) {
                        View person1 = screen.rootView.findViewById(R.id.broadcast_topdiamondsender_person1);
                        View person2 = screen.rootView.findViewById(R.id.broadcast_topdiamondsender_person2);
                        View person3 = screen.rootView.findViewById(R.id.broadcast_topdiamondsender_person3);
                        ImageView image1 = (ImageView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_image1);
                        ImageView image2 = (ImageView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_image2);
                        ImageView image3 = (ImageView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_image3);
                        TextView text1 = (TextView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_text1);
                        TextView text2 = (TextView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_text2);
                        TextView text3 = (TextView) screen.rootView.findViewById(R.id.broadcast_topdiamondsender_text3);
                        // each sender is ranked among the senders of the same sex
                        int maleIndex = 0;
                        int femaleIndex = 0;
                        if (screen.topDiamondSenders.size() == 1) {
                            ChatItem first = screen.topDiamondSenders.get(0);
                            screen.bindDiamondSender(first, person1, image1, text1,
                                    "M".equals(first.avatar) ? maleIndex++ : femaleIndex++);
                            person2.setVisibility(View.GONE);
                            person3.setVisibility(View.GONE);
                        }
                        if (screen.topDiamondSenders.size() == 2) {
                            ChatItem first = screen.topDiamondSenders.get(0);
                            screen.bindDiamondSender(first, person1, image1, text1,
                                    "M".equals(first.avatar) ? maleIndex++ : femaleIndex++);
                            ChatItem second = screen.topDiamondSenders.get(1);
                            screen.bindDiamondSender(second, person2, image2, text2,
                                    "M".equals(second.avatar) ? maleIndex++ : femaleIndex++);
                            person3.setVisibility(View.GONE);
                        }
                        if (screen.topDiamondSenders.size() == 3) {
                            ChatItem first = screen.topDiamondSenders.get(0);
                            screen.bindDiamondSender(first, person1, image1, text1,
                                    "M".equals(first.avatar) ? maleIndex++ : femaleIndex++);
                            ChatItem second = screen.topDiamondSenders.get(1);
                            screen.bindDiamondSender(second, person2, image2, text2,
                                    "M".equals(second.avatar) ? maleIndex++ : femaleIndex++);
                            ChatItem third = screen.topDiamondSenders.get(2);
                            // The third slot is the last one, so its counter is read without an
                            // increment; the rank matches the other slots.
                            screen.bindDiamondSender(third, person3, image3, text3,
                                    "M".equals(third.avatar) ? maleIndex : femaleIndex);
                        }
                        if (senderList.getVisibility() == View.GONE) {
                            senderList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        senderList.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }
        }
    }

    /**
     * Parses the "<history>" section into chat items and appends them to the chat adapter in the
     * order they were received. Each entry is one <action> block whose fields sit in their own
     * markers. An exception stops the whole batch before anything is added, so a single entry
     * whose <bhpid> is missing or non-numeric drops the entire history.
     */
    public static void updateHistory(BroadcastEventHandler handler, String body) {
        if(body != null){
            final String list = LayoutUtils.extractBetweenMarkers(body, "<history>");
            if(!StringUtils.isEmpty(list)) {
                final BroadcastScreen screen = handler.screen;
                if (list != null) {
                    try {
                        ArrayList<ChatItem> items = new ArrayList<>();
                        int index = 0;
                        int position = 0;
                        // every history entry is wrapped in <action>...</action>
                        while (true) {
                            int start = list.indexOf("<action>", position);
                            if (start == -1) {
                                break;
                            }
                            start += "<action>".length();
                            // The search position moves to this block's closing tag, so the next
                            // <action> search starts after the current block.
                            position = list.indexOf("</action>", start);
                            String action = list.substring(start, list.indexOf("</action>", position));
                            ChatItem item = new ChatItem();
                            // Required: Long.parseLong throws when the marker is missing, and the
                            // catch below then drops every entry parsed so far.
                            item.userId = Long.parseLong(LayoutUtils.extractBetweenMarkers(action, "<bhpid>"));
                            item.avatar = LayoutUtils.extractBetweenMarkers(action, "<bhsex>");
                            item.name = LayoutUtils.extractBetweenMarkers(action, "<bhname>");
                            String message = LayoutUtils.extractBetweenMarkers(action, "<bhmsg>");
                            if (message != null) {
                                item.text = message.trim();
                            }
                            String replyId = LayoutUtils.extractBetweenMarkers(action, "<bhppid>");
                            if (!StringUtils.isEmpty(replyId)) {
                                item.replyId = Long.parseLong(replyId);
                            }
                            String threadId = LayoutUtils.extractBetweenMarkers(action, "<bhpaid>");
                            if (!StringUtils.isEmpty(threadId)) {
                                item.threadId = Long.parseLong(threadId);
                            }
                            item.extra = LayoutUtils.extractBetweenMarkers(action, "<bhgf>");
                            // ChatItem fields are reused for values whose markers do not match the
                            // field names: url holds the <bhage> value, title holds <bhcity> and
                            // subtitle holds <bhccode>. Code that reads these items must use the
                            // same mapping.
                            item.url = LayoutUtils.extractBetweenMarkers(action, "<bhage>");
                            item.title = LayoutUtils.extractBetweenMarkers(action, "<bhcity>");
                            item.subtitle = LayoutUtils.extractBetweenMarkers(action, "<bhccode>");
                            String favorite = LayoutUtils.extractBetweenMarkers(action, "<bmhfav>");
                            // Only the exact text "true" stars the entry; any other value leaves
                            // starred at its default.
                            if (!StringUtils.isEmpty(favorite) && "true".equals(favorite)) {
                                item.starred = true;
                            }
                            items.add(item);
                        }
                        if (items.size() > 0) {
                            // Copies the items into an array in list order, because addItems takes
                            // an array.
                            ChatItem[] entries = new ChatItem[items.size()];
                            Iterator<ChatItem> iterator = items.iterator();
                            while (iterator.hasNext()) {
                                entries[index] = iterator.next();
                                index++;
                            }
                            // Without an adapter, the parsed history is discarded and
                            // the chat list is not refreshed.
                            if (screen.chatAdapter != null) {
                                screen.chatAdapter.addItems(entries, false);
                                screen.refreshChatList();
                            }
                        }
                    } catch (Exception ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }
            }
        }
    }

    /**
     * Acts only when the body's "<bmfav>" section is exactly "true". It stars the item and gives
     * it a new id from IdGenerator. A UiRefreshTask thread is registered under that id in the
     * command handler's pendingThreads, and releaseImages is then called with the same id. If the
     * item belongs to the logged-in user, favorites are enabled on the screen.
     */
    public static void markFavorite(BroadcastEventHandler handler, String body, ChatItem item) {
        if(body != null){
            final String list = LayoutUtils.extractBetweenMarkers(body, "<bmfav>");
            if(!StringUtils.isEmpty(list) && "true".equals(list)){
                final BroadcastScreen screen = handler.screen;
                // Set before the try, so the item stays starred even if the registration below
                // fails.
                item.starred = true;
                try {
                    Long id = IdGenerator.nextId();
                    item.itemId = id;
                    screen.commandHandler.pendingThreads.put(id, new Thread(new UiRefreshTask(screen.commandHandler, item)));
                    screen.commandHandler.releaseImages(id);
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
                // Runs after the try and regardless of its outcome, so favoriteEnabled can be set
                // even when registration failed.
                if (AppState.instance.cache.userId.equals(item.userId)) {
                    screen.favoriteEnabled = true;
                }
            }
        }
    }

    /**
     * Removes every entry whose userId equals the item's userId, not just the first one. Callers
     * do this before adding the item again so that each user appears once. A null list or item is
     * a no-op; an entry or item with a null userId throws.
     */
    public final void removeParticipant(List<ChatItem> participants, ChatItem chatItem){
        if(participants == null || chatItem == null)
            return;
        // Removing through the iterator is what allows deletion during the walk without a
        // ConcurrentModificationException.
        final Iterator<ChatItem> iter = participants.iterator();
        while (iter.hasNext()) {
            ChatItem item = iter.next();
            if(item.userId.equals(chatItem.userId)){
                iter.remove();
            }
        }
    }

    public static void removeFromList(BroadcastEventHandler handler, List<ChatItem> participants, ChatItem chatItem) {
        handler.removeParticipant(participants, chatItem);
    }

    /**
     * Returns the token at index only if the part contains "|". Because split drops trailing empty
     * tokens, "a|b|" gives null for index 2, and a part without any "|" gives null even for index
     * 0.
     */
    public final String splitPart(String part, int index) {
        if (part != null && part.contains("|")) {
            String[] tokens = part.split("\\|");
            if (index < tokens.length) {
                return tokens[index];
            }
        }
        return null;
    }

    public static String getPart(BroadcastEventHandler handler, String part, int index) {
        return handler.splitPart(part, index);
    }

    /**
     * Takes the code as its last argument but passes it to MessageRunnable second; keep the two
     * orders in step when editing either signature.
     */
    public void dispatchToUi(String body, Long contextId, Long userId, Long targetId,
                             String name, String payload, String avatar, String code) {
        activity.runOnUiThread(new MessageRunnable(this, code, body, contextId, userId, targetId, name,
                payload, avatar));
    }

    /**
     * Handles private-request events 413 to 416 with four independent checks. The session's main
     * activity and the top activity are dereferenced without null checks. The 413 path runs only
     * on the live streams menu of the list fragment with a numeric payload. It shows UI only when
     * the main activity is in front, and in that case it records the status. Codes 415 and 416 act
     * only while the live video activity is not in front.
     */
    public void showPrivateRequestStatus(String body, Long userId, String name, String payload, String avatar, int eventCode){
        final MainActivity mainActivity = SessionManager.getInstance().activity;
        final ActivityStack activityStack = ActivityStack.instance;
        final BaseActivity currentActivity = activityStack.getCurrentActivity();

        // currentMenuId is compared after its null check, because == with an int unboxes it and
        // would throw on null.
        if(listFragment != null && mainActivity.currentMenuId != null && mainActivity.currentMenuId == R.string.left_menu_live_streams
                && eventCode == 413 && payload != null && StringUtils.isNumeric(payload)){
            final BroadcastListFragment broadcastListFragment = listFragment;

            final int status = Integer.parseInt(payload);

            if(mainActivity.getClass().getName().equals(currentActivity.getClass().getName())){
                if (StringUtils.isNumeric(payload)){
                    final String companion = broadcastListFragment.selectedMember != null &&
                            broadcastListFragment.selectedMember.owner != null? broadcastListFragment.selectedMember.owner.token: "";

                    final MainActivity activity = mainActivity;
                    // Status 3 skips the dialog and joins right away; every other value opens the
                    // request dialog.
                    if(status == 3 ){
                        activity.showSnackBar(StringUtils.getString(R.string.broadcast_private_approved_info, companion));
                        broadcastListFragment.requestJoin(userId);
                    }
                    else{
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                        final LayoutInflater inflater = activity.getLayoutInflater();
                        final View layout = inflater.inflate(R.layout.broadcast_private_view, null);

                        final TextView infoLabel = (TextView) layout.findViewById(R.id.broadcast_private_info);
                        final TextView popupTitle = (TextView) layout.findViewById(R.id.broadcast_private_popuptitle);
                        popupTitle.setText(StringUtils.getString(R.string.broadcast_private_popuptitle,
                                companion));

                        final TextView passwordPrompt = (TextView) layout.findViewById(R.id.broadcast_private_joinwith_password);
                        final View linkContainer = (View) layout.findViewById(R.id.broadcast_private_joinwith_password_wrapper);
                        final Button sendButton = (Button) layout.findViewById(R.id.broadcast_private_request_btn);

                        sendButton.setText(StringUtils.getString(R.string.broadcast_private_sendrequest));
                        infoLabel.setVisibility(View.VISIBLE);
                        // Statuses 2 and 4 explain the earlier request and switch the button to
                        // resend; status 1 hides the info line. Any other value keeps the info
                        // line visible with the layout's own text.
                        switch (status){
                            case 2:
                                infoLabel.setText(StringUtils.getString(R.string.broadcast_private_onrequested_info,
                                        companion));
                                sendButton.setText(StringUtils.getString(R.string.broadcast_private_resendrequest));
                                break;
                            case 4:
                                infoLabel.setText(StringUtils.getString(R.string.broadcast_private_rejected_info,
                                        companion));
                                sendButton.setText(StringUtils.getString(R.string.broadcast_private_resendrequest));
                                break;
                            case 1:
                                infoLabel.setText("");
                                infoLabel.setVisibility(View.GONE);
                                break;
                        }
                        alertBuilder.setView(layout);

                        final Dialog dialog = alertBuilder.create();
                        // The password link is offered only when the selected member has a
                        // non-empty label.
                        if (broadcastListFragment.selectedMember != null && !StringUtils.isEmpty(broadcastListFragment.selectedMember.label)) {
                            linkContainer.setOnClickListener(new PrivatePasswordClickListener(broadcastListFragment, userId, dialog));
                            passwordPrompt.setText(Html.fromHtml("<u>" + StringUtils.getString(R.string.broadcast_private_joinlinkpassword) + "</u>"));
                            linkContainer.setVisibility(View.VISIBLE);
                        } else {
                            linkContainer.setVisibility(View.GONE);
                        }
                        // The dialog is not shown on a finishing activity, which avoids a window
                        // error. The send listener is still attached, so the order of these two
                        // steps does not matter.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }

                        sendButton.setOnClickListener(new DismissAndMarkListener(broadcastListFragment, userId, dialog));
                    }
                }
            }
            // Recorded for every 413 that passes the checks above, whether or not any UI was shown.
            eventStatusMap.put(userId, status);
        }
        // Applies only while the live video activity is in front. The user's earlier request is
        // removed first, so the newest request is kept once and moves to the end of the list.
        if( eventCode == 414 && (screen != null && currentActivity.getClass().getName().equals(
                LiveVideoBroadcastActivity.class.getName()) ) ){

            ChatItem item = screen.buildMessageFromTags(body, userId, avatar, name, payload);
            removeParticipant(screen.privateRequests,  item);
            screen.privateRequests.add(item);
            screen.updatePrivateRequestCount();
        }
        // The status is recorded as 3 before the optional dialog, so it is kept even if the dialog
        // fails.
        if(eventCode == 415 && !currentActivity.getClass().getName().equals(
                LiveVideoBroadcastActivity.class.getName())){
            currentActivity.showSnackBar(StringUtils.getString(R.string.broadcast_private_approved_info, name));
            eventStatusMap.put(userId, 3);

            if(listFragment != null && mainActivity.currentMenuId != null &&  mainActivity.currentMenuId == R.string.left_menu_live_streams){
                final BroadcastListFragment broadcastListFragment = listFragment;

                try {
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                    alertBuilder.setPositiveButton(StringUtils.getString(R.string.general_yes), new LeaveClickListener(this, broadcastListFragment, userId))
                            .setNegativeButton(StringUtils.getString(R.string.general_no), new DismissClickListener(this)
                            );
                    alertBuilder.setMessage(StringUtils.getString(R.string.broadcast_private_approved_openstream_info,
                            name));
                    if (!currentActivity.isFinishing()) {
                        alertBuilder.create().show();
                    }
                } catch (Throwable ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }
        }
        if(eventCode == 416 && !currentActivity.getClass().getName().equals(
                LiveVideoBroadcastActivity.class.getName())){
            currentActivity.showSnackBar(StringUtils.getString(R.string.broadcast_private_rejected_info, name));
            eventStatusMap.put(userId, 4);
        }
    }

    /**
     * Sends to the user rather than to a room, with a payload of "2|" followed by the text. For
     * example, "abc" is sent as "2|abc".
     */
    public void sendStatusRequest(Long userId, String payload){
        dispatchEvent(userId, String.valueOf(2)+"|"+payload, 404);
    }

    /**
     * Sends "userId|status" to the current room; like the other room sends, this needs screen and
     * its currentUser.
     */
    public void sendUserStatus(Long userId, String status){
        dispatchEvent(screen.currentUser.roomId, String.valueOf(userId)+"|"+status, 417);
    }


    /**
     * Sends "randomId|avatar|text"; any "|" inside the text adds tokens for a receiver that splits
     * the payload.
     */
    public void sendInvite(Long randomId, String avatar, String text){
        dispatchEvent(screen.currentUser.roomId, String.valueOf(randomId)+"|"+avatar+"|"+text, 418);
    }

    public void sendStreamStatus(Long userId, String status){
        dispatchEvent(screen.currentUser.roomId, String.valueOf(userId)+"|"+status, 432);
    }

    /**
     * Builds "notified|ownRoomId|durationMs|extra", for example "true|55|3000|x", which
     * MessageRunnable's 409 branch splits back into these four tokens. The target is the given
     * room, while the second token names this user's room.
     */
    public void sendPresenceUpdate(Long roomId, boolean notified, String extra, long durationMs) {

        dispatchEvent(roomId, String.valueOf(notified) + "|" + screen.currentUser.roomId + "|" + durationMs + "|"+extra, 409);
    }


    /**
     * The raw text goes to the room; MessageRunnable hands a received 442 payload to the viewer
     * tracker.
     */
    public void sendBroadcastCommand(String text){
        dispatchEvent(screen.currentUser.roomId, text, 442);
    }

    /**
     * The local code is stored before the send, so it changes even when the send fails or is
     * refused.
     */
    public final void setStatus(int status) {
        this.statusCode = status;
        dispatchEvent( screen.currentUser.roomId, String.valueOf(status), 430);
    }

    public void sendCommand(String command){
        dispatchEvent( screen.currentUser.roomId, command, 446);
    }

    /**
     * Sends no payload; for "L" accounts dispatchEvent replaces it with a generated value.
     */
    public void requestMemberList(){
        dispatchEvent(screen.currentUser.roomId, null, 401);
    }

    /**
     * Returns true only when the message went out on an already connected socket. Otherwise it
     * shows a connecting snackbar and asks for a delayed reconnect. The reconnect callback sends
     * only if the socket is then connected, and it hides the snackbar. In that case the method has
     * already returned false, whatever the callback later does. Any exception is reported and also
     * yields false.
     */
    public boolean dispatchEvent(Long targetId, String data, int eventCode) {
        boolean sent = false;
        try{

            // "L" accounts may only send a few events; 401 and 402 then carry a fixed payload
            if(AppState.instance.cache != null && "L".equals(AppState.instance.cache.gender)){
                if(eventCode != 401 &&
                        eventCode != 402 &&
                        eventCode != 432
                        && eventCode != 417){
                    return false;
                }
                if(eventCode == 401 || eventCode == 402){
                    // Builds "gender-userId-targetId" from the cache, for example "L-7-55" for
                    // user 7 sending to 55.
                    data = AppState.instance.cache.gender+"-"+AppState.instance.cache.userId+"-"+targetId;
                }
            }
            // data may be reassigned above, so it is copied into a final local that the anonymous
            // callback can capture.
            final String payload = data;
            if(SessionManager.getInstance().activity.getWebSocket().isConnected()){
                SessionManager.getInstance().activity.getWebSocket().sendChatMessage(targetId, payload, String.valueOf(eventCode), "", null, null, 400);
                sent = true;
            }
            else {
                activity.showSnackBar(StringUtils.getString(R.string.broadcast_server_connecting));
                SessionManager.getInstance().activity.getWebSocket().connectWithDelay(false, new ResultCallback() {
                    @Override
                    public void onSuccesfull(Object... params) {
                        try{
                            if(SessionManager.getInstance().activity.getWebSocket().isConnected()){
                                SessionManager.getInstance().activity.getWebSocket().sendChatMessage(targetId, payload, String.valueOf(eventCode), "", null, null, 400);
                            }
                            activity.hideSnackBar();
                        }catch (Exception ex){
                            CrashReporter.instance.report(ex, false);
                        }
                    }

                    @Override
                    public void onFailed(Object... params) {

                    }
                });
            }
        }
        catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
        return sent;
    }
}
