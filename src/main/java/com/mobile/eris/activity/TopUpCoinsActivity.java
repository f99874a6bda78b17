/*
 * Shows the coin packs for sale and starts a Google Play purchase when one is tapped. onResume
 * asks BillingManager to connect and then queries seven fixed coin SKUs, either at once or, when
 * connectIfNeeded returns false, after a one-second delay. The SKU details come back through
 * onSkuDetailsLoaded, which maps them to Product objects and hands them to showPrices to build one
 * clickable row per pack. The purchasePending flag is shared by the row click handlers, the
 * setLoading callback and the back and up handlers, so a second purchase flow cannot start and
 * leaving mid-purchase shows a warning instead.
 */
package com.mobile.eris.activity;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.erra.dating.app.R;

import app.api.mapper.CoinDialogs;
import app.base.ui.BaseActivity;
import app.billing.BillingManager;
import app.billing.PaymentCallback;
import app.image.LayoutUtils;
import app.model.Product;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopUpCoinsActivity extends BaseActivity implements PaymentCallback {


  /**
   * Set when a pack row is tapped and through setLoading by the billing side; while true, taps on
   * other rows are ignored and back or up shows the exit warning instead of leaving.
   */
  public boolean purchasePending = false;
  public static final int DEFAULT_CODE = 0;
  /**
   * Null until onSkuDetailsLoaded runs, so getProducts returns null before the SKU query answers.
   */
  public List<Product> prices;
  /**
   * Stays null when there are no extras or the PROFILE_ID extra is 0.
   */
  public Long profileId = null;
  public String profileName = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    try {
      setContentView(R.layout.activity_top_up_coins);

      MainActivity mainActivity = SessionManager.getInstance().activity;

      //*** setup toolbar ***//
      Toolbar toolbar = (Toolbar) findViewById(R.id.topUpCoinsPageToolbar);
      toolbar.setTitle(StringUtils.getString(R.string.account_coins_buy));   // <- setup title
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
      }

      if (getIntent().getExtras() != null) {
        // getLong returns a primitive that is 0 when the key is absent, so the boxed value is
        // never null here and the zero check is what turns a missing id into null.
        profileId = getIntent().getExtras().getLong("PROFILE_ID");
        if (profileId != null && profileId == 0) {
          profileId = null;
        }
        profileName = getIntent().getExtras().getString("NAME");
      }
      this.purchasePending = false;
      // Called even without extras, then with two nulls.
      BillingManager.instance.saveOtherProfileInfo(profileId, profileName);
      // The progress bar stays up until onSkuDetailsLoaded hides it; the catch below hides it if
      // setup throws.
      showProgressBar();
    } catch (Throwable e) {
      hideProgressBar();
      showToast(e.getMessage());
      CrashReporter.instance.report(e, true);
    }
  }


  @Override
  public void onResume() {

    try {
      super.onResume();

      // The delayed query runs once on this thread's Handler, whether or not the connection is
      // ready by then.
      if (BillingManager.instance.connectIfNeeded()) {
        requestCoinSkus();
      } else {

        Handler handler = new Handler();
        handler.postDelayed(
              new Runnable() {
                @Override public void run() {
                  requestCoinSkus();
                }
              }, 1000);
      }
    } catch (Exception ex){
      CrashReporter.instance.report(ex, true);
    }
  }

  public final void requestCoinSkus() {

    // Each id ends in its coin count after the coin prefix; showPrices strips that prefix to
    // compute the undiscounted price, so new ids must keep this form.
    ArrayList<String> coinProductIds = new ArrayList<>();
    coinProductIds.add("coin500");
    coinProductIds.add("coin2000");
    coinProductIds.add("coin5000");
    coinProductIds.add("coin10000");
    coinProductIds.add("coin15000");
    coinProductIds.add("coin20000");
    coinProductIds.add("coin50000");
    BillingManager.instance.querySkuDetails(coinProductIds);
  }

  @Override
  public void setLoading(boolean isLoading) {
    // Lets the billing side set or clear the pending flag; passing false re-enables taps on the
    // pack rows.
    this.purchasePending = isLoading;
  }

  @Override
  public List<Product> getProducts() {
    return prices;
  }

  @Override
  public void onBackPressed() {

    if (this.purchasePending == true) {
      BillingManager.instance.showExitWarning(TopUpCoinsActivity.this);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      if (this.purchasePending == true) {
        BillingManager.instance.showExitWarning(TopUpCoinsActivity.this);
      } else {
        finish();
      }
    }

    // The super call runs even after finish or the warning, for the home item too.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
    try {
      hideProgressBar();
      // A fresh list on each call, so a repeated answer replaces the products instead of adding to
      // them.
      prices = new ArrayList<>();

      for (SkuDetails skuDetails : skuDetailsList) {
        String productId = skuDetails.getSku();
        String amount = skuDetails.getPrice();
        String title = skuDetails.getTitle();

        // Drops everything from the first parenthesis on, so "500 Coins (Eris)" becomes "500 Coins
        // " and the trailing space is trimmed later when sorting.
        if (title != null && title.indexOf("(") != -1) {
          title = title.substring(0, title.indexOf("("));
        }
        String description = skuDetails.getDescription();
        // Puts the formatted price into the description wherever the !price! placeholder appears;
        // the fallback keeps only the price text.
        if (description != null && description.indexOf("!price!") != -1) {
          try {
            description = description.replace("!price!", amount);
          } catch (Exception ex) {
            description = String.valueOf(amount);
          }
        }

        Product product = new Product();
        product.productId = productId;
        // The fields are filled crosswise: title holds the marker C that showPrices filters on,
        // description holds the formatted price, price holds the shortened SKU title that is
        // sorted on and shown as the amount, and currency holds the description text.
        product.title = "C";
        product.description = amount;
        product.price = title;
        product.currency = description;
        product.details = skuDetails;

        prices.add(product);
      }

      showPrices(prices);
    } catch (Exception e) {
      CrashReporter.instance.report(e, true);
    }
  }

  public final void showPrices(List<Product> products) {

    try {
      if (products != null && products.size() > 0) {
        LinearLayout coinBockLayout = (LinearLayout) findViewById(R.id.coin_prices_layout);
        coinBockLayout.removeAllViews();
        // Sorts ascending by the numeric value of the trimmed title; when either side is not
        // numeric or parsing throws, the pair counts as equal.
        Collections.sort(products, new Comparator<Product>() {
          @Override
          public int compare(Product o1, Product o2) {
            try {
              String message1 = o1.price.trim();
              String message2 = o2.price.trim();
              if (StringUtils.isNumeric(message1) && StringUtils.isNumeric(message2)) {
                return Integer.valueOf(message1).compareTo(Integer.valueOf(message2));
              }
            } catch (Exception ex) {
            }
            return 0;
          }
        });

        // The first product after sorting becomes the reference whose unit price the other packs
        // are compared against.
        Product standardProduct = null;
        // Two fixed decimals, e.g. 3.96 or 19.80.
        DecimalFormat df = new DecimalFormat("0.00");

        for (final Product product : products) {
          // Only products built by onSkuDetailsLoaded carry the C marker; any others get no row.
          if ("C".equals(product.title)) {

            LinearLayout.LayoutParams parameter1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            parameter1.weight = 1;

            LinearLayout coinLayout = new LinearLayout(this);
            coinLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams coinLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

            // 10 dp outer margin and 8 dp inner padding, converted to pixels for this screen's
            // density.
            int dpMargin = LayoutUtils.dpToPx(getApplicationContext(), 10);
            int dpPadding = LayoutUtils.dpToPx(getApplicationContext(), 8);
            coinLayoutParameter.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            coinLayout.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

            coinLayout.setLayoutParams(coinLayoutParameter);
            // From API 21 the themed getDrawable is used; older devices get a separate drawable
            // through the older Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              coinLayout.setBackground(getDrawable(R.drawable.background_price_page));
            } else {
              coinLayout.setBackground(getResources().getDrawable(R.drawable.background_price_page_apibefore21));
            }
            coinLayout.setGravity(Gravity.CENTER);

            ImageView imgCoin = new ImageView(this);
            imgCoin.setImageResource(R.drawable.icon_coins_yellow);
            imgCoin.setLayoutParams(parameter1);


            ImageView iconView = new ImageView(this);
            iconView.setImageResource(R.drawable.icon_coins_yellow);
            coinLayout.addView(iconView);


            TextView txtPrice = new TextView(this);
            // The dimension is read in pixels, converted back to dp, and setTextSize reads that
            // number as sp.
            txtPrice.setTextSize(LayoutUtils.pxToDp(getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.dynamic_title)));
            txtPrice.setTextColor(getResources().getColor(R.color.white));
            txtPrice.setTypeface(Typeface.DEFAULT_BOLD);
            txtPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            txtPrice.setText(product.price);
            txtPrice.setLayoutParams(parameter1);
            coinLayout.addView(txtPrice);

            LinearLayout payLayout = new LinearLayout(this);
            payLayout.setOrientation(LinearLayout.VERTICAL);
            payLayout.setLayoutParams(parameter1);

            // The reference row gets no struck-through price.
            if (standardProduct == null) {
              standardProduct = product;
            } else {
              try {
                String aProductId = product.productId.replace("coin", "");
                String standardProductId = standardProduct.productId.replace("coin", "");
                if (StringUtils.isNumeric(aProductId) && StringUtils.isNumeric(standardProductId)) {
                  double price = new Double(StringUtils.normalizeNumber(standardProduct.description));
                  // Integer division of the coin counts: with coin500 as reference, coin2000 gives
                  // 4, and if normalizeNumber yields 0.99 the old price is 0.99 * 4 = 3.96; counts
                  // that are not a multiple are truncated.
                  int div = Integer.parseInt(aProductId) / Integer.parseInt(standardProductId);
                  price = price * div;
                  product.period = df.format(price);
                }
              } catch (Exception ex) {
                CrashReporter.instance.report(ex, true);
              }
            }

            // Only rows whose period was set above get the struck-through label.
            if (product.period != null) {
              try {
                TextView oldPriceLabel = new TextView(this);
                oldPriceLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                // Shows the currency code and computed price with padding spaces, for example "
                // USD 3.96 ".
                oldPriceLabel.setText(" " + product.details.getPriceCurrencyCode() + " " + product.period + " ");
                oldPriceLabel.setTextColor(getResources().getColor(R.color.oldLaceColor));
                oldPriceLabel.setPaintFlags(oldPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                oldPriceLabel.setLayoutParams(parameter1);
                payLayout.addView(oldPriceLabel);
              } catch (Exception ex) {
                CrashReporter.instance.report(ex, true);
              }
            }

            TextView descriptionLabel = new TextView(this);
            descriptionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            descriptionLabel.setText(product.description);
            descriptionLabel.setTextColor(getResources().getColor(R.color.oldLaceColor));
            descriptionLabel.setLayoutParams(parameter1);

            payLayout.addView(descriptionLabel);

            coinLayout.addView(payLayout);
            coinBockLayout.addView(coinLayout);

            coinLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  // Sets the flag before launching so a quick second tap cannot start another
                  // flow; the flag is cleared only through setLoading.
                  if (purchasePending == false) {
                    purchasePending = true;
                    BillingManager.instance.launchPurchaseFlow(product.details);
                  }
                } catch (Exception ex) {
                  CrashReporter.instance.report(ex, true);
                }
              }
            });
          }
        }
      }

      // These listeners are attached even when no products are shown.
      findViewById(R.id.payment_terms_conditions).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BillingManager.instance.fetchTermsConditions("C");
        }
      });

      findViewById(R.id.coin_earning_layout).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The screen closes before the earning dialog is shown.
          finish();
          CoinDialogs.instance.showCoinEarningDialog();
        }
      });
    } catch (Throwable ex) {
      CrashReporter.instance.report(ex, true);
    }
  }
}
