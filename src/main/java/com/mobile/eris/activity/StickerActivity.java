/*
 * Lists sticker groups, one row each with an image, a name, and either a get button or an ok icon,
 * depending on whether the group is recorded as owned. onCreate sets up the toolbar and installs a
 * callback on the shared StickerStore instance, then executes task 80 with the store as listener.
 * Rows are built in the callback's onLoaded from the items it receives. Ownership is read from the
 * STICKER_GROUP_CODES string in the main activity's shared preferences. For a group that is not
 * owned, a StickerSwitchListener gets the row's icon container and its ok icon. If building a row
 * throws, the error is reported and rows added before it stay.
 */
package com.mobile.eris.activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.base.ui.StickerSwitchListener;
import app.chat.photo.StickerStore;
import app.image.LayoutUtils;
import app.model.GiftItem;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class StickerActivity extends BaseActivity {

    /**
     * Taken from SessionManager; the callback uses it to reach the image loader and the
     * preferences.
     */
    public MainActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_sticker);

            mainActivity = SessionManager.getInstance().activity;

            Toolbar toolbar = (Toolbar) findViewById(R.id.stickerPageToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.sticker_list_title));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            StickerStore stickerStore = StickerStore.instance;
            // Assigning replaces any callback the shared store already held, so earlier screens no
            // longer receive its results through this field.
            stickerStore.callback = new StickerStore.Callback() {
                @Override
                public void onLoaded(GiftItem[] giftItems) {
                    // Alias of the activity for use inside the anonymous callback, where this
                    // means the callback.
                    final StickerActivity self = StickerActivity.this;
                    // A null array adds nothing and leaves the list empty.
                    if (giftItems != null) {
                        try {
                            LinearLayout linearLayout = self.findViewById(R.id.sticker_group_list);

                            // Each item adds one row and one divider after whatever the list
                            // already holds; nothing clears the list first.
                            for (GiftItem giftItem : giftItems) {
                                LinearLayout layoutItem = new LinearLayout(self);
                                LinearLayout.LayoutParams lpHorizItem = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Sizes are given in dp and turned into pixels for the current
                                // screen; each row sits 5 dp below the previous divider.
                                lpHorizItem.setMargins(0, LayoutUtils.dpToPx(self, 5), 0, 0);
                                layoutItem.setLayoutParams(lpHorizItem);
                                layoutItem.setOrientation(LinearLayout.HORIZONTAL);

                                // Sticker images are 50 dp squares, centred vertically in the row.
                                int giftSizeInPx = LayoutUtils.dpToPx(self, 50);
                                LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                                        giftSizeInPx,
                                        giftSizeInPx);
                                mediaParams.gravity = Gravity.CENTER_VERTICAL;

                                LinearLayout.LayoutParams levelTextLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                levelTextLayoutParams.setMargins(LayoutUtils.dpToPx(self, 10), 0, 0, 0);
                                levelTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;

                                // One params object is shared by the get button and the ok icon:
                                // 40 dp high and aligned to the right edge of their
                                // RelativeLayout.
                                RelativeLayout.LayoutParams hintIconLayoutParams = new RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LayoutUtils.dpToPx(self, 40));
                                hintIconLayoutParams.setMargins(LayoutUtils.dpToPx(self, 10), 0, 0, 0);
                                hintIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                                ImageView giftImage = new ImageView(self);
                                giftImage.setLayoutParams(mediaParams);
                                giftImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                // No separator is added between "/img" and the image path, so
                                // giftItem.image must begin with its own slash; for example
                                // "/s/1.png" gives the base URL followed by "/img/s/1.png".
                                String giftImagePath = AppUtils.getServerBaseUrl() + "/img" + giftItem.image;
                                self.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(
                                        giftImagePath,
                                        giftImage,
                                        new String[]{""});

                                TextView giftText = new TextView(self);
                                giftText.setLayoutParams(levelTextLayoutParams);
                                giftText.setText(giftItem.name);
                                // The dimension in pixels is turned back into dp and passed to
                                // setTextSize, which reads a bare number as sp. The two sizes
                                // match when the system font scale is 1.
                                giftText.setTextSize(LayoutUtils.pxToDp(self.getApplicationContext(), self.getResources().getDimensionPixelSize(R.dimen.dynamic_title)));
                                giftText.setTypeface(null, Typeface.BOLD);

                                RelativeLayout hintIconLayout = new RelativeLayout(self);
                                LinearLayout.LayoutParams hintIconLayoutParams2 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                hintIconLayoutParams2.gravity = Gravity.CENTER;
                                hintIconLayout.setLayoutParams(hintIconLayoutParams2);

                                boolean haveThisPack = false;
                                SharedPreferences sharedPreferences = self.mainActivity.appManager.preferences.prefs;
                                // Owned groups are stored as codes each followed by a comma. A
                                // code counts as owned only when it appears whole, at the start
                                // or after a comma and with its trailing comma, for example "12,".
                                String groupCodes = (sharedPreferences != null) ? sharedPreferences.getString("STICKER_GROUP_CODES", null) : null;
                                // For example, stored "3,12," becomes ",3,12,". Code 2 looks for
                                // ",2," and is not owned, while code 12 finds ",12,". Missing
                                // preferences or a missing key leave the group not owned.
                                if (groupCodes != null && ("," + groupCodes).contains("," + giftItem.code + ",")) {
                                    haveThisPack = true;
                                }

                                // Created for every row but attached only when the group is owned;
                                // otherwise it goes unattached to the button's listener, together
                                // with the container.
                                ImageView haveViewButton = new ImageView(self);
                                haveViewButton.setLayoutParams(hintIconLayoutParams);
                                haveViewButton.setImageResource(R.drawable.icon_ok);
                                if (!haveThisPack) {
                                    Button haveButton = new Button(self);
                                    haveButton.setLayoutParams(hintIconLayoutParams);
                                    hintIconLayout.addView(haveButton);
                                    haveButton.setText(StringUtils.getString(R.string.sticker_get));
                                    haveButton.setBackgroundColor(self.getResources().getColor(R.color.material_colorPrimary));
                                    haveButton.setTextColor(self.getResources().getColor(R.color.white));
                                    haveButton.setOnClickListener(
                                            new StickerSwitchListener(self, giftItem, hintIconLayout, haveViewButton));
                                } else {
                                    hintIconLayout.addView(haveViewButton);
                                }

                                layoutItem.addView(giftImage);
                                layoutItem.addView(giftText);
                                layoutItem.addView(hintIconLayout);

                                linearLayout.addView(layoutItem);

                                // divider
                                FrameLayout dividerLayout = new FrameLayout(self);
                                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LayoutUtils.dpToPx(self, 2));
                                dividerParams.setMargins(0, LayoutUtils.dpToPx(self, 10), 0, 0);
                                dividerLayout.setLayoutParams(dividerParams);
                                dividerLayout.addView(self.getLayoutInflater().inflate(R.layout.item_divider, null));
                                linearLayout.addView(dividerLayout);
                            }
                        } catch (Throwable ex) {
                            CrashReporter.instance.report(ex, true);
                        }
                    }
                }
            };
            // request the sticker groups; the result arrives in the callback above
            stickerStore.activity.appManager.requestHelper.executeTask(stickerStore, 80, true);
        } catch (Throwable e1) {
            CrashReporter.instance.report(e1, true);
        }
    }

    /**
     * The home arrow finishes the screen. With no break, the switch simply ends there, so every
     * item, home included, also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
