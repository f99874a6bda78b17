package app.chat.photo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.Ads;

import app.account.ui.ProfileMenu;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.PagedGridController;
import app.image.LayoutUtils;
import app.model.Account;
import app.model.ChatFlags;
import app.model.ChatItem;
import app.model.ServerResult;
import app.model.Group;
import app.model.UserBundle;
import app.network.RequestListener;
import app.notification.BadgeCounter;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.image.ImageLoader;
import app.support.PreferenceStore;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for one open conversation, shared through getInstance. openChat must run first, since
 * it sets activity, adapter, messageGrid and translator, which most other methods use without null
 * checks.
 */
public class ChatPanel extends PagedGridController implements RequestListener {
    public static ChatPanel instance = null;
    public Long profileId = null;
    public boolean isNewsChat;
    public GridView messageGrid = null;
    public ChatActivity activity = null;
    public UserBundle chatData = null;
    public boolean hasHistory = false;
    public ChatTranslator translator = null;
    public ChatFlags translateInfo = null;
    /**
     * Unread message counts keyed by conversation id. Static, so they outlive a panel; openChat
     * drops the entry for the conversation it opens.
     */
    public static Map<Long, Integer> unreadCounts = new HashMap<>();
    public List<View> avatarViews = new ArrayList<>();
    /**
     * Set once scrollIfLast has scrolled to the newest message, so it scrolls only once.
     * appendMessage and refreshChat(true) clear it again.
     */
    public boolean scrollLocked = false;
    public LinearLayout avatarBar = null;
    public List<ChatItem> participants = null;

    @Override
    public void onPageChanged(int pageIndex) {
    }

    @Override
    public void onPageRequested(int pageIndex) {
        try {
            if (AppState.getInstance().cache != null) {
                this.pageIndex = pageIndex;
                // The third argument is true only when no cached history was shown in openChat.
                SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 3, !hasHistory, String.valueOf(AppState.getInstance().cache.userId), String.valueOf(profileId));

            }

        } catch (Exception ex) {
            // Save crash report.
            CrashReporter.getInstance().report(ex, true);
        }
    }

    public String getGroupKey() {
        if(activity!=null){
            return activity.getGroupKey();
        }
        return null;
    }

    /**
     * Caps the shown count at 99 and returns 0 for ids with no entry.
     */
    public int getUnreadCount(Long destId) {
        Integer unreadCount = unreadCounts.get(destId);
        if (unreadCount != null) {
            if (unreadCount > 99){
                return 99;
            }
            return unreadCount;
        }
        return 0;
    }

    /**
     * Stores the unread count the inbox gave for a conversation, as getUnreadCount reads it.
     */
    public void updateUnReadCount(Long destId, Integer unreadCount) {
        unreadCounts.put(destId, unreadCount);
    }

    public void appendMessage(Account newItem) {
        if (newItem != null) {
            try {
                // Wrapped in a one-element array because normalizeAccounts and addItems take
                // arrays.
                Account[] accounts = new Account[]{newItem};
                StringUtils.normalizeAccounts(accounts, false);
                adapter.addItems(accounts, true);
                adapter.notifyDataSetChanged();
                scrollLocked = false;
                int lastItemIdx = adapter.getCount() - 1;
                messageGrid.setSelection(lastItemIdx);
                // Once a message exists, neither the translation prompt nor the empty-chat view
                // applies.
                translator.setLayoutVisibility(View.GONE);
                View emptyView = activity.findViewById(R.id.chat_empty_window_layout);
                emptyView.setVisibility(View.GONE);

            } catch (Exception ex) {
                CrashReporter.getInstance().report(ex, false);
            }
        }
    }

    /**
     * News chats skip the translation prompt and the menu refresh; scrollToEnd jumps to the last
     * row.
     */
    public final void refreshChat(boolean scrollToEnd) {
        adapter.notifyDataSetChanged();
        if(!this.isNewsChat){
            /*Translator*/
            if (AppState.getInstance().settings.premium) {
                UserBundle currentData = translator.chat.chatData;
                // Suggest translation only while the conversation has no messages yet
                if (currentData == null || currentData.filters == null || currentData.filters.length == 0) {
                    String targetLang = null;
                    if (currentData != null && currentData.user != null) {
                        targetLang = currentData.user.language;
                    }
                    if (!StringUtils.isEmpty(targetLang)) {
                        String ownLang = AppState.getInstance().cache.language;
                        if (ownLang != null && !targetLang.equals(ownLang)) {
                            UserBundle chatEntry = translator.chat.chatData;
                            // Shows the prompt only when the partner's language is set, differs
                            // from our own, and translation is not already on for this chat.
                            if (chatEntry == null || chatEntry.settings == null || !chatEntry.settings.archived) {

                                TextView translateLang = (TextView) translator.chat.activity.findViewById(R.id.chat_enable_translator_lang);
                                ImageView langImage = (ImageView) translator.chat.activity.findViewById(R.id.chat_enable_translator_flag);
                                ImageLoader.loadFlag(langImage, targetLang);
                                String langDisplay = app.support.LocaleManager.getInstance().formatLanguageName(targetLang);
                                translateLang.setText(langDisplay);

                                Button translateConfirm = (Button) translator.chat.activity.findViewById(R.id.chat_enable_translator_button);
                                translateConfirm.setOnClickListener(new ConfirmClickListener(translator));

                                translator.setLayoutVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // Runs whenever the translator feature is on, whether or not the prompt was shown.
                translator.updateIcon();
            }

            activity.setupMenu();
        }

        if (scrollToEnd) {
            scrollLocked = false;
            int lastItemIdx = adapter.getCount() - 1;
            messageGrid.setSelection(lastItemIdx);
        }
    }

    public final ImageView createAvatarView(final ChatItem item) {

        ImageView img = new ImageView(activity);
        // Square 35dp avatar with a 6dp left gap.
        int height = LayoutUtils.dpToPx(activity, 35);
        int width = height;
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(width, height);

        l.setMargins(LayoutUtils.dpToPx(activity, 6), 0, 0, 0);
        img.setLayoutParams(l);

        // Query parameters map fileId to replyId, avatarId to threadId, personId to userId and sex
        // to avatar.
        String avatarUrl = AppUtils.getServerBaseUrl() + "/image?fileId="
                + item.replyId + "&avatarId=" + item.threadId
                + "&personId=" + item.userId + "&sex=" + item.avatar + "&smallImage=true&circle=true";
        SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(avatarUrl, img, "circle");
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(activity.getApplicationContext(), ProfileActivity.class);
                profileIntent.putExtra("PROFILE_ID", item.userId);
                activity.startActivity(profileIntent);
            }
        });
        return img;
    }

    public void openChat(ChatActivity chatActivity, Long destId, Long accountId, Long unreadcount, Integer id) {
        // The fixed ServiceNews id marks the news conversation, which gets its own adapter mode
        // and skips the translator, read marking and caching.
        boolean isNews=ServiceNews.serviceNewsId.equals(destId);
        this.isNewsChat=isNews;

        profileId = destId;
        activity = chatActivity;
        translator = new ChatTranslator(this, activity);
        translateInfo = null;

        MainActivity mainActivity = SessionManager.getInstance().activity;

        messageGrid = (GridView) activity.findViewById((R.id.chat_content));

        // A new adapter per open, so rows from the previous conversation never show.
        adapter = new ChatListAdapter(mainActivity, null, this,isNews);
        attachToGrid(messageGrid);

        hasHistory = false;
        scrollLocked = false;
        boolean hasNewIcomeMsg = false;
        boolean loadMore = true;
        try {
            pageIndex = 0;
            // Cached history is shown at once, before any server call.
            UserBundle userBundle = ReservoirCache.getInstance().getChatEntry(profileId, activity.isGroupChat());
            if (userBundle != null && userBundle.filters != null && userBundle.filters.length > 0) {
                hasHistory = true;
                chatData = userBundle;
                translateInfo = userBundle.settings;
                translator.updateIcon();
                adapter.mergeItems(chatData.filters, false, false);
                mainActivity = SessionManager.getInstance().activity;
                refreshChat(true);
                if (accountId != null && accountId > 0 && id != null) {
                    if (unreadcount != null && unreadcount.intValue() > 0) {
                        hasNewIcomeMsg = true;
                    }
                    // With no unread messages and id 0 or 1, the server is skipped when the last
                    // cached message already has accountId. The cached list is then taken as
                    // current and the activity reloads it.
                    if ((id == 0 || id == 1) && !hasNewIcomeMsg) {
                        if (accountId.equals(userBundle.filters[userBundle.filters.length - 1].accountId)) {
                            loadMore = false;
                        }
                    }

                }

            }

        } catch (Exception ex) {
            // Save crash report.
            CrashReporter.getInstance().report(ex, true);
        }

        if (loadMore) {
            onPageRequested(0);
        } else {
            activity.loadRelations();
        }
        if (unreadCounts.containsKey(destId)) {
            unreadCounts.remove(destId);
        }
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int taskid, Object... params) {
        if (taskid == 74) {
            StringBuilder sb = new StringBuilder();
            // Task 74 loads translation settings for params[0].
            sb.append(StringUtils.getString(R.string.server_msg_loadtranslator, new Object[0])).append("?profileId=");
            sb.append(params[0]);
            return sb.toString();
        } else if (taskid == 3) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.getString(R.string.server_msg_loadhistory, new Object[0])).append("?fromProfileId=");
            sb.append(params[0]);
            sb.append("&toProfileId=").append(params[1]);
            sb.append("&groupMessage=").append(getGroupKey());
            // Asks for translation settings only when nothing cached supplied them.
            sb.append("&translateInfoRequired=").append(String.valueOf(chatData == null || translateInfo == null));
            sb.append("&").append(buildQuery());
            return sb.toString();
        } else if (taskid == 87) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.getString(R.string.server_msg_readallmessages, new Object[0])).append("?profileId=");
            sb.append(params[0]);
            sb.append("&groupMessage=").append(getGroupKey());
            return sb.toString();
        } else if (taskid == 29) {
            StringBuilder sb = new StringBuilder();
            // Task 29 removes messages: params are message ids, sender id and receiver id.
            sb.append(StringUtils.getString(R.string.server_msg_removemessages, new Object[0])).append("?messageIds=");
            sb.append(params[0]);
            sb.append("&fromProfileId=").append(params[1]);
            sb.append("&toProfileId=").append(params[2]);
            sb.append("&groupMessage=").append(getGroupKey());
            sb.append("&").append(buildQuery());
            return sb.toString();
        }
        return null;
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int taskId, ServerResult result) throws JSONException {
        if (taskId == 74) {
            if (result.success) {
                JSONObject respObject = result.response;
                if (chatData != null) {
                    // Ignored when no conversation data is held yet.
                    chatData.settings = ApiMapper.parseTranslationSetting(respObject.getJSONObject("data"));
                    if (translator != null) {
                        translator.updateIcon();
                    }
                }
            }

        } else if (taskId == 3) {
            if (result.success) {
                JSONObject respObject = result.response;
                UserBundle userBundle = new UserBundle();
                if (!respObject.isNull("data")) {
                    JSONObject data = respObject.getJSONObject("data");
                    if (!data.isNull("person")) {
                        userBundle.user = ApiMapper.parseProfile(data.getJSONObject("person"));
                    }
                    if (!data.isNull("messages")) {
                        userBundle.filters = ApiMapper.parseMessages(data.get("messages"));
                    }
                    if (!data.isNull("relation")) {
                        userBundle.profile = ApiMapper.parseBlockStatus(data.getJSONObject("relation"));
                    }
                    if (!data.isNull("translateDTO")) {
                        userBundle.settings = ApiMapper.parseTranslationSetting(data.getJSONObject("translateDTO"));
                    }
                }
                // In group chats the user entry is replaced with our own details from the activity
                // settings, in both the fresh and the cached bundle.
                if (activity.isGroupChat()) {
                    fillSelfInfo(userBundle);
                    fillSelfInfo(chatData);
                }
                boolean isSame = false;

                // Fetched history counts as unchanged when it matches the cached list item by item
                // on accountId, on bio where the cached bio is set, and on displayName for "P"
                // items. In that case the list is not rebuilt.
                if (hasHistory && chatData != null && chatData.filters != null && userBundle.filters != null && chatData.filters.length == userBundle.filters.length) {
                    isSame = true;
                    for (int i = 0; i < chatData.filters.length; i++) {
                        if (!chatData.filters[i].accountId.equals(userBundle.filters[i].accountId)) {
                            isSame = false;
                            break;
                        } else if (chatData.filters[i].bio != null && !chatData.filters[i].bio.equals(userBundle.filters[i].bio)) {
                            isSame = false;
                            break;
                        } else if ("P".equals(chatData.filters[i].avatarUrl) && chatData.filters[i].displayName != null && !chatData.filters[i].displayName.equals(userBundle.filters[i].displayName)) {
                            isSame = false;
                            break;
                        }
                    }
                }
                if (isSame) {
                    if (!isNewsChat) {
                        // Relation status is only refreshed for the first page.
                        if (pageIndex == 0) {
                            activity.showRelationStatus(userBundle.profile, true);
                        }
                        if (chatData != null) {
                            chatData.settings = userBundle.settings;
                        }
                    }

                } else {
                    chatData = userBundle;
                    avatarViews.clear();
                    // Always true here, since this branch only runs for task 3.
                    boolean insertReverse = (taskId == 3);
                    if (pageIndex == 0) {
                        adapter.setItems(null);
                    }
                    // Counted from the end, before the merge, so the same row stays in view once
                    // older messages are added. Example: 20 rows with row 5 first visible gives
                    // 15. After 20 more rows, the selection is 40 - 15 = 25, the same message.
                    int offset = adapter.getCount() - messageGrid.getFirstVisiblePosition();
                    Account[] messages = chatData.filters;
                    StringUtils.normalizeAccounts(messages, false);
                    adapter.mergeItems(messages, insertReverse, false);
                    if(!isNewsChat){
                        if (messages == null || messages.length == 0) {
                            View view = activity.findViewById(R.id.chat_empty_window_layout);
                            view.setVisibility(View.VISIBLE);
                        } else if (pageIndex == 0 && taskId == 3) {
                            // Only the first page is marked read, and only outside news chats.
                            markRead(messages, profileId, false);
                        }
                    }


                    if (pageIndex > 0) {
                        resetAdapter(adapter.getCount() - offset, true);
                    } else {
                        refreshChat(true);
                        if(!isNewsChat){
                            // Only the first page is cached, replacing the stored history for this
                            // conversation.
                            ReservoirCache.getInstance().saveChat(profileId, chatData, activity.isGroupChat());
                        }

                    }
                }

                if(isNewsChat && userBundle.filters != null && userBundle.filters.length > 0){
                    if (ServiceNews.instance == null) {
                        ServiceNews.instance = new ServiceNews();
                    }
                    // The last message's lastLogin is kept as text under LAST_SERVICE_NEWS_MSGID.
                    Long lasMsgId = userBundle.filters[userBundle.filters.length - 1].lastLogin;
                    if (lasMsgId != null) {
                        PreferenceStore preferenceStore = SessionManager.getInstance().activity.appManager.preferences;
                        String lastMsgValue = String.valueOf(lasMsgId);
                        SharedPreferences preferences = preferenceStore.prefs;
                        if (preferences != null) {
                            preferences.edit().putString("LAST_SERVICE_NEWS_MSGID", lastMsgValue).apply();
                        }
                    }
                }

            }
            if (!this.isNewsChat) {
                View view = activity.findViewById(R.id.ads_chat);
                if (view != null) {
                    ((Ads) view).requestAd(activity);
                }
                // A history loaded from the server makes the chat's menu that request 59 makes for a cached one.
                if (activity.popupMenu == null && activity.profile != null) {
                    activity.popupMenu = ProfileMenu.instance.createMenu(activity, activity.findViewById(R.id.chat_menu), activity.profile);
                }
            }
            // Keeps the settings captured in openChat when the response carried no translateDTO.
            if (chatData != null && chatData.settings == null && translateInfo != null) {
                chatData.settings = translateInfo;
            }
            translator.updateIcon();

        } else if (taskId == 29) {
            int offsetItem = messageGrid.getFirstVisiblePosition();
            resetAdapter(offsetItem, true);
        }
    }

    /**
     * The caller in this class passes profileId as unreadCount, so it is the id sent to the
     * server. Only incoming messages with bio "C" are counted; nothing is sent when there are
     * none.
     */
    public void markRead(Account[] messages, Long unreadCount, boolean markAll) {
        try {
            int m = 0;
            if (messages.length > 0) {
                for (Account acc : messages) {
                    if (!AppState.getInstance().cache.userId.equals(acc.userId) && "C".equals(acc.bio)) {
                        m++;
                    }
                }
            }

            if (m > 0) {
                String readAll = null;
                if (!markAll) {
                    // "R" when marking only these messages; null when markAll is set.
                    readAll = "R";
                }
                MainActivity mainActivity = SessionManager.getInstance().activity;
                // The open socket is preferred; task 87 over HTTP is the fallback.
                if (SessionManager.getInstance().activity.getWebSocket().isConnected()) {
                    SessionManager.getInstance().activity.getWebSocket().sendChatMessage(unreadCount, readAll, null, getGroupKey(), -1L, null, 31);
                } else {
                    try {
                        mainActivity.appManager.requestHelper.executeTask(this, 87, true, String.valueOf(unreadCount));
                    } catch (Throwable t) {
                        CrashReporter.getInstance().report(t, true);
                    }
                }
                // The badge drops by the counted messages on both paths, whether or not the send
                // succeeds.
                BadgeCounter.instance.decrementCount("TYPE_MESSAGE", (long) m);
            }
        }catch (Exception ex) {
            // Save crash report.
            CrashReporter.getInstance().report(ex, true);
        }
    }

    public void removeMessage(Long accountId) {
        if (accountId != null) {
            try {
                if (adapter != null && adapter.getCount() > 0) {
                    List<Object> filteredList = new ArrayList<>();
                    // Rows that are not messages are always kept; only messages with accountId are
                    // dropped.
                    for (Object itemObj : adapter.items) {
                        if (itemObj instanceof Account) {
                            if (!accountId.equals(((Account) itemObj).accountId)) {
                                filteredList.add(itemObj);
                            }
                        } else {
                            filteredList.add(itemObj);
                        }
                    }
                    // The adapter is refreshed only when at least one row was removed.
                    if (filteredList.size() < adapter.getCount()) {
                        Object[] newSource=new Object[filteredList.size()];
                        if (filteredList.size() > 0) {
                            for (int i = 0; i < filteredList.size(); i++) {
                                newSource[i]=filteredList.get(i);
                            }
                        }
                        // Refreshed on the UI thread so the adapter changes there whichever thread
                        // calls this.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.refreshItems(newSource);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Save crash report.
                CrashReporter.getInstance().report(ex, true);
            }
        }
    }

    public void scrollIfLast(TextView textview) {
        // Scrolls only when the view belongs to the newest message, and only once until
        // scrollLocked is cleared.
        if (!scrollLocked && textview.getTag() != null && textview.getTag() instanceof Account && adapter.getCount() > 0) {
            Account sentMsg = (Account) (textview.getTag());
            Account currentMsg = (Account) adapter.getItem(adapter.getCount() - 1);
            if (sentMsg != null && currentMsg != null && sentMsg.accountId != null && sentMsg.accountId.equals(currentMsg.accountId)) {
                scrollLocked = true;
                // The offset is larger than any list, so the scroll stops at the bottom.
                messageGrid.smoothScrollByOffset(100000); // ensure scrolling last message into view
            }
        }
    }

    public final void resetAdapter(int offset, boolean reload) {
        if (reload) {
            adapter.notifyDataSetChanged();
        }
        // Detaching and reattaching the adapter makes the grid rebuild every row before the
        // selection moves to offset.
        messageGrid.setAdapter(null);
        messageGrid.setAdapter(adapter);
        messageGrid.setSelection(offset);
    }

    public final void fillSelfInfo(UserBundle userBundle) {
        if (userBundle != null && userBundle.user != null) {
            Group settings2 = activity.group;
            userBundle.user.userId = settings2.startId;
            // Falls back to zone when title is empty; accountId prefers limitId over sessionId.
            userBundle.user.token = StringUtils.isEmpty(settings2.title) ? settings2.zone : settings2.title;
            if (settings2.limitId != null) {
                userBundle.user.accountId = settings2.limitId;
            } else {
                userBundle.user.accountId = settings2.sessionId;
            }
        }
    }

    /**
     * Created lazily and kept in the static field; every caller shares the one panel.
     */
    public static ChatPanel getInstance() {
        if (instance == null) {
            instance = new ChatPanel();
        }

        return instance;
    }
}
