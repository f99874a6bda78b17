/*
 * Applies one of three quality presets, chosen by radio button, to the static
 * CameraResolutionDialog.sharedResolution. It then refreshes the hint and the resolution choice.
 * Because that object is static, every user of sharedResolution sees the change.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.erra.dating.app.R;

public class QualityChangeListener implements RadioGroup.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {


        // The presets are: low sets "low", 628736, 320, 320; normal sets "normal", 1048576
        // (1024*1024), 480, 480; high sets "high", 1638400 (1600*1024), 720, 720. These values go
        // into primaryUrl, videoWidth, videoHeight and bitrate in that order.
        if (group.getCheckedRadioButtonId() == R.id.radioGrpLowQuality) {
            CameraResolutionDialog.sharedResolution.primaryUrl = "low";
            CameraResolutionDialog.sharedResolution.videoWidth = 628736;
            CameraResolutionDialog.sharedResolution.videoHeight = 320;
            CameraResolutionDialog.sharedResolution.bitrate = 320;

        } else if (group.getCheckedRadioButtonId() == R.id.radioGrpNormalQuality) {
            CameraResolutionDialog.sharedResolution.primaryUrl = "normal";
            CameraResolutionDialog.sharedResolution.videoWidth = 1024*1024;
            CameraResolutionDialog.sharedResolution.videoHeight = 480;
            CameraResolutionDialog.sharedResolution.bitrate = 480;
        } else if (group.getCheckedRadioButtonId() == R.id.radioGrpHighQuality) {
            CameraResolutionDialog.sharedResolution.primaryUrl = "high";
            CameraResolutionDialog.sharedResolution.videoWidth = 1600*1024;
            CameraResolutionDialog.sharedResolution.videoHeight = 720;
            CameraResolutionDialog.sharedResolution.bitrate = 720;
        }
        presenter.updateQualityHint(view, CameraResolutionDialog.sharedResolution);
        presenter.selectNearestResolution(CameraResolutionDialog.sharedResolution);
        // The changed flag is cleared after the preset has been applied and propagated.
        presenter.changed = false;
    }

    public QualityChangeListener(CameraResolutionDialog cameraResolutionDialog, View view) {
        this.presenter=cameraResolutionDialog;
        this.view=view;
    }

    public final CameraResolutionDialog presenter;
    public final View view;
}
