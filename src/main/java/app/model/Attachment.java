package app.model;

import java.io.File;
import java.io.Serializable;

/**
 * Holds a local File and a remote URL; uploaded starts false.
 */
public class Attachment extends BaseModel implements Serializable {

    public String mimeType;
    public String remoteUrl;
    public File file;
    public boolean uploaded;
    /** Length of a recorded audio message in seconds. */
    public int duration;
    /** "playing" or "paused" once the message was started in the chat; null before. */
    public String playState;
}
