/*
 * Search criteria made of option filters, location and attribute ids, age and height bounds,
 * paging, sort settings and boolean toggles. Every int field defaults to -1 and every id string to
 * "-1". sortOrder starts as "D", the text fields as empty strings, all toggles as false, and
 * userId and filters as null.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class SearchParams extends BaseModel implements Serializable {
    public List<FilterOption> filters;
    public String sortOrder = "D";
    public String regionId = "-1";
    public String cityId = "-1";
    public int minAge = -1;
    public int maxAge = -1;
    public int minHeight = -1;
    public int maxHeight = -1;
    public String religionId = "-1";
    public String educationId = "-1";
    public String incomeId = "-1";
    public String countryId = "-1";
    public int pageIndex = -1;
    public int pageSize = -1;
    public boolean onlineOnly = false;
    public boolean photoOnly = false;
    public boolean verifiedOnly = false;
    public boolean hasVideo = false;
    public boolean withDetails = false;
    public boolean recentOnly = false;
    public String keyword = "";
    public String nickname = "";
    public String location = "";
    public Long userId = null;
    public int sortField = -1;
    public int sortDirection = -1;

    /**
     * The message argument is ignored, so every instance starts with the field defaults.
     */
    public SearchParams(String message) {
    }
}
