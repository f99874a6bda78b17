/*
 * A purchasable product: id, currency, price, period, description and title as strings, plus the
 * Play Billing library's SkuDetails object.
 */
package app.model;

import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;

public class Product extends BaseModel implements Serializable {

    public String productId;

    public String currency;
    public String price;
    public String description;
    public String period;

    public String title;

    public SkuDetails details;
}
