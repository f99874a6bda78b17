package app.chat.photo;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.image.LayoutUtils;
import app.model.Account;
import app.model.TimedRef;
import app.model.User;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for both grid kinds. Tab types 0, 1 and 2 bind message rows and any other type binds
 * people rows. bindAdRow gets each row first, after its holder is looked up.
 */
public class ConversationGridAdapter extends AdAwareBaseAdapter {

    public static class PeopleViewHolder{
        public TextView nameView;
        public TextView locationView;
        public ImageView statusView;
        public TextView dateView;
        public ImageView imageView;
    }

    public static class MessageViewHolder{
        public Account item;
        public TextView contentView;
        public TextView senderView;
        public TextView countView;
        public ImageView statusView;
        public TextView dateView;
        public ImageView imageView;
        public TextView circledCountView;

    }
    public ImageSpan unreadTick;
    public ImageSpan readTick;
    public int tabType;
    /**
     * The key is the holder itself, which is recycled with its view. Rebinding a holder therefore
     * overwrites its userId, so the map holds at most one entry per holder.
     */
    public Map<MessageViewHolder, Long> holderTimes = new HashMap<MessageViewHolder, Long>();

    /**
     * If building the icons fails, the error is reported and readTick and unreadTick stay null.
     */
    public ConversationGridAdapter(MainActivity activity, Object[] values, int type){
        super(activity, null);
        try {
            this.tabType = type;

            int scaledPadding = LayoutUtils.dpToPx(activity, 3);
            int scaledWidth = LayoutUtils.dpToPx(activity, 14);
            int iconTopPadding = LayoutUtils.dpToPx(activity, -13);
            Drawable readIcon = activity.getResources().getDrawable(R.drawable.icon_double_tick_read);
            Drawable unreadIcon = activity.getResources().getDrawable(R.drawable.icon_double_tick_unread);
            // Bounds run from -13dp to 3dp, so the tick is 14dp wide and 16dp tall. The negative
            // top lifts it above the bottom of the text line. Both icons share the bounds so rows
            // line up.
            readIcon.setBounds(0, iconTopPadding, scaledWidth, scaledPadding);
            unreadIcon.setBounds(0, iconTopPadding, scaledWidth, scaledPadding);
            readTick = new ImageSpan(readIcon);
            unreadTick = new ImageSpan(unreadIcon);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            if(this.tabType ==0 || this.tabType ==1 || this.tabType ==2){
                view = this.getMessageView(view, i);
            }else{
                view =  this.getPeopleView(view, i);
            }
        } catch (Throwable t){
            CrashReporter.instance.report(t, true);
        }
        return view;
    }


    public final void setTickIcon(TextView view, boolean read){
        try {
            // Two leading spaces are added. The first character carries the tick span and the
            // second keeps it apart from the text. The tick goes onto whatever text is already
            // shown, so it must be applied after the content is set.
            String msg = "  " + view.getText();
            SpannableStringBuilder spannable = new SpannableStringBuilder(msg);
            spannable.setSpan(read ? readTick : unreadTick, 0, 1, 0);
            view.setText(spannable);
        }catch(Exception e){
            CrashReporter.instance.report(e, true);
        }

    }

    public final View getPeopleView(View view, int i){
        PeopleViewHolder holder;
        // The holder is built only when a view is inflated and is stored as the view tag, so
        // recycled views skip the findViewById lookups.
        if(view ==null) {
            view = inflater.inflate(R.layout.people_grid_item, null);
            holder = new PeopleViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.people_row_person_name);
            holder.locationView = (TextView) view.findViewById(R.id.people_row_person_location);
            holder.statusView = (ImageView) view.findViewById(R.id.people_row_person_status);
            holder.dateView = (TextView) view.findViewById(R.id.people_row_person_date);
            holder.imageView = (ImageView) view.findViewById(R.id.people_row_person_image);
            view.setTag(holder);
        }else{
            holder = (PeopleViewHolder)view.getTag();
        }

        // When bindAdRow returns true, the row is left as it bound it and no person data is set.
        if (bindAdRow(R.string.left_menu_messages, R.id.people_grid_item, view, i)) return view;

        TimedRef timedRef = (TimedRef) getItem(i);
        User person = timedRef.target;
        // A maxAge of 1 selects the online icon; any other value selects offline.
        if(person.maxAge.equals(1))holder.statusView.setImageResource(R.drawable.icon_online);
        else holder.statusView.setImageResource(R.drawable.icon_offline);

        holder.nameView.setText(StringUtils.formatName(person.token, person.age, person.isSelf()));
        holder.locationView.setText(person.city);
        // Shows "city, country" when country is non-empty, otherwise city alone.
        if(!StringUtils.isEmpty(person.country)) holder.locationView.setText(holder.locationView.getText() +", "+ person.country);
        holder.dateView.setText(DateUtils.formatRelative(timedRef.timestamp));
        // Clears any background left on a recycled view.
        view.setBackgroundColor(0);

        activity.appManager.requestHelper.gifLoader.loadPersonImage(person, "smallImage=true&circle=true", holder.imageView, "circle");
        cacheView(timedRef, view);
        return view;
    }

    public final View getMessageView(View view, int i){
        MessageViewHolder holder;
        if(view==null) {
            view = inflater.inflate(R.layout.msg_grid_item, null);
            holder = new MessageViewHolder();
            holder.contentView = (TextView) view.findViewById(R.id.textViewMsgContent);
            holder.senderView = (TextView) view.findViewById(R.id.textViewMsgName);
            holder.countView = (TextView) view.findViewById(R.id.textViewMsgCount);
            holder.statusView = (ImageView) view.findViewById(R.id.imageViewMsgPerStatus);
            holder.dateView = (TextView) view.findViewById(R.id.textViewMsgDate);
            holder.imageView = (ImageView) view.findViewById(R.id.imageViewMsgPerson);
            holder.circledCountView = view.findViewById(R.id.circledViewMsgCount);
            view.setTag(holder);
        }else{
            holder = (MessageViewHolder)view.getTag();
        }

        if (bindAdRow(R.string.left_menu_messages, R.id.msg_grid_item, view, i)) return view;

        final Account message = holder.item = (Account) getItem(i);
        if (message != null) {
            User person = message.user;
            if(person!=null) {
                if (person.maxAge != null && person.maxAge == 1)
                    holder.statusView.setImageResource(R.drawable.icon_online);
                else holder.statusView.setImageResource(R.drawable.icon_offline);

                // Tab 2 never shows the balance badge. Elsewhere the badge is capped at 99, so a
                // balance of 150 shows "99".
                if ((message.getBalance() != null) && (message.getBalance() > 0) && (this.tabType != 2)) {
                    long count = message.getBalance();
                    if(count>99) count=99;
                    holder.circledCountView.setText(String.valueOf(count));
                    holder.circledCountView.setVisibility(View.VISIBLE);
                } else {
                    holder.circledCountView.setVisibility(View.GONE);
                    // In tab 2 the badge shows ChatPanel's unread count for profileId and stays
                    // hidden when that count is 0.
                    if (this.tabType == 2) {
                        int count = ChatPanel.getInstance().getUnreadCount(message.profileId);
                        if (count > 0) {
                            holder.circledCountView.setText(String.valueOf(count));
                            holder.circledCountView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                long count = message.getBalance();
                // A null credits value is written back to the model as 0. The count then shows
                // balance plus credits, so balance 3 and credits 2 show "5".
                if (message.credits == null) message.credits = 0L;

                holder.countView.setText(String.valueOf(count  + message.credits));
                holder.senderView.setText(StringUtils.formatName(person.token, person.age, person.isSelf()));
                holder.dateView.setText(DateUtils.formatRelative(message.createdAt));
                activity.getApplicationContext();
                String sPart = StringUtils.getMessagePreview(message);
                // Outside tab 2, status text replaces the preview. Gender "R" means deleted and
                // "D" means suspended; these are checked before the pronouns values "FV" and "FP".
                if (this.tabType != 2) {
                    if ("R".equals(person.gender))
                        sPart = StringUtils.getString(R.string.profile_deleted);
                    else if ("D".equals(person.gender))
                        sPart = StringUtils.getString(R.string.profile_suspended);
                    else if ("FV".equals(person.pronouns) || "FP".equals(person.pronouns)) {
                        sPart = StringUtils.getString(R.string.profile_photoVerification);
                    }
                }
                StringUtils.setText(holder.contentView, sPart, true);

                // Unread rows are tinted. In tab 2 the tick is placed here, after the content text
                // was set above, because setTickIcon prefixes the current text.
                if (message.getBalance() > 0) {
                    view.setBackgroundColor(activity.getResources().getColor(R.color.msg_unread));
                    if (tabType == 2) setTickIcon(holder.contentView, false);
                } else {
                    view.setBackgroundColor(0);
                    if (tabType == 2) setTickIcon(holder.contentView, true);
                }

                activity.appManager.requestHelper.gifLoader.loadPersonImage(person, "smallImage=true&circle=true", holder.imageView, "circle");
                cacheView(message, view);
                holderTimes.put(holder, message.userId);
            }

        }
        return view;
    }

    @Override
    public void addItems(Object[] newVals, boolean append){
        // The ad placeholder goes in before merging, so ad positions are part of the merged list.
        newVals = insertAdPlaceholder(newVals, append);
        mergeItems(newVals, append, true);
    }

}
