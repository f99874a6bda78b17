/*
 * Receives the result of a media lookup and fills in the external media screen. On load, it hides
 * the progress bar and takes the first media item. It stores that item and the GIF view on the
 * activity, resizes the view, starts loading the original GIF and writes a caption built from the
 * person's name and up to five tags. On error, it only hides the progress bar.
 */
package app.base.ui;

import android.widget.TextView;

import com.erra.dating.app.R;
import com.giphy.sdk.core.models.Media;
import com.mobile.eris.activity.ExternalMediaActivity;
import com.mobile.eris.activity.MainActivity;

import chat.giphy.MediaListener;
import app.support.CrashReporter;

import java.util.List;

public class ExternalMediaCallback implements MediaListener {
    public final ExternalMediaActivity activity;
    public final String personName;

    public ExternalMediaCallback(ExternalMediaActivity activity, String personName) {
        this.activity = activity;
        this.personName = personName;
    }

    @Override
    public void onMediaLoaded(List<Media> array) {
        try {
            activity.hideProgressBar();
            // An empty list makes get(0) throw; the catch below reports this, and the progress bar
            // has already been hidden.
            Media media = array.get(0);
            activity.media = media;
            activity.gifView = activity.findViewById(R.id.external_media_gif_view);
            activity.resizeGif();
            MainActivity.appManager.requestHelper.loadGif(media.getImages().getOriginal().getGifUrl(), activity.gifView);
            TextView personNameView = activity.findViewById(R.id.external_media_person_name);
            StringBuilder builder = new StringBuilder();
            if (personName != null) {
                builder.append(personName);
            }
            // Example: name "Ann" with tags [a, b, c, d, e, f] gives "Ann(a,b,c,d,e)"; with no
            // tags the caption is just the name, and with neither it is empty.
            if (media.getTags() != null && media.getTags().size() > 0) {
                builder.append("(");
                int count = 0;
                for (String tag : media.getTags()) {
                    builder.append(tag);
                    builder.append(",");
                    count++;
                    // The count is checked after appending, so the loop stops once five tags have
                    // been written.
                    if (count > 4) {
                        break;
                    }
                }
                // Removes the comma left after the last appended tag before the bracket is closed.
                builder.deleteCharAt(builder.length() - 1);
                builder.append(")");
            }
            personNameView.setText(builder.toString());
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        activity.hideProgressBar();
    }
}
