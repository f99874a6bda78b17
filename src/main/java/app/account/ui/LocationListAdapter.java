/*
 * Builds the rows of the location picker list. Each row is a new padded blue TextView whose
 * caption and tag come from the item, chosen by the item's runtime type. withoutFirst is a static
 * helper that drops an array's leading element.
 */
package app.account.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.mapper.AdAwareBaseAdapter;
import app.image.LayoutUtils;
import app.model.BaseModel;
import app.model.FilterOption;
import app.model.Identifier;
import app.model.PairRecord;
import app.support.CrashReporter;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LocationSelectorActivity;
import com.mobile.eris.activity.MainActivity;

public class LocationListAdapter extends AdAwareBaseAdapter {
    public LocationSelectorActivity locationActivity;

    public LocationListAdapter(MainActivity activity, Object[] items, LocationSelectorActivity locationActivity) {
        super(activity, items);
        this.locationActivity = locationActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new TextView is made on every call, and the supplied convertView is replaced
            // rather than reused.
            TextView tv = new TextView(locationActivity);
            // 7 dp is turned into pixels for the device density and used as equal padding on all
            // four sides.
            int pixelValue = LayoutUtils.dpToPx(tv.getContext(), 7);
            tv.setPadding(pixelValue, pixelValue, pixelValue, pixelValue);
            tv.setTextColor(locationActivity.getResources().getColor(R.color.colorBlue));
            Object item = getItem(position);
            BaseModel rec;
            String caption = null;

            // FilterOption shows its description, PairRecord its value and Identifier its
            // externalId. Any other type gets a null caption and a null tag.
            if (item instanceof FilterOption) {
                rec = (FilterOption) item;
                caption = ((FilterOption) rec).description;
            } else if (item instanceof PairRecord) {
                rec = (PairRecord) item;
                caption = ((PairRecord) rec).value;
            } else if (item instanceof Identifier) {
                rec = (Identifier) item;
                caption = ((Identifier) rec).externalId;
            } else {
                rec = null;
            }

            tv.setText(caption);
            // The model is stored as the view's tag, so the selected record can be read back from
            // the row view.
            tv.setTag(rec);
            convertView = tv;

        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        // If an exception occurs, the convertView that was passed in is returned unchanged, and it
        // may be null.
        return convertView;
    }

    /**
     * Example: [a, b, c] becomes a new array [b, c]. A null array, an empty array or a one-element
     * array is returned as the same array, unchanged.
     */
    public static Object[] withoutFirst(Object[] list) {
        Object[] newList = list;

        if (list != null && list.length > 1) {
            newList = new Object[list.length-1];
            for (int i = 1; i < list.length; i++) {
                newList[i-1] = list[i];
            }
        }
        return newList;
    }
}
