package app.model;

import java.io.Serializable;

/**
 * Limits default to 50, 500, 1000 and 10000; ratio defaults to 0.5.
 */
public class LimitSettings extends BaseModel implements Serializable {
    public Integer smallLimit = 50;
    public Integer mediumLimit = 500;
    public Integer largeLimit = 1000;
    public Double ratio = 0.5;
    public Integer maxLimit = 10000;
}
