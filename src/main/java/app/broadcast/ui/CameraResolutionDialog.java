/*
 * Dialog where a broadcaster picks a camera resolution from a list, a quality level and a numeric
 * value for the stream config. onCreateDialog builds the view, seeds the static sharedResolution
 * from the settings' chat state on first use, checks the radio button that matches its primaryUrl
 * and calls selectNearestResolution to mark the list row closest in height. List taps update
 * selectedWidth and selectedHeight. The OK button writes them and the typed number into
 * sharedResolution and the chat state, then restarts the camera publisher when the host is
 * LiveVideoBroadcastActivity.
 */
package app.broadcast.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.broadcast.BroadcasterService;

import java.util.ArrayList;

import app.api.mapper.AppState;
import app.model.StreamConfig;
import app.support.CrashReporter;
import app.support.StringUtils;

public class CameraResolutionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateDialog; getView uses it to set each row's check mark, so rows must not
     * be bound before the dialog is created.
     */
    public ListView resolutionList;
    public ResolutionAdapter adapter = new ResolutionAdapter();

    /**
     * Static, so the chosen values and quality label carry over to the next dialog instance; it is
     * only seeded from the chat state while it is null.
     */
    public static StreamConfig sharedResolution;
    /**
     * Written into the saved instance state; nothing in this class reads it back.
     */
    public ArrayList<IntPair> resolutions;
    /**
     * The pair that the list marks as checked and that OK writes out; set by
     * selectNearestResolution and by list taps.
     */
    public int selectedWidth, selectedHeight;
    public AppCompatEditText bitrateInput;
    public Dialog dialog;
    /**
     * Set by a tap that picks a pair other than the current one; when true, OK sets primaryUrl to
     * "custom".
     */
    public boolean changed = false;

    /**
     * Shows its items in reverse order: with items [(640,480), (1280,720)], row 0 shows 1280 x 720
     * and row 1 shows 640 x 480.
     */
    public class ResolutionAdapter extends BaseAdapter {

        public ArrayList<IntPair> items;

        public class ViewHolder {

            public TextView text;
        }

        @Override
        public IntPair getItem(int position) {
            // Position is mapped from the end: with 3 items, position 0 reads index 2 and position
            // 2 reads index 0.
            return items.get(getCount() - 1 - position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            if (view == null) {

                // The platform single-choice row supplies the radio mark that setItemChecked
                // drives below.
                view = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_single_choice, null);
                holder = new ViewHolder();
                holder.text = view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            IntPair item = getItem(position);
            // Each bind resyncs the check state, so after notifyDataSetChanged only the row that
            // equals both selected dimensions is checked.
            resolutionList.setItemChecked(position, (item.first == selectedWidth) && (item.second == selectedHeight));

            String text = item.first + " x " + item.second;

            holder.text.setText(text);

            return view;
        }
    }

    /**
     * Shows the explanation for any primaryUrl other than "low", including "custom" or null, and
     * hides it only for "low".
     */
    public final void updateQualityHint(View view, StreamConfig streamConfig){

        AppCompatTextView qualityExplain = view.findViewById(R.id.broadcast_quality_explain);

        if(!"low".equals(streamConfig.primaryUrl)){
            qualityExplain.setVisibility(View.VISIBLE);
            qualityExplain.setText(StringUtils.getString(R.string.broadcast_quality_explain));
        }else{
            qualityExplain.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the row whose height is closest to streamConfig.videoHeight: for heights 480 and 720
     * and a videoHeight of 650, the distances are 170 and 50, so 720 wins. The comparison is
     * strict, so on a tie the row scanned first, which is the last stored item, is kept.
     */
    public final void selectNearestResolution(StreamConfig streamConfig){
        IntPair nearestSize = null;
        for(int i = 0; i < adapter.getCount(); i++) {
            IntPair size = adapter.getItem(i);
            if (nearestSize == null || Math.abs(size.second - streamConfig.videoHeight) < Math.abs(nearestSize.second - streamConfig.videoHeight)) {
                nearestSize = size;
            }
        }
        // With an empty list nothing is selected and the preview is not touched, but the text
        // field below is still filled.
        if(nearestSize != null){
            selectedWidth = nearestSize.first;
            selectedHeight = nearestSize.second;
            // The preview is resized only under the broadcast activity; other hosts just get the
            // new selection and a list refresh.
            if(getActivity() instanceof LiveVideoBroadcastActivity) {
                BroadcasterService broadcastService = ((LiveVideoBroadcastActivity) getActivity()).broadcasterService;

                try {
                    broadcastService.previewSize = nearestSize;
                    // An error from setPreviewResolution is only printed, so previewSize keeps the
                    // new size even if the publisher rejects it.
                    try {
                        broadcastService.publisher.setPreviewResolution(nearestSize.first, nearestSize.second);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }
            streamConfig.frameRate = selectedWidth;
            adapter.notifyDataSetChanged();
        }
        // Runs whether or not a size was found, so the field always starts from the config's
        // stored videoWidth.
        bitrateInput.setText(String.valueOf(streamConfig.videoWidth));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Everything the OK handler does runs inside one try, and errors from it are reported
        // instead of escaping the click.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedDialog).setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {

                try {

                    if(bitrateInput.getText() != null){
                        String videoWidthText = bitrateInput.getText().toString().trim();
                        // Values are written only when the trimmed text passes
                        // StringUtils.isNumeric; otherwise both configs keep their old values, yet
                        // the dialog still closes and the camera still restarts.
                        if(StringUtils.isNumeric(videoWidthText)){
                            // The same four values are written to sharedResolution and then to the
                            // settings' chat state.
                            sharedResolution.videoHeight = selectedHeight;
                            sharedResolution.bitrate = selectedHeight;
                            sharedResolution.frameRate = selectedWidth;
                            sharedResolution.videoWidth = Integer.parseInt(videoWidthText);

                            // Only a changed flag turns the label into "custom"; otherwise the
                            // label set earlier stays.
                            if(changed){
                                sharedResolution.primaryUrl = "custom";
                            }
                            StreamConfig streamConfig = AppState.instance.settings.getChatState();

                            streamConfig.videoHeight = selectedHeight;
                            streamConfig.bitrate = selectedHeight;
                            streamConfig.frameRate = selectedWidth;
                            streamConfig.videoWidth = Integer.parseInt(videoWidthText);
                        }
                    }
                    // Dismissed before the camera restart, so an error in the restart does not
                    // leave the dialog open.
                    dialog.dismiss();

                    if(getActivity() instanceof LiveVideoBroadcastActivity) {
                        BroadcasterService broadcastService = ((LiveVideoBroadcastActivity) getActivity()).broadcasterService;
                        try {
                            // A failed stopCamera is reported on its own, so initPublisher still
                            // runs afterwards.
                            try {
                                broadcastService.publisher.stopCamera();
                            } catch (Exception ex) {
                                CrashReporter.instance.report(ex, true);
                            }
                            broadcastService.initPublisher(null);
                        } catch (Exception ex) {
                            CrashReporter.instance.report(ex, true);
                        }
                    }
                }catch (Exception ex){
                    CrashReporter.instance.report(ex, false);
                }
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_camera_resolutions, null);
        resolutionList = view.findViewById(R.id.camera_resolutions_listview);
        resolutionList.setAdapter(adapter);
        resolutionList.setOnItemClickListener(this);
        resolutionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        bitrateInput = view.findViewById(R.id.broadcast_quality_video_bitrate);

        RadioGroup radioGrpQuality = (RadioGroup)view.findViewById(R.id.radioGrpQualitySelection);

        // On first use the values are copied from the chat state and the label starts as "low", so
        // the low radio is checked and the hint is hidden.
        if(sharedResolution ==  null){
            sharedResolution = new StreamConfig();
            StreamConfig currentStreamDetails = AppState.instance.settings.getChatState();
            sharedResolution.primaryUrl = "low";
            sharedResolution.videoHeight = currentStreamDetails.videoHeight;
            sharedResolution.bitrate = currentStreamDetails.bitrate;
            sharedResolution.frameRate = currentStreamDetails.frameRate;
            sharedResolution.videoWidth = currentStreamDetails.videoWidth;
            sharedResolution.liveFlag = currentStreamDetails.liveFlag;
        }

        // Any other label, such as "custom", leaves every radio unchecked.
        if("low".equals(sharedResolution.primaryUrl)){
            radioGrpQuality.check(R.id.radioGrpLowQuality);
        }
        if("normal".equals(sharedResolution.primaryUrl)){
            radioGrpQuality.check(R.id.radioGrpNormalQuality);
        }
        if("high".equals(sharedResolution.primaryUrl)){
            radioGrpQuality.check(R.id.radioGrpHighQuality);
        }

        updateQualityHint(view, sharedResolution);

        selectNearestResolution(sharedResolution);

        // Attached after the initial check, so checking the starting radio above does not fire
        // QualityChangeListener.
        radioGrpQuality.setOnCheckedChangeListener(new QualityChangeListener(this, view));

        builder.setView(view);

        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set here in onCreate, before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.TransparentPopupDialog3);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

        // Position is the on-screen row, so the adapter's reversed lookup returns the same pair
        // that the row shows.
        IntPair newItem = adapter.getItem(position);

        // Tapping the row that is already selected leaves changed as it was.
        if((selectedWidth != newItem.first) || (selectedHeight != newItem.second)){
            changed = true;
        }

        selectedWidth = newItem.first;
        selectedHeight = newItem.second;
    }

    @Override
    public void onSaveInstanceState(Bundle output) {
        super.onSaveInstanceState(output);
        output.putSerializable("CAMERA_RESOLUTIONS", resolutions);
        output.putInt("SELECTED_SIZE_WIDTH", selectedWidth);
        output.putInt("SELECTED_SIZE_HEIGHT", selectedHeight);
    }
}
