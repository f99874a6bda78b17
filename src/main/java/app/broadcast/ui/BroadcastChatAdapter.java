/*
 * Binds the rows of a live-broadcast chat list and runs the queue of voice messages that are
 * played into the broadcast. Row 0 is always an info header. Archived items are drawn as alert
 * lines with avatars and a rank colour. Other items are drawn as chat rows with name colouring,
 * badges, gift thumbnails and an optional voice-message panel. Voice messages wait in
 * playingItems, whose first key is the only one actually playing; when it ends or fails,
 * onVoiceMessageFinished removes it and starts the next. notifyDataSetChanged also unmutes the
 * microphone if it has stayed muted more than 20 seconds since the last playback started.
 */
package app.broadcast.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.broadcast.BroadcasterService;
import com.mobile.eris.misc.ApplicationExt;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.media.MediaMessageView;
import app.model.ChatItem;
import app.model.Session;
import app.model.User;
import app.network.RequestHelper;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class BroadcastChatAdapter extends AdAwareBaseAdapter {

    /**
     * Filled lazily in getView from activity4.screen.currentUser the first time it is null and a
     * screen exists; its hasMember check decides which chat rows get the moderator badge.
     */
    public Session moderators = null;
    /**
     * Text sizes in sp; starred messages are drawn one sp smaller than messageTextSize.
     */
    public int nameTextSize = 15;
    public int messageTextSize = 15;
    public LiveVideoBroadcastActivity activity4;
    public AudioManager audioManager;
    /**
     * Set each time playVoiceMessage mutes the microphone, and cleared by notifyDataSetChanged
     * once more than 20 seconds have passed, so that check fires at most once per playback start.
     */
    public Long muteStartTime;
    /**
     * Voice-message queue: the LinkedHashMap keeps insertion order, so the first key is the
     * message currently playing and later keys wait their turn; each value is the play button
     * whose icon must be updated for that message.
     */
    public Map<ChatItem, ImageView> playingItems = new LinkedHashMap<>();

    /**
     * activity3 goes to the base adapter, while activity4 supplies resources, the screen state,
     * the broadcaster service and the audio manager used to mute the microphone.
     */
    public BroadcastChatAdapter(MainActivity activity3, LiveVideoBroadcastActivity activity, Object[] objects) {
        super(activity3, objects);
        activity4 = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void addItems(Object[] objects, boolean reset) {
        // Items first pass through insertAdPlaceholder with the same reset flag, and the result is
        // what gets merged into the list.
        mergeItems(insertAdPlaceholder(objects, reset), reset, true);
    }

    /**
     * Caches view lookups per row; chatPadding keeps the chat container's original padding so a
     * recycled row can drop the 5 dp padding added for the animated background.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView messageView;
        public ImageView avatarView;
        public ImageView micIcon;
        public ImageView translatedIcon;
        public ImageView moderatorIcon;
        public ImageView favoritedIcon;
        public ImageView chatFavoritedIcon;
        public LinearLayout giftsLayout;
        public int[] chatPadding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup ignoreParent) {
        View resultView = convertView;
        try {
            BroadcastChatAdapter.ViewHolder holder;
            if (resultView == null) {
                resultView = inflater.inflate(R.layout.broadcast_chat_grid_item, null);

                holder = new BroadcastChatAdapter.ViewHolder();
                holder.nameView = resultView.findViewById(R.id.broadcast_profile_name);
                holder.messageView = resultView.findViewById(R.id.broadcast_chat_msg);
                holder.avatarView = resultView.findViewById(R.id.broadcast_profile_image);
                holder.micIcon = resultView.findViewById(R.id.broadcast_chat_microphone);
                holder.translatedIcon = resultView.findViewById(R.id.broadcast_chat_translated);
                holder.moderatorIcon = resultView.findViewById(R.id.broadcast_moderator_icon);
                holder.favoritedIcon = resultView.findViewById(R.id.broadcast_favorited_icon);
                holder.chatFavoritedIcon = resultView.findViewById(R.id.broadcast_chat_favorited);
                holder.giftsLayout = resultView.findViewById(R.id.broadcast_chat_gifts);
                View chat = resultView.findViewById(R.id.broadcast_profile_chat);
                // Padding is captured at inflation, before any binding changes it, so these are
                // the layout's own values.
                holder.chatPadding = new int[]{chat.getPaddingLeft(), chat.getPaddingTop(), chat.getPaddingRight(), chat.getPaddingBottom()};
                resultView.setTag(holder);
            } else {
                holder = (BroadcastChatAdapter.ViewHolder) convertView.getTag();
            }

            ChatItem item;

            // A recycled view may still show the previous row's section, background or padding, so
            // all of them are reset before binding.
            resultView.findViewById(R.id.broadcast_alert_line_layout).setVisibility(View.GONE);
            resultView.findViewById(R.id.broadcast_chat_info).setVisibility(View.GONE);
            View profileChat = resultView.findViewById(R.id.broadcast_profile_chat);
            profileChat.setVisibility(View.GONE);
            profileChat.setBackgroundResource(0);
            profileChat.setPadding(holder.chatPadding[0], holder.chatPadding[1], holder.chatPadding[2], holder.chatPadding[3]);

            // Position 0 never reads an item; it only shows the info block and skips media binding
            // and the entry animation.
            if (position == 0) {
                resultView.findViewById(R.id.broadcast_chat_info).setVisibility(View.VISIBLE);
                return resultView;
            }

            if (moderators == null && activity4.screen != null) {
                moderators = activity4.screen.currentUser;
            }

            item = (ChatItem) getItem(position);
            if (item.archived) {
                TextView alertLine = resultView.findViewById(R.id.broadcast_alert_line);
                StringUtils.setText(alertLine, item.text, true);
                resultView.findViewById(R.id.broadcast_alert_line_layout).setVisibility(View.VISIBLE);
                bindAlertLine(item,
                        resultView.findViewById(R.id.broadcast_alert_actioned_person),
                        resultView.findViewById(R.id.broadcast_alert_line_thumb_img),
                        resultView.findViewById(R.id.broadcast_alert_line_person_img),
                        resultView.findViewById(R.id.broadcast_alert_line_leftPart),
                        alertLine);
            } else {
                profileChat.setVisibility(View.VISIBLE);

                holder.nameView.setText(item.name);

                if (item.userId != null) {
                    String id = String.valueOf(item.userId);
                    // The last decimal digit of the user id picks the name colour, so ids 1234 and
                    // 54 both map to pastelColors[4] and the same user always gets the same
                    // colour.
                    int nr = Integer.parseInt(id.substring(id.length() - 1));
                    holder.nameView.setTextColor(activity.getResources().getColor(BroadcastEffects.pastelColors[nr]));
                    holder.nameView.setTypeface(null, Typeface.BOLD);
                }

                // Text of the form prefix|message shows only the part after the first bar; an "@"
                // in the prefix shows the microphone icon, so "@|hello" shows "hello" with the
                // icon. A "^" anywhere in the whole text, not just the prefix, switches on the
                // animated gradient background.
                if (item.text != null && item.text.contains("|")) {
                    StringUtils.setText(holder.messageView, item.text.substring(item.text.indexOf("|") + 1), true);
                    String str1 = item.text.substring(0, item.text.indexOf("|"));
                    if (str1.contains("@")) holder.micIcon.setVisibility(View.VISIBLE);
                    else holder.micIcon.setVisibility(View.GONE);
                    if (item.text.contains("^")) {
                        profileChat.setBackgroundResource(R.drawable.background_gradient_animation);
                        int padding = LayoutUtils.dpToPx(activity4, 5);
                        profileChat.setPadding(padding, padding, padding, padding);
                        // The background is started as an AnimationDrawable with 2-second fades;
                        // if the drawable is not of that type the error is reported and the row
                        // still binds.
                        try {
                            AnimationDrawable animationDrawable = (AnimationDrawable) profileChat.getBackground();
                            animationDrawable.setEnterFadeDuration(2000);
                            animationDrawable.setExitFadeDuration(2000);
                            animationDrawable.start();
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                } else {
                    StringUtils.setText(holder.messageView, item.text, true);
                    holder.micIcon.setVisibility(View.GONE);
                    holder.translatedIcon.setVisibility(View.GONE);
                }

                // Items of kind "F" show the chat-favorited icon.
                if ("F".equals(item.kind))
                    holder.chatFavoritedIcon.setVisibility(View.VISIBLE);
                else
                    holder.chatFavoritedIcon.setVisibility(View.GONE);

                // Visible items hide the badge unless the user is in the moderator session, which
                // shows the shield and restyles the name in bold italic pink. Items that are not
                // visible always show the offline icon instead.
                if (item.visible) {
                    holder.moderatorIcon.setVisibility(View.GONE);
                    if (moderators != null && moderators.hasMember(item.userId)) {
                        holder.moderatorIcon.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_shield2));
                        holder.moderatorIcon.setVisibility(View.VISIBLE);
                        holder.nameView.setTypeface(null, Typeface.BOLD_ITALIC);
                        holder.nameView.setText(item.name);
                        holder.nameView.setTextColor(activity.getResources().getColor(R.color.pinkColor));
                    }
                } else {
                    holder.moderatorIcon.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_offline));
                    holder.moderatorIcon.setVisibility(View.VISIBLE);
                }

                // The favorited icon follows item.deleted.
                if (item.deleted)
                    holder.favoritedIcon.setVisibility(View.VISIBLE);
                else
                    holder.favoritedIcon.setVisibility(View.GONE);

                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);

                // Starred messages are yellow italic at messageTextSize - 1, for example 14 sp
                // when the size is 15; other messages are white bold at the full size.
                if (item.starred) {
                    holder.messageView.setTextColor(activity4.getResources().getColor(R.color.yellow));
                    holder.messageView.setTypeface(null, Typeface.ITALIC);
                    holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize - 1);
                } else {
                    holder.messageView.setTextColor(activity4.getResources().getColor(R.color.white));
                    holder.messageView.setTypeface(null, Typeface.BOLD);
                    holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
                }

                // Avatar request: replyId, threadId, userId and avatar go in as fileId, avatarId,
                // personId and sex, and the server is asked for a small circular image.
                String imageUrl = AppUtils.getServerBaseUrl()
                        + "/image?fileId=" + item.replyId
                        + "&avatarId=" + item.threadId
                        + "&personId=" + item.userId
                        + "&sex=" + item.avatar
                        + "&smallImage=true&circle=true";

                RequestHelper asyncTaskImageLoader = MainActivity.appManager.requestHelper;
                asyncTaskImageLoader.gifLoader.loadImageWithStyle(imageUrl, holder.avatarView, "circle");

                // Gift thumbnails from the previous binding of a recycled row are cleared before
                // new ones are added.
                holder.giftsLayout.removeAllViews();

                if (!StringUtils.isEmpty(item.body)) {
                    // body holds gift entries separated by "|"; each becomes a 20 dp square with a
                    // 2 dp top and left margin, and all of them share one LayoutParams instance.
                    String[] gifts = item.body.split("\\|");

                    int w = LayoutUtils.dpToPx(activity4, 20);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
                    params.setMargins(LayoutUtils.dpToPx(activity4, 2), LayoutUtils.dpToPx(activity4, 2), 0, 0);

                    for (String str1 : gifts) {
                        final GifImageView image = new GifImageView(activity4);
                        image.setLayoutParams(params);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);

                        final String imageUrl2;
                        // Absolute entries are cut at their last "^", dropping whatever follows
                        // it. Relative entries such as "/gifts/a.png" become base URL +
                        // "/img/gifts/a.png".
                        if (str1.startsWith("http")) {
                            if (str1.indexOf("^") != -1)
                                imageUrl2 = str1.substring(0, str1.lastIndexOf("^"));
                            else imageUrl2 = str1;
                        } else
                            imageUrl2 = AppUtils.getServerBaseUrl() + "/img" + str1;

                        // Lottie gifts get a bitmap preview set asynchronously when it arrives; a
                        // failed preview leaves the thumbnail empty.
                        if (StringUtils.isLottieUrl(imageUrl2)) {
                            LottieOverlayManager.instance.loadPreview(activity4, imageUrl2, new ResultCallback() {
                                @Override
                                public void onSuccesfull(Object... args) {
                                    try {
                                        Bitmap bm = (Bitmap) args[0];
                                        image.setImageBitmap(bm);
                                    } catch (Exception e) {
                                        CrashReporter.instance.report(e, true);
                                    }
                                }

                                @Override
                                public void onFailed(Object... args) {
                                }
                            });
                        } else {
                            RequestHelper asyncTaskImageLoader2 = MainActivity.appManager.requestHelper;
                            asyncTaskImageLoader2.gifLoader.loadImageWithStyle(imageUrl2, image, "loadAsBitmap");
                        }

                        // The thumbnail is added at once, and its image fills in later when the
                        // loader finishes.
                        holder.giftsLayout.addView(image);
                    }
                }
            }

            // Runs for archived rows too, so an attachment swaps in the media layout whichever row
            // type was bound.
            bindMediaLayout(item, resultView);
            // The first bind of an unread item marks it read and slides it up over 600 ms. The
            // animation only plays when a recycled view exists, so a freshly inflated row is
            // marked read without animating.
            if (!item.read) {
                Animation animation = AnimationUtils.loadAnimation(activity4, R.anim.slide_up_animation);
                animation.setDuration(600);
                item.read = true;

                if (convertView != null) {
                    convertView.startAnimation(animation);
                }
            }

        } catch (Throwable ex) {
            // Any failure while binding is reported, and the partly bound view is still returned
            // so the list keeps working.
            CrashReporter.instance.report(ex, true);
        }
        return resultView;
    }

    /**
     * Items with an attachment show the voice-message panel instead of the text layout. Uploaded
     * attachments get play, settings and download controls, and a null playState means the message
     * has never played, so the first bind queues it at once. "paused" shows the play icon;
     * "playing" keeps the stop icon set by startPlayback.
     */
    public final void bindMediaLayout(ChatItem item, View resultView) {
        if (item.attachment != null) {
            resultView.findViewById(R.id.broadcast_chat_text_layout).setVisibility(View.GONE);
            resultView.findViewById(R.id.broadcast_chat_media_layout).setVisibility(View.VISIBLE);
            ImageView playView = resultView.findViewById(R.id.broadcast_audio_message_play);
            ImageView settingsView = resultView.findViewById(R.id.broadcast_audio_message_settings);
            ImageView downloadView = resultView.findViewById(R.id.broadcast_audio_message_download);

            TextView duration = resultView.findViewById(R.id.broadcast_audio_message_duration);
            TextView title = resultView.findViewById(R.id.broadcast_audio_message_title);

            // The duration is shown in whole seconds, for example 12 becomes "12s".
            duration.setText(item.attachment.duration + "s");
            if (item.attachment.uploaded) {
                title.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                settingsView.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.VISIBLE);
                resultView.findViewById(R.id.broadcast_audio_message_download_word).setVisibility(View.VISIBLE);

                // The shared MediaMessageView must exist before playVoiceMessage calls playEntry
                // on it.
                if (activity4.screen.mediaView == null) {
                    activity4.screen.mediaView = new MediaMessageView();
                }
                if (item.attachment.playState == null) {
                    startPlayback(item, playView);
                } else if ("paused".equals(item.attachment.playState)) {
                    playView.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_play));
                }

                // A paused message is queued again. Otherwise it is stopped with broadcast = true;
                // if it was the head of the queue, the new head starts. A message that was only
                // waiting leaves the queue without disturbing the one playing.
                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("paused".equals(item.attachment.playState)) {
                            startPlayback(item, playView);
                        } else {
                            boolean current = firstPlaying() == item;
                            stopPlayback(item, playView, true);
                            ChatItem next = firstPlaying();
                            if (current && next != null) {
                                playVoiceMessage(next, playingItems.get(next));
                            }
                        }
                    }
                });
                settingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity4.screen.showVoiceSettings(false);
                    }
                });
                // Copies the attachment into the public Podcasts folder as
                // <appName>_voice_message_<millis>.mp3, then asks the media scanner to index the
                // file so other apps can find it. Failures are reported without a toast.
                downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsoluteFile() + "/" + ApplicationExt.getInstance().appName + "_voice_message_" + DateUtils.currentTimeMillis() + ".mp3";
                            File file = new File(fileName);
                            if (!file.exists())
                                file.createNewFile();
                            app.api.mapper.AppUtils.copyFile(item.attachment.file, file);
                            activity4.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, PhotoPicker.toUri(file)));
                            activity4.showToast(StringUtils.getString(R.string.audio_podcasts_saved));
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });
            } else {
                // Until the upload finishes, only the title is shown and all playback controls are
                // hidden.
                title.setVisibility(View.VISIBLE);
                playView.setVisibility(View.GONE);
                settingsView.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                resultView.findViewById(R.id.broadcast_audio_message_download_word).setVisibility(View.GONE);
            }
        } else {
            resultView.findViewById(R.id.broadcast_chat_text_layout).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.broadcast_chat_media_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Gives the item a time-based id if it has none; that id, as an int, keys both the local
     * player entry and the stream entry. The item then joins the end of the queue with the stop
     * icon, and it starts only if it is now the sole entry.
     */
    public final void startPlayback(ChatItem item, ImageView play) {
        if (item.itemId == null) {
            item.itemId = DateUtils.currentTimeMillis();
        }
        playingItems.put(item, play);
        item.attachment.playState = "playing";
        play.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_media_stop));
        if (playingItems.size() > 1) {
            // another message is playing; this one waits in the queue
            return;
        }
        playVoiceMessage(item, play);
    }

    /**
     * Fills an alert line. item.timestamp is looked up in turn as the session owner (when it
     * equals currentUser.endTime), then among the session members by userId, then as the local
     * profile, and the first match's avatar goes into actionedPerson. item.userId is then looked
     * up among this adapter's items to fill in the row's profile fields and the icon avatar.
     * Finally, rank picks the colours.
     */
    public final void bindAlertLine(ChatItem item, ImageView icon, ImageView background, ImageView actionedPerson, View leftPart, TextView alertLine) {
        Long actionedPersonId = item.timestamp;
        Long targetPerson = item.userId;
        // All three images start hidden because the view may be recycled; they reappear only when
        // timestamp is present.
        actionedPerson.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        if (actionedPersonId != null) {
            ChatItem chatItem = null;
            Session userOwner = activity4.screen.currentUser;
            if (actionedPersonId.equals(userOwner.endTime) && userOwner.owner != null) {
                chatItem = new ChatItem();
                User user = userOwner.owner;
                chatItem.replyId = user.accountId;
                chatItem.threadId = user.profileId;
                chatItem.userId = actionedPersonId;
                chatItem.avatar = user.sex;
            } else {
                List<ChatItem> members = userOwner.members;
                if (members != null) {
                    for (ChatItem item2 : members) {
                        if (actionedPersonId.equals(item2.userId)) {
                            chatItem = item2;
                            break;
                        }
                    }
                }
            }
            // The local profile is only used when neither the owner nor a member matched.
            if (chatItem == null) {
                User user = AppState.instance.settings.profileInfo;
                if (actionedPersonId.equals(user.userId)) {
                    chatItem = new ChatItem();
                    chatItem.replyId = user.accountId;
                    chatItem.threadId = user.profileId;
                    chatItem.userId = actionedPersonId;
                    chatItem.avatar = user.sex;
                }
            }
            if (chatItem != null) {
                String imageUrl = AppUtils.getServerBaseUrl()
                        + "/image?fileId=" + chatItem.replyId
                        + "&avatarId=" + chatItem.threadId
                        + "&personId=" + chatItem.userId
                        + "&sex=" + chatItem.avatar
                        + "&smallImage=true&circle=true";
                RequestHelper asyncTaskImageLoader = MainActivity.appManager.requestHelper;
                asyncTaskImageLoader.gifLoader.loadImageWithStyle(imageUrl, actionedPerson, "circle");
                actionedPerson.setVisibility(View.VISIBLE);
            }

            ChatItem actionedByDetails = null;
            // The first ChatItem in the list with the same userId supplies the target's details.
            if (getCount() > 0) {
                for (Object mItem : items) {
                    if (mItem instanceof ChatItem && targetPerson.equals(((ChatItem) mItem).userId)) {
                        actionedByDetails = (ChatItem) mItem;
                        break;
                    }
                }
            }
            String imageUrl;
            if (actionedByDetails != null) {
                // The copied profile fields are written into the list item itself, so later binds
                // and other readers of this item see them.
                item.name = actionedByDetails.name;
                item.replyId = actionedByDetails.replyId;
                item.threadId = actionedByDetails.threadId;
                item.avatar = actionedByDetails.avatar;
                item.subtitle = actionedByDetails.subtitle;
                item.title = actionedByDetails.title;
                item.url = actionedByDetails.url;
                item.visible = actionedByDetails.visible;

                imageUrl = AppUtils.getServerBaseUrl()
                        + "/image?fileId=" + actionedByDetails.replyId
                        + "&avatarId=" + actionedByDetails.threadId
                        + "&personId=" + actionedByDetails.userId
                        + "&sex=" + actionedByDetails.avatar;
            } else {
                // With no matching list item, the avatar is requested by person id alone.
                imageUrl = AppUtils.getServerBaseUrl() + "/image?personId=" + item.userId;
            }
            // Both URL forms end with the same small-circle options.
            imageUrl += "&smallImage=true&circle=true";
            RequestHelper asyncTaskImageLoader = MainActivity.appManager.requestHelper;
            asyncTaskImageLoader.gifLoader.loadImageWithStyle(imageUrl, icon, "circle");
            icon.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
        }

        // Ranks 1 to 5 choose the text colour and left-part background; rank 1 uses black text and
        // the others near-white. Any other rank leaves whatever colours the recycled view already
        // had.
        if (item.rank == 1) {
            alertLine.setTextColor(activity4.getResources().getColor(R.color.black));
            leftPart.setBackground(activity4.getResources().getDrawable(R.drawable.rounded_corners_kickout_bg));
        } else if (item.rank == 2) {
            alertLine.setTextColor(activity4.getResources().getColor(R.color.nearWhite));
            leftPart.setBackground(activity4.getResources().getDrawable(R.drawable.rounded_corners_temp_block_bg));
        } else if (item.rank == 3) {
            alertLine.setTextColor(activity4.getResources().getColor(R.color.nearWhite));
            leftPart.setBackground(activity4.getResources().getDrawable(R.drawable.rounded_corners_perm_block_bg));
        } else if (item.rank == 4) {
            alertLine.setTextColor(activity4.getResources().getColor(R.color.nearWhite));
            leftPart.setBackground(activity4.getResources().getDrawable(R.drawable.rounded_corners_admin_suspend_bg));
        } else if (item.rank == 5) {
            alertLine.setTextColor(activity4.getResources().getColor(R.color.nearWhite));
            leftPart.setBackground(activity4.getResources().getDrawable(R.drawable.rounded_corners_nextmatch_greenbg));
        }
    }

    /**
     * Starts the head of the queue. It mutes the microphone, records when the mute began, adds the
     * file to the outgoing stream and plays it locally under the same int id. Both playback end
     * and player error go through onVoiceMessageFinished, which keeps the queue moving.
     */
    public final void playVoiceMessage(ChatItem wrapper, ImageView play) {
        audioManager.setMicrophoneMute(true);
        // The mute lasts until stopPlayback unmutes it or notifyDataSetChanged finds it older than
        // 20 seconds.
        muteStartTime = DateUtils.currentTimeMillis();
        BroadcasterService broadcasterService = (activity4.broadcasterService);
        broadcasterService.publisher.addVoiceMessageToStream(wrapper.itemId.intValue(), wrapper.attachment.file);
        if (!activity4.screen.mediaView.playEntry(wrapper.itemId.intValue(), wrapper.attachment.file.getAbsolutePath(), false, null, new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                onVoiceMessageFinished(BroadcastChatAdapter.this, wrapper, play);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    try {
                        onVoiceMessageFinished(BroadcastChatAdapter.this, wrapper, play);
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            }
        })) {
            // If the player refuses to start, this stops the message right away without
            // broadcasting. That unmutes the microphone, removes it from the queue and starts
            // the next entry.
            onVoiceMessageFinished(this, wrapper, play);
        }
    }

    /**
     * Stops the finished message with broadcast = false, refreshes the list so row icons redraw,
     * then starts the first key still queued; the loop with break just takes that first key.
     */
    public static void onVoiceMessageFinished(BroadcastChatAdapter adapter, ChatItem wrapper, ImageView play) {
        try {
            adapter.stopPlayback(wrapper, play, false);
            // The refresh also runs the 20-second microphone check before the next message mutes
            // again.
            adapter.notifyDataSetChanged();
            if (adapter.playingItems.size() > 0) {
                for (ChatItem item : adapter.playingItems.keySet()) {
                    adapter.playVoiceMessage(item, adapter.playingItems.get(item));
                    break;
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * A message that is queued but not at the head only has its state reset and leaves the queue.
     * The head, or an item not in the queue at all, also unmutes the microphone, removes the
     * player entry and stops the stream entry, passing the broadcast flag along: true for a user
     * tap, false when playback finished.
     */
    public final void stopPlayback(ChatItem wrapper, ImageView play, boolean broadcast) {
        try {
            // A message still waiting in the queue never started, so it only leaves the queue.
            if (playingItems.containsKey(wrapper) && firstPlaying() != wrapper) {
                play.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_play));
                wrapper.attachment.playState = "paused";
                playingItems.remove(wrapper);
                return;
            }
            audioManager.setMicrophoneMute(false);
            play.setImageDrawable(activity4.getResources().getDrawable(R.drawable.icon_play));
            wrapper.attachment.playState = "paused";
            playingItems.remove(wrapper);
            activity4.screen.mediaView.removeEntry(wrapper.itemId.intValue());
            BroadcasterService broadcasterService = (activity4.broadcasterService);
            broadcasterService.publisher.stopVoiceMessageToStream(wrapper.itemId.intValue(), broadcast);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Returns the message at the head of the queue, or null when nothing is queued.
     */
    private ChatItem firstPlaying() {
        return playingItems.isEmpty() ? null : playingItems.keySet().iterator().next();
    }

    /**
     * After the normal refresh, forces the microphone back on if a playback muted it more than
     * 20000 ms ago; for example, a mute at t checked at t + 25000 unmutes it and shows a toast.
     * The check only happens when a refresh occurs, and muteStartTime is cleared even if the
     * microphone was already on.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        try {
            if (muteStartTime != null && DateUtils.currentTimeMillis() - muteStartTime > 20000) { //20 sec
                if (audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(false);
                    activity4.showToast("Microphone unmuted");
                }
                muteStartTime = null;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
