package app.model;

import java.io.Serializable;

/**
 * Groups a success flag, a Group array and a StreamConfig.
 */
public class ResultBundle extends BaseModel implements Serializable {

    public boolean success;
    public Group[] settingsList;

    public StreamConfig streamConfig;

}
