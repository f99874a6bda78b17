/*
 * Binds each match entry (ProfileDetails) to a grid row with a locally stored screenshot, name and
 * age, location and flag, a circular profile image, star and tag views, and an elapsed-time label.
 * Rows are recycled through a MatchHolder kept in the view tag, so every bind must overwrite or
 * clear what the previous entry left. The row's click listeners open the chat, the profile, a
 * delete confirmation or the full-screen screenshot. The profile and screenshot paths first put a
 * User built by toPersonInfo into the session cache under PERSON. Star and tag views are built by
 * a NextMatchDialog used only as a helper.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.flexbox.FlexboxLayout;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MatchesActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.CustomNestedScrollView;

import java.io.File;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.MessageRecord;
import app.model.ProfileDetails;
import app.model.User;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.image.ImageLoader;
import app.support.SessionManager;

public class MatchesAdapter extends AdAwareBaseAdapter {

    public MatchesActivity matchesActivity;
    public NextMatchDialog tagHelper;

    @Override
    public void addItems(Object[] items, boolean scrollUp) {
        mergeItems(items, scrollUp, true);
    }

    /**
     * View holder cached in each row's tag, so a recycled row skips the findViewById lookups.
     */
    public static class MatchHolder {

        public ImageView rowImage;
        public ImageView personImage, personFlag;
        public TextView personName;
        public TextView personLocation;
        public ImageView deleteIcon;
        public ImageView chatIcon;
        public LinearLayout starsLayout;
        public FlexboxLayout tagsContainer;
        public CustomNestedScrollView tagsScroll;

        public LinearLayout personLayout;
        public TextView dateText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            MatchHolder matchHolder = null;
            // A new row inflates the layout and fills a holder once; a recycled row reads its
            // holder back from the tag.
            if (convertView == null) {
                // Inflated with no parent, so layout params from the XML root are not applied at
                // inflate time.
                convertView = inflater.inflate(R.layout.matches_grid_item, null);
                matchHolder = new MatchHolder();
                matchHolder.rowImage = convertView.findViewById(R.id.matches_row_image);
                matchHolder.personImage = convertView.findViewById(R.id.matches_row_person_image);
                matchHolder.personFlag = convertView.findViewById(R.id.matches_row_person_flag);
                matchHolder.personName = (TextView) convertView.findViewById(R.id.matches_row_person_name);
                matchHolder.personLocation = (TextView) convertView.findViewById(R.id.matches_row_person_location);
                matchHolder.starsLayout = convertView.findViewById(R.id.nextmatch_choice_stars_layout);
                matchHolder.tagsContainer = convertView.findViewById(R.id.nextmatch_tags_container);
                matchHolder.tagsScroll = convertView.findViewById(R.id.nextmatch_tags_scroll);
                matchHolder.dateText = convertView.findViewById(R.id.matches_row_date);
                matchHolder.deleteIcon = convertView.findViewById(R.id.matches_row_delete);
                matchHolder.chatIcon = convertView.findViewById(R.id.matches_msg_icon);
                matchHolder.personLayout = convertView.findViewById(R.id.matches_row_personlayout);
                convertView.setTag(matchHolder);
            } else {
                matchHolder = (MatchHolder)convertView.getTag();
            }

            final ProfileDetails details = (ProfileDetails) getItem(position);
            final ImageView rowImage = matchHolder.rowImage;

            try {
                // The screenshot is looked up as a local file keyed by details.updated. When it is
                // missing, the bitmap is cleared so a recycled row does not keep the previous
                // entry's image. Failures here are reported and binding goes on.
                File file = NextMatchController.candidateImageFile(details.updated);
                if (file.exists()) {
                    MainActivity.appManager.requestHelper.gifLoader
                            .loadImageWithStyle(file.getAbsolutePath(), rowImage, "loadAsBitmap");
                } else {
                    rowImage.setImageBitmap(null);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }

            Integer age = null;
            if (!StringUtils.isEmpty(details.job)) {
                // job holds the age. A non-numeric value leaves age unset so the row still binds.
                try {
                    age = Integer.parseInt(details.job);
                } catch (NumberFormatException e) {
                    age = null;
                }
            }

            matchHolder.personName.setText(
                    StringUtils.formatName(details.bioText, age, false));
            // Location text is hobby and school joined by a comma, so hobby a and school b give
            // "a, b".
            matchHolder.personLocation.setText(details.hobby + ", " + details.school);

            // The circular image URL carries ageValue as fileId, updated as personId and gender as
            // sex.
            String url = AppUtils.getServerBaseUrl() + "/image?fileId="
                    + details.ageValue + "&personId=" + details.updated + "&sex=" + details.gender + "&smallImage=true&circle=true";
            final ImageView privUserImage = matchHolder.personImage;
            MainActivity.appManager.requestHelper.gifLoader
                    .loadImageWithStyle(url, privUserImage, "circle");

            // The flag is looked up from the same hobby value that leads the location text.
            ImageLoader.loadFlag(matchHolder.personFlag, details.hobby);

            // Recycled rows still hold the previous entry's stars and tags, so both containers are
            // emptied before populateTags refills them from the split religion field.
            matchHolder.starsLayout.removeAllViews();
            matchHolder.tagsContainer.removeAllViews();

            tagHelper.populateTags(true, true, tagHelper.splitTags(details.religion),
                        matchHolder.starsLayout,
                        matchHolder.tagsContainer,
                        matchHolder.tagsScroll);

            // heightValue is the time that formatElapsed turns into the row's date label.
            matchHolder.dateText.setText(DateUtils.formatElapsed(details.heightValue));

            // Listeners are set on every bind, so each one captures this row's current details
            // rather than those of the entry the row showed before.
            matchHolder.chatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(matchesActivity, ChatActivity.class);
                    // The chat opens for details.updated, with SOURCE set to NOTIFIER.
                    intent.putExtra("PROFILE_ID", details.updated);
                    intent.putExtra("SOURCE", "NOTIFIER");
                    matchesActivity.startActivity(intent);
                }
            });
            matchHolder.personLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(matchesActivity, ProfileActivity.class);
                    intent.putExtra("PROFILE_ID", details.updated);
                    // The User is put in the session cache under PERSON before the profile starts;
                    // it carries no photos.
                    SessionManager.getInstance().cache.put("PERSON",
                            toPersonInfo(details, false));
                    activity.startActivity(intent);
                }
            });
            matchHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder warningDialog = new AlertDialog.Builder(matchesActivity, R.style.RoundedDialog);
                    warningDialog.setTitle(StringUtils.getString(R.string.general_warning));
                    warningDialog.setMessage(StringUtils.getString(R.string.nextmatch_ask_delete));
                    warningDialog
                        .setPositiveButton(StringUtils.getString(R.string.general_okay), new RemoveSharedPhotoClick(MatchesAdapter.this, details))
                        .setNegativeButton(StringUtils.getString(R.string.general_later), new DismissOnClickListener(MatchesAdapter.this));
                    // The dialog is shown only while the activity is not finishing, because
                    // showing a window for a finishing activity can fail.
                    if (!matchesActivity.isFinishing())
                        warningDialog.create().show();
                }
            });

            matchHolder.rowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(matchesActivity, PhotoActivity.class);
                    intent.putExtra("actionType", "ACTION_SHOW_PHOTOS_FULLSCREEN");
                    intent.putExtra("currentPhoto", details.updated);
                    intent.putExtra("nextmatchScreenshot", "true");
                    // This path builds the User with includePhotos true, so details.updated
                    // becomes its only photo, the same id passed as currentPhoto.
                    SessionManager.getInstance().cache.put("PERSON", toPersonInfo(details, true));
                    matchesActivity.startActivity(intent);
                }
            });
        } catch (Throwable e) {
            // Any failure is reported and the row is still returned, possibly only partly bound.
            CrashReporter.instance.report(e, true);
        }
        return convertView;
    }

    /**
     * Maps match fields onto a User for the session cache: created becomes userId, ageValue
     * accountId, bioText token, school job and hobby countryCode.
     */
    public final User toPersonInfo(ProfileDetails details, boolean includePhotos) {

        User person = new User();
        person.userId = details.created;
        person.accountId = details.ageValue;
        person.sex = details.gender;
        person.token = details.bioText;
        // A non-empty job is parsed as the age with no fallback, so a non-numeric value throws
        // NumberFormatException out of this method, unlike the guarded parse in getView.
        if (!StringUtils.isEmpty(details.job)) {
            person.age = Integer.parseInt(details.job);
        }
        person.job = details.school;
        person.countryCode = details.hobby;
        // With includePhotos, details.updated becomes the message id of a one-photo list.
        if (includePhotos) {
            MessageRecord photo = new MessageRecord();
            photo.messageId = details.updated;
            person.setPhotosAndOrder(new MessageRecord[]{photo});
        }
        return person;
    }

    public MatchesAdapter(MainActivity mainActivity, MatchesActivity activity,
                          MatchesGridFragment matchesFragment, Object[] collection) {
        super(mainActivity, collection);
        this.matchesActivity = activity;
        // The helper receives only the activity; its other two constructor arguments are null.
        tagHelper = new NextMatchDialog(null, activity, null);
    }
}
