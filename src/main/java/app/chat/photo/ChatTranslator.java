/*
 * Lets the user configure translation for one chat through a dialog, and translates single chat
 * messages over HTTP. The dialog reads and writes the ChatFlags in chat.chatData.settings. The
 * incoming side uses label, pinned and unread, and the outgoing side uses tag, archived and muted.
 * Saving goes through applySettings, which caches the chat and then either queues request 30 to
 * the server or, inside a live broadcast, only refreshes the icon and shows a toast. The request
 * helper calls onPreExecute to get each URL and onPostExecute with the result. Translations use
 * request 31, the sanitized text and the settings' tag as target language; the joined segments are
 * written into the Account or ChatItem passed along, and for 31 the message is handed on even when
 * translation fails. sourceText, messageListener and chatWindow keep only the most recent
 * request's context.
 */
package app.chat.photo;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastScreen;
import app.model.Account;
import app.model.ChatFlags;
import app.model.ChatItem;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat translator settings dialog and message translation requests
 */
public class ChatTranslator implements RequestListener
{   /**
     * Pointer to the chat container 
     */
    public ChatPanel chat = null;
    /**
     * Reference to the form we host 
     */
    public AlertDialog dialog = null;
    /**
     * Layout of the form we use 
     */
    public View dialogView;
    /**
     * Language list for incoming messages 
     */
    public Spinner incomingLanguageSpinner;
    /**
     * Language list for outgoing messages 
     */   
    public Spinner outgoingLanguageSpinner;
    /**
     * Translate incoming messages
     */
    public CheckBox inTranslateCheck;
    /**
     * Translate outgoing messages
     */
    public CheckBox outTranslateCheck;
    /**
     * Keep the original text of incoming messages
     */
    public CheckBox inKeepOriginalCheck;
    /**
     * Keep the original text of outgoing messages
     */
    public CheckBox outKeepOriginalCheck;
    /**
     * Link that shows / hides the details frame 
     */
    public TextView detailsToggle;
    /**
     * Frame with the detail settings 
     */
    public LinearLayout detailsFrame;
    /**
     * Button that enables translation 
     */
    public Button enableButton;
    /**
     * Button that disables translation 
     */
    public Button disableButton;
    /**
     * Display language name to language code 
     */
    public Map<String, String> languageCodes = null;
    /**
     * Keep a local snapshot of the message while we are awaiting translation  
     */
    public String sourceText = null;
    /**
     * Sorted display language names 
     */
    public List<String> languageNames = null;
    /**
     * Receives list messages once they are translated 
     */
    public ChatInputController messageListener = null;
    /**
     * Messages searched when a preview translation (request 78) returns 
     */
    public List<Account> messages;
    /**
     * Pointer to the live chat controller
     */
    public BroadcastScreen chatWindow = null;
    /**
     * Activity hosting the chat 
     */
    public BaseActivity activity = null;
    
    /***
     * 
     * @param container
     * @param node
     */
    public ChatTranslator(ChatPanel container, BaseActivity node)
    {   chat = container;
        // The layout is taken from the activity on top of ActivityStack, not from node, so these
        // views belong to whichever activity is current at construction. The node is used later
        // for adapters, toasts and view lookups.
        activity = node;
        //
        dialogView = ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.chat_translator, R.id.translator_frame);
        //
        enableButton = (Button) dialogView.findViewById(R.id.translator_enable_button);
        // Each control is looked up once and reused by every later showDialog; setupDialog
        // re-attaches their listeners and refills their values on each call.
        disableButton = (Button) dialogView.findViewById(R.id.translator_disable_button);
        incomingLanguageSpinner = (Spinner) dialogView.findViewById(R.id.translator_incoming_messages);
        outgoingLanguageSpinner = (Spinner) dialogView.findViewById(R.id.translator_outgoing_messages);
        inTranslateCheck = (CheckBox) dialogView.findViewById(R.id.translator_in_translate_check);
        outTranslateCheck = (CheckBox) dialogView.findViewById(R.id.translator_out_translate_check);
        inKeepOriginalCheck = (CheckBox) dialogView.findViewById(R.id.translator_in_keeporiginal_check);
        outKeepOriginalCheck = (CheckBox) dialogView.findViewById(R.id.translator_out_keeporiginal_check);
        detailsToggle = (TextView) dialogView.findViewById(R.id.tanslator_show_details);
        // The visibility of this frame decides whether saveSettings stores anything: while it is
        // GONE, the OK button changes nothing.
        detailsFrame = (LinearLayout) dialogView.findViewById(R.id.translator_details_frame);
    }
    
    /**
     * Show the dialog window 
     */
    public void showDialog()
    {   try
        {   /*
             * Initialize translator 
             */
            setupDialog();
            //
            if(dialog == null)
            {   //
                // The dialog is built on the first call only and then reused, so dialogView is
                // attached once. The setupDialog call above still runs before every show, so the
                // controls reflect the current settings each time.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                //
                builder.setView(dialogView);
                /*
                 * Handle
                 */
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    // OK stores the dialog values through the static saveSettings, which may
                    // replace chat.chatData.settings and start a server request.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Any failure while saving is reported to CrashReporter instead of
                        // propagating out of the click handler.
                        try
                        {   //
                            // If saveSettings throws, the dismiss below is skipped for this call.
                            saveSettings(ChatTranslator.this);
                            //
                            dialogInterface.dismiss();
                        }
                        catch(Throwable e)
                        {   CrashReporter.getInstance().report(e, true);
                        }
                    }
                };
                // Cancel only dismisses. Edited spinners and checkboxes are not kept, because the
                // next showDialog calls populateViews and resets them from the stored settings.
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Nothing is written back here, so the stored ChatFlags stay as they were.
                        dialogInterface.dismiss();
                    }
                };
                //
                builder.setPositiveButton(StringUtils.getString(R.string.general_okay), positiveListener);
                // Both button labels come from string resources, so they follow the app's
                // localization.
                builder.setNegativeButton(StringUtils.getString(R.string.general_cancel), negativeListener);
                /*
                 * Create it
                 */
                dialog = builder.create();
            }
            //
            dialog.show();
        }
        catch(Throwable e)
        {   CrashReporter.getInstance().report(e, true);
        }
    }
    
    /**
     * Fill the language lists and wire up the dialog controls
     * 
     */
    public final void setupDialog()
    {   try
        {   //
            // The enable/disable buttons follow settings.archived, the outgoing-translate flag, so
            // incoming translation alone does not switch them. Without chatData or settings, the
            // enable button is shown.
            boolean isEnabled = false;
            // Both chatData and settings are checked, because a chat may not have translator
            // settings yet.
            if(chat.chatData != null && chat.chatData.settings != null)
                isEnabled = chat.chatData.settings.archived;
            //
            languageCodes = new HashMap<>();
            // Both collections are rebuilt on every call, so repeated showDialog calls do not pile
            // up duplicate entries.
            languageNames = new ArrayList<>();
            //
            for(Locale locale : Locale.getAvailableLocales())
            {   if(locale.toString().indexOf("_") == -1)
                {   languageNames.add(locale.getDisplayLanguage());
                    // Only locales whose toString has no underscore are used, e.g. "fr" but not
                    // "fr_CA". The display name is the key, so "fr" maps "French" to "fr" (with an
                    // English device locale). If two locales share a display name, the later one
                    // overwrites the code in the map, while the name appears twice in the list.
                    languageCodes.put(locale.getDisplayLanguage(), locale.getLanguage());
                }
            }
            // Sorting must finish before populateViews runs, because indexOfLanguage returns
            // positions in this sorted list and those positions are fed to setSelection.
            Collections.sort(languageNames);
            //
            ArrayAdapter<String> incomingAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, languageNames);
            // The two adapters share the same languageNames list, so any change to that list shows
            // in both spinners.
            ArrayAdapter<String> outgoingAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, languageNames);
            /*
             * Assign list data and fill values 
             */
            incomingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The dropdown rows use the platform's standard dropdown layout, while the closed
            // spinner uses simple_spinner_item.
            outgoingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //
            incomingLanguageSpinner.setAdapter(incomingAdapter);
            // The adapters must be in place before populateViews, because setSelection indexes
            // into the adapter's entries.
            outgoingLanguageSpinner.setAdapter(outgoingAdapter);
            //
            populateViews();
            //
            if(isEnabled)
            {   enableButton.setVisibility(View.GONE);
                // Only one of the two buttons is visible at a time, so a click always moves to the
                // opposite state.
                disableButton.setVisibility(View.VISIBLE);
            }
            else
            {   enableButton.setVisibility(View.VISIBLE);
                // Translation is off, or no settings exist, so only the enable button is offered.
                disableButton.setVisibility(View.GONE);
            }
            /*
             * Details show / hide logic 
             */
            final String showText = StringUtils.getString(R.string.translator_show_details);
            // Both labels are read once per setupDialog and captured by the listener below.
            final String hideText = StringUtils.getString(R.string.translator_hide_details);
            //
            detailsToggle.setOnClickListener(new View.OnClickListener()
            {
                // Switching the frame also switches whether OK saves the detail values (see
                // saveSettings).
                @Override
                public void onClick(View view)
                {   if(detailsFrame.getVisibility() == View.GONE)
                    {   detailsFrame.setVisibility(View.VISIBLE);
                        // The frame is now open, so the link offers to hide it again.
                        detailsToggle.setText(hideText);
                    }
                    else
                    {   detailsFrame.setVisibility(View.GONE);
                        // The frame is now closed, so the link offers to show it again.
                        detailsToggle.setText(showText);
                    }
                }
            });
            /*
             * Enable now 
             */
            enableButton.setOnClickListener(new View.OnClickListener()
            {
                // Quick enable ignores whatever is selected in the dialog and builds fresh
                // defaults instead.
                @Override
                public void onClick(View view)
                {   try
                    {   //
                        // ensureSettings(true, true) builds new flags with both translate flags
                        // and both keep-original flags set. label comes from the cached bio in
                        // AppState and tag from the chat user's bio. It returns null when chatData
                        // is null.
                        ChatFlags flags = ensureSettings(true, true);
                        //
                        if(chat.chatData != null)
                        {   chat.chatData.settings = flags;
                            //
                            applySettings();
                        }
                        //
                        dialog.dismiss();
                    }
                    catch(Throwable e)
                    {   CrashReporter.getInstance().report(e, true);
                    }
                }
            });
            /*
             * Disable now 
             */
            disableButton.setOnClickListener(new View.OnClickListener()
            {
                // Quick disable also ignores the dialog's current values.
                @Override
                public void onClick(View view)
                {   try
                    {   //
                        // With enable false, pinned and archived keep the values ChatFlags is
                        // created with, while unread and muted are still set true. The result is
                        // stored and sent on through applySettings like a normal save.
                        ChatFlags flags = ensureSettings(true, false);
                        //
                        chat.chatData.settings = flags;
                        //
                        applySettings();
                        //
                        dialog.dismiss();
                    }
                    catch(Throwable e)
                    {   CrashReporter.getInstance().report(e, true);
                    }
                }
            });
        }
        catch(Exception e)
        {   CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Set view controls to the stored settings 
     */
    public final void populateViews()
    {   if(chat.chatData != null)
        {   //
            // Missing settings, or a blank language code on either side, lead to rebuilding
            // defaults. This only takes effect when chatData.user is set, so settings can still be
            // null after it, hence the check below.
            if(chat.chatData.settings == null || 
                StringUtils.isBlank(chat.chatData.settings.label) || StringUtils.isBlank(chat.chatData.settings.tag))
            {   ensureSettings(true, false);
            }
            //
            if(chat.chatData.settings != null)
            {   //
                // label holds the incoming language code and tag the outgoing one. A code that is
                // missing from languageCodes gives -1, and the spinner then keeps its current
                // selection.
                int languageIndex = indexOfLanguage(chat.chatData.settings.label);
                //
                int translateIndex = indexOfLanguage(chat.chatData.settings.tag);
                //
                if(languageIndex != -1)
                {   incomingLanguageSpinner.setSelection(languageIndex);
                }
                //
                if(translateIndex != -1)
                {   outgoingLanguageSpinner.setSelection(translateIndex);
                }
                //
                inTranslateCheck.setChecked(chat.chatData.settings.pinned);
                //
                inKeepOriginalCheck.setChecked(chat.chatData.settings.unread);
                //
                outTranslateCheck.setChecked(chat.chatData.settings.archived);
                //
                outKeepOriginalCheck.setChecked(chat.chatData.settings.muted);
            }
        }
    }
    
    /**
     * Apply the current settings: same-language translation is refused,
     * otherwise the chat is cached and the settings saved 
     */
    public void applySettings()
    {   if(chat.chatData != null && chat.chatData.settings != null)
        {   if(chat.chatData.settings.archived && chat.chatData.settings.label != null && chat.chatData.settings.label.equals(chat.chatData.settings.tag))
            {   chat.chatData.settings.pinned = false;
                // Outgoing translation into the same language the incoming side uses is refused,
                // e.g. label "en" and tag "en". Both translate flags are cleared and a toast is
                // shown, and nothing is cached or sent.
                chat.chatData.settings.archived = false;
                //
                activity.showToast(StringUtils.getString(R.string.chat_translator_cannot_enabled));
            }
            else
            {   boolean isBroadcast = activity instanceof LiveVideoBroadcastActivity;
                // The cast to ChatActivity is only evaluated when chatIsOpen is true, because &&
                // short-circuits. The cache key is settings.lastMessageId, which ensureSettings
                // fills with the other user's id.
                boolean chatIsOpen = activity instanceof ChatActivity;
                //
                ReservoirCache.getInstance().saveChat(chat.chatData.settings.lastMessageId, chat.chatData, (chatIsOpen && ((ChatActivity) activity).isGroupChat()));
                /*
                 * Outside a broadcast the settings are saved on the server first 
                 */
                if(isBroadcast == false)
                {   SessionManager.getInstance().activity.appManager.requestHelper.executeTask(ChatTranslator.this, 30, true);
                }
                else
                {   //
                    // In a broadcast no request 30 is sent, so the new settings exist only in
                    // memory and in the cache. The icon and toast follow the archived flag.
                    updateIcon();
                    //
                    activity.showToast(chat.chatData.settings.archived ? StringUtils.getString(R.string.chat_translator_enabled) : StringUtils.getString(R.string.chat_translator_disabled));
                }
            }
        }
    }
    
    /**
     * Locate index in languageNames by matching languageCodes
     * 
     * @param languageCode String
     * 
     * @return int
     */
    public final int indexOfLanguage(String languageCode)
    {   String currentValue = "";
        //
        for(String key : languageCodes.keySet())
        {   if(languageCodes.get(key).equals(languageCode))
            {   currentValue = key;
                //
                break;
            }
        }
        //
        int i = 0;
        // First the display name for the code is found by scanning the map; then its position in
        // the sorted list is found. Example: names ["English", "French"] and code "fr" give
        // "French", so the result is 1. When nothing matches, i ends equal to the list size and
        // the result is -1; a null code never matches.
        for(String value : languageNames)
        {   if(currentValue.equals(value))
            {   break;
            }
            else
            {   i++;
            }
        }
        //
        return (i < languageNames.size()) ? i : -1;
    }
    
    /**
     * Return the chat's translator settings, building defaults when asked to or when none exist
     * @param createIfVoid boolean
     * @param enable boolean
     * @return ChatFlags
     */
    public ChatFlags ensureSettings(boolean createIfVoid, boolean enable)
    {   ChatFlags flags = null;
        //
        if(chat.chatData != null)
        {   if(chat.chatData.user != null)
            {   if(createIfVoid || (chat.chatData.settings == null || chat.chatData.settings.chatId == null))
                {   flags = new ChatFlags();
                    //
                    flags.chatId = AppState.instance.cache.userId;
                    //
                    flags.lastMessageId = chat.chatData.user.userId;
                    //
                    flags.label = AppState.instance.cache.bio;
                    //
                    flags.tag = chat.chatData.user.bio;
                    /*
                     * Toggle pinned / archived
                     */
                    if(enable)
                    {   flags.pinned = true;
                        //
                        flags.archived = true;
                    }
                    /*
                     * And everything else just defaults on
                     */
                    flags.unread = true;
                    //
                    flags.muted = true;
                    /*
                     * Assign now
                     */
                    chat.chatData.settings = flags;
                }
            }
        }
        //
        if(chat.chatData == null)
        {   /*
             * Do nothing 
             */
        }
        else
        {   flags = chat.chatData.settings;
        }
        //
        return flags;
    }
    
    /**
     * Store the dialog values in the settings when the details are shown
     * and a translate box is checked, then apply them 
     */
    public static void saveSettings(ChatTranslator translator)
    {   if(translator.detailsFrame.getVisibility() != View.GONE)
        {   if(translator.inTranslateCheck.isChecked() || translator.outTranslateCheck.isChecked())
            {   ChatFlags flags = translator.ensureSettings(true, true);
                //
                if(flags != null)
                {   flags.unread = translator.inKeepOriginalCheck.isChecked();
                    //
                    flags.pinned = translator.inTranslateCheck.isChecked();
                    //
                    flags.label = translator.languageCodes.get(translator.incomingLanguageSpinner.getSelectedItem().toString());
                    //
                    flags.muted = translator.outKeepOriginalCheck.isChecked();
                    //
                    flags.archived = translator.outTranslateCheck.isChecked();
                    //
                    flags.tag = translator.languageCodes.get(translator.outgoingLanguageSpinner.getSelectedItem().toString());
                }
                //
                if(translator.chat.chatData != null)
                {   translator.chat.chatData.settings = flags;
                }
                //
                translator.applySettings();
            }
        }
    }
    
    /**
     * Submit translation request 
     * 
     * @param messageListener ChatInputController
     * @param messageText String
     * @param message app.model.Account
     * @return boolean
     * @throws UnsupportedEncodingException 
     */
    public boolean translateMessageInList(ChatInputController messageListener, String messageText, Account message) throws UnsupportedEncodingException
    {   sourceText = messageText;
        //
        this.messageListener = messageListener;
        /*
         * Do it 
         */
        String completeUrl = buildTranslateUrl(messageText, chat.chatData.settings.tag);
        //
        if(completeUrl != null)
        {   SessionManager.getInstance().activity.appManager.requestHelper.executeTask(ChatTranslator.this, 31, false, completeUrl, message, messageText);
            //
            return true;
        }
        else
        {   return false;
        }
    }
    
    /**
     * Submit translation request 
     * 
     * @param chatWindow BroadcastScreen
     * @param messageText String
     * @param message app.model.ChatItem 
     * @param messagePrefix String
     * @return boolean
     * @throws UnsupportedEncodingException 
     */
    public boolean translateMessageInChat(BroadcastScreen chatWindow, String messageText, ChatItem message, String messagePrefix) throws UnsupportedEncodingException
    {   sourceText = messageText;
        //
        this.chatWindow = chatWindow;
        /*
         * Do it 
         */
        String completeUrl = buildTranslateUrl(messageText, chat.chatData.settings.tag);
        //
        if(completeUrl != null)
        {   SessionManager.getInstance().activity.appManager.requestHelper.executeTask(ChatTranslator.this, 31, false, completeUrl, message, messagePrefix, messageText);
            //
            return true;
        }
        else
        {   return false;
        }
    }
    
    /**
     * Handle response and update message content
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult result) throws JSONException
    {   if(requestCode == 30)
        {   if(result.success == true)
            {   JSONObject jsonData = result.response.getJSONObject("data");
                //
                chat.chatData.settings = ApiMapper.parseTranslationSetting(jsonData);
                //
                updateIcon();
                //
                this.activity.showToast(chat.chatData.settings.archived ? StringUtils.getString(R.string.chat_translator_enabled) : StringUtils.getString(R.string.chat_translator_disabled));
                /*
                 * Send the new settings over the socket 
                 */
                if(chat.chatData.settings != null)
                {   SessionManager.getInstance().activity.getWebSocket().sendMessage(chat.chatData.settings.lastMessageId, null, 101);
                }
            }
            else
            {   activity.showToast(StringUtils.getString(R.string.chat_translator_notsaved));
            }
        }
        else if(requestCode == 31 || requestCode == 78)
        {   Account accountMessage = null;
            //
            ChatItem chatMessage = null;
            /*
             * Find the message the translation belongs to 
             */
            if(requestCode == 31)
            {   if(result.params[1] instanceof Account)
                {   accountMessage = (Account) result.params[1];
                }
                else if(result.params[1] instanceof ChatItem)
                {   chatMessage = (ChatItem) result.params[1];
                }
            }
            //
            try
            {   if(result.success == true)
                {   String externalData = result.response.getString("externalData");
                    //
                    JSONArray jsonData = new JSONArray(externalData).getJSONArray(0);
                    //
                    StringBuffer messageText = new StringBuffer();
                    //
                    for(int i = 0; i < jsonData.length(); i++)
                    {   if(jsonData.get(i) instanceof JSONArray)
                        {   messageText.append(((JSONArray) jsonData.get(i)).get(0));
                        }
                    }
                    /*
                     * Joined translated segments
                     */
                    String translation = messageText.toString();
                    /*
                     * Preview translation of a listed message
                     */
                    if(requestCode == 78)
                    {   for(Account message: messages)
                        {   if(String.valueOf(message.accountId).equals(result.params[1]))
                            {   translation = appendTranslation(translation, message.displayName, (chatMessage != null));
                                // Request 78 matches each listed message by comparing its
                                // accountId as a string with params[1], and every match is
                                // updated. chatMessage is always null on this path, so the grey
                                // variant of appendTranslation is used. The message's current
                                // displayName is shown as the original text.
                                message.displayName = translation;
                                // loginCount is set to 2 here, the same value the request 31 path
                                // sets on a translated Account.
                                message.loginCount = 2;
                                // The adapter is refreshed once for each matching message, not
                                // once per response.
                                chat.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    /*
                     * Update / replace content if required 
                     */
                    else
                    {   if(chat.chatData.settings.muted)
                        {   String originalText = sourceText;
                            // This follows the argument order passed to executeTask.
                            // translateMessageInList sends (url, message, text), so the source
                            // text is at index 2. translateMessageInChat sends (url, message,
                            // prefix, text), so it is at index 3.
                            int sourceIndex = (chatMessage != null) ? 3 : 2;
                            // When the parameter is missing or not a String, originalText keeps
                            // sourceText, which a later translation request may already have
                            // replaced.
                            if(result.params != null && result.params.length > sourceIndex && result.params[sourceIndex] instanceof String)
                            {   originalText = (String) result.params[sourceIndex];
                            }
                            // muted is the outgoing keep-original flag. The original text is
                            // appended in braces after the translation: pale yellow for chat
                            // items, grey for list messages.
                            translation = appendTranslation(translation, originalText, (chatMessage != null));
                        }
                        //
                        if(accountMessage != null)
                        {   accountMessage.displayName = translation;
                            // Whatever happens in this try, the finally block below still passes
                            // the message on (retryMessage or addItem), so a failed translation
                            // shows the message unchanged.
                            accountMessage.loginCount = 2;
                        }
                        //
                        if(chatMessage != null)
                        {   chatMessage.text = translation;
                            // counter is set to 2 on a translated chat item. The finally block
                            // then prefixes the text with params[2] and a "|" when that prefix is
                            // not blank.
                            chatMessage.counter = 2;
                        }
                    }
                }
            }
            catch(Exception e)
            {   CrashReporter.getInstance().report(e, true);
            }
            finally
            {   if(requestCode == 31)
                {   try
                    {   if(accountMessage != null)
                        {   messageListener.retryMessage(accountMessage);
                        }
                        //
                        if(chatMessage != null)
                        {   String preamble = ((result.params != null && result.params.length > 2 && result.params[2] != null) ?
                                                String.valueOf(result.params[2]) : "");
                            //
                            if(StringUtils.isBlank(preamble) == false)
                            {   chatMessage.text = preamble + "|" + chatMessage.text;
                            }
                            /*
                             * Show the message in the chat window
                             */
                            chatWindow.addItem(chatMessage);
                        }
                    }
                    catch(Exception e)
                    {   CrashReporter.getInstance().report(e, true);
                    }
                }
            }
        }
    }
    
    /**
     * Build the request URL 
     * 
     * @param context MainActivity
     * @param requestCode int
     * @param params Object[] 
     * @return String 
     */
    @Override
    public String onPreExecute(MainActivity context, int requestCode, Object ... params)
    {   if(requestCode == 30)
        {   setupDialog();
            //
            String operationUrl = StringUtils.getString(R.string.server_chat_savetranslatorinfo) + "?";
            //
            ChatFlags metadata = ensureSettings(false, true);
            //
            operationUrl += (metadata != null ? (("firstPersonId=" + metadata.chatId) + 
                                                "&secondPersonId=" + metadata.lastMessageId + 
                                                "&fromLanguage=" + encodeParam(metadata.label) + 
                                                "&toLanguage=" + encodeParam(metadata.tag) + 
                                                "&fromTranslate=" + metadata.pinned + 
                                                "&toTranslate=" + metadata.archived + 
                                                "&fromKeepOriginal=" + metadata.unread + 
                                                "&toKeepOriginal=" + metadata.muted) : "");
            //
            return operationUrl;
        }
        else if(requestCode == 31 || requestCode == 78)
        {   return ((String) params[0]);
        }
        else
        {   return null;
        }
    }
    
    /**
     * String.valueOf turns a null value into the text "null" before encoding. Encoding turns "a b"
     * into "a+b". If UTF-8 were rejected, the raw value would be returned.
     */
    private static String encodeParam(String value)
    {   try
        {   return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {   return String.valueOf(value);
        }
    }
    
    /**
     * Append the original text in small print after the translation
     * 
     * @param text String
     * @param languageName String
     * @param isLocal boolean
     * @return String
     */
    public final String appendTranslation(String text, String languageName, boolean isLocal)
    {   //
        // Both parts are HTML-encoded before being wrapped in font markup, so "a<b" shows as
        // "a&lt;b" rather than breaking the markup. A null argument becomes the text "null".
        // Callers pass the original message text as languageName, so it ends up shown in braces
        // after the translation.
        text = TextUtils.htmlEncode(String.valueOf(text));
        //
        languageName = TextUtils.htmlEncode(String.valueOf(languageName));
        //
        return (isLocal ? 
                    (text + "<font color=\"" + "#fef1b5" + "\"><small>&nbsp;{" + languageName + "}</small></font>") :
                    (text + "<font color=\"" + "#898989" + "\"><small>&nbsp;{" + languageName + "}</small></font>"));
    }
    
    /**
     * Build the translation request URL, null when nothing is left to translate
     * 
     * @return String
     * @throws UnsupportedEncodingException 
     */
    public String buildTranslateUrl(String content, String translationTarget) throws UnsupportedEncodingException
    {   String sanitizedText = sanitizeText(content);
        //
        if(StringUtils.isBlank(sanitizedText))
        {   return null;
        }
        else
        {   return "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=" + 
                            translationTarget + "&dt=t&q=" + URLEncoder.encode(sanitizedText, "UTF-8");
        }
    }

    /**
     * Remove all sections in curly, round or square braces preceded by an at symbol
     * 
     * @param content String
     * @return String, null when nothing is left
     */
    public String sanitizeText(String content)
    {   String sanitizedText = removeDelimited(content, "{", "}");
        //
        sanitizedText = removeDelimited(sanitizedText, "(", ")");
        //
        sanitizedText = removeDelimited(sanitizedText, "[", "]");
        /*
         * Trim
         */
        sanitizedText = sanitizedText.trim();
        /*
         * Can we translate it yet?
         */
        return (StringUtils.isBlank(sanitizedText) ? null : sanitizedText);
    }
    
    /**
     * Remove all instances of text in braces that have a preceding at symbol
     * 
     * @param content String
     * @param leftBraces String
     * @param rightBraces String
     * 
     * @return String
     */
    public final String removeDelimited(String content, String leftBraces, String rightBraces)
    {   int tagStart;
        // Each pass removes one "@" plus opening brace through the next closing brace at or after
        // it. Example: "hi @{x} there" with "{" and "}" gives "hi  there". An unclosed "a @(b"
        // gives "a ". Every pass shortens the text by at least two characters, so the loop ends.
        // The content must not be null.
        String displayText = content;
        //
        while((tagStart = displayText.indexOf(("@" + leftBraces))) != -1)
        {   int tagEnd = displayText.indexOf(rightBraces, tagStart);
            // an unclosed section runs to the end of the text
            displayText = displayText.substring(0, tagStart) + (tagEnd == -1 ? "" : displayText.substring(tagEnd + 1)); 
        }
        //
        return displayText;
    }
    
    /**
     * Show or hide the translator bar in the chat screen 
     * 
     * @param layoutVisibility int
     */
    public void setLayoutVisibility(int layoutVisibility)
    {   if(activity instanceof ChatActivity)
        {   View translateLayout = activity.findViewById(R.id.translator_chat_layout);
            //
            if(translateLayout.getVisibility() != layoutVisibility)
            {   activity.findViewById(R.id.translator_chat_layout).setVisibility(layoutVisibility);
            }
        }
    }
    
    /**
     * Highlight the translate icon while outgoing translation is on
     */
    public void updateIcon()
    {   //
        // The icon id depends on the activity type. The icon is left alone when the current layout
        // does not contain it. Highlighting requires archived to be set. In that case the
        // translator bar is also hidden, and nothing here shows it again.
        ImageView imageContainer = (ImageView) activity.findViewById((activity instanceof LiveVideoBroadcastActivity) ? 
                                                R.id.broadcast_translate_icon : R.id.chat_translate_icon);
        //
        if(imageContainer != null)
        {   if(chat.chatData != null && chat.chatData.settings != null && chat.chatData.settings.archived)
            {   imageContainer.setBackgroundResource(R.drawable.rounded_corners_layout_redbg);
                //
                setLayoutVisibility(View.GONE);
            }
            else
            {   imageContainer.setBackgroundResource(0);
            }
        }
    }
}
