/*
 * Builds and shows a dialog where the user picks one gift from a grid, types an optional note, and
 * sends it to one recipient as request 15 through the shared request helper. buildGiftView creates
 * noteInput and the grid, and each tile's click stores the matching gift in selectedGift. The Send
 * button starts the request only when a gift is chosen. onPreExecute turns selectedGift, the note
 * and recipientId into the request URL. After a successful reply, onPostExecute pushes a websocket
 * message of type 44 to the recipient unless the current user is invisible.
 */
package app.account.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.LabelRecord;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.image.LayoutUtils;

/**
 * Dialog for managing and sending gifts within the application.
 * Features:
 * - Displays available gifts in a grid layout
 * - GIF animation support
 * - Message input for gift notes
 * - Server communication for gift sending
 */
public class GiftDialog implements RequestListener{

    /**
     * Each buildGiftView call creates this field anew and onPreExecute reads it, so the view must
     * be built before request 15 runs.
     */
    public EditText noteInput=null;
    /**
     * Stays null until a tile is tapped; the Send button and onPreExecute both check it.
     */
    public LabelRecord selectedGift=null;
    /**
     * Target profile of the gift, used both in the request URL and as the websocket recipient.
     */
    public Long recipientId=null;
    public BaseActivity baseActivity;

    /**
     * Builds the complete gift selection view.
     * Creates a layout with:
     * - Gift grid display
     * - Note input field
     * - Selection highlighting
     * @return The view containing all gift dialog components
     */
    public final View buildGiftView(){
        MainActivity mainActivity = SessionManager.getInstance().activity;

        // Initialize layout components with screen-aware dimensioning
        LinearLayout linearLayout = new LinearLayout(baseActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Configure scrollable gift display area
        ScrollView scrollView = new ScrollView(baseActivity);
        // Sizes come from the screen. For a 1080 by 1920 px screen at 3 px per dp, the panel is
        // 1440 px tall and 1080 − 240 = 840 px wide, and the scroll area is 1440 − 360 = 1080 px,
        // leaving room below it for the note field.
        int height = LayoutUtils.getScreenSize(baseActivity.getApplicationContext()).y * 3 / 4;
        int width = LayoutUtils.getScreenSize(baseActivity.getApplicationContext()).x - LayoutUtils.dpToPx(baseActivity.getApplicationContext(), 80);
        int scrollHeight = height - LayoutUtils.dpToPx(baseActivity.getApplicationContext(), 120);

        // Setup grid layout structure
        LinearLayout container = new LinearLayout(baseActivity);
        LinearLayout rowLayout = new LinearLayout(baseActivity);
        container.setOrientation(LinearLayout.VERTICAL);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Apply layout parameters
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
        linearLayout.setLayoutParams(layout);

        RelativeLayout.LayoutParams rowLayoutParam = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowLayoutParam);
        layout = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layout);
        layout = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, scrollHeight);
        scrollView.setLayoutParams(layout);


        // Initialize gift selection handling
        final List<ImageView> views = new ArrayList<>();


        // Handle gift selection and visual feedback
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView i : views) {
                    i.setBackgroundColor(Color.WHITE);
                }
                view.setBackgroundColor(Color.RED);
                // Tiles are matched back to gifts by id. Each tile's id was set to its gift's
                // sortOrder, so when two gifts share a sortOrder the first one in the list wins.
                List<LabelRecord> giftLabels = AppState.getInstance().settings.photoList;
                if(giftLabels!=null) {
                    for (LabelRecord giftLabel : giftLabels) {
                        if (giftLabel.sortOrder.equals(view.getId())) {
                            selectedGift = giftLabel;
                            break;
                        }
                    }
                }
            }
        };

        // Generate gift grid display
        int count=0;
        List<LabelRecord> giftLabels = AppState.getInstance().settings.photoList;
        if(giftLabels!=null){
            for(LabelRecord giftLabel : giftLabels) {
                GifImageView cap = new GifImageView(baseActivity);
                // Names containing .gif load as animated GIFs; any other icon loads as a still
                // bitmap, both from the server base URL plus iconUrl.
                if(giftLabel.name.contains(".gif")){
                    mainActivity.appManager.requestHelper.loadGif(AppUtils.getServerBaseUrl()+"/"+giftLabel.iconUrl, cap);
                } else {
                    mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl()+"/"+giftLabel.iconUrl, cap, "loadAsBitmap");
                }
                cap.setId(giftLabel.sortOrder);
                cap.setPadding(2,2,2,2);

                // Each tile is 60 dp by 120 dp with equal weight, so the tiles in a row share its
                // width evenly.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutUtils.dpToPx(baseActivity, 60), LayoutUtils.dpToPx(baseActivity, 120));
                lp.setMargins(10, 10, 10, 10);
                lp.weight = 1;
                lp.gravity = Gravity.CENTER;
                cap.setLayoutParams(lp);
                views.add(cap);
                cap.setScaleType(ImageView.ScaleType.FIT_XY);
                cap.setOnClickListener(clickListener);

                rowLayout.addView(cap);
                count++;
                // Every third tile closes the current row and starts a fresh one; with seven gifts
                // the rows hold 3, 3 and 1 tiles.
                if(count % 3 == 0){
                    container.addView(rowLayout);
                    rowLayout = new LinearLayout(baseActivity);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayoutParam = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    rowLayout.setLayoutParams(rowLayoutParam);
                }
            }
            // Adds the last row even when it is empty, as it is after a count that is a multiple
            // of three or after an empty list.
            container.addView(rowLayout);
        }
        scrollView.addView(container);
        linearLayout.addView(scrollView);

        // Add message input field
        noteInput = new EditText(baseActivity);
        noteInput.setId(AppUtils.nextRequestId());
        noteInput.setHint(StringUtils.getString(R.string.text_type_message));
        noteInput.setPadding(LayoutUtils.dpToPx(baseActivity, 16),0,0,0);
        layout = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, LayoutUtils.dpToPx(baseActivity, 50));
        noteInput.setLayoutParams(layout);
        linearLayout.addView(noteInput);

        return linearLayout;
    }

    /**
     * Shows the gift selection dialog.
     * Configures and displays the AlertDialog with:
     * - Gift selection grid
     * - Message input
     * - Send/Cancel buttons
     */
    public void showGiftDialog(){
        try {
            MainActivity mainActivity = SessionManager.getInstance().activity;
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(baseActivity, R.style.RoundedDialog);
            Dialog alertDialog;
            HashMap<String, Object> blockParams = new HashMap<>();
            builder.setView(buildGiftView());

            DialogInterface.OnClickListener willPostClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Without a selection, only a toast is shown and no request is made.
                        if(selectedGift!=null) {
                            // Request type 15 routes back to onPreExecute and onPostExecute below,
                            // which both ignore any other type.
                            mainActivity.appManager.requestHelper.executeTask(GiftDialog.this, 15, true);
                            dialog.dismiss();

                        } else {
                            baseActivity.showToast(StringUtils.getString(R.string.gift_select_error));
                        }
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(e, true);
                    }
                }
            };
            builder.setPositiveButton(StringUtils.getString(R.string.profile_menu_send_gift), willPostClickListener);

            DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        dialog.dismiss();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(e, true);
                    }
                }
            };
            builder.setNegativeButton(StringUtils.getString(R.string.general_cancel), negativeClickListener);

            alertDialog = builder.create();
            // The dialog is created either way but shown only while the activity is not finishing.
            if(!baseActivity.isFinishing()){
                alertDialog.show();
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int i, ServerResult result) {
        // Nothing happens on failure or a null result; the user gets no message from here.
        if(i==15){
            if(result != null && result.success) {
                // Notify the recipient unless the current user is invisible
                if(!AppState.getInstance().cache.isInvisible()) {
                    // Sends an empty body with type 44 to recipientId over the main activity's
                    // websocket.
                    SessionManager.getInstance().activity.getWebSocket().sendMessage(recipientId, "", 44);
                }
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int i, Object... data) {
        // Any other type, or no chosen gift, returns null. In the URL, each & in the note is
        // replaced by ^ so it cannot start a new parameter, and lang carries the cached bio,
        // URL-encoded.
        if(i==15 && selectedGift!=null){
            return StringUtils.getString(R.string.server_msg_sendgift)+"?accountId="+AppState.getInstance().cache.userId+
                    "&profileId="+recipientId+
                    "&note="+String.valueOf(noteInput.getText()).replaceAll("\\&", "\\^")+
                    "&imageName="+selectedGift.name+"&lang="+encodeParam(AppState.getInstance().cache.bio);
        }
        return null;
    }

    /**
     * Uses String.valueOf, so a null value is sent as the encoded text null; the Java platform
     * always supports UTF-8, so the raw-text fallback is not reached in practice.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Only stores the activity and the recipient; the dialog appears when showGiftDialog is
     * called.
     */
    public GiftDialog(BaseActivity baseActivity, Long profileId){
        this.baseActivity = baseActivity;
        this.recipientId=profileId;
    }
}
