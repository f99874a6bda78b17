/*
 * Keeps a row of page indicator dots in step with a ViewPager, showing the selected drawable on
 * the current page's dot and the unselected drawable on every other dot.
 */
package app.broadcast.ui;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;

public class DotPageChangeListener implements ViewPager.OnPageChangeListener {
    public final FaceMaskPanel dots;

    public DotPageChangeListener(final FaceMaskPanel dots) {
        this.dots = dots;
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // All pageCount dots are reset first, then only the selected one is marked. Position must
        // be below the length of the dots array.
        for (int i = 0; i < dots.pageCount; i++) {
            dots.dots[i].setImageDrawable(dots.activity
                    .getResources().getDrawable(
                            R.drawable.noneselecteditem_dot));
        }
        dots.dots[position].setImageDrawable(dots.activity
                .getResources().getDrawable(R.drawable.selecteditem_dot));
    }
}
