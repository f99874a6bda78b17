/*
 * Spinner adapter that builds rows from a label array and an optional parallel icon array; the row
 * count is the label count.
 */
package app.anim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;

public class SpinnerAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public String[] labels;
    public int[] icons;

    public SpinnerAdapter(Context context, int[] icons, String[] labels) {
        this.icons = icons;
        this.labels = labels;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        // With icons set, icons[position] must exist for every label or the lookup throws; a null
        // icons array picks the text-only layout.
        if(this.icons != null) {
            // A new row is inflated on every call, and convertView is never reused.
            rowView = this.inflater.inflate(R.layout.custom_spinner_with_icon, null);
            final ImageView imageView = ((ImageView)rowView.findViewById(R.id.imageView));
            imageView.setImageResource(this.icons[position]);
        }else {
            rowView = this.inflater.inflate(R.layout.custom_spinner_without_icon, null);
        }

        final TextView textView = ((TextView)rowView.findViewById(R.id.textView));
        textView.setText(this.labels[position]);
        return rowView;
    }

    @Override
    public int getCount() {
        return this.labels.length;
    }

    /**
     * No item objects or ids are exposed, so callers work by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
