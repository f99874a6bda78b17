/*
 * Binds chat messages, each held as an Account, to rows of a list. getView inflates or reuses a
 * row and fills its ViewHolder by message type: text, audio, video, or one of two image kinds
 * drawn in a GifImageView. It then sizes the text area and passes the row to styleRow, which sets
 * the bubble side, read ticks, sender avatar, group member line and the one-time gift answer, and
 * finally to bindAdRow. In group chats a marker item with accountId -1 is kept at the bottom;
 * every merge runs refreshPlaceholder to remove stray markers and to add or drop the last one
 * according to needsPlaceholder. State shared across calls includes the static halfScreenWidth and
 * the seen-gift lists stored in prefs.
 */
package app.chat.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.ExternalMediaActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.broadcast.gifts.GiftPanel;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.media.MediaMessageView;
import app.model.Account;
import app.model.User;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import pl.droidsonroids.gif.GifImageView;

/**
 * Items come from the base adapter, which also provides mergeItems, cacheView, the inflater and
 * the activity field used below.
 */
public class ChatListAdapter extends AdAwareBaseAdapter {

    /**
     * Static, so every adapter instance shares it, and each constructor overwrites it; the value
     * is in pixels and sets the width and height scaling of image messages.
     */
    public static int halfScreenWidth;
    /**
     * Size in pixels (22dp) of the diamond icon drawn on the badge of "G" messages.
     */
    public int iconSize;
    /**
     * Padding in pixels (4dp) inside the diamond badge container.
     */
    public int innerPadding;
    public ChatActivity chatActivity;
    /**
     * Read only by refreshPlaceholder: in a group chat, true keeps one marker row at the end of
     * the list and false removes it.
     */
    public boolean needsPlaceholder;
    /**
     * Source of the activity, chat data, participants and avatar bar that the binding code reads.
     */
    public ChatPanel host;
    /**
     * Bubble padding in pixels, set to 7dp in the constructor; it is also the text padding in
     * group chats.
     */
    public int padding = 0;
    public boolean isGroup;
    /**
     * The activity on top of ActivityStack at construction time, which may differ from the
     * MainActivity passed in; dp conversions and created views use it.
     */
    public BaseActivity hostActivity;
    public PreferenceStore prefs;
    
    /**
     * The base adapter starts with no items; rows arrive later through addItems or mergeItems.
     */
    public ChatListAdapter(MainActivity mainActivity, Object[] itemList, ChatPanel host, boolean isGroup) {
        super(mainActivity,null);

        this.host = host;
        this.isGroup = isGroup;

        padding = LayoutUtils.dpToPx(mainActivity, 7);
        // chatActivity is set only when the current activity is a ChatActivity and stays null
        // otherwise, so the gift answer and the group member line are skipped elsewhere.
        hostActivity = ActivityStack.instance.getCurrentActivity();

        if(hostActivity instanceof ChatActivity){
            chatActivity = (ChatActivity)hostActivity;
        }

        // Half the screen width of the application context in pixels; for example, a 1080 px wide
        // screen gives 540.
        halfScreenWidth = LayoutUtils.getScreenSize(mainActivity.getApplicationContext()).x/2;

        iconSize = LayoutUtils.dpToPx(hostActivity, 22);
        innerPadding = LayoutUtils.dpToPx(hostActivity, 4);

        prefs = MainActivity.appManager.preferences;
    }

    /**
     * Every add goes through mergeItems with ads on; since that override already refreshes the
     * marker, refreshPlaceholder runs twice per add.
     */
    @Override
    public void addItems(Object[] items, boolean itemsToBottom) {
        mergeItems(items, itemsToBottom, true);
        refreshPlaceholder();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        try{
            Account a = (Account)this.getItem(position);
            ViewHolder holder;

            // A recycled row carries the ViewHolder stored in its tag when it was first inflated,
            // so its child views are not looked up again.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.chat_grid_item, null);
                holder = createHolder(view);
                view.setTag(holder);
            }

            // The marker item (accountId -1) has no message content and is handled only by
            // bindAdRow.
            if(a != null && a.accountId != null && (!a.accountId.equals(-1L))){
                holder.messageText.setTag(a);
                
                // premium is read as "sent by me" and bio "D" as deleted; these flags steer the
                // styling in styleRow.
                boolean isSelf = a.premium;
                boolean isDeleted = "D".equals(a.bio);

                // contentSetted becomes true once a media view replaces the text, and then
                // messageText is hidden. isGifStore and height carry the media size into the
                // layout step below.
                boolean contentSetted = false;
                boolean isGifStore = false;
                String message = null;
                int height = 0;

                // Reset first, because a recycled row may still show media or hidden text from the
                // message it held before.
                holder.mediaContainer.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.VISIBLE);

                // A deleted message overwrites displayName on the item itself with the localized
                // notice, then goes down the normal text path.
                if(isDeleted){
                    a.displayName= StringUtils.getString(R.string.chat_msg_deleted);
                } else if ("A".equals(a.avatarUrl)) {
                    holder.mediaContainer.removeAllViews();
                    MediaMessageView mediaMessageView = new MediaMessageView();
                    holder.mediaContainer.addView(mediaMessageView.createAudioView(a.profileId, a.lastLogin, a.email));
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    contentSetted = true;
                } else if ("V".equals(a.avatarUrl)) {
                    holder.mediaContainer.removeAllViews();
                    MediaMessageView mediaMessageView = new MediaMessageView();
                    holder.mediaContainer.addView(mediaMessageView.createVideoView(a.profileId, a.lastLogin, a.email));
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    contentSetted = true;
                } else if ("E".equals(a.avatarUrl)) {
                    // Height is scaled to halfScreenWidth with integer division, keeping the
                    // aspect ratio; for example, m-height 300 and m-width 400 at a width of 540
                    // give 300*540/400 = 405. When the width is not positive, the raw m-height is
                    // kept.
                    isGifStore = StringUtils.hasDimensions(a.displayName);
                    holder.mediaContainer.removeAllViews();
                    GifImageView gifImageView = new GifImageView(hostActivity.getApplicationContext());

                    height = StringUtils.getIntParam(a.displayName, "m-height");
                    int imageWidth = StringUtils.getIntParam(a.displayName, "m-width");
                    if(imageWidth > 0){
                        height = (height * halfScreenWidth)/imageWidth;
                    }

                    // The image spans halfScreenWidth, with a 15dp bottom margin below it.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(halfScreenWidth, height);
                    lp.setMargins(0,0,0,LayoutUtils.dpToPx(hostActivity.getApplicationContext(),15));
                    gifImageView.setLayoutParams(lp);
                    MainActivity.appManager.requestHelper.loadGif(StringUtils.getParam(a.displayName, "src"),gifImageView);

                    // A final copy so the click listener can read the m-id parameter. The click
                    // opens ExternalMediaActivity and adds the chat user's first name only outside
                    // group chats.
                    final String mediaUrl = a.displayName;
                    gifImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(hostActivity.getApplicationContext(), ExternalMediaActivity.class);
                            in.putExtra("GIPHY_MEDIA_ID", StringUtils.getParam(mediaUrl,"m-id"));
                            if(!isGroup) {
                                in.putExtra("NAME", host.chatData.user.firstName);
                            }
                            hostActivity.startActivity(in);
                        }
                    });

                    holder.mediaContainer.addView(gifImageView);
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    contentSetted = true;
                } else if ("G".equals(a.avatarUrl)) {
                    // Width is 80 percent of halfScreenWidth, so 540 gives 432. With dimensions,
                    // the height is scaled against halfScreenWidth as in the "E" case; without
                    // them the image is square, for example 432 by 432.
                    isGifStore = StringUtils.hasDimensions(a.displayName);
                    holder.mediaContainer.removeAllViews();
                    GifImageView gifImageView = new GifImageView(hostActivity.getApplicationContext());

                    int width = (int)Math.round(halfScreenWidth * 0.8);

                    if(isGifStore){
                        height = StringUtils.getIntParam(a.displayName, "m-height");
                        int imageWidth = StringUtils.getIntParam(a.displayName, "m-width");
                        if(imageWidth > 0){
                            height = (height * halfScreenWidth)/imageWidth;
                        }
                    }else{
                        height = width;
                    }

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                    lp.setMargins(0,0,0,LayoutUtils.dpToPx(hostActivity.getApplicationContext(),15));
                    gifImageView.setLayoutParams(lp);

                    String gifUrl = StringUtils.getParam(a.displayName, "src");
                    
                    // The loader depends on src: a URL containing ".gif" goes to the gif loader,
                    // an image URL goes to the overlay manager's bitmap preview, and anything else
                    // goes to the gif loader with no callback. A null src loads nothing.
                    if(gifUrl != null) {
                        if(gifUrl.contains(".gif")){
                            MainActivity.appManager.requestHelper.gifLoader.loadGif(gifUrl, gifImageView, new ImageLoader.DrawableCallback() {
                                @Override
                                public void onDrawableReady(Drawable drawable) {}
                            }, "loadAsBitmap");
                        }else if(StringUtils.isImageUrl(gifUrl)){
                            LottieOverlayManager.instance.loadPreview(hostActivity, gifUrl, new ResultCallback() {
                                @Override
                                public void onSuccesfull(Object... result) {
                                    try{
                                        // result[0] is cast to Bitmap; a failed cast or a failed
                                        // set is reported instead of escaping the callback.
                                        Bitmap bitmap = (Bitmap)result[0];
                                        gifImageView.setImageBitmap(bitmap);
                                    }catch (Exception ex){
                                        CrashReporter.instance.report(ex, true);
                                    }
                                }

                                @Override
                                public void onFailed(Object... error) { }
                            });
                        }else{
                            MainActivity.appManager.requestHelper.gifLoader.loadGif(gifUrl, gifImageView, null, "loadAsBitmap");
                        }
                    }

                    holder.mediaContainer.addView(gifImageView);

                    // Builds a badge centred over the image, showing the diamond icon and " +"
                    // followed by email on a red rounded background; for example, email "25" shows
                    // " +25".
                    LinearLayout profileContainer = new LinearLayout(hostActivity);
                    profileContainer.setOrientation(LinearLayout.HORIZONTAL);
                    profileContainer.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                    RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    profileContainer.setLayoutParams(temp);

                    ImageView imageView = new ImageView(hostActivity);
                    Drawable dimond = hostActivity.getResources().getDrawable(R.drawable.icon_diamond_blue);
                    imageView.setImageDrawable(dimond);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

                    TextView textView = new TextView(hostActivity);
                    textView.setText(" +" + a.email);

                    textView.setTextColor(hostActivity.getResources().getColor(R.color.white));
                    profileContainer.setBackground(hostActivity.getResources().getDrawable(R.drawable.rounded_corners_layout_redbg));

                    profileContainer.addView(imageView);
                    profileContainer.addView(textView);

                    holder.mediaContainer.addView(profileContainer);
                    holder.mediaContainer.setVisibility(View.VISIBLE);

                    // Clears old text from a recycled row, even though messageText is hidden just
                    // below.
                    holder.messageText.setText(null);
                    contentSetted= true;
                }

                // Only the text path reaches the time formatting and spacing, so message stays
                // null for media rows.
                if(contentSetted){
                    holder.messageText.setVisibility(View.GONE);
                } else {
                    // Time text is set before the spacing is computed, because the spacing length
                    // is derived from it.
                    holder.messageText.setTextColor(activity.getResources().getColor(R.color.oil));

                    holder.infoText.setText(DateUtils.format(a.createdAt));

                    // pad the text so the time (and read status on own messages) fits at its end
                    StringBuilder spacing = new StringBuilder();
                    // Worked example: for a time of "12:30" (length 5), round(9) + 1 = 10. Own
                    // messages add 6, giving 16, so 8 "&nbsp; " pairs are appended against 5 for
                    // others. The text must be set first because its length is read here.
                    int spaceCount = (int)Math.round(holder.infoText.length() * 1.8) + 1 + (a.premium ? 6 : 0);
                    // Integer division gives one "&nbsp; " pair per two counted spaces.
                    for(int i=0;i<spaceCount/2;i++){
                        spacing.append("&nbsp; ");
                    }
                    // The padded message is what the size checks below test and what is finally
                    // shown.
                    message = a.displayName + spacing.toString();
                }
                
                // Fresh parameters on each bind; styleRow adds the alignment rule and margins to
                // them.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setBackgroundColor(Color.TRANSPARENT);
                holder.contentBackground.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The text area height is chosen by content. "E" or "G" with dimensions use the
                // computed height, "/image?" links use parseAspect times 295dp, gifts and stickers
                // outside grp1 use 133dp, and grp1 stickers use 53dp. Anything else wraps its
                // content.
                if(!isDeleted){
                    if ("E".equals(a.avatarUrl)) {
                        if (isGifStore) {
                            layoutParamsContent.height = height;
                        }
                    }else if("G".equals(a.avatarUrl)){
                        if(isGifStore){
                            layoutParamsContent.height = height;
                        }
                    }else if((!StringUtils.isEmpty(message) && message.indexOf("/image?") != -1)){
                        layoutParamsContent.height = StringUtils.parseAspect(message) * LayoutUtils.dpToPx(holder.messageText.getContext(),295);
                    }else if(((!StringUtils.isEmpty(message) && message.indexOf("/img/gifts/") != -1) ||
                            (message != null && message.contains("/img/stickers/") && !message.contains("/img/stickers/grp1/")))){
                        layoutParamsContent.height = LayoutUtils.dpToPx(holder.messageText.getContext(),133);
                    }else if(message != null && message.contains("/img/stickers/grp1/")){
                        layoutParamsContent.height = LayoutUtils.dpToPx(holder.messageText.getContext(),53);
                    }
                }

                // Always replaced, so a recycled row does not keep a fixed height from an earlier
                // image or sticker.
                holder.messageText.setLayoutParams(layoutParamsContent);

                if(!contentSetted){
                    // Text is written only when no media view took its place.
                    StringUtils.setText(holder.messageText, message, true);
                }

                styleRow(view, holder, layoutParams, position, a, isSelf, isDeleted);

                // A row with bio "P" slides up once. Setting banned to true on the item makes
                // later binds of the same item skip the animation.
                if("P".equals(a.bio) && !a.banned){
                    final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up_animation);
                    animation.setDuration(340L);
                    a.banned = true;
                    view.startAnimation(animation);
                }

                // Registers the finished row with the base adapter for this item.
                this.cacheView(a, view);
            }

            //set ad row view's
            bindAdRow(view, holder, a);
            // Marker rows also return here after bindAdRow has swapped their content.
            return view;
        }catch (Throwable e){
            CrashReporter.instance.report(e, true);
        }
        return view;
    }

    /**
     * Keeps at most one marker item (accountId -1), and only at the last index, in group chats. A
     * marker found elsewhere is dropped and the filtered list is merged again. The method then
     * calls itself until a pass removes nothing, after which it adds or removes the last marker
     * according to needsPlaceholder.
     */
    public final void refreshPlaceholder() {
        if(host.activity.isGroupChat()){
            boolean hasPlaceholder = false;
            if(this.items != null && this.getCount() > 0) {
                int lastIndex = this.getCount() - 1;
                ArrayList<Object> newItems = new ArrayList<>();
                int index=0;
                for (Object value : this.items) {
                    // v stays true for every item except a marker that is not at lastIndex; index
                    // counts only Account items.
                    boolean v = true;
                    if(value instanceof Account){
                        Account item = (Account)value;
                        if (item != null && item.accountId != null && (item.accountId.equals(-1L))) {
                            if (index != lastIndex) {
                                v = false;
                            }else{
                                hasPlaceholder = true;
                            }
                        }
                        index++;
                    }

                    if(v)
                        newItems.add(value);
                }

                // A size change means some marker was dropped. The filtered array is merged and
                // the check repeats; mergeItems also calls this method again.
                if(newItems.size() != getCount()){
                    Object[] objects = new Object[newItems.size()];                
                    int i = 0;
                    for (Object item : newItems) {
                        objects[i] = item;
                        i++;
                    }
                    this.mergeItems(objects, false, true);
                    refreshPlaceholder();
                }
            }

            // A new marker is merged to the bottom, and the next pass finds it at the last index,
            // so hasPlaceholder turns true and the recursion ends.
            if(needsPlaceholder){
                if(!hasPlaceholder) {
                    Account a = new Account();
                    a.accountId = -1L;
                    this.mergeItems(new Account[] { a }, true,true);
                    refreshPlaceholder();
                }
            }else{
                // Removes the last item by re-adding all items before it; for example, with 5
                // items ending in a marker, items 0 to 3 are passed.
                if(hasPlaceholder && getCount()>0)
                    addItems(Arrays.copyOfRange(this.items, 0, getCount()-1), false);
            }
        }
    }

    /**
     * Sets alignment, bubble, margins, ticks, fonts, avatar and the group member line for one row.
     * In the gift case it also sends a one-time answer and stores which gift images were already
     * answered.
     */
    public final void styleRow(View view, ViewHolder holder, RelativeLayout.LayoutParams layoutParams, int position, Account a, boolean isSelf, boolean isDeleted) {
        // Only outside group chats can a row start a sender run: position 0, or a row whose
        // previous item has a different user id. In groups firstForThat stays false.
        boolean firstForThat = false;
        if(!isGroup) {
            if (position > 0) 
                firstForThat = !(((Account) this.getItem(position - 1)).user.userId.equals(a.user.userId));
            else if (position == 0)
                firstForThat = true;
        }

        // Stickers outside grp1, attachment images and "E"/"G" media count as isGifStore here, and
        // these rows get no bubble drawable.
        boolean isSticker = a.displayName != null && a.displayName.indexOf("/stickers/") != -1 && a.displayName.indexOf("/stickers/grp1/") == -1 ? true : false;
        boolean isAttachment = a.displayName != null && a.displayName.indexOf("attachmentImage=true") != -1 ? true : false;
        boolean isGifStore = isSticker || isAttachment || "E".equals(a.avatarUrl) || "G".equals(a.avatarUrl);
        
        // A 40dp margin on the side next to the avatar column and 15dp on the other side.
        int userPerPadding = LayoutUtils.dpToPx(this.activity, 40);
        int messagePadding = LayoutUtils.dpToPx(this.activity, 15);
        
        ImageView profileBtn = (ImageView) view.findViewById(R.id.chat_row_img);
        ImageView statusIcon = (ImageView) view.findViewById(R.id.chat_read_status_icon);
        
        // Own messages align right with the outgoing bubble; the bubble shape differs for the
        // first message of a run. bio "R", "C" and "P" pick the double-read, double-unread or
        // single tick.
        if(isSelf){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if(!isGifStore && !"V".equals(a.avatarUrl) && !"G".equals(a.avatarUrl))
                holder.contentBackground.setBackgroundResource(
                        firstForThat ? R.drawable.chat_outgoing_first : R.drawable.chat_outgoing
                );
            layoutParams.setMargins(messagePadding, 0, userPerPadding, 0);
            holder.contentBackground.setPadding(this.padding, this.padding, messagePadding, this.padding);
            holder.contentBackground.setLayoutParams(layoutParams);
            if ("R".equals(a.bio)) {
                statusIcon.setImageResource(R.drawable.icon_double_tick_read);
            } else if ("C".equals(a.bio)) {
                statusIcon.setImageResource(R.drawable.icon_double_tick_unread);
            } else if ("P".equals(a.bio)) {
                statusIcon.setImageResource(R.drawable.icon_single_tick);
            }
            statusIcon.setVisibility(View.VISIBLE);
        }else{
            // Incoming messages align left with mirrored margins and padding, and never show a
            // read tick.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if(!isGifStore && !"V".equals(a.avatarUrl))
                holder.contentBackground.setBackgroundResource(
                        firstForThat ?
                                R.drawable.chat_incoming_first : R.drawable.chat_incoming
                );
            layoutParams.setMargins(userPerPadding, 0, messagePadding, 0);
            holder.contentBackground.setPadding(messagePadding, this.padding, this.padding, this.padding);
            holder.contentBackground.setLayoutParams(layoutParams);
            statusIcon.setVisibility(View.GONE);

            // An incoming "G" message is answered once per gift image. Answered lastLogin ids are
            // stored per sender under "SGAIP_" plus userId as a comma list. An id already in the
            // list suppresses the answer; otherwise it is appended and saved before the answer is
            // sent.
            if("G".equals(a.avatarUrl) && chatActivity != null) {
                Long userId = a.userId;
                Long gifImageId = a.lastLogin;
                // remembers the gift images already answered for this sender
                String seenGifs = prefs.get("SGAIP_" + userId);
                boolean sendAnswer = true;

                String sgaip = String.valueOf(gifImageId);

                if (!StringUtils.isEmpty(seenGifs) && Arrays.asList(seenGifs.split(",")).contains(sgaip)) {
                    sendAnswer = false;
                } else {
                    String pref = "";
                    if(!StringUtils.isEmpty(seenGifs)) {
                        pref = seenGifs;
                    }

                    pref = Util.concatThree(pref, sgaip, ",");
                    String parts[] = pref.split(",");

                    // Once the split list has more than 50 entries, the first 20 are dropped; for
                    // example, 51 entries keep parts 20 to 50, which is 31 entries.
                    if(parts.length > 50){
                        pref = "";
                        int STORABLE_GIF_COUNT = 20;
                        for(int i=STORABLE_GIF_COUNT;i<parts.length;i++){
                            pref = Util.concatThree(pref, parts[i], ",");
                        }
                    }

                    prefs.save("SGAIP_" + userId, pref);
                }

                // For src values without ".giphy" that contain "/img", only the text after the
                // last "/img" is sent; for example, "a/img/gifts/x.png" becomes "/gifts/x.png".
                if (sendAnswer) {
                    String mediaId = StringUtils.getParam(a.displayName, "src");

                    if (mediaId != null) {
                        if(!mediaId.contains(".giphy") && mediaId.contains("/img")) {
                            mediaId = mediaId.substring(mediaId.lastIndexOf("/img")+4);
                        }
                        ChatInputController controller = chatActivity.bottomBar;
                        User sender = a.user;
                        String amount = a.email;
                        // The GiftPanel is created on first use and stored on the controller, so
                        // later answers reuse it.
                        if (controller.speechInput == null) {
                            controller.speechInput = new GiftPanel(controller.chatActivity, controller.profileId);
                        }
                        GiftPanel giftPanel = controller.speechInput;
                        try {
                            // Sends only when the panel has a chat host and email holds a number.
                            // The amount comes from email; parse or send errors are reported.
                            if (giftPanel.chatHost != null && StringUtils.isNumeric(amount)) {
                                giftPanel.chatHost.sendGiftToChat(sender, mediaId, Integer.parseInt(amount));
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                        // The gift earned diamonds: the account view loads the earnings again, even if no listener was called.
                        AppState.instance.reloadEarnings = true;
                    }
                }
            }
        }

        // Deleted rows override the bubble with a round background, grey smaller text, an extra
        // 10dp margin on the avatar side and tighter padding. The read tick is hidden even for own
        // messages.
        if(isDeleted){
            holder.contentBackground.setBackground(host.activity.getResources().getDrawable(R.drawable.round_background));
            holder.messageText.setTextColor(this.activity.getResources().getColor(R.color.afterIron));
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
            holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP,9f);
            int deletedMarginValue = LayoutUtils.dpToPx(this.activity, 10);
            int textPadding = LayoutUtils.dpToPx(this.activity, 2);
            int deletedPadding = LayoutUtils.dpToPx(this.activity, 6);

            if(isSelf)
                layoutParams.setMargins(messagePadding, 0, userPerPadding + deletedMarginValue, 0);
            else
                layoutParams.setMargins(userPerPadding + deletedMarginValue, 0, messagePadding, 0);

            holder.messageText.setPadding(textPadding, textPadding, textPadding, textPadding);
            holder.contentBackground.setPadding(deletedPadding, deletedPadding, deletedPadding, deletedPadding);
            holder.contentBackground.setLayoutParams(layoutParams);
            holder.infoText.setTextColor(this.activity.getResources().getColor(R.color.iron));
            statusIcon.setVisibility(View.GONE);
        }else{
            // Restores normal colors and sizes, because a recycled row may carry deleted styling.
            // Text padding applies only in group chats.
            holder.infoText.setTextColor(this.activity.getResources().getColor(R.color.monsoon));
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
            holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10f);
            holder.messageText.setPadding(isGroup ? this.padding : 0, isGroup ? this.padding : 0, 0, isGroup ? this.padding : 0);
        }

        // The first row of a run loads the sender's small circular image at 40 by 40dp and opens
        // the profile on click. Other rows hide the avatar.
        if(firstForThat){
            final User senderU = a.user;
            final boolean showRight = !a.premium;
            final BaseActivity fragmentActivity = ActivityStack.instance.getCurrentActivity();
            MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(senderU, "smallImage=true&circle=true", profileBtn, "circle");
            int smallPadding = LayoutUtils.dpToPx(activity, 2);
            RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if(showRight) {
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }else{
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            layoutParamsImg.setMargins(0,smallPadding,0,0);
            layoutParamsImg.width= LayoutUtils.dpToPx(activity, 40);
            layoutParamsImg.height= LayoutUtils.dpToPx(activity, 40);
            profileBtn.setLayoutParams(layoutParamsImg);
            profileBtn.setOnClickListener(new ProfileClickListener(this, senderU, fragmentActivity));
            profileBtn.setVisibility(View.VISIBLE);
        }else{
            profileBtn.setVisibility(View.GONE);
        }

        // Group member info
        try{
            // The member line appears only in a ChatActivity that reports a group chat, and only
            // on the first row of a run. A missing user or empty token ends styling here without
            // changing the line.
            if(chatActivity != null && chatActivity.isGroupChat()){
                if(firstForThat){
                    if(a.user == null || StringUtils.isEmpty(a.user.token)){
                        return;
                    }
                    // Shows the name cut to 10 chars, then the age. After that comes the city
                    // up to its first comma, or the last name if there is no city, cut to 10 chars
                    // and followed by the country code cut to 10 chars.
                    String memberInfo = StringUtils.truncate(a.user.token, 10, true);
                    if(a.user.age != null){
                        memberInfo += ", " + a.user.age;
                    }
                    String job = "";
                    if(!StringUtils.isEmpty(a.user.city)){
                        job = a.user.city;
                    }
                    if(StringUtils.isEmpty(job) && !StringUtils.isEmpty(a.user.lastName)){
                        job = a.user.lastName;
                    }

                    if(!StringUtils.isEmpty(job)){
                        int commaIndex = -1;
                        // Keeps only the part of the city or last name before its first comma.
                        if((commaIndex = job.indexOf(",")) != -1){
                            job = job.substring(0, commaIndex);
                        }
                        job = StringUtils.truncate(job, 10, true) + ", " + StringUtils.truncate(a.user.countryCode, 10, true);

                        memberInfo += ", " + job;
                    }
                    holder.memberInfo.setText(memberInfo);
                    holder.memberInfo.setVisibility(View.VISIBLE);
                }else{
                    // Later rows of a run hide the line and clear its text, so a recycled row does
                    // not show an old member's info.
                    holder.memberInfo.setText(null);
                    holder.memberInfo.setVisibility(View.GONE);
                }
            }
        }catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Runs only when the host has participants. Each row is first reset to a normal bubble with an
     * empty readers container and no tag. A marker row in a list of more than one row, with a
     * non-empty avatar bar, then shows host.avatarBar in place of its bubble.
     */
    public void bindAdRow(View view, ViewHolder holder, Account item) {
        if(!CollectionUtils.isEmpty(host.participants)){
            holder.contentBackground.setVisibility(View.VISIBLE);
            holder.readersContainer.setVisibility(View.GONE);
            holder.readersContainer.removeAllViews();
            view.setTag(R.id.chat_ads_layout, null);
            if(item != null && item.accountId != null && item.accountId.equals(-1L)) {
                if (getCount() > 1 && host.avatarBar != null && host.avatarBar.getChildCount() > 0) {
                    // The avatar bar is removed from its current RelativeLayout parent first,
                    // because Android does not allow adding a view that already has a parent.
                    if (host.avatarBar.getParent() != null && host.avatarBar.getParent() instanceof RelativeLayout) {
                        ((RelativeLayout) host.avatarBar.getParent()).removeAllViews();
                    }
                    view.findViewById(R.id.chat_row_img).setVisibility(View.GONE);
                    holder.contentBackground.setVisibility(View.GONE);
                    holder.readersContainer.setVisibility(View.VISIBLE);
                    holder.readersContainer.addView(host.avatarBar);
                    // The tag marks this row so other code can tell it is not a selectable
                    // message.
                    view.setTag(R.id.chat_ads_layout, "no-row-select");
                }
            }
        }
    }
    
    @Override
    public void mergeItems(Object[] chatMessages, boolean itemsToBottom, boolean adsEnabled) {
        super.mergeItems(chatMessages, itemsToBottom, adsEnabled);
        refreshPlaceholder();
    }

    /**
     * Looks up the row's child views once per inflated row; getView stores the result in the view
     * tag for reuse.
     */
    public final ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.messageText = ((TextView) view.findViewById(R.id.txtMessage));
        holder.memberInfo = ((TextView) view.findViewById(R.id.groupMemberInfo));

        LinearLayout containerLayout = (LinearLayout)view.findViewById(R.id.chat_row_container);
        holder.readersContainer = (RelativeLayout)view.findViewById(R.id.group_chat_readers);
        holder.contentBackground = (LinearLayout) view.findViewById(R.id.contentWithBackground);
        holder.infoText = ((TextView) view.findViewById(R.id.txtInfo));
        holder.mediaContainer = (RelativeLayout) view.findViewById(R.id.media_container);
        return holder;
    }

    /**
     * Cached child views of one row, kept in the row's tag and overwritten on every bind.
     */
    public static class ViewHolder {
        public TextView messageText;
        public TextView memberInfo;
        public LinearLayout contentBackground;
        public TextView infoText;
        public RelativeLayout readersContainer;
        public RelativeLayout mediaContainer;
    }

}
