/*
 * Tracks which items of a paged panel are selected and swaps the panel's normal toolbar for a
 * selection toolbar titled with the count. attach binds an adapter and host and must run first,
 * since select-all and deselection read the adapter. toggleSelection changes selectedViews, and
 * updateTitle shows the selection toolbar on the first pick and leaves it when the count drops to
 * zero. Its buttons call deleteSelected, copySelected or translateSelected, which build request
 * arguments from the selected item objects and choose a request task by the host's exact class;
 * returning to the normal toolbar deselects everything and clears the map.
 */
package app.api.mapper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;

import app.account.ui.VisitorsFragment;
import app.base.ui.BaseActivity;
import app.broadcast.gifts.GiftFragment;
import app.chat.photo.CallsPanel;
import app.chat.photo.ChatPanel;
import app.chat.photo.ChatTranslator;
import app.chat.photo.MessageGridController;
import app.chat.photo.NotificationPanel;
import app.meeting.MeetingTask;
import app.model.Account;
import app.model.Filter;
import app.model.FilterList;
import app.model.Like;
import app.model.Reference;
import app.model.TimedRef;
import app.support.CrashReporter;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles item selection and the selection toolbar of a panel
 *
 */
public class MessageSelectionController {

    /**
     * Reset from ActivityStack's current activity by attach and again by every showToolbar call.
     */
    public BaseActivity activity;
    /**
     * Keys are the item objects themselves, which the delete, copy and translate methods cast to
     * their model types; values are the row views whose background marks the selection.
     */
    public Map<Object,View> selectedViews = new HashMap<Object, View>();
    public AdAwareBaseAdapter adapter = null;
    public PagedGridController host = null;

    /**
     * After attach always R.id.action_toolbar.
     */
    public int selectionToolbarId;
    /**
     * The toolbar to return to: R.id.chatToolbar in ChatActivity, otherwise R.id.main_toolbar.
     */
    public int activeToolbarId;

    public MessageSelectionController(){

    }

    //region Selections

    public final void setupToolbarActions() {

        // Runs each time showToolbar brings up the selection toolbar, so the listeners below are
        // set again and replace earlier ones.
        if (activity == null) {
            return;
        }

        // For a news chat the icon's parent is hidden rather than the icon, so the whole button
        // slot disappears.
        ImageView removeIcon = (ImageView)activity.findViewById(R.id.action_toolbar_remove_icon);

        // News chats can't be removed
        if (activity instanceof ChatActivity && host instanceof ChatPanel && ((ChatPanel)host).isNewsChat) {
            ((View) removeIcon.getParent()).setVisibility(View.GONE);
        }

        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                    // The confirmation shows the selected count and cannot be dismissed by tapping
                    // outside; only yes deletes, no leaves the selection as it is.
                    builder.setMessage(StringUtils.getString(R.string.action_toolbar_delete_msg, selectedViews.size()))
                            .setCancelable(false)
                            .setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Errors are reported here so a failing delete does not
                                        // crash the dialog click.
                                        deleteSelected(MessageSelectionController.this);
                                    } catch (Throwable t) {
                                        CrashReporter.report(t, true);
                                    }
                                }
                            })
                            .setNegativeButton(StringUtils.getString(R.string.general_no), null)
                            .show();

                } catch (Exception e) {
                    CrashReporter.report(e, true);
                }
            }
        });

        // Select all first empties the map, so items no longer in the adapter's view cache drop
        // out.
        ImageView selectAllIcon = (ImageView)activity.findViewById(R.id.action_toolbar_selectall_icon);
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clear the list of selected views to start from zero
                    selectedViews.clear();
                    // Add all the view in the adapter to selected views
                    for (Object element : adapter.viewCache.keySet()) {
                        // selectItem skips accounts marked deleted, so the count shown can be
                        // smaller than the cache size.
                        selectItem(element, adapter.viewCache.get(element));
                    }

                    updateTitle();

                    // Redraws the list so every row picks up the new background.
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    CrashReporter.report(e, true);
                }
            }
        });

        // Compared by exact class name, so copy and translate are wired only in ChatActivity
        // itself, not in a subclass.
        if (ActivityStack.instance.getCurrentActivity().getClass().getName().equals(ChatActivity.class.getName())) {
            // For chat activity also show copy and translate
            final ChatActivity chatActivity = (ChatActivity)ActivityStack.instance.getCurrentActivity();

            ImageView copyIcon = (ImageView)activity.findViewById(R.id.action_toolbar_copy_icon);

            copyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        copySelected(MessageSelectionController.this);
                    } catch (Throwable t) {
                        CrashReporter.report(t, true);
                    }
                }
            });
            copyIcon.setVisibility(View.VISIBLE);

            ImageView translateIcon = (ImageView)activity.findViewById(R.id.action_toolbar_translate_icon);

            translateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Translation runs first because going back to the normal toolbar clears
                        // selectedViews; the messages have already been copied into the
                        // translator's list.
                        translateSelected(MessageSelectionController.this, chatActivity);

                        // Bring back the toolbar to before select action mode
                        showToolbar(activeToolbarId);
                    } catch (Throwable t) {
                        CrashReporter.report(t, true);
                    }
                }
            });
            translateIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing on an empty selection. Otherwise builds comma-joined ids with a trailing comma
     * from the selected items and starts the request task matching the host's exact class; a host
     * of any other class sends nothing, but the toolbar is still reset at the end.
     */
    public static void deleteSelected(MessageSelectionController me) {

        if (me.selectedViews.size() > 0) {

            List<Object> selectedValues = new ArrayList<Object>();
            // Every id is followed by a comma, e.g. accounts 5 and 9 give "5,9,".
            String values = "";

            for(Object element : me.selectedViews.keySet()) {
                selectedValues.add(element);
            }

            if (selectedValues.size() > 0) {

                // Exact class-name checks: a subclass of any of these hosts matches no branch.
                if (NotificationPanel.class.getName().equals(me.host.getClass().getName())) {
                    NotificationPanel panel = (NotificationPanel)me.host;

                    for(Object val : selectedValues) {
                        // Notification items are read as Account and joined by accountId.
                        values += ((Account)val).accountId + ",";
                    }

                    MainActivity main = SessionManager.getInstance().activity;
                    main.appManager.requestHelper.executeTask(panel, 23, true, values);

                } else if (MessageGridController.class.getName().equals(me.host.getClass().getName())) {
                    MessageGridController messageGrid = (MessageGridController)me.host;

                    // Account items add user.userId and TimedRef items add fromId; items of other
                    // types add nothing.
                    for(Object val : selectedValues) {

                        if (val instanceof Account) {
                            values += ((Account)val).user.userId + ",";

                        } else if (val instanceof TimedRef) {
                            values += ((TimedRef)val).fromId + ",";
                        }
                    }

                    // Modes 0 to 2 share one task, 3 and 4 each have their own, and any other mode
                    // sends no request.
                    if (messageGrid.mode == 0 || messageGrid.mode == 1 ||
                            messageGrid.mode == 2) {

                        MainActivity main = SessionManager.getInstance().activity;
                        main.appManager.requestHelper.executeTask(messageGrid, 20, true, values);
                    }

                    if (messageGrid.mode == 3) {
                        MainActivity main = SessionManager.getInstance().activity;
                        main.appManager.requestHelper.executeTask(messageGrid, 36, true, values);
                    }

                    if (messageGrid.mode == 4) {
                        MainActivity main = SessionManager.getInstance().activity;
                        main.appManager.requestHelper.executeTask(messageGrid, 33, true, values);
                    }

                } else if (ChatPanel.class.getName().equals(me.host.getClass().getName())) {

                    ChatPanel chatPanel = (ChatPanel)me.host;
                    if (selectedValues.size() > 0) {

                        String ids = "";
                        boolean allowedForAll = true;

                        for(Object val : selectedValues) {

                            // Every selected item here must be an Account; lastLogin is used as
                            // the message id.
                            Account acc = (Account)val;

                            // In a group chat, a message without the premium flag may only be removed by the group owner
                            boolean allowed = ((chatPanel.activity.isGroupChat() == false) || (chatPanel.activity.isGroupOwner() || acc.premium ? true : false));

                            // Messages that pass are marked and announced over the socket as the
                            // loop goes; a refused one only clears allowedForAll, which decides
                            // below between the error toast and the server delete with cache save.
                            if (!allowed) {
                                allowedForAll = false;
                                continue;
                            }

                            // Mark message as deleted
                            acc.bio = "D";
                            // The "D" mark set just above makes selectItem refuse this message
                            // from now on.
                            ids += acc.lastLogin + ",";

                            // Mark message as updated for the chat controller
                            SessionManager.getInstance().activity.getWebSocket().sendChatMessage(chatPanel.profileId, String.valueOf(acc.lastLogin), null, null, acc.lastLogin, null, 32);
                        }

                        if (allowedForAll == false) {
                            chatPanel.activity.showToast(StringUtils.getString(R.string.chat_delete_msg_error));
                        } else {
                            MainActivity main = SessionManager.getInstance().activity;
                            // Sends the message ids, the logged-in user's id and the chat's
                            // profileId; AppState's cached user must be set here.
                            main.appManager.requestHelper.executeTask(chatPanel, 29, true, ids, String.valueOf(AppState.getInstance().getCache().userId), String.valueOf(chatPanel.profileId));
                            // Update chat cache
                            ReservoirCache.getInstance().saveChat(chatPanel.profileId, chatPanel.chatData, chatPanel.activity.isGroupChat());
                        }
                    }
                } else if (VisitorsFragment.class.getName().equals(me.host.getClass().getName())) {
                    VisitorsFragment visitorsFragment = (VisitorsFragment)me.host;

                    for(Object val : selectedValues) {
                        // Visitor items are read as Like and joined by likeId.
                        values += ((Like)val).likeId + ",";
                    }

                    MainActivity main = SessionManager.getInstance().activity;
                    main.appManager.requestHelper.executeTask(visitorsFragment, 21, true, values);
                } else if (MeetingTask.class.getName().equals(me.host.getClass().getName())) {
                    MeetingTask meetingTask = (MeetingTask)me.host;

                    for(Object val : selectedValues) {
                        Reference r = (Reference)val;
                        // Each pair is "userId;refId," e.g. user 7 and ref 12 give "7;12,".
                        values += r.refUser.userId + ";" + r.refId + ",";
                    }

                    MainActivity main = SessionManager.getInstance().activity;
                    main.appManager.requestHelper.executeTask(meetingTask, 44, true, String.valueOf(values));
                }
                else if (GiftFragment.class.getName().equals((me.host.getClass().getName()))) {
                    GiftFragment giftFragment = (GiftFragment) me.host;

                    for(Object val : selectedValues) {
                        // Gift items are read as Account and joined by accountId.
                        values += ((Account)val).accountId + ",";
                    }

                    MainActivity main = SessionManager.getInstance().activity;
                    main.appManager.requestHelper.executeTask(giftFragment, 47, true, String.valueOf(values));
                }
                else if (CallsPanel.class.getName().equals(me.host.getClass().getName())) {
                    // Calls are removed from ReservoirCache on the device; no request task is
                    // started.
                    PagedGridController callsPanel = (CallsPanel)me.host;

                    FilterList calls = ReservoirCache.getInstance().getCalls();

                    if (calls != null) {
                        List<Filter> callFilters = calls.filters;
                        if (callFilters != null && callFilters.size() > 0) {

                            Iterator<Filter> iterator = calls.filters.iterator();

                            while (iterator.hasNext()) {
                                Filter f = iterator.next();

                                for(Object val : selectedValues) {
                                    // Remove the stored call that matches a selected one
                                    if (val instanceof Filter && f.minAge != null && f.minAge.equals(((Filter)val).minAge)) {
                                        // Removing through the iterator keeps the outer loop
                                        // valid; break stops once this cached call has matched a
                                        // selected one.
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }

                            // The reduced list is stored before the panel is refreshed.
                            ReservoirCache.getInstance().saveCalls(calls);

                            if (calls.filters != null) {
                                // Sized to what is left, e.g. 3 cached calls with 1 selected give
                                // 2 slots; the loop then copies each remaining call and sets
                                // enabled on it.
                                Filter[] cachedCalls = new Filter[calls.filters.size()];

                                // Copy the remaining calls and mark them enabled
                                for(int i = 0; i < calls.filters.size(); cachedCalls[i] = calls.filters.get(i), cachedCalls[i].enabled = true, ++i) {}

                                callsPanel.adapter.refreshItems(cachedCalls);
                            }
                        }
                    }
                }


            }

            // Going back to the normal toolbar restores row backgrounds and clears the selection.
            me.showToolbar(me.activeToolbarId);
        }
    }

    /**
     * Accounts whose bio is "D" are never added; a null item is accepted. Selecting an item again
     * only replaces its stored view.
     */
    public final void selectItem(Object item, View view) {

        // Don't allow deleted items to be selected
        if (item != null && item instanceof Account && "D".equals(((Account)item).bio)) {
            return;
        } else {
            if (activity != null) {
                // The highlight is applied only when an activity is bound; the item is stored
                // either way.
                view.setBackgroundColor(activity.getResources().getColor(R.color.iron));
            }
            selectedViews.put(item, view);
        }
    }

    /**
     * Restores the adapter's stored colour for the item, or 0 when it has none; keepItem true
     * leaves the map unchanged, which the caller needs while looping over the map.
     */
    public void deselectItem(Object item, View view, boolean keepItem) {

        if (adapter.backgroundColors.containsKey(item)) {
            int color = adapter.backgroundColors.get(item).intValue();
            view.setBackgroundColor(color);
        } else {
            view.setBackgroundColor(0);
        }

        if (keepItem == false) {
            selectedViews.remove(item);
        }
    }

    /**
     * Adds the item if absent, otherwise removes it, then refreshes the toolbar, so the first pick
     * opens the selection toolbar and removing the last closes it.
     */
    public void toggleSelection(View view, Object item) {
        try {
            // Select the item, or deselect it when it is already selected
            if (!selectedViews.containsKey(item)) {
                selectItem(item, view);
            } else {
                deselectItem(item, view,false);
            }

            updateTitle();
        } catch (Throwable t) {
            CrashReporter.report(t, true);
        }
    }

    /**
     * Must run before any selection. It drops the previous selection without resetting row
     * colours, then binds the new adapter, host and current activity.
     */
    public void attach(AdAwareBaseAdapter adapter, PagedGridController host) {
        selectedViews.clear();
        this.adapter = adapter;
        this.host = host;
        this.activity = ActivityStack.instance.getCurrentActivity();

        this.activeToolbarId = activity != null && activity.getClass().getName().equals(ChatActivity.class.getName()) ? R.id.chatToolbar : R.id.main_toolbar;
        this.selectionToolbarId = R.id.action_toolbar;
    }

    /**
     * With one or more items the selection toolbar is shown if hidden and titled with the count,
     * e.g. "3"; with none the normal toolbar comes back.
     */
    public final void updateTitle() {

        // Still in select mode, update title
        if (activity != null) {
            if (selectedViews.size() > 0) {
                Toolbar actionToolbar = (Toolbar)activity.findViewById(selectionToolbarId);
                if (actionToolbar != null) {
                    if (actionToolbar.getVisibility() == View.GONE) {
                        showToolbar(selectionToolbarId);
                    }
                    actionToolbar.setTitle(String.valueOf(selectedViews.size()));
                }
            } else {
                // No more select views, return to original toolbar
                showToolbar(activeToolbarId);
            }
        }
    }

    /**
     * Hides both toolbars, shows the requested one, makes it the action bar and wires it for its
     * role. Returns early with no activity or no normal toolbar; errors are only logged.
     */
    public void showToolbar(int toolbarId) {

        final MessageSelectionController me = this;

        try {
            activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) {
                return;
            }

            Toolbar toolbar = (Toolbar)activity.findViewById(activeToolbarId);

            if (toolbar == null) {
                return;
            }

            Toolbar selectionToolbar = (Toolbar)activity.findViewById(selectionToolbarId);

            // Records which toolbar was visible before, so the switch away from selection mode can
            // be detected below.
            int activeToolbar = toolbar.getVisibility() == View.VISIBLE ? activeToolbarId : selectionToolbarId;
            toolbar.setVisibility(View.GONE);
            selectionToolbar.setVisibility(View.GONE);

            // If the requested id is not in this activity, the normal toolbar is shown instead.
            toolbar = (Toolbar)activity.findViewById(toolbarId) == null ? toolbar : (Toolbar)activity.findViewById(toolbarId);

            toolbar.setVisibility(View.VISIBLE);

            activity.setSupportActionBar(toolbar);

            // The selection toolbar gets an up arrow, an empty title and its button listeners.
            if (toolbarId == R.id.action_toolbar) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

                toolbar.setTitle("");

                setupToolbarActions();

            } else if (toolbarId == R.id.main_toolbar) {
                // The main toolbar gets a drawer toggle again, only where a drawer layout exists.
                DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);

                if (drawer != null) {
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.setDrawerListener(toggle);
                    toggle.syncState();
                }
            }

            // Only when leaving selection mode: every selected row is restored, then the map is
            // cleared.
            if (activeToolbar == selectionToolbarId && toolbarId != selectionToolbarId) {

                try {
                    for(Object item : me.selectedViews.keySet()) {
                        // keepItem is true because removing from the map while iterating its key
                        // set would throw.
                        deselectItem(item, me.selectedViews.get(item), true);
                    }

                    me.selectedViews.clear();
                } catch (Throwable t) {
                    CrashReporter.log(t);
                }
            }

        } catch (Throwable t) {
            CrashReporter.log(t);
        }
    }

    /**
     * Copies the chosen messages' displayName, one per line, ordered by lastLogin, then shows a
     * confirmation toast.
     */
    public static void copySelected(MessageSelectionController me) {

        if (me.selectedViews.size() > 0) {

            StringBuilder values = new StringBuilder();

            TreeMap<Long, Account> ordered = new TreeMap<Long, Account>();

            for (Object acc : me.selectedViews.keySet()) {
                // The TreeMap sorts by lastLogin; two messages with the same lastLogin keep only
                // the one put last.
                ordered.put(((Account)acc).lastLogin, (Account)acc);
            }

            for(Account account : ordered.values()) {
                values.append(account.displayName + "\r\n");
            }

            String toActivity = values.toString();
            String messageCopied = StringUtils.getString(R.string.chat_msg_copied);
            String nothingSelected = StringUtils.getString(R.string.chat_msg_nothing_selected);

            if (!StringUtils.isEmpty(toActivity)) {
                // Uses the main activity from SessionManager for both the clipboard service and
                // the toast.
                ClipboardManager clipboard = (ClipboardManager) SessionManager.getInstance().activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Clip", toActivity);
                clipboard.setPrimaryClip(clip);

                // Let the user know the text has been copied
                SessionManager.getInstance().activity.showToast(messageCopied);

            } else {
                SessionManager.getInstance().activity.showToast(nothingSelected);
            }
        }
    }

    /**
     * Hands the selected messages to the chat's translator and starts one request per message that
     * is not skipped; every selected item must be an Account.
     */
    public static void translateSelected(MessageSelectionController me, ChatActivity activity) throws UnsupportedEncodingException {

        if (me.selectedViews.size() > 0) {

            ArrayList<Account> selectedMessages = new ArrayList<Account>();

            for (Object acc : me.selectedViews.keySet()) {
                selectedMessages.add((Account)acc);
            }

            if (selectedMessages.size() > 0) {

                ChatTranslator translator = activity.loader.translator;

                // Set the messages to translate
                translator.messages = selectedMessages;

                // Loop through all selected messages
                for(Account item : selectedMessages) {
                    // Messages whose loginCount is 2 are not sent.
                    if (item.loginCount != 2) {
                        // The text to translate is displayName, paired with the logged-in user's
                        // bio; a null URL skips that message.
                        String url = translator.buildTranslateUrl(item.displayName, AppState.getInstance().getCache().bio);

                        if (url != null) {
                            // accountId goes with the URL so each answer can be matched to its
                            // message.
                            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(translator, 78, true, url, String.valueOf(item.accountId));
                        }
                    }
                }
            }
        }
    }

    //endregion
}
