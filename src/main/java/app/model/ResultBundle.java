package app.model;

import java.io.Serializable;

/**
 * Groups a success flag, a Settings2 array and a StreamConfig.
 */
public class ResultBundle extends BaseModel implements Serializable {

    public boolean success;
    public Settings2[] settingsList;

    public StreamConfig streamConfig;

}
