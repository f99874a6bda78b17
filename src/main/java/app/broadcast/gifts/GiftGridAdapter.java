/*
 * Builds each cell of the received-gifts grid. A cell is inflated once and its subviews are stored
 * in a ViewHolder set as the view's tag, so recycled cells skip the lookups. Every call then
 * rebinds all text, images, listeners and button visibility from the Account at that position.
 * Account fields carry gift data here: createdAt is the date, displayName the message, email the
 * gift image file name, user the person shown, and a null updatedAt shows the accept and reject
 * buttons. If binding throws, the error is reported and the possibly half-filled view is still
 * returned.
 */
package app.broadcast.gifts;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.account.ui.GiftDialog;
import app.api.mapper.AdAwareBaseAdapter;
import app.model.Account;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import pl.droidsonroids.gif.GifImageView;

public class GiftGridAdapter extends AdAwareBaseAdapter {

    /**
     * Keeps a cell's subviews so that a recycled cell does not search its layout again.
     */
    public static class ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView locationView;
        public GifImageView giftView;
        public TextView dateView;
        public TextView sendView;
        public TextView messageView;
        public TextView acceptView;
        public TextView rejectView;
    }

    /**
     * Receives the accept and reject actions from every cell.
     */
    public GiftFragment fragment;

    /**
     * The users argument is ignored and null is passed to the base class; rows come later from
     * GiftFragment.
     */
    public GiftGridAdapter(GiftFragment fragment, MainActivity context, Object[] users) {
        super(context, null);

        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        try
        {
            final Account account = (Account)getItem(position);

            if (itemView == null) {

                itemView = inflater.inflate(R.layout.gift_grid_item, null);
                holder = new ViewHolder();

                holder.avatarView = (ImageView) itemView.findViewById(R.id.gift_person_img);
                holder.giftView = (GifImageView) itemView.findViewById(R.id.gift_img);

                holder.nameView = (TextView) itemView.findViewById(R.id.gift_person_name);
                holder.locationView = (TextView)itemView.findViewById(R.id.gift_person_location);
                holder.dateView = (TextView)itemView.findViewById(R.id.gift_date);
                holder.sendView = (TextView)itemView.findViewById(R.id.gift_send);
                holder.messageView = (TextView)itemView.findViewById(R.id.gift_msg);
                holder.acceptView = (TextView)itemView.findViewById(R.id.gift_action_accept);
                holder.rejectView = (TextView)itemView.findViewById(R.id.gift_action_reject);

                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            // Resetting the background clears any colour left on a recycled cell.
            itemView.setBackgroundColor(Color.TRANSPARENT);

            holder.dateView.setText(DateUtils.formatDateTime(account.createdAt));
            holder.nameView.setText(StringUtils.formatName(account.user.token,account.user.age,account.user.isSelf()));
            StringUtils.setTextOrHide(holder.messageView, account.displayName, true);

            // Cleared first so that a recycled cell does not keep the previous row's location when
            // both city and country are blank.
            holder.locationView.setText("");
            if(!StringUtils.isBlank(account.user.city))
                holder.locationView.setText(account.user.city);

            // With both city and country set, the text becomes "city, country". With only a country, it is
            // the country alone.
            if(!StringUtils.isBlank(account.user.country))
                holder.locationView.setText(!StringUtils.isBlank(account.user.city)?
                        (holder.locationView.getText() + ", " + account.user.country):
                        account.user.country);

            // Any name containing ".gif" goes to the animated loader; every other name, including
            // a null one, goes to the bitmap loader.
            String fullName = AppUtils.getServerBaseUrl() + "/img/gifts/" + account.email;

            if (account.email != null && account.email.contains(".gif")) {
                MainActivity.appManager.requestHelper.loadGif(fullName, holder.giftView);
            } else {
                // still images are loaded as a bitmap
                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(fullName, holder.giftView, "loadAsBitmap");
            }

            // The avatar is requested small and circular, both in the server query and in the load
            // style.
            MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(account.user,
                    "smallImage=true&circle=true",
                    holder.avatarView,
                    "circle");

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own avatar does nothing.
                    if(!AppUtils.isCurrentUser(account.user.userId)) {
                        final Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("PROFILE_ID", account.user.userId);

                        SessionManager.getInstance().cache.put("PERSON", account.user); // also place in cache

                        activity.startActivity(intent);
                    }
                }
            });

            holder.sendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a new GiftDialog for the person in this row.
                    GiftDialog giftDialog = new GiftDialog(activity, account.user.userId);
                    giftDialog.showGiftDialog();
                }
            });

            // Listeners are set again on every bind, so a recycled cell's buttons always act on
            // the current row's account.
            if(account.updatedAt == null) {
                holder.acceptView.setVisibility(View.VISIBLE);
                holder.rejectView.setVisibility(View.VISIBLE);

                holder.acceptView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // The literal "AC" is passed unchanged into the update request's
                            // action parameter.
                            fragment.respondToGift(account, "AC");
                        }
                        catch (Throwable t)
                        {
                            CrashReporter.instance.report(t, true);
                        }
                    }
                });

                holder.rejectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // The literal "RJ" is passed unchanged into the update request's
                            // action parameter.
                            fragment.respondToGift(account, "RJ");
                        }
                        catch (Throwable t)
                        {
                            CrashReporter.instance.report(t, true);
                        }
                    }
                });
            } else {
                // With updatedAt set, both buttons are hidden; any listeners left from an earlier
                // row cannot be tapped while the buttons are gone.
                holder.acceptView.setVisibility(View.GONE);
                holder.rejectView.setVisibility(View.GONE);
            }

            cacheView(account, itemView);
        }
        catch(Throwable e){ CrashReporter.instance.report(e, true); }

        return itemView;
    }
}
