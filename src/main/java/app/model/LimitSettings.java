/*
 * Numeric limit settings. The defaults are 50, 500 and 1000 for the small, medium and large
 * limits, a ratio of 0.5 and a maximum of 10000. AppSettings.getLimits creates one with these
 * defaults when none is set, and each setter overwrites a single value.
 */
package app.model;

import java.io.Serializable;

public class LimitSettings extends BaseModel implements Serializable {
    public Integer smallLimit = 50;
    public Integer mediumLimit = 500;
    public Integer largeLimit = 1000;
    public Double ratio = 0.5;
    public Integer maxLimit = 10000;

    public void setMediumLimit(Integer mediumLimit) {
        this.mediumLimit = mediumLimit;
    }

    public void setSmallLimit(Integer smallLimit) {
        this.smallLimit = smallLimit;
    }

    public void setLargeLimit(Integer largeLimit) {
        this.largeLimit = largeLimit;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public void setMaxLimit(Integer maxLimit) {
        this.maxLimit = maxLimit;
    }
}
