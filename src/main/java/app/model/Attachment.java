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
}
