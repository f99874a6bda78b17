/*
 * Wraps a list of Giphy SDK Media items.
 */
package app.model;

import com.giphy.sdk.core.models.Media;

import java.io.Serializable;
import java.util.List;

public class MediaList extends BaseModel implements Serializable {

    public List<Media> items;
}
