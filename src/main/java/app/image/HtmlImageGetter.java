/*
 * Supplies images to Html parsing: each source URL becomes a ChatImageDrawable numbered in the
 * order Html requests them, so each drawable can tell whether it is the last of chatCount or
 * liveCount, and each is cached by URL for later lookup.
 */
package app.image;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.Objects;

public class HtmlImageGetter implements Html.ImageGetter {

    public int imageIndex = 0;
    public int chatCount = 0;
    public int liveCount = 0;
    public View view;

    public HtmlImageGetter(View view, int chatCount, int liveCount) {
        this.view = view;
        this.chatCount = chatCount;
        this.liveCount = liveCount;
    }

    @Override
    public Drawable getDrawable(String url) {
        try {
            ChatImageDrawable drawable = new ChatImageDrawable(view, url, imageIndex, chatCount, liveCount);
            SessionManager sm = SessionManager.getInstance();
            // Throws when the session has no activity; the catch then reports it and returns null,
            // so Html gets no drawable for that image and imageIndex does not advance.
            Objects.requireNonNull(sm.activity);
            MainActivity.appManager.requestHelper.cache.put(url, drawable);
            imageIndex++;
            return drawable;
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
        return null;
    }
}
