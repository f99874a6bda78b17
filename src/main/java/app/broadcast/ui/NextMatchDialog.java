/*
 * Builds and shows the next-match choice card. The card shows the other user's photo, name, age,
 * job and school, uses a green or red theme for a match or a non-match, and holds a grid of tags
 * read from numbered string resources. buildPopupView inflates the card and fills selectedTags,
 * which is parsed from a comma string when read-only and empty when editable. It then calls
 * populateTags, which creates the tag views and sends each tap through toggleTag to update
 * colours, selectedTags and the star row. showPopup wraps the card in an AlertDialog, and any
 * dismissal hands the session, the match flag and selectedTags to the controller's sendChoice.
 * Helpers draw heart images along view edges and convert tag lists to and from comma strings.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.CustomNestedScrollView;

import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.FilterOption;
import app.model.Session;
import app.model.User;
import app.network.RequestHelper;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NextMatchDialog {
    /**
     * Receives the choice when the dialog is dismissed. When it is null, populateTags uses the
     * smaller mini sizes.
     */
    public NextMatchController _that;
    public BaseActivity context;
    /**
     * Assigned by showPopup. The send button dismisses it, which fires the dismiss listener that
     * submits the choice.
     */
    public AlertDialog dialog = null;
    /**
     * Both tag lists are built on the first populateTags call for their side and kept for later
     * popups, with their selection reset each time.
     */
    public List<FilterOption> matchedTags = new ArrayList<>();
    public List<FilterOption> notMatchedTags = new ArrayList<>();
    /**
     * Holds tag names, which are the resource suffixes "1" to "15". The same list is changed by
     * toggleTag and read by sendChoice.
     */
    public List<String> selectedTags;
    public MainActivity activity;
    /**
     * Number of string resources read for each side. Suffixes run from 1 to tagCount inclusive.
     */
    public int tagCount = 15;
    public NextMatchDialog(final NextMatchController that, BaseActivity context, BroadcastScreen screen) {
        this._that = that;
        this.context = context;
        activity = SessionManager.getInstance().activity;
    }

    /**
     * Renders a tag view from its FilterOption flag. A tap passes invert true, which flips the
     * flag first. The initial editable render passes false, which only draws the current flag. A
     * selected tag gets the coloured drawable chosen by matched and near-white text, and its name
     * is added to selectedTags. An unselected tag gets the light-yellow background and black text,
     * and its name is removed.
     */
    public final void toggleTag(LinearLayout starLayout, TextView view, boolean invert, boolean matched, List<String> selectedTags) {
        FilterOption fo = (FilterOption)view.getTag();
        if (invert) {
            fo.selected = !fo.selected;
        }
        if (fo.selected) {
            view.setBackground(view.getResources().getDrawable(matched ? R.drawable.rounded_corners_nextmatch_redbg : R.drawable.rounded_corners_nextmatch_greenbg));
            view.setTextColor(view.getResources().getColor(R.color.nearWhite));
            selectedTags.add(fo.name);
        }
        else {
            view.setBackground(view.getResources().getDrawable(R.drawable.rounded_background_lightyellow));
            view.setTextColor(view.getResources().getColor(R.color.black));
            // List.remove(Object) drops only the first equal name.
            selectedTags.remove(fo.name);
        }
        // The star row is cleared and rebuilt on every toggle. It counts the flags across all
        // matchedTags, not only the views shown.
        if (matched) {
            // one star for every three selected matched tags
            starLayout.removeAllViews();
            int selected = 0;
            for (FilterOption tag: matchedTags) {
                if (tag.selected) {
                    selected++;
                }
            }
            // Integer division: 2 selected gives 0 stars, 3 gives 1, and 7 gives 2.
            int stars = selected / 3;
            // Each star is a 20 dp square.
            int px = LayoutUtils.dpToPx(context, 20);
            for (int i = 0; i < stars; i++) {
                ImageView star = new ImageView(context);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
                star.setLayoutParams(lp);
                star.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_favorited));
                starLayout.addView(star);
            }
        }
    }

    /**
     * Fills tagsLayout with one TextView per tag. In read-only mode only the tags already in
     * selectedTags are shown, and they are drawn selected. In editable mode every tag is shown
     * unselected and can be tapped. The scroll view's height is then capped after layout.
     */
    public void populateTags(final boolean matched, boolean readable, final List<String> selectedTags, final LinearLayout starLayout, final FlexboxLayout tagsLayout, final CustomNestedScrollView scrollView) {
        boolean mini = (_that == null ? true : false);
        List<FilterOption> tags = (matched ? matchedTags : notMatchedTags);
        try {
            // On first use the list is built from string resources named prefix plus the index,
            // for example "nextmatch_matched_tags_3". Each option has the index as its name and
            // optionId and the resource text as its description.
            if (CollectionUtils.isEmpty(tags)) {
                String prefix = (matched ? "nextmatch_matched_tags_" : "nextmatch_notmatched_tags_");
                for (int i = 1; i <= tagCount; i++) {
                    String name = String.valueOf(i);
                    String tag = StringUtils.getString(context.getResources().getIdentifier(prefix +  name, "string", context.getPackageName()));
                    FilterOption fo = new FilterOption();
                    fo.name = name;
                    fo.description = tag;
                    fo.optionId = i;
                    tags.add(fo);
                }
            }
            else {
                // Reusing the cached options clears earlier selections so one popup's choices do
                // not carry into the next.
                for(FilterOption tag: tags) {
                    tag.selected = false;
                }
            }
        }
        catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        // Padding is 4 dp in mini mode and 6 dp otherwise. Margins are 3 dp and 4 dp.
        int dp8 = (mini ? LayoutUtils.dpToPx(context, 4) : LayoutUtils.dpToPx(context, 6));
        int dp5 = (mini ? LayoutUtils.dpToPx(context, 3) : LayoutUtils.dpToPx(context, 4));
        for (FilterOption tag:tags) {
            // Read-only mode shows only the tags whose name appears in selectedTags. For example,
            // "2,5" shows two tags.
            if (!readable || selectedTags.contains(tag.name)) {
                TextView text = new TextView(context);
                text.setTag(tag);
                text.setText(tag.description);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mini ? 10.0f : 13.0f);
                text.setPadding(dp8, dp8, dp8, dp8);
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(dp5, dp5, dp5 ,dp5);
                text.setLayoutParams(lp);
                if (!readable) {
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleTag(starLayout, (TextView) v, true, matched, selectedTags);
                        }
                    });
                }
                // Read-only mode passes invert true, which flips the freshly cleared flag to
                // selected and highlights the tag. Editable mode passes false and draws it
                // unselected.
                toggleTag(starLayout, text, readable, matched, selectedTags);
                tagsLayout.addView(text);
            }
        }
        // Posted so it runs after layout, when the scroll view has a measured height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A scroll view with no tag views is hidden.
                    if (tagsLayout.getChildCount() == 0) {
                        scrollView.setVisibility(View.GONE);
                    }
                    // The cap is 120 dp in mini mode and 250 dp otherwise. A taller scroll view
                    // gets a fixed height equal to the cap, so its content scrolls.
                    int height = (mini ? 120 : 250);
                    int max = LayoutUtils.dpToPx(context, height);
                    int measuredHeight = scrollView.getMeasuredHeight();
                    if (measuredHeight > max) {
                        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, max);
                        scrollView.setLayoutParams(lp);
                    }
                }
                catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        });
    }

    /**
     * Creates the choice card. With a parent, inflate attaches the layout to it and returns the
     * parent, so the card is looked up by id and set to 80% of the screen width; for example, 1080
     * px gives 864 px. Without a parent, the inflated card is returned on its own for showPopup's
     * dialog.
     */
    public View buildPopupView(final Session session, final boolean matched, boolean readable, String tags, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.broadcast_nextmatch_choice_popup, parent);
        if (parent != null) {
            view = parent.findViewById(R.id.nextmatch_choice_layout);
            Point size = LayoutUtils.getScreenSize(context);
            double dimen = 0.8 * size.x;
            int alertWidth = (int) Math.abs(dimen);
            if (view.getLayoutParams() != null) {
                view.getLayoutParams().width = alertWidth;
            }
        }
        view.setBackground(context.getResources().getDrawable(matched ? R.drawable.rounded_corners_nextmatch_greenbg : R.drawable.rounded_corners_nextmatch_redbg));
        User other = session.owner;
        // The query's fileId, personId and sex values come from the owner's accountId and the
        // session's endTime and token. The image is loaded with the "circle" style.
        String profilePhotoUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + other.accountId + "&personId=" + session.endTime + "&sex=" + session.token + "&smallImage=true&circle=true";
        RequestHelper requestHelper = MainActivity.appManager.requestHelper;
        ImageView photo = (ImageView)view.findViewById(R.id.nextmatch_profile_photo);
        requestHelper.gifLoader.loadImageWithStyle(profilePhotoUrl, photo, new String[]{"circle"});
        TextView name = (TextView)view.findViewById(R.id.nextmatch_profile_name);
        TextView info = (TextView)view.findViewById(R.id.nextmatch_profile_info);
        // The name goes through truncate with a limit of 15, and ", age" is added when an age is
        // present.
        name.setText(StringUtils.truncate(other.token, 15, true));
        if (other.age != null)
            name.setText(name.getText() + ", " + other.age);
        // The info line shows only when both job and school are non-empty, as "job, school" with
        // the job truncated to 15.
        if (StringUtils.isEmpty(other.job) || StringUtils.isEmpty(other.school))
            info.setVisibility(View.GONE);
        else {
            info.setVisibility(View.VISIBLE);
            info.setText(StringUtils.truncate(other.job, 15, true) + ", " + other.school);
        }
        ImageView icon = (ImageView)view.findViewById(R.id.nextmatch_choice_icon);
        TextView subject = (TextView)view.findViewById(R.id.nextmatch_choice_title);
        // A match gets the like icon and the matched title in green. A non-match gets the dislike
        // icon and the red title.
        if (matched) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nextmatch_like));
            subject.setText(StringUtils.getString(R.string.nextmatch_matched_title));
            subject.setTextColor(context.getResources().getColor(R.color.material_green_50));
        }
        else {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nextmatch_dislike));
            subject.setText(StringUtils.getString(R.string.nextmatch_not_matched_title));
            subject.setTextColor(context.getResources().getColor(R.color.material_red_50));
        }
        // Read-only cards parse the comma string, so "1,4" gives ["1","4"]. Editable cards start
        // with an empty list that taps fill.
        selectedTags = (readable ? splitTags(tags) : new ArrayList<String>());
        populateTags(matched,
                readable,
                selectedTags,
                (LinearLayout)view.findViewById(R.id.nextmatch_choice_stars_layout),
                (FlexboxLayout)view.findViewById(R.id.nextmatch_tags_container),
                (CustomNestedScrollView)view.findViewById(R.id.nextmatch_tags_scroll));
        AppCompatButton sendChoice = (AppCompatButton)view.findViewById(R.id.nextmatch_makechoice);
        // Only editable cards show the send button. Its click dismisses the dialog, and
        // showPopup's dismiss listener then sends the choice.
        if (!readable) {
            sendChoice.setVisibility(View.VISIBLE);
            sendChoice.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   dialog.dismiss();
                               }
            });
        }
        else
            sendChoice.setVisibility(View.GONE);
        // Tapping the profile area opens ProfileActivity with session.endTime as PROFILE_ID, and
        // first caches the owner under "PERSON".
        View profileLayout = view.findViewById(R.id.nextmatch_profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("PROFILE_ID", session.endTime);
                SessionManager.getInstance().cache
                        .put("PERSON", session.owner);
                context.startActivity(intent);
            }
        });
        // A card without a parent is made visible directly, because the layout may hide it by
        // default.
        if (parent == null)
            view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Shows the editable card in a dialog 80% of the screen wide. If the screen size cannot be
     * read, the error is reported and no dialog is shown.
     */
    public void showPopup(final Session session, final boolean matched) {
        double dimen = 0;
        try {
            Point size = LayoutUtils.getScreenSize(context);
            dimen = 0.8 * size.x;
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
            return;
        }
        try {

            int alertWidth = (int) Math.abs(dimen);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PopupDialogNoTitleFullWidth);
            // A null parent and readable false give a standalone, editable card whose tags start
            // unselected.
            View view = buildPopupView(session, matched, false, null, null);
            builder.setView(view);
            dialog = builder.create();
            // Any dismissal, whether from the send button, back or an outside tap, submits the
            // current selectedTags through the controller.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    _that.sendChoice(session, matched, selectedTags);
                }
            });
            // Window attributes are set after show: width is 80% of the screen, height wraps the
            // content, and a transparent background lets the card's rounded drawable show at its
            // corners.
            dialog.show();
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = alertWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    // places alternately tilted hearts along one edge ("L", "B", "R" or "T") of the view
    public final void emitHeartsAlongEdge(ViewGroup root, View view, int dp, int minWH, int rangeWH, String edge) {
        // Uses the view's position on screen plus its measured size, so the view must already be
        // laid out. The hearts are then placed with setX and setY inside root.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = loc[0];
        float y = loc[1];
        float x1 = x + view.getMeasuredWidth();
        float y1 = y + view.getMeasuredHeight();
        // When the edge belongs to the root itself, bottom hearts are drawn fully inside it (y1 -
        // size) instead of straddling the line.
        boolean isRoot = root.equals(view);

        // Left and right edges step down the y range. Bottom and top edges step across x, stopping
        // minWH short of the right end so the last heart does not run past the corner. An unknown
        // edge leaves both values at 0, so nothing is added.
        float i = 0;
        float end = 0;
        if ("L".equals(edge)) {
            i = y;
            end = y1;
        }
        else if ("B".equals(edge)) {
            i = x;
            end = x1 - minWH;
        }
        else if ("R".equals(edge)) {
            i = y;
            end = y1;
        }
        else if ("T".equals(edge)) {
            i = x;
            end = x1 - minWH;
        }

        int index = 0;

        // Example: a bottom edge 100 px wide, with dp and minWH both 16, places hearts at x, x+16
        // and so on while below x+84, which makes 6 hearts.
        while (i < end) {
            ImageView img = new ImageView(context);
            // Even indexes tilt +15° with the first drawable and odd indexes tilt −15° with the
            // second. Zero duration applies the rotation at once.
            if (index % 2 == 0) {
                img.animate().rotation(15);
                img.animate().setDuration(0);
                img.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_heart_random1));
            } else {
                img.animate().rotation(-15);
                img.animate().setDuration(0);
                img.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_heart_random2));
            }
            // Size is minWH plus a random share of rangeWH. emitHearts passes 0, so every heart is
            // exactly minWH.
            int size = (int) (minWH + rangeWH * Math.random());
            // Half the size shifts each heart so it is centred on the edge line.
            int offset = size / 2;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
            img.setLayoutParams(params);
            if ("L".equals(edge)) {
                img.setX(x - offset);
                img.setY(i);
            } else if ("B".equals(edge)) {
                img.setX(i);
                img.setY(y1 - (isRoot ? size : offset));
            } else if ("R".equals(edge)) {
                img.setX(x1 - offset);
                img.setY(i);
            } else if ("T".equals(edge)) {
                img.setX(i);
                img.setY(y - offset);
            }
            root.addView(img);
            // Advances by dp pixels, which is also the spacing between hearts.
            i += dp;
            index++;
        }
    }

    /**
     * Draws hearts on every edge whose letter appears in position, in any order; "BL" draws the
     * left and bottom edges. The step and the heart size are both 8 dp.
     */
    public void emitHearts(ViewGroup root, View view, String position) {
        int dp = LayoutUtils.dpToPx(context, 8);
        int minWH = LayoutUtils.dpToPx(context, 8);
        if (position.contains("L")) {
            emitHeartsAlongEdge(root, view, dp, minWH, 0, "L");
        }
        if (position.contains("B")) {
            emitHeartsAlongEdge(root, view, dp, minWH, 0, "B");
        }
        if (position.contains("T")) {
            emitHeartsAlongEdge(root, view, dp, minWH, 0, "T");
        }
        if (position.contains("R")) {
            emitHeartsAlongEdge(root, view, dp, minWH, 0, "R");
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it joins with commas and drops the trailing
     * one, so ["1","4","9"] gives "1,4,9".
     */
    public String joinTags(List<String> tags) {
        StringBuffer joined = null;
        if (!CollectionUtils.isEmpty(tags)) {
            joined = new StringBuffer();
            for (String tag :tags) {
                joined.append(tag);
                joined.append(",");
            }
            joined.deleteCharAt(joined.length() - 1);
        }
        return (joined != null ? joined.toString() : null);
    }

    /**
     * Reverses joinTags. An empty or null string gives an empty list, and "1,,4" gives
     * ["1","","4"] because split keeps inner empty parts.
     */
    public List<String> splitTags(String tags) {
        List<String> splitTags = new ArrayList<String>();
        if (!StringUtils.isEmpty(tags)) {
            String[] parts = tags.split(",");
            for (String part : parts) {
                splitTags.add(part);
            }
        }
        return splitTags;
    }
}
