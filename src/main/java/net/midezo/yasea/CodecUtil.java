package net.midezo.yasea;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodecUtil {
    private static final String TAG = "CodecUtil";

    /**
     * Returns a list of all installed codecs.
     *
     * @return List<MediaCodecInfo> of all codecs
     **/
    public static List<MediaCodecInfo> getAllCodecs() {
        List<MediaCodecInfo> mediaCodecInfoList = new ArrayList<>();
        // MediaCodecList(ALL_CODECS) and getCodecInfos exist only from API 21. Older devices use
        // the static index-based API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            mediaCodecInfoList.addAll(Arrays.asList(mediaCodecList.getCodecInfos()));
        } else {
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                mediaCodecInfoList.add(MediaCodecList.getCodecInfoAt(i));
            }
        }
        return mediaCodecInfoList;
    }

    /**
     * Returns a list of installed encoders which support the mime type.
     *
     * @param mime The desired mime type.
     * @return List<MediaCodecInfo> of Encoders
     **/
    public static List<MediaCodecInfo> getAllEncoders(String mime) {
        List<MediaCodecInfo> list = new ArrayList<>();
        for (MediaCodecInfo mediaCodecInfo : getAllCodecs()) {
            // Decoders are skipped even when they support the mime type.
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    list.add(mediaCodecInfo);
                }
            }
        }
        return list;
    }

}
