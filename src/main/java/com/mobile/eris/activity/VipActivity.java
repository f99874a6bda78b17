/*
 * Shows the VIP membership screen: a swipeable pager with a dot indicator, and an activate button
 * that asks BillingManager for the details of five product ids. When onSkuDetailsLoaded receives
 * the results, each SkuDetails becomes a Product with its price placeholders filled in. The list
 * is sorted by price and shown as tappable cards in a dialog, and each card hands its Product to a
 * VipPurchaseListener. The payRequired flag, set through setLoading, decides whether back and the
 * home arrow leave at once or go through BillingManager's exit warning.
 */
package com.mobile.eris.activity;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.erra.dating.app.R;
import com.mobile.eris.custom.CustomViewPager;

import app.base.ui.BaseActivity;
import app.base.ui.VipPurchaseListener;
import app.base.ui.VipTrackListener;
import app.billing.BillingManager;
import app.billing.PaymentCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.model.Product;
import app.account.ui.VipPagerAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VipActivity extends BaseActivity implements PaymentCallback
{
   /**
    * Changed only through setLoading; while true, both the back key and the toolbar home arrow
    * show BillingManager's exit warning instead of leaving.
    */
   public boolean     payRequired = false;
   /**
    * Profile id from the PROFILE_ID extra, with 0 stored as null; onCreate forwards it with
    * profileName to BillingManager.saveOtherProfileInfo.
    */
   public Long       profileId   = null;
   public String     profileName = null;

   /**
    * Price dialog built in onSkuDetailsLoaded; finish and onDestroy dismiss it if it is still
    * showing.
    */
   public AlertDialog alertDialog;
   public CustomViewPager viewPager;
   public LinearLayout indicatorLayout;
   public int dotCount;
   /**
    * One dot per pager page, built in setupViews; onPageSelected highlights the dot at the
    * selected position.
    */
   public ImageView[] dots;
   public VipPagerAdapter adapter;

   /**
    * Products from the last SKU query, sorted by ascending price; null until onSkuDetailsLoaded
    * runs, and returned as is by getProducts.
    */
   public List<Product>      skus;

   @Override
   public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {

      // Replaced on every call, so a repeated query rebuilds the list and shows a new dialog.
      skus = new ArrayList<Product>();
      hideProgressBar();
      for(SkuDetails skuDetails : skuDetailsList)
      {
         String sku = skuDetails.getSku();
         String price = skuDetails.getPrice();

         String title = skuDetails.getTitle();
         // Cuts the title at the first '(', so a title like "Gold (App)" becomes "Gold ".
         if(title != null && title.indexOf("(") != -1)
            title = title.substring(0,title.indexOf("("));

         String description = skuDetails.getDescription();
         // Fills the !price! placeholder with the store's price text; if the replace throws, the
         // whole description becomes just the price.
         if(description != null && description.indexOf("!price!") != -1)
         {
            try
            {
               description = description.replace("!price!",price);
            }
            catch(Exception e)
            {
               description = String.valueOf(price);
            }
         }
         // The per-month figure is only computed for the ids "2" and "3" among those queried,
         // which are divided by 3 and 6 months.
         if(description != null && description.indexOf("!pricepermonth!") != -1  && "2,3".contains(sku))
         {
            try
            {
               // sku "2" covers three months, sku "3" six months
               int month = 1;
               if("2".equals(sku))   month = 3;
               if("3".equals(sku))   month = 6;

               // If normalizeNumber yields 12.00 for sku "2", unitPrice is 12.00 / 3 = 4.0.
               Double tmp = new Double(StringUtils.normalizeNumber(price));
               Double unitPrice = tmp / (double)month;

               StringBuilder sb = new StringBuilder();
               StringBuffer currency = new StringBuffer();
               String str = price;
               // keep only the currency symbols of the price text
               if(!StringUtils.isEmpty(str))
               {
                  // Keeps every character that is not a digit, '.' or ',', so "$12.00" leaves "$",
                  // which then precedes the per-month number.
                  for(int i = 0; i < str.length(); i++)
                     if("0123456789.,".indexOf(str.charAt(i)) == -1)
                        currency.append(str.charAt(i));
                  str = currency.toString();
               }

               // Rounds half up to two places, then doubleValue drops trailing zeros, so 4.00 is
               // written as "4.0" and the text becomes "$4.0".
               sb.append(str).append(String.valueOf((new BigDecimal(unitPrice.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
               description = description.replace("!pricepermonth!",sb.toString());
            }
            catch(Exception e)
            {
               description = String.valueOf(price);
            }
         }


         // Fields are filled crosswise: description carries the price text used for sorting, price
         // carries the trimmed title shown bold on the card, and currency carries the filled
         // description shown beneath it. Title "V" marks the entries the dialog renders.
         Product o = new Product();
         o.productId = sku;
         o.title = "V";
         o.description = price;                   //1,7ï¿½
         o.price = title;                         //1
         o.currency = description;                //Week
         o.details = skuDetails;

         skus.add(o);
      }

      // Ascending by the numeric value of each price text; if either value fails to parse, the
      // pair compares equal and the stable sort keeps their order.
      Collections.sort(skus, new Comparator()
      {
         @Override
         public int compare(Object o1, Object o2) {

            Product p1 = (Product) o1;
            Product p2 = (Product) o2;
            int res = 0;

            try
            {
               res = new BigDecimal(StringUtils.normalizeNumber(p1.description)).compareTo(new BigDecimal(StringUtils.normalizeNumber(p2.description)));
            }
            catch(Exception e){}

            return res;
         }
      });

      if(skus != null)
      {
         try
         {
            // With no products nothing is shown, and the progress bar is already hidden.
            if(skus.size() > 0)
            {
               final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedDialogNoTitle);

               View content   = getViewFromLayout(R.layout.price_dialog, null);
               LinearLayout ll = (LinearLayout) content.findViewById(R.id.price_dialog_layout);

               // Removes whatever children the layout inflates with, so only the generated price
               // cards remain.
               ll.removeAllViews();

               for (Product p : skus)
               {
                  if("V".equals(p.title))
                  {
                     LinearLayout priceLayout = new LinearLayout(this);
                     Drawable d;

                     // The activity's getDrawable(int) exists from API 21; older devices use the
                     // Resources call and a separate drawable.
                     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        d = getDrawable(R.drawable.background_price_page);
                     else
                        d = getResources().getDrawable(R.drawable.background_price_page_apibefore21);

                     priceLayout.setBackground(d);
                     LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                             LinearLayout.LayoutParams.MATCH_PARENT,
                             LinearLayout.LayoutParams.WRAP_CONTENT);

                     int marginPadding = LayoutUtils.dpToPx(this, 15);
                     int padding = LayoutUtils.dpToPx(this, 10);
                     params.setMargins(marginPadding, marginPadding, marginPadding, marginPadding);
                     priceLayout.setMinimumHeight(LayoutUtils.dpToPx(this,50));
                     priceLayout.setPadding(padding,padding,padding,padding);
                     priceLayout.setLayoutParams(params);
                     priceLayout.setOrientation(LinearLayout.VERTICAL);

                     TextView title = new TextView(this);
                     // The dimension is read in pixels and converted to dp, because
                     // setTextSize(float) interprets its value in scaled units.
                     title.setTextSize(LayoutUtils.pxToDp(getApplicationContext(), (int)getResources().getDimensionPixelSize(R.dimen.dynamic_title)));
                     title.setTextColor(getResources().getColor(R.color.white));
                     title.setTypeface(Typeface.DEFAULT_BOLD);
                     title.setGravity(Gravity.CENTER);
                     title.setText(p.price);

                     TextView description = new TextView(this);
                     description.setTextSize(LayoutUtils.pxToDp(getApplicationContext(), (int)getResources().getDimensionPixelSize(R.dimen.dynamic_detail)));
                     description.setTextColor(getResources().getColor(R.color.white));
                     description.setGravity(Gravity.CENTER);
                     description.setText(p.currency);

                     priceLayout.addView(title);
                     priceLayout.addView(description);

                     ll.addView(priceLayout);
                     // Each card passes its own Product to VipPurchaseListener, which gets this
                     // activity as well.
                     priceLayout.setOnClickListener(new VipPurchaseListener(this, p));
                  }
               }

               content.findViewById(R.id.payment_terms_conditions).setOnClickListener(new VipTrackListener(this));
               builder.setView(content);

               // A dialog shown on a finishing activity has no window to attach to, so it is only
               // created while the activity is alive.
               if (!isFinishing())
               {
                  alertDialog = builder.create();
                  alertDialog.show();
               }
            }
         }
         catch (Throwable e)
         {
            // Any failure while building the dialog is reported instead of crashing the screen.
            CrashReporter.instance.report(e, true);
         }
      }
   }

   /**
    * Called from onCreate after setContentView, because it looks up views in activity_vip.
    */
   public void setupViews()
   {
      findViewById(R.id.activateVip).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The progress bar stays until onSkuDetailsLoaded hides it.
            showProgressBar();
            ArrayList<String> skuList = new ArrayList<> ();
            skuList.add("1");
            skuList.add("2");
            skuList.add("3");
            skuList.add("7");
            skuList.add("365");
            BillingManager.instance.querySkuDetails(skuList);
         }
      });

      viewPager = (CustomViewPager) findViewById(R.id.vip_view_pager);
      indicatorLayout = (LinearLayout) findViewById(R.id.viewPagerIndicator);

      // The seven-slot array is handed to VipPagerAdapter, whose getCount below sizes the dot row.
      adapter = new VipPagerAdapter(this, new Object[7]);
      viewPager.setAdapter(adapter);

      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageScrolled(int i, float v, int i1) {}

         // Resets every dot and then highlights the selected one; position must stay below
         // dotCount, which is fixed when the dots are built.
         @Override public void onPageSelected(int position) {
            for (int i = 0; i < dotCount; i++) {
               dots[i].setImageDrawable(getResources().getDrawable(R.drawable.noneselecteditem_dot));
            }
            dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
         }

         @Override public void onPageScrollStateChanged(int i) {}
      });

      dotCount = adapter.getCount();
      dots = new ImageView[dotCount];

      for (int i = 0; i < dotCount; i++)
      {
         dots[i] = new ImageView(this);
         dots[i].setImageDrawable(getResources().getDrawable(R.drawable.noneselecteditem_dot));
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

         // Margins are raw pixels, not dp.
         params.setMargins(4, 0, 4, 0);
         indicatorLayout.addView(dots[i], params);
      }

      // Assumes at least one page; with an empty adapter dots[0] would throw.
      dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
      viewPager.setCurrentItem(0);
   }

   @Override
   public void onBackPressed()
   {
      if(payRequired)
         BillingManager.instance.showExitWarning(this);
      else
         super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      try
      {
         setContentView(R.layout.activity_vip);

         MainActivity mainActivity = SessionManager.getInstance().activity;
         Toolbar toolbar = (Toolbar) findViewById(R.id.vipPageToolbar);
         toolbar.setTitle(StringUtils.getString(R.string.account_vip_membership));
         setSupportActionBar(toolbar);
         if(getSupportActionBar() != null)
         {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
         }

         if(getIntent().getExtras() != null)
         {
            // getLong returns 0 for a missing key, so an absent PROFILE_ID ends up as null.
            profileId = getIntent().getExtras().getLong("PROFILE_ID");
            if(profileId != null && profileId == 0L)
               profileId = null;
            profileName = getIntent().getExtras().getString("NAME");
         }
         payRequired = false;
         // Called on every create, even when both values are null.
         BillingManager.instance.saveOtherProfileInfo(profileId, profileName);

         boolean fromVipRequired = false;
         if(getIntent().getExtras() != null)
            fromVipRequired = getIntent().getExtras().getBoolean("fromVipRequired", false);

         setupViews();
      }
      catch(Throwable e)
      {
         CrashReporter.instance.report(e, true);
         // The same exception message is also shown to the user as a toast.
         showToast(e.getMessage());
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      if(id == android.R.id.home)
      {
         if(payRequired)
            BillingManager.instance.showExitWarning(this);
         else
            finish();
      }
      // The superclass result is returned whether or not home was handled.
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void setLoading(boolean loading) {
      // The billing side's loading state becomes payRequired, which gates leaving the screen.
      this.payRequired = loading;
   }

   @Override
   public List<Product> getProducts() {
      return skus;
   }

   @Override
   public void finish()
   {
      // Dismissing the dialog after finish keeps its window from outliving the activity.
      super.finish();
      if(alertDialog != null && alertDialog.isShowing())
         alertDialog.dismiss();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      if(alertDialog != null && alertDialog.isShowing())
         alertDialog.dismiss();
   }
}
