/*
 * Records microphone audio, or camera video with audio, into one file in the app's media
 * directory, then moves finished recordings to names keyed by a target id. Static helpers find
 * that directory by falling back between cache locations, and prune old files with numeric names.
 * startAudioRecording builds and starts an audio-only MediaRecorder. For video, the instance is
 * the preview surface's callback: surfaceCreated opens a camera and configures and starts the
 * mediaRecorder field, which must already exist by then. stopAllRecording releases recorder,
 * camera and preview dialog together, and saveRecording renames the output to <targetId>.3gp, with
 * an optional .jpeg thumbnail.
 */
package app.media;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.mobile.eris.misc.ApplicationExt;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;

import net.midezo.yasea.SrsEncoder;

public class CallMediaRecorder implements SurfaceHolder.Callback {
    public final static SparseIntArray cameraRotations = new SparseIntArray(); static {
        cameraRotations.append(Surface.ROTATION_0, 90);
        cameraRotations.append(Surface.ROTATION_90, 0);
        cameraRotations.append(Surface.ROTATION_180, 270);
        cameraRotations.append(Surface.ROTATION_270, 180);
    }
    /**
     * Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000. That is above
     * Integer.MAX_VALUE, so the 1000L literal keeps the product in long arithmetic.
     */
    public final static Long maxFileAgeMs = (1000L * 60 * 60 * 24) * 30;
    /**
     * Output path for every recording, audio or video: eris_media.3gp in the media directory.
     * After saveRecording renames it, this field points at a path that no longer exists.
     */
    public File audioFile = null;
    /**
     * Resolves to eris_media.jpeg in the media directory. saveRecording moves it beside the
     * recording when a thumbnail is requested.
     */
    public File photoFile = null;

    /**
     * The active recorder. startAudioRecording creates it and both stop methods release it and set
     * it to null, so null means nothing is recording. surfaceCreated configures whatever instance
     * is here and does not create one.
     */
    public MediaRecorder mediaRecorder;

    public Camera camera;

    public Dialog previewDialog = null;
    public BaseActivity activity;

    public SurfaceHolder surfaceHolder;
    /**
     * Passed to MediaRecorder.setMaxDuration, so both values are in milliseconds.
     */
    public int videoMaxDuration, audioMaxDuration;
    public MediaPlayer mediaPlayer;

    public CallMediaRecorder(int audioMaxDuration, int videoMaxDuration) {
        this.audioMaxDuration = audioMaxDuration;
        this.videoMaxDuration = videoMaxDuration;
        // A failure here is reported and leaves activity or the files null. A null audioFile makes
        // later recording calls throw inside their own catch blocks.
        try {
            this.activity = ActivityStack.instance.getCurrentActivity();
            this.audioFile = getMediaFile("eris_media", null);
            this.photoFile = getMediaFile("eris_media", ".jpeg");
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Pruning only starts once the directory holds more than 64 entries. It then deletes .jpeg and
     * .3gp files whose base name passes isNumeric and that are older than maxFileAgeMs.
     */
    public static void deleteOldFiles() {
        try {
            File mediaDir = getMediaDir();
            if (mediaDir != null) {
                File[] files = mediaDir.listFiles();
                if (files != null && files.length > 64) {
                    for (File file : files) {
                        try {
                            // if filename looks like an id, lets delete it if its old
                            String shortName = file.getName().substring(0, file.getName().indexOf("."));
                            if (file.getName().endsWith(".jpeg")
                                    || file.getName().endsWith(".3gp")) {
                                if (StringUtils.isNumeric(shortName)) {
                                    long age = DateUtils.currentTimeMillis() - file.lastModified();
                                    if (age > maxFileAgeMs) {
                                        file.delete();
                                    }
                                }
                            }


                        } catch (Exception ex) {

                        }
                    }
                }
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public static void deleteFile(java.io.File file) {
        try {
            // A missing file or a directory is left alone. File.delete signals failure by
            // returning false rather than throwing.
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public static File createMediaDir(File rootDir) {
        File mediaDir = null;
        try {
            // The leading slash does not make the path absolute: File(File, String) joins it under
            // rootDir, giving <rootDir>/<appName>/Media.
            String dirName = "/" + ApplicationExt.getInstance().appName + "/Media/";
            if (rootDir != null) {
                if (rootDir.exists()) {
                    mediaDir = new File(rootDir, dirName);
                    // An existing directory is reused. The method returns null only when rootDir
                    // is null or missing, or when the directory is absent and mkdirs fails.
                    if (mediaDir != null && (!mediaDir.exists() && !mediaDir.mkdirs())) {
                        mediaDir = null;
                    }
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
        return mediaDir;
    }

    public static File getMediaDir() {
        File mediaDir = null;
        try {
            // Tries three locations in order: <app cacheDir>/<appName>/Media, the same path under
            // the session activity's cache dir, and finally that cache dir itself with no
            // subfolder. The user sees a toast and null is returned only if all three give null.
            mediaDir = createMediaDir(ApplicationExt.getInstance().cacheDir);
            if (mediaDir != null) {
                return mediaDir;
            }
            mediaDir = createMediaDir(SessionManager.getInstance().activity.getCacheDir());
            if (mediaDir != null) {
                return mediaDir;
            }
            mediaDir = SessionManager.getInstance().activity.getCacheDir();
            if (mediaDir != null) {
                return mediaDir;
            }

            ActivityStack.instance.getCurrentActivity().showToast("Unable to create media directory on your phone :(");
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
            ActivityStack.instance.getCurrentActivity().showToast("Unable to create media directory on your phone :" + ex.getLocalizedMessage());
        }
        return mediaDir;
    }


    public static File getNextmatchFile(String profileId, String ext) {
        File rootDir = getMediaDir();
        // Files go in a Nextmatch subfolder when it exists or can be created, and otherwise in the
        // media directory itself. For example, profileId "42" with ext ".3gp" gives
        // <media>/Nextmatch/42.3gp.
        File nextmatchDir = new File(rootDir, "/Nextmatch/");
        File dir = rootDir;
        if (!nextmatchDir.exists()) {
            if (nextmatchDir.mkdirs()) {
                dir = nextmatchDir;
            }
        } else {
            dir = nextmatchDir;
        }
        return new File(dir, profileId + ext);
    }

    /**
     * Unmutes the microphone, prunes old files, deletes the previous output and releases any
     * earlier recorder before building a new one. Each call therefore starts a fresh recording
     * into audioFile.
     */
    public synchronized void startAudioRecording() {
        try {
            unmuteMicrophone();

            deleteOldFiles();

            if (audioFile != null && audioFile.exists()) {
                try {
                    audioFile.delete();
                } catch (Exception ex) {
                    // no need to report
                }
            }

            stopAudioRecording();

            mediaRecorder = new MediaRecorder();


            // When audioMaxDuration is reached, the recorder is stopped and released through
            // stopAudioRecording without the caller having to stop it.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopAudioRecording();
                    }
                }
            });
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, then prepare, then start. Calling them out of order throws
            // IllegalStateException, which the catch below reports.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // Requests 44100 Hz but uses whatever rate SrsEncoder reports as supported. The
            // bitrate is derived from that same rate.
            int supportedSampleRate = SrsEncoder.getSupportedSampleRate(44100);
            int supportedBitRate = SrsEncoder.getSupportedAudioBitrate(supportedSampleRate);
            mediaRecorder.setAudioSamplingRate(supportedSampleRate);
            mediaRecorder.setAudioEncodingBitRate(supportedBitRate);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // Throws NullPointerException if the constructor could not resolve audioFile; the
            // catch reports it and no recording starts.
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

            mediaRecorder.setMaxDuration(audioMaxDuration);

            mediaRecorder.setAudioChannels(SrsEncoder.getSupportedChannelCount());

            // Prepare configured MediaRecorder
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

    }

    public synchronized void stopAudioRecording() {
        try {
            if (mediaRecorder != null) {
                try {
                    // stop throws when the recorder never started or captured no data. Catching it
                    // lets reset and release still run, so the native recorder is freed.
                    mediaRecorder.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                // Setting the field to null makes repeated stop calls do nothing and lets
                // startAudioRecording build a new recorder.
                mediaRecorder = null;
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public synchronized void stopAllRecording() {
        try {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (Exception ex) {

                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (camera != null) {
                // Other clients cannot use the camera until it is released.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            // Dialogs may only be touched on the UI thread, and this method also runs from
            // recorder and surface callbacks, so the dismissal is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewDialog != null) {
                        previewDialog.dismiss();
                        previewDialog = null;
                    }
                }
            });

        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Runs when the preview surface appears and needs mediaRecorder to be non-null already.
     * Otherwise the NullPointerException is caught, everything is torn down, and the error is
     * reported.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            unmuteMicrophone();

            // prefer the front camera, fall back to the default one
            CameraInfo info = new CameraInfo();

            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }

            // With no index, Camera.open opens the first back-facing camera. It returns null on a
            // device that has none, and the next line then throws into the catch.
            if (camera == null) {
                camera = Camera.open();
            }

            // Rotates only the on-screen preview to portrait. The rotation of the recorded file is
            // set separately by setOrientationHint(270) below.
            camera.setDisplayOrientation(90);
            // Unlocking hands the camera over to MediaRecorder, which setCamera needs in order to
            // record from it.
            camera.unlock();

            mediaRecorder.setCamera(camera);

            // camera preview
            mediaRecorder.setPreviewDisplay(holder.getSurface());

            // audio
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            int supportedSampleRate = SrsEncoder.getSupportedSampleRate(44100);
            mediaRecorder.setAudioSamplingRate(supportedSampleRate);
            mediaRecorder.setAudioEncodingBitRate(SrsEncoder.getSupportedAudioBitrate(supportedSampleRate));
            mediaRecorder.setAudioChannels(SrsEncoder.getSupportedChannelCount());

            // video
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // output
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Video also goes to audioFile, so the MPEG-4 stream is written under the .3gp name,
            // and saveRecording moves it like an audio recording.
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

            // 2 * 1024 * 1024 = 2,097,152 bits per second.
            mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setMaxDuration(videoMaxDuration);
            // Tags the file so players rotate it 270 degrees on playback; the frames themselves
            // are not rotated.
            mediaRecorder.setOrientationHint(270);
            // Prepare configured MediaRecorder
            mediaRecorder.prepare();

            mediaRecorder.start();



        } catch (Throwable e) {
            // Releases the recorder and camera and closes the preview, so a half-configured camera
            // is not left open.
            stopAllRecording();
            CrashReporter.instance.report(e, true);
        }
    }

    public static File getMediaFile(String targetId, String extension) {
        File mediaDir = getMediaDir();

        // A null extension means a recording: ("eris_media", null) gives <media>/eris_media.3gp.
        // The file itself is not created here.
        if (extension == null) {
            extension = ".3gp";
        }

        File imageFile = new File(mediaDir, targetId + extension);

        return imageFile;
    }

    public static File getLiveDir() {
        File rootDir = getMediaDir();
        File dir = rootDir;
        // Same fallback as getNextmatchFile, but returns the directory itself: Live when it exists
        // or can be created, otherwise the media directory.
        File liveDir = new File(dir, "/Live/");
        if (!liveDir.exists()) {
            if (liveDir.mkdirs()) {
                dir = liveDir;
            }
        } else {
            dir = liveDir;
        }
        return dir;
    }

    /**
     * Clears the device-wide microphone mute so the recorder does not capture silence. The
     * activity is looked up here when the constructor left it null.
     */
    public final void unmuteMicrophone() {
        if (activity == null) {
            activity = ActivityStack.instance.getCurrentActivity();
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
    }

    public void saveRecording(String fileExt, String targetId, boolean putThumb) {
        // Moves audioFile to <targetId>.3gp in the media directory, so targetId "981" gives
        // 981.3gp. The thumbnail becomes 981.jpeg only when putThumb is set and the recording
        // existed.
        File file = getMediaFile(targetId, null);

        File srcFile = audioFile;
        if (srcFile != null && srcFile.exists()) {
            srcFile.renameTo(file);

            if (putThumb) {
                srcFile = photoFile;
                file = getMediaFile(targetId, ".jpeg");
                if (srcFile != null && srcFile.exists()) {
                    srcFile.renameTo(file);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Losing the preview surface ends any recording in progress and releases the camera.
        stopAllRecording();

    }
}
