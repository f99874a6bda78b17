package net.midezo.yasea;

import java.io.IOException;

/**
 * Recording events of a publish that also writes a local file.
 */
public class SrsRecordHandler {

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String path);

        void onRecordFinished(String path);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
