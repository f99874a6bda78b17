package net.midezo.yasea;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

import app.media.muxer.TsMuxer;
import app.media.stream.AudioEffects;
import app.support.CrashReporter;

import java.io.File;

/**
 * One broadcaster's publish: camera preview, microphone, encoders and the stream connection.
 * Video comes from the camera, or from the shared photo while one is set; audio is the microphone
 * with the gain applied, mixed with any voice message being played into the stream.
 */
public class SrsPublisher implements SrsCameraView.PreviewFrameListener {

    public final ILogListener logListener;
    public final SrsCameraView cameraView;
    public SrsEncodeHandler encodeHandler;
    public RtmpHandler rtmpHandler;
    public boolean reconnect;
    public boolean useSrt;
    public SrsEncoder encoder;
    public TsMuxer muxer;
    public AdaptiveBitrate adaptiveBitrate;
    /**
     * While set, the video bitrate follows the measured upload rate; otherwise it stays fixed.
     */
    public boolean adaptive = true;
    public String publishUrl;
    public boolean publishing;

    public Integer frameRate;
    public Integer videoBitrate;
    public Integer minBitrate;
    public Integer maxBitrate;
    public int outWidth;
    public int outHeight;
    /**
     * Microphone gain in decibel steps, from 0 (the samples as they are) up to the server's
     * maxGain; the server's defaultGain.
     */
    public int gain = 0;
    /**
     * Gain in decibel steps of the voice messages mixed into the stream; the server's echoGain.
     */
    public int echoGain = 0;
    public boolean muted;
    public boolean activityPaused;
    public boolean audioOnly;
    public PhotoShareInfo photoShareInfo;

    public AudioRecord mic;
    public AudioEffects audioEffects;
    public Thread audioWorker;
    public volatile boolean audioRunning;

    public SrsPublisher(ILogListener logListener, SrsCameraView cameraView, int cameraId) {
        this.logListener = logListener;
        this.cameraView = cameraView;
        if (cameraView != null) {
            cameraView.setCameraId(cameraId);
            cameraView.frameListener = this;
        }
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        this.encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler, boolean reconnect) {
        this.rtmpHandler = handler;
        this.reconnect = reconnect;
    }

    public void setUseSrt(boolean useSrt) {
        this.useSrt = useSrt;
    }

    public void setFrameRate(Integer frameRate) {
        this.frameRate = frameRate;
    }

    public void setCustomBitrate(Integer videoBitrate, Integer minBitrate, Integer maxBitrate) {
        this.videoBitrate = videoBitrate;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
    }

    public void setOutputResolution(int width, int height) {
        this.outWidth = width;
        this.outHeight = height;
    }

    public void setPreviewResolution(int width, int height) {
        cameraView.setPreviewResolution(width, height);
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setEchoGain(Integer echoGain) {
        if (echoGain != null)
            this.echoGain = echoGain;
    }

    public void setConferenceJoinerMuted(boolean muted) {
        this.muted = muted;
    }

    public int getCameraId() {
        return cameraView.getCameraId();
    }

    /**
     * Opens the camera with the given filter (null for none). A camera that cannot be opened is
     * reported to the log listener.
     */
    public void startCamera(MagicFilterType filter) {
        if (filter != null)
            cameraView.setFilter(filter);
        if (!cameraView.startCamera())
            logListener.log("Camera is not available", 2);
    }

    public void stopCamera() {
        cameraView.stopCamera();
    }

    public void switchCameraFace(int id) {
        cameraView.stopCamera();
        cameraView.setCameraId(id);
        if (!audioOnly && !activityPaused)
            startCamera(null);
    }

    public void switchCameraFilter(MagicFilterType type) {
        cameraView.setFilter(type);
    }

    /**
     * A paused activity has no visible preview, so the camera is closed until it resumes; the
     * microphone keeps streaming.
     */
    public void setActivityPaused(boolean paused) {
        this.activityPaused = paused;
        if (paused) {
            cameraView.stopCamera();
        } else if (!audioOnly) {
            startCamera(null);
        }
    }

    public PhotoShareInfo getPhotoShareInfo() {
        return photoShareInfo;
    }

    /**
     * While set, the shared photo is sent as the video instead of the camera picture.
     */
    public void setPhotoShareInfo(PhotoShareInfo info) {
        this.photoShareInfo = info;
    }

    /**
     * Switches between audio only (camera closed, no video sent) and audio with video.
     */
    public void modifyAudioOnlyMode(boolean audio, IStreamOperation operation) {
        try {
            this.audioOnly = audio;
            if (audio) {
                cameraView.stopCamera();
            } else if (!activityPaused) {
                startCamera(null);
            }
            if (encoder != null)
                encoder.videoEnabled = !audio;
            operation.onSuccesfull();
        } catch (Exception e) {
            CrashReporter.report(e, false);
            operation.onFailed(e);
        }
    }

    /**
     * Turns the echo canceller of the microphone on or off. Returns the effect's status,
     * AudioEffect.SUCCESS when done, AudioEffect.ERROR when there is no microphone or canceller.
     */
    public int enableDisableEcho(boolean on) {
        if (mic == null || !AcousticEchoCanceler.isAvailable())
            return AudioEffect.ERROR;
        if (AudioEffects.echoCanceler == null)
            AudioEffects.echoCanceler = AcousticEchoCanceler.create(mic.getAudioSessionId());
        if (AudioEffects.echoCanceler == null)
            return AudioEffect.ERROR;
        return AudioEffects.echoCanceler.setEnabled(on);
    }

    /**
     * Starts the encoders and the connection to url; the stream events reach the RTMP handler.
     */
    public void startPublish(String url) {
        this.publishUrl = url;
        encoder = new SrsEncoder(encodeHandler);
        if (outWidth > 0 && outHeight > 0) {
            encoder.outWidth = outWidth;
            encoder.outHeight = outHeight;
        }
        if (frameRate != null && frameRate > 0)
            encoder.frameRate = frameRate;
        if (videoBitrate != null && videoBitrate > 0)
            encoder.vBitrate = videoBitrate;
        adaptiveBitrate = new AdaptiveBitrate(encoder.vBitrate,
                minBitrate != null ? minBitrate : encoder.vBitrate, maxBitrate != null ? maxBitrate : encoder.vBitrate);
        muxer = new TsMuxer(rtmpHandler, false);
        if (!encoder.start(muxer, !audioOnly)) {
            logListener.log("The encoder could not be started", 2);
            return;
        }
        muxer.start(url);
        publishing = true;
        startAudio();
    }

    /**
     * Stops the microphone, the encoders and the connection.
     */
    public void stopPublish() {
        publishing = false;
        stopAudio();
        if (encoder != null) {
            encoder.stop();
        }
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
        // voice message sound decoded for this stream is not carried into the next one
        MediaManager.getVoiceStack().clear();
    }

    /**
     * Reconnects with the same address, as after a dropped connection.
     */
    public void restartBroadcasting() {
        if (publishUrl == null)
            return;
        stopPublish();
        startPublish(publishUrl);
    }

    /**
     * The sender reports the measured upload rate; the encoder bitrate follows it while adaptive.
     */
    public void handleBitrateChanged(double bitrate) {
        if (adaptive && encoder != null && encoder.vencoder != null && adaptiveBitrate != null)
            adaptiveBitrate.adaptBitrate(encoder.vencoder, encoder, bitrate);
    }

    /**
     * Decodes the voice message file and mixes it into the streamed audio.
     */
    public void addVoiceMessageToStream(int playerId, File file) {
        MediaStack.getInstance().addToStack(this, playerId, file);
    }

    public void stopVoiceMessageToStream(int playerId, boolean flush) {
        MediaStack.getInstance().stopVoiceMessage(playerId, flush);
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        SrsEncoder current = encoder;
        if (!publishing || current == null || photoShareInfo != null)
            return;
        // a landscape camera picture is turned upright for a portrait output
        int rotation = 0;
        if ((current.outWidth < current.outHeight) != (width < height))
            rotation = cameraView.getSensorOrientation();
        current.onGetPreviewFrame(data, width, height, rotation);
    }

    public final void startAudio() {
        int sampleRate = SrsEncoder.getSupportedSampleRate(SrsEncoder.ASAMPLERATE);
        int channelConfig = SrsEncoder.getSupportedChannelCount() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 4096);
        mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioEffects = new AudioEffects(this, mic);
        audioRunning = true;
        audioWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                readMicrophone();
            }
        }, "SrsPublisher audio");
        audioWorker.start();
    }

    /**
     * Reads the microphone in 2048-byte chunks until stopAudio. Each chunk gets the gain, is
     * silenced while muted, is mixed with the next decoded voice message chunk, and then is
     * encoded; a shared photo sends its next frame along with it.
     */
    public final void readMicrophone() {
        try {
            mic.startRecording();
            byte[] pcm = new byte[2048];
            while (audioRunning) {
                int size = mic.read(pcm, 0, pcm.length);
                if (size <= 0)
                    continue;
                if (muted) {
                    java.util.Arrays.fill(pcm, 0, size, (byte) 0);
                } else {
                    applyGain(pcm, size, gain);
                }
                byte[] out = pcm;
                int outSize = size;
                if (!MediaManager.getVoiceStack().isEmpty()) {
                    byte[] voice = MediaManager.getVoiceStack().remove(0);
                    applyGain(voice, voice.length, echoGain);
                    out = MediaManager.mix(pcm, voice, size, voice.length);
                    outSize = Math.min(size, voice.length);
                }
                SrsEncoder current = encoder;
                if (current != null) {
                    current.onGetPcmFrame(out, outSize);
                    PhotoShareInfo shared = photoShareInfo;
                    if (shared != null && !audioOnly) {
                        current.onGetYuvFrame(shared.nextFrame(current));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.report(e, false);
        }
    }

    public final void stopAudio() {
        audioRunning = false;
        if (audioWorker != null) {
            try {
                audioWorker.interrupt();
                audioWorker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioWorker = null;
        }
        if (audioEffects != null) {
            audioEffects.release();
            audioEffects = null;
        }
        if (mic != null) {
            try {
                mic.stop();
            } catch (Exception e) {
                CrashReporter.report(e, false);
            }
            mic.release();
            mic = null;
        }
    }

    /**
     * Scales 16-bit little-endian samples by a gain in decibels, clipping at the sample range.
     */
    public static void applyGain(byte[] pcm, int size, int decibels) {
        if (decibels == 0)
            return;
        double factor = Math.pow(10, decibels / 20.0);
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sample = (int) (sample * factor);
            if (sample > Short.MAX_VALUE)
                sample = Short.MAX_VALUE;
            if (sample < Short.MIN_VALUE)
                sample = Short.MIN_VALUE;
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Messages for the user: level 0 for a dialog, 1 for a toast, 2 for a snackbar.
     */
    public interface ILogListener {
        void log(String msg, int level);
    }
}
