/*
 * Drives the message input bar of a chat or profile screen. attach binds the views and registers
 * listeners for text, photos, stickers, location, speech, gifts and press-and-hold voice or video
 * recording. The text, image, sticker and recording paths here end in createMessage, which adds a
 * local message row and, unless told not to, calls sendMessage. sendMessage uses the web socket
 * when it is connected and notifications are enabled; otherwise it runs request 27, whose URL
 * onPreExecute builds and whose failure onPostExecute handles by removing the row in
 * lastMessageId. The mic button's tag carries the recording state between touch events,
 * beginRecording and finishRecording, and toggleBottomPanel keeps at most one bottom panel
 * visible.
 */
package app.chat.photo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.erra.dating.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LocationMapActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MediaSelectionActivity;
import com.mobile.eris.activity.PhotoValidatorActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.VipActivity;
import com.mobile.eris.profile.UpdateUserFragment;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.ChatActivityCheckTask;
import app.api.mapper.LocationTracker;
import app.api.mapper.TaskScheduler;
import app.base.ui.BaseActivity;
import app.broadcast.gifts.GiftPanel;
import chat.giphy.GiphyPanel;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.media.CallMediaRecorder;
import app.media.LastModifiedComparator;
import app.media.MediaDownloader;
import app.model.Account;
import app.model.ChatFlags;
import app.model.Stats;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.notification.AppPromptDialogs;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.UiHelper;
import app.util.Util;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Serializable, and also the RequestListener for request 27, so the POST send path calls back into
 * onPreExecute and onPostExecute of this object.
 */
public class ChatInputController implements RequestListener, Serializable {

  public static ChatInputController instance;
  public boolean isChatScreen = false;
  public EditText messageText;
  public ImageView sendButton;
  public ImageView micButton;
  public ImageView cameraButton;
  public ImageView photoButton;
  public ImageView facesButton;
  public LinearLayout geoLocationLayout;
  public LinearLayout speechToTextLayout;
  public ImageView giftsButton;
  public ImageView moreButton;
  public ImageView searchButton;
  public ImageView recordButton;
  public TextView recordTimeText;
  public LinearLayout mediaSelectionLayout;
  public RelativeLayout chatContainerLayout;
  public ShimmerTextView slideCancelText;
  /**
   * Id of the most recently created message; onPostExecute removes the row with this id when
   * request 27 fails.
   */
  public Long lastMessageId;
  /**
   * Text shown in the paid-message dialog; handlePaidFilter does nothing while it is null.
   */
  public String memberSetText;
  public Long profileId;
  public String lastMessage;
  public Shimmer shimmer;
  public ChatPhotoManager attachmentController = null;
  public EmoticonPanel stickerPanel = null;
  public GiphyPanel emoticonHelper = null;
  public View rootView = null;
  public ChatActivity chatActivity;
  /**
   * Raw X where the mic press began, or -1 once recording was refused or cancelled by sliding,
   * which keeps ACTION_UP from calling finishRecording again.
   */
  public int touchStartX;
  /**
   * Slide-to-cancel distance in pixels, set by attach to 70dp.
   */
  public int slideCancelThreshold;
  public float touchDownX;
  public float touchDownY;
  public long touchStartTime;
  public CountDownTimer recordTimer;
  public CallMediaRecorder voiceRecorder;
  public boolean initialized = false;
  public TextToSpeech textToSpeech = null;
  public SpanRemovingWatcher inputWatcher;
  public boolean bottomPanelOpen;
  /**
   * Null until sendChatStatus first runs; once it holds false, every later status call is dropped.
   */
  public Boolean onlineStatus = null;
  /**
   * Gift panel created on the first tap of the gifts button and reused after that.
   */
  public GiftPanel speechInput = null;

  /**
   * Send text message, translated first when the chat asks for it
   */
  public void sendText(ChatActivity activity, Long profileId, String txtMesg, String subType) {
    // Returns without sending on empty text, and on the chat screen also while chat data is not
    // loaded. Translation applies only with premium settings, an archived chat that has a tag, and
    // text that is not stickers alone.
    try {
      if (TextUtils.isEmpty(txtMesg)) {
        return;
      }
      // Bare sticker paths are expanded into img tags before the checks, so the sticker-only test
      // below works on html.
      txtMesg = convertStickerTags(txtMesg);
      if (isChatScreen) {
        if (activity.loader.chatData == null) {
          return;
        }
        boolean textTranslateEnabled = false;
        if (AppState.instance.settings.premium && !StringUtils.isBlank(txtMesg)) {
          ChatFlags chatFlags = activity.loader.chatData.settings;
          if (chatFlags != null && chatFlags.archived && !StringUtils.isBlank(chatFlags.tag)) {
            boolean isStickerMsg = false;
            if (txtMesg != null && txtMesg.contains("/img/stickers/grp1/")) {
              // Strip all tags to find out whether the message holds stickers only
              String plainText = txtMesg.trim();
              // Each pass removes one <...> span until no pair is left, so a sticker-only message
              // ends as blanks. Example: "<img src=\"a\" /> <img src=\"b\" />" loses both tags and
              // leaves one space, so isStickerMsg becomes true.
              int openAngleBracket = plainText.indexOf('<');
              int searchFrom = openAngleBracket + 1;
              while (true) {
                int closeAngleBracket = plainText.indexOf('>', searchFrom);
                if (openAngleBracket == -1 || closeAngleBracket == -1) {
                  break;
                }
                String stickerTag = plainText.substring(openAngleBracket, closeAngleBracket + 1);
                // String.replace drops every copy of that tag at once, so a sticker repeated
                // several times needs one pass.
                plainText = plainText.replace(stickerTag, "");
                openAngleBracket = plainText.indexOf('<');
                searchFrom = openAngleBracket + 1;
              }
              if (StringUtils.isBlank(plainText)) {
                isStickerMsg = true;
              }
            }
            if (!isStickerMsg) {
              textTranslateEnabled = true;
            }
          }
        }
        // Source 1 adds the row with a clock id and does not send it; the translator gets this row
        // and the original text, and the method returns so the untranslated text is not also sent
        // here.
        if (textTranslateEnabled && activity.loader.translator.sanitizeText(txtMesg) != null) {
          Account accountBeforeSend = createMessage(null, profileId, txtMesg, subType, null, 1);
          activity.loader.translator.translateMessageInList(this, txtMesg, accountBeforeSend);
          return;
        }
      }
      createMessage(null, profileId, txtMesg, subType, null, 0);
    } catch (Throwable t) {
      CrashReporter.instance.report(t, true);
    }
  }

  /**
   * Send the selected photos as image attachments
   */
  public void sendPendingImages(boolean useWebImage, String text) {
    /**
     * Close bottom panel, no matter which one is opened
     */
    toggleBottomPanel(false, null);
    // Set when any image needed approval; after sending, it triggers the throttled photo list
    // reload.
    boolean approvalSettingChanged = false;
    StringBuilder result = new StringBuilder();
    // One <span> wrapping an <img> is appended per selected file id, and all images go out
    // together as a single "P" message.
    for (Long fileId : attachmentController.selectedIds) {
      // A photo whose cached status is "A", or any image when useWebImage is set, is sent blurred
      // with the adult flag.
      boolean addBlurred = false;
      MessageRecord[] photos = AppState.instance.cache.photoList;
      if (photos != null && photos.length > 0) {
        for (MessageRecord p : photos) {
          if (fileId.equals(p.messageId)) {
            if ("A".equals(p.status)) {
              addBlurred = true;
              break;
            }
          }
        }
      }
      if (!addBlurred && useWebImage) {
        addBlurred = true;
      }
      // A caller-given text replaces the computed approval query; with null, the query comes from
      // the cached photo body.
      String imageQuery = text;
      if (imageQuery == null) {
        boolean requestApproval = false;
        try {
          // For gender "M", a photo whose body is not "A" is marked for approval and also blurred.
          // A file id missing from the cached list sets neither flag, so it gets "approved=false"
          // without blurring.
          if ("M".equals(AppState.instance.cache.gender)) {
            MessageRecord[] accountPhotos = AppState.instance.cache.photoList;
            if (accountPhotos != null && accountPhotos.length > 0) {
              for (MessageRecord p : accountPhotos) {
                if (fileId.equals(p.messageId)) {
                  if (!"A".equals(p.body)) {
                    requestApproval = true;
                    break;
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          CrashReporter.instance.report(e, true);
        }
        if (requestApproval) {
          approvalSettingChanged = true;
          addBlurred = true;
        }
        boolean approved = false;
        try {
          MessageRecord[] accountPhotos = AppState.instance.cache.photoList;
          if (accountPhotos != null && accountPhotos.length > 0) {
            for (MessageRecord p : accountPhotos) {
              if (fileId.equals(p.messageId)) {
                if ("A".equals(p.body)) {
                  approved = true;
                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          CrashReporter.instance.report(e, true);
        }
        imageQuery = approved ? "approved=true" : "approved=false";
      }
      String blurredImage = "";
      String adultFlag = "";
      if (addBlurred) {
        adultFlag = "&amp;adult=true";
        blurredImage = " class=\"blurimage\"  ";
      }
      // Example: fileId 42, blurred and unapproved, gives a src ending
      // "/image?fileId=42&amp;attachmentImage=true&amp;adult=true&amp;approved=false" and the
      // blurimage class.
      String webImage = "<img src=\"" + AppUtils.getServerBaseUrl() + "/image";
      webImage += "?fileId=" + fileId + "&amp;attachmentImage=true" + adultFlag + "&amp;" + imageQuery + "\" ";
      webImage += blurredImage + "  />";
      result.append("<br/>").append("<span img-attach=\"T\" img-profileid=\"").append(profileId)
          .append("\" img-fileid=\"").append(fileId).append("\" onclick=\"openImageUrl(this);\" style=\"cursor: pointer;\"   >")
          .append(webImage).append("</span><br/>");
    }
    createMessage(null, profileId, result.toString(), "P", null, 0);
    ChatPhotoManager photoManager = attachmentController;
    if (approvalSettingChanged) {
      // Reload the photos at most once every two minutes
      try {
        // When the last request is within 120000 ms the method returns; otherwise the list is
        // reloaded and the time stamped. On the first approval, with no earlier stamp, only the
        // time is recorded and nothing is reloaded.
        if (photoManager.lastApprovalRequest != null) {
          if (DateUtils.currentTimeMillis() - photoManager.lastApprovalRequest <= 120000L) {
            return;
          }
          photoManager.requestPhotoList(SessionManager.getInstance().activity, true);
        }
        photoManager.lastApprovalRequest = DateUtils.currentTimeMillis();
      } catch (Exception e) {
        CrashReporter.instance.report(e, true);
      }
    }
  }

  /**
   * Send sticker message
   */
  public void sendSticker(String fileId, String msgType, String label) {
    // fileId is appended directly after "/img" with no separator, so it has to carry its own
    // leading path.
    String webImage = "<img src=\"" + AppUtils.getServerBaseUrl() + "/img";
    webImage += fileId + "\" />";
    createMessage(null, profileId, webImage, msgType, label, 0);
    // Type "G" messages are not recorded in the sticker history.
    if (!"G".equals(msgType)) {
      addStickerToHistory(fileId);
    }
  }

  public static void addStickerToHistory(String fileId) {
    /**
     * Keep a history of the recently used stickers
     */
    SharedPreferences preferences = MainActivity.appManager.preferences.prefs;
    // History is one comma-separated string under STICKER_ITEM_HISTORY, newest first; without
    // preferences it starts empty and is not saved.
    String stickerHistory = null;
    if (preferences != null) {
      stickerHistory = preferences.getString("STICKER_ITEM_HISTORY", null);
    }
    String lastImageState = Util.concatTwo(fileId, ",");
    // An existing entry is removed before the new one goes in front, so reuse moves a sticker to
    // the top instead of duplicating it. Example with key "7,": history "5,7,9," becomes "5,9,"
    // and then "7,5,9,".
    if (stickerHistory == null) {
      stickerHistory = "";
    } else if (stickerHistory.contains(lastImageState)) {
      stickerHistory = stickerHistory.replaceAll(lastImageState, "");
    }
    // split drops the trailing empty piece, and the loop keeps at most 48 entries, each written
    // back with its trailing comma.
    String[] newImageReversed = (lastImageState + stickerHistory).split(",");
    StringBuilder sbNewImages = new StringBuilder();
    int countNewImages = 0;
    for (String current : newImageReversed) {
      sbNewImages.append(current + ",");
      countNewImages += 1;
      if (countNewImages >= 48) {
        break;
      }
    }
    PreferenceStore store = MainActivity.appManager.preferences;
    String newHistory = sbNewImages.toString();
    SharedPreferences storePreferences = store.prefs;
    if (storePreferences != null) {
      Util.putStringAndApply(storePreferences, "STICKER_ITEM_HISTORY", newHistory);
    }
  }

  /**
   * Create a message and add it to the chat; source 1 only creates it without sending
   */
  public Account createMessage(Long id, Long otherProfileId, String text, String subType, String subject, int source) {
    // Source 1 takes a clock id and skips sending; any other source sends first and uses the id
    // sendMessage returns, which the socket may replace.
    Long messageId;
    if (source == 1) {
      messageId = DateUtils.currentTimeMillis();
    } else {
      messageId = sendMessage(id, otherProfileId, text, subType, subject);
    }
    lastMessageId = messageId;
    this.lastMessage = text;
    // The message row is an Account: accountId and lastLogin hold the id, displayName the
    // sanitized text, avatarUrl the subtype and email the subject. retryMessage reads accountId,
    // profileId, displayName and avatarUrl back to resend.
    final Account msg = new Account();
    msg.accountId = messageId;
    // Off the chat screen the Account is returned bare, with no row added and nothing cached.
    if (isChatScreen) {
      if (text != null) {
        msg.displayName = StringUtils.sanitize(text);
      }
      msg.premium = true;
      msg.userId = AppState.instance.cache.userId;
      msg.profileId = otherProfileId;
      msg.lastLogin = messageId;
      msg.bio = "P";
      msg.avatarUrl = subType;
      msg.email = subject;
      msg.createdAt = DateUtils.now();
      // Selected fields of the own cached user are copied into a new User, so the row carries the
      // sender data taken at send time.
      User currentUser = new User();
      User ownUser = AppState.instance.cache;
      currentUser.userId = ownUser.userId;
      currentUser.token = ownUser.token;
      currentUser.age = ownUser.age;
      currentUser.country = ownUser.country;
      currentUser.accountId = ownUser.accountId;
      currentUser.city = ownUser.city;
      currentUser.countryCode = ownUser.countryCode;
      currentUser.sex = ownUser.sex;
      currentUser.profileId = ownUser.profileId;
      currentUser.gender = ownUser.gender;
      currentUser.level = ownUser.level;
      currentUser.firstName = ownUser.firstName;
      msg.user = currentUser;
      msg.source = source;
      chatActivity.loader.appendMessage(msg);
      // Source 1 rows are shown but not stored in ReservoirCache.
      if (source != 1) {
        ReservoirCache.getInstance().appendMessage(msg, chatActivity.isGroupChat(), false);
      }
    }
    return msg;
  }

  /**
   * Send this message through socket or by server post method
   */
  public final Long sendMessage(Long messageId, Long otherProfileId, String text, String msgType, String subject) {
    // Falls back to the current time when no id is given; createMessage passes its own id through
    // here.
    Long id = messageId;
    if (id == null) {
      id = DateUtils.currentTimeMillis();
    }
    // Group chats put the group key in front of the subject, giving "key|subject", or just the key
    // when the subject is blank.
    if (isChatScreen && chatActivity.isGroupChat()) {
      if (!StringUtils.isBlank(subject)) {
        subject = chatActivity.getGroupKey() + "|" + subject;
      } else {
        subject = chatActivity.getGroupKey();
      }
    }
    // Counts chat members other than the own user; it stays null when chat data is absent, and
    // then the URL gets no rcnt parameter.
    Integer recipientCount = null;
    if (chatActivity != null && chatActivity.loader != null && chatActivity.loader.chatData != null) {
      int recipients = 0;
      Account[] messages = chatActivity.loader.chatData.filters;
      if (messages != null && messages.length > 0) {
        for (Account account : messages) {
          if (!AppState.instance.cache.userId.equals(account.userId)) {
            recipients++;
          }
        }
      }
      recipientCount = recipients;
    }
    BaseActivity baseActivity = SessionManager.getInstance().activity;
    // The POST path runs request 27 when the socket is down or notifications are off, then asks
    // the socket to reconnect after a delay. The socket path may return a different id, which is
    // passed back to the caller.
    if (!SessionManager.getInstance().activity.getWebSocket().isConnected() || !AppState.instance.settings.notifications) {
      /**
       * Socket is not connected, send message through post method
       */
      try {
        MainActivity.appManager.requestHelper.executeTask(this, 27, true,
            String.valueOf(otherProfileId), text, "C", msgType, String.valueOf(id), subject, recipientCount);
        SessionManager.getInstance().activity.getWebSocket().connectWithDelay(false, null);
      } catch (Throwable t) {
        CrashReporter.instance.report(t, true);
      }
    } else {
      id = SessionManager.getInstance().activity.getWebSocket().sendChatMessage(otherProfileId, text,
          msgType, subject, id, recipientCount, 0);
      if (!isChatScreen) {
        baseActivity.showToast(StringUtils.getString(R.string.chat_msg_sent), 0);
      }
    }
    // For one-to-one chats the profile is saved as a contact once the member list holds someone
    // other than the own user. Only the value "false" in AUTOMATICALLY_PIN_CONTACTS turns this
    // off; a missing preference counts as enabled.
    if (chatActivity != null && chatActivity.loader != null && !chatActivity.isGroupChat()
        && chatActivity.loader.chatData != null) {
      SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
      String pinOption = prefs == null ? null : prefs.getString("AUTOMATICALLY_PIN_CONTACTS", null);
      if (!"false".equals(pinOption) && chatActivity.loader.chatData.filters != null) {
        boolean hasOtherMemberSet = false;
        for (Account account : chatActivity.loader.chatData.filters) {
          if (account.userId != null && !account.userId.equals(AppState.instance.cache.userId)) {
            hasOtherMemberSet = true;
            break;
          }
        }
        if (hasOtherMemberSet) {
          ReservoirCache.getInstance().saveContact(chatActivity.profile, false, null);
        }
      }
    }
    return id;
  }

  public void sendVoiceMessage(String messageId, String fileUrl, final String messageType, final boolean cancelled) throws IOException {
    Long lengthMs = null;
    // The length is read by preparing a fresh MediaPlayer on the file. Any earlier player on the
    // recorder is stopped and released first, all while holding the recorder's lock.
    synchronized (voiceRecorder) {
      try {
        File audioFile = new File(fileUrl);
        if (audioFile.exists()) {
          try {
            /**
             * Stop current voice player if running
             */
            if (voiceRecorder.mediaPlayer != null) {
              voiceRecorder.mediaPlayer.stop();
              voiceRecorder.mediaPlayer.release();
            }
          } catch (Exception e) {
            CrashReporter.instance.report(e, false);
          }
          voiceRecorder.mediaPlayer = new MediaPlayer();
          FileInputStream audioStream = new FileInputStream(audioFile);
          try {
            voiceRecorder.mediaPlayer.setDataSource(audioStream.getFD());
          } finally {
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns, so
            // the stream is closed before prepare.
            audioStream.close();
          }
          voiceRecorder.mediaPlayer.prepare();
          lengthMs = Long.valueOf(voiceRecorder.mediaPlayer.getDuration());
          voiceRecorder.mediaPlayer.release();
        }
      } catch (Throwable t) {
        CrashReporter.instance.report(t, false);
        lengthMs = null;
      }
    }
    // A missing file, a read failure or a length under 100 ms sends nothing; for example, a 60 ms
    // recording is dropped.
    if (lengthMs == null || lengthMs < 100) {
      return;
    }
    Long currentTime = DateUtils.currentTimeMillis();
    // A given id string must parse as a long; otherwise NumberFormatException leaves the method,
    // since this line is outside any try.
    final Long messageId1 = messageId != null ? Long.valueOf(Long.parseLong(messageId)) : currentTime;
    final Long duration = lengthMs;
    // The removeMedia callback refreshes the list, stores a finished audio recording locally, and
    // then creates and sends the message with the duration in ms as its subject, whatever isError
    // says.
    new MediaDownloader().removeMedia(new MediaDownloader.DownloadCallback() {
      @Override
      public void onCompleted(boolean isError) {
        if (chatActivity != null) {
          chatActivity.loader.adapter.notifyDataSetChanged();
        }
        /**
         * Save sent audio message to storage
         */
        if (!cancelled && "A".equals(messageType)) {
          voiceRecorder.saveRecording(null, String.valueOf(messageId1), false);
        }
        createMessage(messageId1, profileId, null, messageType, String.valueOf(duration), 0);
      }
    }, profileId, fileUrl, messageType, messageId1, lengthMs, null);
    // For video, a frame is written as a quality-100 JPEG to the recorder's photoFile and then
    // sent separately as type "VP" with the same message id.
    if ("V".equals(messageType)) {
      /**
       * Save a frame of the video as its preview image
       */
      if (!cancelled) {
        CallMediaRecorder recorder = voiceRecorder;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          File videoFile = recorder.audioFile;
          // With a given id, the stored media file for that id is read; otherwise the recorder's
          // current file is used.
          File sourceFile = messageId != null ? CallMediaRecorder.getMediaFile(messageId, null) : videoFile;
          FileInputStream videoStream = new FileInputStream(sourceFile);
          try {
            retriever.setDataSource(videoStream.getFD());
          } finally {
            videoStream.close();
          }
          FileOutputStream photoStream = new FileOutputStream(recorder.photoFile);
          try {
            retriever.getFrameAtTime()
                .compress(Bitmap.CompressFormat.JPEG, 100, photoStream);
          } finally {
            photoStream.close();
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Failures while releasing the retriever are ignored.
          try {
            retriever.release();
          } catch (RuntimeException e) {
          }
        }
      }
      new MediaDownloader().removeMedia(new MediaDownloader.DownloadCallback() {
        @Override
        public void onCompleted(boolean isError) {
          if (chatActivity != null) {
            chatActivity.loader.adapter.notifyDataSetChanged();
          }
          /**
           * Save sent video message to storage
           */
          voiceRecorder.saveRecording(null, String.valueOf(messageId1), true);
        }
      }, profileId, voiceRecorder.photoFile.getAbsolutePath(), "VP",
          messageId1, lengthMs, null);
    }
  }

  @Override
  public String onPreExecute(MainActivity activity, int methodId, Object... parameters) {
    String url = null;
    // Parameter order follows the executeTask call in sendMessage: 0 profile id, 1 text, 2 "C", 3
    // subtype, 4 message id, 5 subject, 6 recipient count. When both text and subtype are empty,
    // no URL is built and null is returned.
    if (methodId == 27) {
      String message = (String) parameters[1];
      if (!StringUtils.isBlank(message) || !StringUtils.isEmpty(parameters[3])) {
        if (message != null) {
          // Every & in the text becomes ^ so it cannot split the query string; for example "a&b"
          // is sent as content=a^b.
          message = message.replaceAll("\\&", "\\^");
        }
        StringBuilder builder = new StringBuilder();
        Util.appendFormattedAndString(R.string.server_msg_sendmsg, new Object[0], builder, "?profileId=");
        url = builder.append(parameters[0])
            .append("&content=").append(message)
            .append("&msgType=").append(parameters[2])
            .append("&subType=").append(parameters[3])
            .append("&msgId=").append(parameters[4])
            .append("&subject=").append(parameters[5]).toString();
        if (parameters[6] != null) {
          url = Util.builderOfTwoStrings(url, "&rcnt=").append(parameters[6]).toString();
        }
        // The own accountId is always appended as profilePhotoId.
        url = Util.builderOfTwoStrings(url, "&profilePhotoId=").append(AppState.instance.cache.accountId).toString();
      }
    }
    return url;
  }

  @Override
  public void onPostExecute(MainActivity activity, int methodId, ServerResult result) {
    if (methodId == 27) {
      // The sent toast appears only off the chat screen, as in the socket path.
      if (result.success && !isChatScreen) {
        activity.showToast(StringUtils.getString(R.string.chat_msg_sent), -1);
      }
      /**
       * Remove the undelivered message from the chat
       */
      if (!result.success) {
        if (chatActivity != null && chatActivity.loader != null) {
          // lastMessageId is the last id createMessage stored when this callback runs.
          chatActivity.loader.removeMessage(lastMessageId);
        }
      }
    }
  }

  /**
   * Bind the input views of the chat screen and register their listeners
   */
  public void attach(final ChatActivity activity, final View view, final Long profileId) {
    if (AppState.instance.settings == null) {
      // Server settings are not loaded yet
      return;
    }
    // initialized is set before the view lookups, so it is already true when attach returns early
    // below because messageText is missing.
    this.profileId = profileId;
    this.initialized = true;
    this.rootView = view;
    this.chatActivity = activity;
    messageText = (EditText) view.findViewById(R.id.message_text);
    sendButton = (ImageView) view.findViewById(R.id.message_send_button);
    micButton = (ImageView) view.findViewById(R.id.message_voice_microphone);
    cameraButton = (ImageView) view.findViewById(R.id.message_camera_icon);
    photoButton = (ImageView) view.findViewById(R.id.message_photo_icon);
    facesButton = (ImageView) view.findViewById(R.id.message_faces_icon);
    geoLocationLayout = (LinearLayout) view.findViewById(R.id.message_geo_location_layout);
    speechToTextLayout = (LinearLayout) view.findViewById(R.id.message_speech_to_text_layout);
    giftsButton = (ImageView) view.findViewById(R.id.message_service_gifts_icon);
    moreButton = (ImageView) view.findViewById(R.id.message_more_icon);
    searchButton = (ImageView) view.findViewById(R.id.message_search_icon);
    recordButton = (ImageView) view.findViewById(R.id.message_record_icon);
    recordTimeText = (TextView) view.findViewById(R.id.message_record_time);
    mediaSelectionLayout = (LinearLayout) view.findViewById(R.id.message_media_selection_layout);
    slideCancelText = (ShimmerTextView) view.findViewById(R.id.message_record_slide_cancel);
    chatContainerLayout = (RelativeLayout) view.findViewById(R.id.chat_container_layout);
    shimmer = new Shimmer();
    // 70dp in pixels, for example 210 px at density 3.
    slideCancelThreshold = LayoutUtils.dpToPx(view.getContext(), 70);

    View coordinateLayout = ActivityStack.instance.getCurrentCoordinatorView();
    // Only the chat activity's coordinator counts as the chat screen; elsewhere createMessage adds
    // no chat row.
    isChatScreen = coordinateLayout != null && coordinateLayout.getId() == R.id.coordinatorActivityChat;

    attachmentController = new ChatPhotoManager();
    stickerPanel = new EmoticonPanel();
    emoticonHelper = new GiphyPanel();

    // Limits in ms from server settings given in seconds: pageSize (default 45) and maxItems
    // (default 15), the same values beginRecording uses for "AS" and "VS".
    voiceRecorder = new CallMediaRecorder(
        1000 * (AppState.instance.settings.pageSize == null ? 45 : AppState.instance.settings.pageSize),
        1000 * (AppState.instance.settings.maxItems == null ? 15 : AppState.instance.settings.maxItems));

    if ("0".equals(AppState.instance.settings.analyticsKey)) {
      // The control goes with its word (the slot that holds both).
      ((View) searchButton.getParent()).setVisibility(View.GONE);
    }

    // Exit if the messageText is not found
    if (messageText == null) {
      // Returning here leaves the fields bound and initialized true, but no listener registered.
      return;
    }
    inputWatcher = new SpanRemovingWatcher(messageText);

    // The panels are looked up once so that the send and touch listeners can test their
    // visibility.
    final View emotionLayout = view.findViewById(R.id.chat_emotion_layout);
    final View photoLayout = view.findViewById(R.id.chat_photo_layout);
    final View integratedLayout = view.findViewById(R.id.chat_integrated_layout);
    final View moreLayout = view.findViewById(R.id.chat_more_layout);

    // Add send on click listener
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (!checkCanSend()) {
            return;
          }
          String msg = messageText.getText().toString();
          // reset message text box to empty
          messageText.setText("");
          // Images win over text: with the photo panel open and a selection, only the images are
          // sent and the typed text, already cleared from the box, is dropped.
          if (attachmentController != null && photoLayout.getVisibility() == View.VISIBLE && attachmentController.selectedIds.size() > 0) {
            sendPendingImages(false, null);
            attachmentController.clearSelection();
          } else {
            /**
             * Check if the message has to be paid with coins
             */
            if (handlePaidFilter(msg, false)) {
              return;
            }
            /**
             * Send text
             */
            sendText(activity, profileId, msg, null);
          }
        } catch (Exception e) {
          CrashReporter.instance.report(e, true);
        }
      }
    });

    // Add location on click listener
    geoLocationLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (!checkCanSend()) {
            return;
          }
          // Both location permissions are requested; a denial does nothing.
          ActivityStack.instance.getCurrentActivity().requestPermission(new String[] {
                  Manifest.permission.ACCESS_COARSE_LOCATION,
                  Manifest.permission.ACCESS_FINE_LOCATION
              },
              new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
              try {
                // With neither a tracked location nor a stored account latitude, the map opens at
                // 0,0.
                double lat = 0, lng = 0;
                /**
                 * Use the tracked location if there is one
                 */
                app.api.mapper.AppUtils.GeoPoint location = MainActivity.appManager.config.lastLocation;
                if (location != null) {
                  lat = MainActivity.appManager.config.lastLocation.latitude;
                  lng = MainActivity.appManager.config.lastLocation.longitude;
                } else if (AppState.instance.cache != null && AppState.instance.cache.lat != null) {
                  /**
                   * Load account location
                   */
                  lat = AppState.instance.cache.lat;
                  lng = AppState.instance.cache.lng;
                }

                BaseActivity acty = ActivityStack.instance.getCurrentActivity();
                Intent intent = new Intent(acty, LocationMapActivity.class);
                intent.putExtra("LAT", lat);
                intent.putExtra("LNG", lng);
                intent.putExtra("PROFILE_ID", profileId);
                intent.putExtra("MAP_ONLY_VIEW", false);
                // The controller is placed in the session cache under CHAT_HANDLER before the map
                // screen starts.
                SessionManager.getInstance().cache.put("CHAT_HANDLER", ChatInputController.this);
                ActivityStack.instance.getCurrentActivity().startActivity(intent);
              } catch (Throwable t) {
                CrashReporter.instance.report(t, true);
              }
            }

            @Override
            public void onDenied() {
            }
          });
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
        }
      }
    });

    // Add speech to text on click listener
    speechToTextLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (!checkCanSend()) {
            return;
          }
          ActivityStack.instance.getCurrentActivity().requestPermission(new String[] {
                  Manifest.permission.RECORD_AUDIO
              },
              new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
              try {
                startSpeechToText();
              } catch (Throwable t) {
                CrashReporter.instance.report(t, true);
              }
            }

            @Override
            public void onDenied() {
            }
          });
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
        }
      }
    });

    // Add gifts on click listener
    if (activity != null && activity.profile != null && !activity.isGroupChat()) {
      giftsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            if (!checkCanSend()) {
              return;
            }
            if (speechInput == null) {
              speechInput = new GiftPanel(activity, profileId);
            }
            EditText mChatView = (EditText) view.findViewById(R.id.message_text);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard and drops focus; setFocusableInTouchMode(true) makes the box
            // focusable again, so the next tap brings the keyboard back.
            imm.hideSoftInputFromWindow(mChatView.getWindowToken(), 0);
            mChatView.clearFocus();
            mChatView.setFocusable(false);
            mChatView.setFocusableInTouchMode(true);
            speechInput.loadGiftView();
          } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
          }
        }
      });
    } else {
      ((View) giftsButton.getParent()).setVisibility(View.GONE);
    }
    // Add camera on click listener
    cameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (!checkCanSend()) {
            return;
          }
          // Camera plus storage permissions; the picker result returns to the current activity
          // under request code 3.
          ActivityStack.instance.getCurrentActivity().requestPermission(new String[] {
                  Manifest.permission.CAMERA,
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
              },
              new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
              try {
                ChatPhotoManager photoManager = attachmentController;
                photoManager.holder = ChatInputController.this;
                PhotoPicker.UploadCallback pickerCallback = new PhotoPicker.UploadCallback() {
                  @Override
                  public void onFileId(Long fileId) {
                    // A camera upload replaces any selection. For gender "M" the adult
                    // confirmation decides what happens; otherwise the single photo is sent at
                    // once.
                    attachmentController.selectedIds.clear();
                    if ("M".equals(AppState.instance.cache.gender)) {
                      attachmentController.showAdultConfirm(fileId, true);
                    } else {
                      attachmentController.selectedIds.add(fileId);
                      sendPendingImages(false, null);
                    }
                  }
                };
                photoManager.scrollLoader = new PhotoPicker(photoManager.adapter, pickerCallback);
                /**
                 * Start activity for result to get results on camera photo
                 */
                ActivityStack.instance.getCurrentActivity()
                    .startActivityForResult(attachmentController.scrollLoader.createPickerIntent(true, true, false, false), 3);
              } catch (Throwable t) {
                CrashReporter.instance.report(t, true);
              }
            }

            @Override
            public void onDenied() {
            }
          });
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
        }
      }
    });
    photoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkCanSend()) {
          return;
        }
        ChatPhotoManager chatPhotoAdapter = attachmentController;
        ChatInputController messageManagerHolder = ChatInputController.this;
        try {
          chatPhotoAdapter.holder = messageManagerHolder;
          messageManagerHolder.toggleBottomPanel(true, R.id.chat_photo_layout);
          // First open only: loads the list, builds the grid and wires the three click listeners;
          // loaded keeps later taps from repeating this.
          if (!chatPhotoAdapter.loaded) {
            chatPhotoAdapter.requestPhotoList(SessionManager.getInstance().activity, false);
            chatPhotoAdapter.initPhotoGrid();
            chatPhotoAdapter.loaded = true;
            chatPhotoAdapter.clearClickListener = new PhotoSelectClickListener(chatPhotoAdapter, messageManagerHolder);
            chatPhotoAdapter.selectClickListener = new PhotoPermissionClickListener(chatPhotoAdapter);
            chatPhotoAdapter.confirmClickListener = new DeletePhotoClickListener(chatPhotoAdapter, messageManagerHolder);
          }
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
        }
      }
    });

    facesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (!checkCanSend()) {
          return;
        }
        stickerPanel.chatView = ChatInputController.this;
        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        View facePanel = rootView.findViewById(R.id.chat_emotion_layout);
        // A tap while the sticker panel is visible closes it; otherwise it opens at the height
        // setViewHeight gives.
        boolean hidePanel = facePanel.getVisibility() == View.VISIBLE;
        toggleBottomPanel(!hidePanel, R.id.chat_emotion_layout);
        setViewHeight(facePanel, false);
        // panelShown is set on the first tap either way, while the shop listener and group tabs
        // are set up only when that tap opened the panel.
        if (!stickerPanel.panelShown) {
          stickerPanel.panelShown = true;
          // Add a bottom sticker plus shop icon
          FrameLayout shopLayout = (FrameLayout) facePanel.findViewById(R.id.sticker_plus_frame);
          if (!hidePanel) {
            shopLayout.setOnClickListener(new StickerPlusListener(stickerPanel, activity));
            stickerPanel.buildGroupTabs(null);
          }
        }
      }
    });
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (!checkCanSend()) {
          return;
        }
        emoticonHelper.init(ChatInputController.this, null);
      }
    });

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (!checkCanSend()) {
            return;
          }
          View integratedPanel = rootView.findViewById(R.id.chat_more_layout);
          setViewHeight(integratedPanel, false);
          toggleBottomPanel(true, R.id.chat_more_layout);
        } catch (Exception e) {
          CrashReporter.instance.report(e, true);
        }
      }
    });

    messageText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled, and returning false lets the EditText process the touch
        // itself.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
          return false;
        }
        boolean bottomPanelOpened = false;
        if (emotionLayout.getVisibility() == View.VISIBLE) {
          toggleBottomPanel(false, R.id.chat_emotion_layout);
          bottomPanelOpened = true;
        }
        if (photoLayout.getVisibility() == View.VISIBLE) {
          toggleBottomPanel(false, R.id.chat_photo_layout);
          bottomPanelOpened = true;
        }
        if (integratedLayout.getVisibility() == View.VISIBLE) {
          toggleBottomPanel(false, R.id.chat_integrated_layout);
          bottomPanelOpened = true;
        }
        if (moreLayout.getVisibility() == View.VISIBLE) {
          toggleBottomPanel(false, R.id.chat_more_layout);
          bottomPanelOpened = true;
        }
        // When a panel was closed, the box takes focus and the keyboard is forced open in its
        // place.
        if (bottomPanelOpened) {
          messageText.requestFocus();
          messageText.setFocusable(true);
          InputMethodManager imm = (InputMethodManager) ActivityStack.instance.getCurrentActivity()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        return false;
      }
    });
    /**
     * On text change, notify the chat about typing and toggle the send button
     */
    messageText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean messageHasText = s != null && !StringUtils.isBlank(s.toString());
        // Typing is announced once while typingNotified stays true: a type-30 socket message with
        // the group key, then a ChatActivityCheckTask on the shared timer after 10 s.
        if (messageHasText && isChatScreen) {
          TaskScheduler scheduler = MainActivity.appManager.chatState;
          ChatActivity chat = activity;
          Long chatProfileId = profileId;
          if (chat != null) {
            try {
              if (!chat.typingNotified) {
                chat.typingNotified = true;
                Long now = DateUtils.currentTimeMillis();
                String groupKey = chat.getGroupKey();
                SessionManager.getInstance().activity.getWebSocket().sendChatMessage(chatProfileId, null, null, groupKey, now, null, 30);
                if (scheduler.backgroundTimer == null) {
                  scheduler.backgroundTimer = new Timer();
                }
                scheduler.backgroundTimer.schedule(new ChatActivityCheckTask(scheduler, chat), 10000L);
              }
            } catch (Throwable t) {
              CrashReporter.instance.report(t, true);
            }
          }
        }
        if (messageHasText) {
          setSendButtonVisibility(View.VISIBLE);
        } else {
          setSendButtonVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // The tag carries the state: "AI" and "VI" are idle, with the mic and camera icons, and "AS"
    // and "VS" are recording. beginRecording limits "AS" by pageSize and "VS" by maxItems.
    micButton.setTag("AI");
    micButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        try {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = (int) event.getRawX();
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchStartTime = DateUtils.currentTimeMillis();
            // If any of the four permissions is missing, all four are requested and false is
            // returned without starting anything.
            if (ContextCompat.checkSelfPermission(ActivityStack.instance.getCurrentActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ActivityStack.instance.getCurrentActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityStack.instance.getCurrentActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityStack.instance.getCurrentActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              ActivityStack.instance.getCurrentActivity().requestPermission(
                  new String[]{
                      Manifest.permission.RECORD_AUDIO,
                      Manifest.permission.CAMERA,
                      Manifest.permission.READ_EXTERNAL_STORAGE,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                  },
                  new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied() {
                }
              });
              // Recording needs all permissions, so stop here
              return false;
            }
          } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            float touchUpX = event.getX();
            float touchUpY = event.getY();
            // A move of more than 200 px on either axis between down and up means the press is not
            // a tap.
            boolean touchCancelled = Math.abs(touchDownX - touchUpX) > 200 || Math.abs(touchDownY - touchUpY) > 200;
            // A short press that never started recording switches between "AI" and "VI".
            // Otherwise, unless touchStartX is -1, finishRecording sends what was recorded; it
            // returns at once when no recording tag is set.
            if (!touchCancelled
                && ("AI".equals(micButton.getTag()) || "VI".equals(micButton.getTag()))) {
              resetRecordButton(ChatInputController.this);
            } else if (touchStartX != -1) {
              finishRecording(ChatInputController.this, false);
            }
          } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int touchMoveX = (int) event.getRawX();
            int distanceX = touchStartX - touchMoveX;
            if (("AI".equals(micButton.getTag()) || "VI".equals(micButton.getTag()))) {
              long dt = DateUtils.currentTimeMillis() - touchStartTime;
              // Recording starts on the first move event at least 500 ms after the press. Accounts
              // without VIP get the idle tag back, touchStartX -1 and a toast instead.
              if (touchStartX != -1 && dt >= 500) {
                if ("AI".equals(micButton.getTag())) {
                  micButton.setTag("AS");
                } else {
                  micButton.setTag("VS");
                }
                if (!AppState.instance.cache.isVip()) {
                  micButton.setTag("AS".equals(micButton.getTag()) ? "AI" : "VI");
                  touchStartX = -1;
                  ActivityStack.instance.getCurrentActivity().showToast(StringUtils.getString(R.string.account_vip_required_media_messages));
                  return false;
                }
                beginRecording(ChatInputController.this);
              }
            }
            if (("AS".equals(micButton.getTag()) || "VS".equals(micButton.getTag()))) {
              // Sliding left farther than slideCancelThreshold cancels; a smaller slide sets the
              // container's right margin to the same distance so it follows the finger. Example:
              // with a 210 px threshold, a 250 px slide cancels and a 100 px slide sets the margin
              // to 100.
              if (distanceX > slideCancelThreshold) {
                touchStartX = -1;
                finishRecording(ChatInputController.this, true);
              } else if (distanceX >= 0) {
                LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) chatContainerLayout.getLayoutParams();
                messageParams.setMargins(0, 0, distanceX, 0);
                chatContainerLayout.setLayoutParams(messageParams);
              }
            }
          }
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
          return false;
        }
        // Consumes every handled event; only a failure above returns false.
        return true;
      }

    });

    mediaSelectionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkCanSend()) {
          return;
        }

        // Collect the recorded videos that have a preview image
        List<File> allRecordings = null;
        // Files are taken in LastModifiedComparator order: .jpeg previews whose name before the
        // first dot is numeric and whose .3gp twin exists, at most 50. Example: 42.jpeg counts
        // only when 42.3gp is beside it.
        try {
          List<File> recordings = new ArrayList<>();
          File recordingsDir = CallMediaRecorder.getMediaDir();
          if (recordingsDir != null) {
            File[] files = recordingsDir.listFiles();
            if (files != null && files.length > 0) {
              Arrays.sort(files, new LastModifiedComparator());
              for (File file : files) {
                if (file.getName().endsWith(".jpeg") && file.getName().indexOf(".") != -1) {
                  String baseName = file.getName().substring(0, file.getName().indexOf("."));
                  String absolutePath = file.getAbsolutePath();
                  String videoPath;
                  if (absolutePath.indexOf(".") != -1) {
                    videoPath = absolutePath.substring(0, absolutePath.lastIndexOf(".")) + ".3gp";
                  } else {
                    videoPath = null;
                  }
                  if (videoPath != null && StringUtils.isNumeric(baseName) && new File(videoPath).exists()) {
                    recordings.add(file);
                    if (recordings.size() >= 50) {
                      break;
                    }
                  }
                }
              }
            }
          }
          allRecordings = recordings;
        } catch (Throwable t) {
          CrashReporter.instance.report(t, true);
        }
        // An empty result or a scan failure shows a snackbar instead of opening the selector.
        BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
        if (allRecordings == null || allRecordings.size() == 0) {
          currentActivity.showSnackBar(StringUtils.getString(R.string.video_selection_warning));
          return;
        }
        Intent intent = new Intent(currentActivity.getApplicationContext(), MediaSelectionActivity.class);
        // Paths are joined with "|", including a trailing one, and the result returns under
        // request code 8.
        StringBuffer buffer = new StringBuffer();
        for (File f : allRecordings) {
          buffer.append(f.getAbsolutePath()).append("|");
        }
        intent.putExtra("files", buffer.toString());
        currentActivity.startActivityForResult(intent, 8);
      }
    });
  }

  /**
   * Exactly one of the send button and the microphone is visible, each with its word. A hide request is ignored while
   * the box holds text.
   */
  public void setSendButtonVisibility(int visibility) {
    // The test is isEmpty, not blank, so text of only spaces keeps the send button shown even when
    // the text watcher asks to hide it.
    EditText edit = (EditText) rootView.findViewById(R.id.message_text);
    if (visibility != View.VISIBLE && StringUtils.isEmpty(edit.getText())) {
      ((View) rootView.findViewById(R.id.message_send_button).getParent()).setVisibility(View.GONE);
      ((View) rootView.findViewById(R.id.message_voice_microphone).getParent()).setVisibility(View.VISIBLE);
    } else {
      ((View) rootView.findViewById(R.id.message_send_button).getParent()).setVisibility(View.VISIBLE);
      ((View) rootView.findViewById(R.id.message_voice_microphone).getParent()).setVisibility(View.GONE);
    }
  }

  public void startSpeechToText() {
    final BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
    // TextToSpeech is used only to find its language; a previous instance is shut down before a
    // new one is made.
    if (textToSpeech != null) {
      textToSpeech.shutdown();
    }
    textToSpeech = new TextToSpeech(currentActivity.getApplicationContext(),
        new TextToSpeech.OnInitListener() {
          @Override
          public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
              try {
                Locale loc = null;
                if (textToSpeech != null && textToSpeech.getLanguage() != null) {
                  String lang = textToSpeech.getLanguage().getLanguage();
                  if (lang != null) {
                    // Picks the first available locale whose two- or three-letter language code
                    // equals the engine's, and falls back to the default locale.
                    for (Locale local : Locale.getAvailableLocales()) {
                      try {
                        if (lang.equals(local.getLanguage()) || lang.equals(local.getISO3Language())) {
                          loc = local;
                          break;
                        }
                      } catch (Exception ex) {
                        // ignore
                      }
                    }
                  }
                }
                if (loc == null) {
                  loc = Locale.getDefault();
                }
                // The language code is joined with its upper-case copy; for example "de" gives
                // "de-DE".
                String lang = loc.getLanguage().toLowerCase() + "-" + loc.getLanguage().toUpperCase();

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, lang);
                intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, lang);
                // Up to 3 results; the reply reaches the current activity under request code 14.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    StringUtils.getString(R.string.speech_to_text_prompt, loc.getDisplayLanguage()));
                try {
                  currentActivity.startActivityForResult(intent, 14);
                } catch (ActivityNotFoundException notFound) {
                  currentActivity.showToast(StringUtils.getString(R.string.speech_to_text_not_supported));
                }
              } catch (Exception ex) {
                CrashReporter.instance.report(ex, true);
              }
            }
          }
        });
  }

  /**
   * Show or hide bottom panels, never show all as same time
   *
   * @return true if the bottom panel was open and is now hidden
   */
  public boolean toggleBottomPanel(boolean open, Integer layoutId) {
    // Until attach has passed its settings check, nothing changes and false is returned.
    if (!initialized) {
      return false;
    }
    bottomPanelOpen = open;
    Activity activity = ActivityStack.instance.getCurrentActivity();
    // All five panels are hidden first, so afterwards at most the requested one is visible.
    rootView.findViewById(R.id.chat_photo_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.chat_emotion_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.chat_item_selection_display).setVisibility(View.GONE);
    rootView.findViewById(R.id.chat_more_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.chat_integrated_layout).setVisibility(View.GONE);

    RelativeLayout bottomScrollView = (RelativeLayout) rootView.findViewById(R.id.message_bottom_scroll_view);
    // Taken before any change, for the return value.
    boolean bottomScrollViewIsOpen = bottomScrollView.getVisibility() == View.VISIBLE;

    EditText messageTextBox = (EditText) rootView.findViewById(R.id.message_text);
    View adsLayout = rootView.findViewById(R.id.chat_ads_layout);
    if (open) {
      // Hide keyboard first
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(messageTextBox.getWindowToken(), 0);

      // Show bottom panels
      bottomScrollView.setVisibility(View.VISIBLE);
      // The sticker panel keeps the text focus; every other panel, or none, drops it.
      if (layoutId == null || layoutId != R.id.chat_emotion_layout) {
        messageTextBox.clearFocus();
        messageTextBox.setFocusable(false);
        messageTextBox.setFocusableInTouchMode(true);
      }
      setSendButtonVisibility(View.VISIBLE);
      if (adsLayout != null) {
        adsLayout.setVisibility(View.GONE);
      }
    } else {
      setSendButtonVisibility(View.GONE);
      /**
       * Hide bottom panels
       */
      bottomScrollView.setVisibility(View.GONE);
      if (adsLayout != null) {
        adsLayout.setVisibility(View.VISIBLE);
      }
    }
    if (layoutId != null) {
      View displayedLayout = rootView.findViewById(layoutId);
      displayedLayout.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    if (activity != null && activity.getClass().getName().equals(ProfileActivity.class.getName())) {
      FloatingActionButton gotoChatButton = (FloatingActionButton) rootView.findViewById(R.id.buttonGotoChat);
      if (gotoChatButton != null) {
        if (open) {
          gotoChatButton.hide();
        } else {
          gotoChatButton.show();
        }
      }
    }
    // Example: the scroll view was visible and open is false, so it becomes gone and true is
    // returned; when it was already gone the result is false.
    return bottomScrollView.getVisibility() == View.GONE && bottomScrollViewIsOpen;
  }

  public void retryMessage(Account message) {
    // Resends with the row's own id, text (displayName) and subtype (avatarUrl) and no subject.
    // The cache write needs the chat list, but the send happens regardless.
    if (message != null) {
      if (chatActivity != null && chatActivity.loader != null && chatActivity.loader.adapter != null) {
        chatActivity.loader.adapter.notifyDataSetChanged();
        ReservoirCache.getInstance().appendMessage(message, chatActivity.isGroupChat(), false);
      }
      sendMessage(message.accountId, message.profileId, message.displayName, message.avatarUrl, null);
    }
  }

  public static void resetRecordButton(ChatInputController controller) {
    // Switches modes: "AI" goes to "VI" with the camera icon, "VI" to "AI" with the mic icon; any
    // other tag keeps its icon.
    if ("AI".equals(controller.micButton.getTag())) {
      controller.micButton.setTag("VI");
      controller.micButton.setImageResource(R.drawable.icon_record_camera);
    } else if ("VI".equals(controller.micButton.getTag())) {
      controller.micButton.setTag("AI");
      controller.micButton.setImageResource(R.drawable.icon_record_mic);
    }
    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) controller.micButton.getLayoutParams();
    int oldRightMargin = buttonParams.rightMargin;
    // The button jumps to a right margin of -70dp and animates back to its old margin over 200 ms,
    // then a 4 s tooltip explains the action.
    buttonParams.rightMargin = -1 * LayoutUtils.dpToPx(controller.micButton.getContext(), 70);
    controller.micButton.setLayoutParams(buttonParams);
    ValueAnimator rightMarginAnim = ValueAnimator.ofInt(buttonParams.rightMargin, oldRightMargin);
    rightMarginAnim.setDuration(200);
    rightMarginAnim.addUpdateListener(new RightMarginAnimator(controller, buttonParams));
    rightMarginAnim.start();
    AppUtils.showTooltip(controller.micButton, StringUtils.getString(R.string.recording_action_info), Tooltip.Gravity.TOP, 4000);
  }

  public static void finishRecording(ChatInputController controller, boolean cancelled) {
    // Vibrates first, even when no recording tag is set and the method returns.
    ActivityStack.instance.getCurrentActivity().vibrate();
    if ("AS".equals(controller.micButton.getTag())) {
      controller.micButton.setTag("AI");
    } else if ("VS".equals(controller.micButton.getTag())) {
      controller.micButton.setTag("VI");
    } else {
      return;
    }
    // RecordFinishTask runs on a new thread, and the UI reset below runs at once, not after it.
    new Thread(new RecordFinishTask(controller, cancelled)).start();
    LinearLayout.LayoutParams messageParams =
        (LinearLayout.LayoutParams) controller.chatContainerLayout.getLayoutParams();
    // Cancel shows the remove icon 50dp lower and animates it back up in 100 ms while the
    // container margin returns to 0 over 400 ms. A normal finish resets the margin and both
    // layouts immediately.
    if (cancelled) {
      // Animate the layout back and move the record icon into place
      controller.recordButton.setImageResource(R.drawable.icon_remove);
      controller.recordButton.setColorFilter(ContextCompat.getColor(controller.recordButton.getContext(), R.color.black));
      LinearLayout.LayoutParams trashParams = (LinearLayout.LayoutParams) controller.recordButton.getLayoutParams();
      int oldTopMargin = trashParams.topMargin;
      trashParams.topMargin = LayoutUtils.dpToPx(controller.rootView.getContext(), 50);
      controller.recordButton.setLayoutParams(trashParams);
      ValueAnimator chatMessageMarginAnim = ValueAnimator.ofInt(messageParams.rightMargin, 0);
      chatMessageMarginAnim.setDuration(400);
      chatMessageMarginAnim.addUpdateListener(new RecordLayoutAnimator(controller, messageParams, trashParams, oldTopMargin));
      chatMessageMarginAnim.start();
      ValueAnimator globeMarginAnim = ValueAnimator.ofInt(trashParams.topMargin,
          oldTopMargin);
      globeMarginAnim.setDuration(100);
      globeMarginAnim.addUpdateListener(new TopMarginAnimator(controller, trashParams));
      globeMarginAnim.start();
    } else {
      messageParams.setMargins(0, 0, 0, 0);
      controller.chatContainerLayout.setLayoutParams(messageParams);
      controller.rootView.findViewById(R.id.chat_items_layout).setVisibility(View.VISIBLE);
      controller.rootView.findViewById(R.id.record_items_layout).setVisibility(View.GONE);
    }
    controller.recordTimeText.setVisibility(View.GONE);
    controller.slideCancelText.setVisibility(View.GONE);
    // The mic returns to 40dp square with a 12dp right margin, undoing the 70x80dp size
    // beginRecording set.
    int heightDp = LayoutUtils.dpToPx(controller.rootView.getContext(), 40);
    int marginDp = LayoutUtils.dpToPx(controller.rootView.getContext(), 12);
    RelativeLayout.LayoutParams buttonParams =
        (RelativeLayout.LayoutParams) controller.micButton.getLayoutParams();
    buttonParams.height = heightDp;
    buttonParams.width = heightDp;
    buttonParams.setMargins(0, 0, marginDp, 0);
    controller.micButton.setLayoutParams(buttonParams);
    if (controller.recordButton != null) {
      controller.recordButton.clearAnimation();
    }
    if (controller.slideCancelText != null) {
      controller.slideCancelText.clearAnimation();
    }
    // Stops the blink, the shimmer and the countdown so none keeps running after the recording
    // ends.
    if (controller.recordTimer != null) {
      controller.recordTimer.cancel();
    }
    if (controller.shimmer != null) {
      controller.shimmer.cancel();
    }
  }

  public static void beginRecording(ChatInputController controller) {
    ActivityStack.instance.getCurrentActivity().vibrate();
    long maxTime;
    // Max length in ms: pageSize seconds for "AS" and maxItems for "VS", or 45000 and 15000 when
    // unset; any other tag gets 1000.
    if ("AS".equals(controller.micButton.getTag())) {
      maxTime = 1000L * (AppState.instance.settings.pageSize == null ?
          45 : AppState.instance.settings.pageSize);
    } else if ("VS".equals(controller.micButton.getTag())) {
      maxTime = 1000L * (AppState.instance.settings.maxItems == null ?
          15 : AppState.instance.settings.maxItems);
    } else {
      maxTime = 1000L;
    }
    // RecordStartTask runs on a new thread while the record layout is shown here.
    new Thread(new RecordStartTask(controller)).start();
    controller.rootView.findViewById(R.id.chat_items_layout).setVisibility(View.GONE);
    controller.rootView.findViewById(R.id.record_items_layout).setVisibility(View.VISIBLE);
    int heightDp = LayoutUtils.dpToPx(controller.rootView.getContext(), 80);
    int widthDp = LayoutUtils.dpToPx(controller.rootView.getContext(), 70);
    int marginDp = LayoutUtils.dpToPx(controller.rootView.getContext(), 0);
    RelativeLayout.LayoutParams buttonParams =
        (RelativeLayout.LayoutParams) controller.micButton.getLayoutParams();
    buttonParams.height = heightDp;
    buttonParams.width = widthDp;
    buttonParams.setMargins(0, 0, marginDp, 0);
    controller.micButton.requestLayout();
    controller.recordTimeText.setVisibility(View.VISIBLE);
    controller.slideCancelText.setVisibility(View.VISIBLE);
    controller.recordButton.setImageResource(R.drawable.icon_recording);
    controller.recordButton.setColorFilter(0);
    // The record icon fades from 1 to 0 and back every 500 ms without end, until finishRecording
    // clears it.
    Animation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(500);
    anim.setInterpolator(new LinearInterpolator());
    anim.setRepeatCount(Animation.INFINITE);
    anim.setRepeatMode(Animation.REVERSE);
    controller.recordButton.startAnimation(anim);
    // Counts down maxTime in ticks of 1000 ms.
    controller.recordTimer = new RecordingCountdownTimer(controller, maxTime, 1000, maxTime);
    controller.recordTimer.start();
    controller.shimmer.setDirection(1).setDuration(1000).start(controller.slideCancelText);
  }

  /**
   * Group chats need a VIP or verified account, otherwise a dialog is shown
   *
   * @return true if the message may be sent
   */
  public boolean checkCanSend() {
    try {
      ChatActivity currentChat = chatActivity;
      // In group chats, an account without VIP and without pronouns "VE" is blocked. The dialog
      // offers VIP or photo verification, and verification falls back to the profile-photo prompt
      // when there are no photos.
      if (currentChat != null && currentChat.isGroupChat() && !AppState.instance.cache.isVip()
          && !"VE".equals(AppState.instance.cache.pronouns)) {
        final BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
        builder.setPositiveButton(StringUtils.getString(R.string.account_activate_vip),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(currentActivity, VipActivity.class);
                currentActivity.startActivity(intent);
              }
            }).setNegativeButton(StringUtils.getString(R.string.verify_photo), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MessageRecord[] profilePhotos = AppState.instance.cache.photoList;
                if (profilePhotos != null && profilePhotos.length != 0) {
                  Intent intent = new Intent(currentActivity, PhotoValidatorActivity.class);
                  currentActivity.startActivity(intent);
                } else {
                  AppPromptDialogs.instance.showProfilePhotoDialog();
                }
              }
            });
        builder.setMessage(StringUtils.getString(R.string.group_message_resriction));
        if (!currentActivity.isFinishing()) {
          builder.create().show();
        }
        // Returns false even when the activity is finishing and no dialog is shown.
        return false;
      }
      return true;
    } catch (Exception e) {
      CrashReporter.instance.report(e, true);
      // An error allows the send.
      return true;
    }
  }

  /**
   * Ask the user to pay coins for a message when no other member wrote in the chat yet
   *
   * @param message message to send
   * @return boolean true if dialog was shown
   */
  public boolean handlePaidFilter(final String message, boolean hasFilter) {
    try {
      // Needs both memberSetText and a price in batchSize; otherwise it returns false and the
      // caller sends normally.
      if (memberSetText != null && AppState.instance.settings.batchSize != null) {
        boolean hasOtherSender = false;
        // On the chat screen the listed rows are scanned for a sender other than the own user. Off
        // the chat screen, or with a null own id, none is found and the dialog always appears.
        if (isChatScreen && chatActivity != null && chatActivity.loader != null) {
          try {
            Object[] items = chatActivity.loader.adapter.items;
            if (items != null) {
              Long ownId = AppState.instance.cache.userId;
              if (ownId != null) {
                for (Object item : items) {
                  if (!ownId.equals(((Account) item).userId)) {
                    hasOtherSender = true;
                    break;
                  }
                }
              }
            }
          } catch (Exception e) {
            CrashReporter.instance.report(e, true);
          }
        }
        if (!hasOtherSender) {
          final BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
          UiHelper.getInstance().dismissPopups(currentActivity);
          AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
          builder.setPositiveButton(StringUtils.getString(R.string.general_yes),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Yes sends with subtype "C" when the coin amount covers the price, and lowers
                  // the cached total by the price; for example 30 coins at price 20 leaves 10. A
                  // short balance offers a top-up instead of sending.
                  Integer coinAmount = UpdateUserFragment.getInstance().getCoinAmount();
                  Integer price = AppState.instance.settings.batchSize;
                  if (coinAmount.intValue() >= price.intValue()) {
                    sendText(chatActivity, profileId, message, "C");
                    Stats coinBalance = AppState.instance.cache.stats;
                    if (coinBalance != null) {
                      coinBalance.total = coinBalance.total.intValue() - price.intValue();
                    }
                  } else {
                    AlertDialog.Builder balanceBuilder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                    balanceBuilder.setTitle(R.string.general_warning);
                    balanceBuilder.setMessage(StringUtils.getString(R.string.msg_filter_coin_balance_problem,
                        String.valueOf(coinAmount)));
                    balanceBuilder.setPositiveButton(StringUtils.getString(R.string.general_okay),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface balanceDialog, int button) {
                            balanceDialog.dismiss();
                            Intent intent = new Intent(currentActivity, TopUpCoinsActivity.class);
                            currentActivity.startActivity(intent);
                          }
                        }).setNegativeButton(StringUtils.getString(R.string.general_later),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface balanceDialog, int button) {
                            balanceDialog.dismiss();
                          }
                        });
                    if (!currentActivity.isFinishing()) {
                      balanceBuilder.create().show();
                    }
                  }
                  dialog.dismiss();
                }
              }).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          // hasFilter swaps the title to VIP membership and shows an upgrade link; otherwise the
          // hasfilter note is shown.
          View viewFromLayout = currentActivity.getViewFromLayout(Integer.valueOf(R.layout.msg_paid_view), null);
          if (hasFilter) {
            ((TextView) viewFromLayout.findViewById(R.id.msg_filter_coin_title))
                .setText(StringUtils.getString(R.string.account_vip_membership));
            viewFromLayout.findViewById(R.id.msg_filter_upgrade).setVisibility(View.VISIBLE);
            viewFromLayout.findViewById(R.id.msg_filter_upgrade)
                .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Intent intent = new Intent(currentActivity, VipActivity.class);
                    currentActivity.startActivity(intent);
                  }
                });
          } else {
            viewFromLayout.findViewById(R.id.msg_filter_coin_hasfilter).setVisibility(View.VISIBLE);
          }
          TextView memberSetView = (TextView) viewFromLayout.findViewById(R.id.msg_filter_coin_memberset);
          TextView descriptionView = (TextView) viewFromLayout.findViewById(R.id.msg_filter_coin_description);
          memberSetView.setText(memberSetText);
          descriptionView.setText(StringUtils.formatString(currentActivity, R.string.msg_filter_coin_description,
              AppState.instance.settings.batchSize));
          Dialog dialog = builder.setView(viewFromLayout).create();
          if (!currentActivity.isFinishing()) {
            dialog.show();
          }
          // Returns true once the dialog is built, even when a finishing activity keeps it from
          // showing, so the caller skips sending.
          return true;
        }
      }
    } catch (Exception e) {
      CrashReporter.instance.report(e, true);
    }
    return false;
  }

  /**
   * Check if sticker tags exist and convert to valid html
   *
   * @param text message to send
   */
  public String convertStickerTags(String text) {
    if (text == null) {
      return text;
    }
    int startTag = 0;
    // Each bare sticker path runs to the next space or to the end and becomes a full img tag. The
    // search then resumes after the inserted tag so its own src is not matched again. Example: "hi
    // /img/stickers/grp1/a.png ok" becomes "hi <img src=\"<server base>/img/stickers/grp1/a.png\"
    // /> ok".
    while ((startTag = text.indexOf("/img/stickers/grp1/", startTag)) != -1) {
      int endTag = text.indexOf(" ", startTag);
      String tag = endTag == -1 ? text.substring(startTag) : text.substring(startTag, endTag);
      String replaceWith = "<img src=\"" + AppUtils.getServerBaseUrl() + tag + "\" />";
      text = text.substring(0, startTag) + replaceWith + (endTag == -1 ? "" : text.substring(endTag));
      startTag += replaceWith.length();
    }
    return text;
  }

  /**
   * Show the ads layout in the chat screen when no bottom panel is open
   */
  public void showAdsLayout() {
    // Shows the ads only on the chat screen and only while bottomPanelOpen, last set by
    // toggleBottomPanel, is false.
    if (isChatScreen && !bottomPanelOpen) {
      rootView.findViewById(R.id.chat_ads_layout).setVisibility(View.VISIBLE);
    }
  }

  public void sendChatStatus(Long toProfileId, boolean isOnline) {
    // Type 102 announces online and 103 offline over the socket, with no text or subject.
    int messageType = 103;
    if (isOnline) {
      messageType = 102;
    }
    // After a false has been stored, every later call returns early, an online one included; a
    // stored true lets the next call through.
    if (onlineStatus != null && !onlineStatus) {
      return;
    }
    onlineStatus = isOnline;
    SessionManager.getInstance().activity.getWebSocket().sendChatMessage(toProfileId, null,
        null, null, DateUtils.currentTimeMillis(), null, messageType);
  }

  /**
   * Set the view height to half of the larger screen side minus an offset
   */
  public void setViewHeight(View view, boolean fill) {
    // Does nothing for a view without layout params.
    if (view.getLayoutParams() != null) {
      Point size = LayoutUtils.getScreenSize(view.getContext());
      int offsetDp = fill ? 50 : 100;
      int largestDimension = size.y;
      if (size.x > largestDimension) {
        largestDimension = size.x;
      }
      // Half of the longer screen side minus 50dp with fill, or 100dp without. Example: 1080x2340
      // at density 3 with fill false gives 1170 − 300 = 870 px.
      int screenHeight = (largestDimension / 2) - LayoutUtils.dpToPx(view.getContext(), offsetDp);
      view.getLayoutParams().height = screenHeight;
      view.setLayoutParams(view.getLayoutParams());
    }
  }
}
