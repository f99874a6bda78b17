/*
 * Provides a bitmap drawable for images embedded in chat and live-broadcast text, built either for
 * the message editor, where it holds a sticker tag to insert, or for rendered HTML, where it holds
 * an image URL to load. The HTML constructor rewrites an encrypted hash query parameter into its
 * decrypted form. When the URL carries a file id and the current screen is the chat, it records
 * the drawable in the chat activity's per-account list. It then hands itself to ImageLoader to be
 * filled. draw paints the image, overlays a deleted label or an adult icon, and then calls
 * notifyHostLoaded, which scrolls the chat or broadcast list once the last image of a batch has
 * drawn.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastScreen;
import app.chat.photo.SpanRemovingWatcher;
import app.config.AppSettings;
import app.model.Account;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatImageDrawable extends BitmapDrawable {

    public static final int NONE = 0;

    /**
     * The drawable actually painted; draw paints nothing while it is null, and no code in this
     * class assigns it.
     */
    public Drawable image;
    public View view;
    public String text;

    public String url;
    /**
     * Position of this image among those one HtmlImageGetter produced; compared against chatCount
     * or liveCount so that index == count - 1 marks the last image, e.g. with chatCount 3 only
     * index 2 triggers a scroll.
     */
    public int index;
    public int chatCount = 0;
    public int liveCount = 0;
    /**
     * When true, draw overlays the red deleted label and skips the adult icon.
     */
    public boolean deleted = false;

    public SpanRemovingWatcher editorHolder = null;
    public Long fileId = null;

    /**
     * A URL containing this prefix is a stored file image whose number follows the prefix;
     * stickerPathPrefix marks the built-in sticker group, while other paths under /img/stickers/
     * count as custom stickers.
     */
    public String fileIdPrefix = "/image?fileId=";
    public String stickerPathPrefix = "/img/stickers/grp1/";

    // Editor Drawable Constructor
    public ChatImageDrawable(SpanRemovingWatcher editorHolder, View view, String text) {
        this.editorHolder = editorHolder;
        this.view = view;
        this.text = text;
    }

    // Html Viewer Drawable Constructor
    public ChatImageDrawable(View view, String url, int index, int chatCount, int liveCount) {
        this.view = view;
        this.index = index;
        this.chatCount = chatCount;
        this.liveCount = liveCount;
        ImageLoader imageLoader = ImageLoader.instance;
        try {
            String encodedKey = AppState.instance.settings.notifyText;
            // The hash rewrite runs only when the notifyText setting is non-empty.
            if (!StringUtils.isEmpty(encodedKey)) {
                // Replace the encrypted hash parameter with its decrypted form
                String params = url.substring(url.indexOf("?") + 1);
                int hashPos = params.indexOf("hash=");
                if (hashPos > 0) {
                    int p2 = params.indexOf("&", hashPos);
                    if (p2 == -1) {
                        p2 = params.length();
                    }
                    String h = DesCipher.decrypt(params.substring(hashPos, p2).replace("%0A", "\n")
                            .replace("%25", "%").replace('_', '/').replace('-', '+'), AppSettings.label);
                    url = url.substring(0, url.indexOf("?") + 1) + params.substring(0, hashPos) +
                            h + (p2 < params.length() ? params.substring(p2 + 1) : "");
                }
            }
        } catch (Exception e) {
            // On any failure the error is reported and the URL is kept as passed in.
            CrashReporter.instance.report(e, true);
        }
        this.url = url;
        // Fill Chat info
        ActivityStack stack = ActivityStack.instance;
        BaseActivity currentActivity = stack.getCurrentActivity();
        if (currentActivity instanceof ChatActivity) {
            // Beyond the instanceof test, the exact class name must match, so subclasses of
            // ChatActivity do not register images.
            boolean isChat = currentActivity.getClass().getName().equals(ChatActivity.class.getName());
            if (isChat) {
                ChatActivity chatActivity = (ChatActivity) currentActivity;
                if (url != null) {
                    // The id is the text between the prefix and the next "&", or the next double
                    // quote if there is no "&"; for ".../image?fileId=42&w=1" fileId becomes 42.
                    // If neither delimiter follows, nothing is registered.
                    int o = url.indexOf(fileIdPrefix);
                    if (o != -1) {
                        int oo = url.indexOf("&", o);
                        int e = oo;
                        if (e == -1) {
                            e = url.indexOf("\"", o);
                        }
                        if (e != -1) {
                            String idS = url.substring(o + fileIdPrefix.length(), e);
                            fileId = Long.parseLong(idS);
                            final View tv = view;
                            if (chatActivity.messagesById != null) {
                                // The view's tag must be an Account; its accountId keys the list
                                // of file images shown for that conversation.
                                final Long id = ((Account) tv.getTag()).accountId;
                                List<ChatImageDrawable> data = chatActivity.messagesById.get(id);
                                if (data == null) {
                                    data = new ArrayList<ChatImageDrawable>();
                                }
                                boolean exists = false;
                                // An entry with the same fileId and index is already listed when
                                // the same HTML is rendered again, so it is not added twice.
                                for (final ChatImageDrawable itemToRefresh : data) {
                                    if (itemToRefresh.fileId.equals(fileId) && itemToRefresh.index == index) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    data.add(this);
                                }
                                tv.setOnTouchListener(chatActivity.touchListener);
                                chatActivity.messagesById.put(id, data);
                            }
                        }
                    }
                }
            }
        }
        // Loading starts only after registration, whether or not registration happened.
        imageLoader.loadBitmapDrawable(url, this);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            if (image != null) {
                image.draw(canvas);
                if (deleted) {
                    if (view != null) {
                        String text = StringUtils.getString(R.string.photo_deleted);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.RED);
                        paint.setTextSize(36);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextAlign(Paint.Align.CENTER);
                        int xPos = (int) (getBounds().centerX());
                        // Centres the text vertically: ascent is negative, so with ascent -34 and
                        // descent 9 the baseline sits 12.5 px below centerY.
                        int yPos = (int) ((getBounds().centerY() - ((paint.descent() + paint.ascent()) / 2)));
                        canvas.drawText(text, xPos, yPos, paint);
                    }
                } else if (view != null && url != null && url.contains("adult=true")) {
                    // The adult icon is drawn as a square 20 dp from the centre on each side, i.e.
                    // 40 dp wide.
                    Bitmap adultBitmap = ImageLoader.drawableToBitmap(view.getContext().getResources().getDrawable(R.drawable.icon_adult_photo));
                    if (adultBitmap != null) {
                        int xPos = getBounds().centerX();
                        int yPos = getBounds().centerY();
                        int size = LayoutUtils.dpToPx(view.getContext(), 20);
                        canvas.drawBitmap(adultBitmap, null, new Rect(xPos - size, yPos - size, xPos + size, yPos + size), new Paint(Paint.ANTI_ALIAS_FLAG));
                    }
                }
                // Runs on every draw once image is set, so the host may be asked to scroll more
                // than once.
                notifyHostLoaded();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Chat scrolling needs the exact ChatActivity class, a file image and a TextView host;
     * broadcast scrolling accepts any /img/stickers/ URL in a TextView. In both cases it acts only
     * when this is the last image of the batch.
     */
    public final void notifyHostLoaded() {
        try {
            ActivityStack stack = ActivityStack.instance;
            BaseActivity currentActivity = stack.getCurrentActivity();
            if (currentActivity != null && ChatActivity.class.getName().equals(currentActivity.getClass().getName())) {
                boolean isFile = isFileImage();
                if (isFile && view instanceof TextView) {
                    if (chatCount > 0 && index == chatCount - 1) {
                        ChatActivity activity = (ChatActivity) currentActivity;
                        activity.loader.scrollIfLast((TextView) view);
                    }
                }
            }
            if (currentActivity instanceof LiveVideoBroadcastActivity) {
                boolean isSticker = url != null && url.contains("/img/stickers/");
                if (isSticker && view instanceof TextView) {
                    if (liveCount > 0 && index == liveCount - 1) {
                        LiveVideoBroadcastActivity activity = (LiveVideoBroadcastActivity) currentActivity;
                        BroadcastScreen broadcastScreen = activity.screen;
                        if (broadcastScreen != null) {
                            broadcastScreen.scrollToLast(true, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public View getView() {
        return view;
    }

    public boolean isFileImage() {
        return url != null && url.contains(fileIdPrefix);
    }

    public boolean isStickerImage() {
        // Checks text as well because editor drawables carry a sticker tag but no URL.
        return (url != null && url.contains(stickerPathPrefix)) || (text != null && text.contains(stickerPathPrefix));
    }

    public boolean isCustomSticker() {
        return url != null && url.contains("/img/stickers/") && !url.contains(stickerPathPrefix);
    }

    /**
     * In the editor, the selection is replaced by the tag text and the image span covers exactly
     * that text, so the editable keeps the tag while showing the picture. EXCLUSIVE_EXCLUSIVE
     * keeps text typed at either edge outside the span. Otherwise a TextView host re-sets its own
     * text to relayout with the loaded size, and any other view is invalidated.
     */
    public void insertIntoEditor() {
        if (editorHolder != null) {
            String tag = text;
            ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
            int selectionStart = editorHolder.editText.getSelectionStart();
            int selectionEnd = editorHolder.editText.getSelectionEnd();
            Editable editable = editorHolder.editText.getEditableText();
            editable.replace(selectionStart, selectionEnd, tag);
            editable.setSpan(span, selectionStart, selectionStart + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getTag() != null && tv.getTag() instanceof Account) {
                final Long id = ((Account) tv.getTag()).accountId;
            }
            tv.setText(tv.getText());
        } else {
            view.invalidate();
        }
    }
}
