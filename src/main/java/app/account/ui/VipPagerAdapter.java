/*
 * Pager adapter for the VIP screen: page 0 is a summary layout and pages 1 to 6 each fill one
 * shared item layout with a feature caption, detail text and icon. The page count comes from the
 * length of items. Each page's view is itself the key object returned to the pager, which is what
 * isViewFromObject and destroyItem rely on.
 */
package app.account.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.erra.dating.app.R;
import com.mobile.eris.activity.VipActivity;

import app.support.CrashReporter;

public class VipPagerAdapter extends PagerAdapter {
    public Object[] items;
    public LayoutInflater inflater = null;

    public VipPagerAdapter(VipActivity activity, Object[] items) {
        this.items = items;
        this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null or empty array both give 0 pages, so a missing array does not throw.
        return (items == null || items.length == 0) ? 0 : items.length;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the inflated view itself, so an identity check pairs each page
        // with its view.
        return (v == obj);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            View view;
            // Position 0 is the summary page; every other position uses the item layout.
            if (position == 0) {
                view = inflater.inflate(R.layout.vip_pager_summary, container, false);
            }
            else
            {
                view = this.inflater.inflate(R.layout.vip_pager_item, container, false);
                ImageView imageView = view.findViewById(R.id.vip_pager_image);
                TextView textViewCaption = view.findViewById(R.id.vip_pager_caption);
                TextView textViewDetail = view.findViewById(R.id.vip_pager_detail);

                // A position above 6, possible when items has more than seven entries, inflates
                // the item layout but sets no text or image, leaving the layout's defaults.
                if (position == 1) {
                    textViewCaption.setText(R.string.account_vip_noads_caption);
                    textViewDetail.setText(R.string.account_vip_noads_detail);
                    imageView.setImageResource(R.drawable.icon_no_ads);
                } else if (position == 2) {
                    textViewCaption.setText(R.string.account_vip_topinbox_caption);
                    textViewDetail.setText(R.string.account_vip_topinbox_detail);
                    imageView.setImageResource(R.drawable.icon_top_message);
                } else if (position == 3) {
                    textViewCaption.setText(R.string.account_vip_ulcontacts_caption);
                    textViewDetail.setText(R.string.account_vip_ulcontacts_detail);
                    imageView.setImageResource(R.drawable.icon_contact_people);
                } else if (position == 4) {
                    textViewCaption.setText(R.string.account_vip_freevideomessages_caption);
                    textViewDetail.setText(R.string.account_vip_freevideomessages_detail);
                    imageView.setImageResource(R.drawable.icon_video_msg);
                } else if (position == 5) {
                    textViewCaption.setText(R.string.account_vip_search_caption);
                    textViewDetail.setText(R.string.account_vip_search_detail);
                    imageView.setImageResource(R.drawable.icon_broadcasting_public);
                } else if (position == 6) {
                    textViewCaption.setText(R.string.account_vip_filter_caption);
                    textViewDetail.setText(R.string.account_vip_filter_detail);
                    imageView.setImageResource(R.drawable.icon_msg_filter_stop);
                }
            }

            // Adding the View
            container.addView(view);

            // The view is added to the container here because destroyItem later removes this same
            // object.
            return view;
        } catch (Throwable e) {
            // On any failure the error is reported and null is returned for that position.
            CrashReporter.instance.report(e, true);
            return  null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
