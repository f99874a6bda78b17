/*
 * Builds and shows the camera preview dialog for a CallMediaRecorder. It inflates the recorder
 * layout and sizes it to the screen height minus 130dp, with the width scaled by the same ratio.
 * The recorder is registered as the SurfaceView's callback, so its surfaceCreated starts recording
 * once the dialog shows the surface. The dialog is stored in recorder.previewDialog so
 * stopAllRecording can dismiss it. It creates views and shows a dialog, so it must run on the UI
 * thread.
 */
package app.media;

import android.graphics.Point;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;

public class CameraPreviewDialogTask implements Runnable {
    public final CallMediaRecorder recorder;

    public CameraPreviewDialogTask(CallMediaRecorder recorder){
        this.recorder = recorder;
    }

    @Override
    public void run() {
        CallMediaRecorder callMediaRecorder;
        View view = ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.media_camera_recorder_view, null);

        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.surface_camera);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        // Example: a 1080x1920 screen at density 3 loses 390 px, so height is 1530 and width is
        // 1080 * 1530 / 1920 = 860 (860.625 truncated). Multiplying before dividing keeps that
        // precision in integer arithmetic.
        Point maxSize = LayoutUtils.getScreenSize(surfaceView.getContext());
        int maxHeight = maxSize.y;
        maxHeight -= LayoutUtils.dpToPx(surfaceView.getContext(), 130);
        int maxWidth = maxSize.x;
        maxWidth *= maxHeight;
        maxWidth /= maxSize.y;

        layoutParams.width = maxWidth;
        layoutParams.height = maxHeight;

        view.setLayoutParams(layoutParams);
        recorder.surfaceHolder = surfaceView.getHolder();
        callMediaRecorder = recorder;
        // Registered before the dialog is shown, so the surfaceCreated call that starts recording
        // is not missed.
        callMediaRecorder.surfaceHolder.addCallback(callMediaRecorder);
        // Push buffers were needed for camera preview on old platforms; newer platforms ignore
        // this setting.
        recorder.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dark_Dialog);
        builder.setView(view);
        recorder.previewDialog = builder.create();
        recorder.previewDialog.show();
        // Window attributes are read after show(), then modified and written back to pin the
        // dialog to the top of the screen.
        WindowManager.LayoutParams dialogLayoutParams = recorder.previewDialog.getWindow().getAttributes();
        dialogLayoutParams.gravity = Gravity.TOP;
        recorder.previewDialog.getWindow().setAttributes(dialogLayoutParams);
    }
}
