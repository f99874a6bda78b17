package app.model;

import java.io.Serializable;

/**
 * One gift or sticker, or a gift/sticker group: code, name and icon name the group, image is the
 * item's image path (or URL), price its price in coins as text. The flags tell
 * how the item is shown and sent (face mask, giphy, lottie, json animation, custom).
 */
public class GiftItem extends BaseModel implements Serializable {

    public Long id;
    public String code;
    public String name;
    public String icon;
    public String image;
    public String type;
    public String price;
    public String duration;
    public String label;
    public String category;
    public String tier;
    public String requestId;
    public String giftId;

    public boolean face;
    public boolean giphy;
    public boolean lottie;
    public boolean json;
    public boolean custom;
    public boolean paid;
    public boolean sending;

    /** Makes this item stand for the group with the given code, e.g. "grp1". */
    public void setGroup(String groupCode) {
        this.code = groupCode;
    }
}
