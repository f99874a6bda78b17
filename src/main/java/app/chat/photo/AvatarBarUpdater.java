package app.chat.photo;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;

import app.image.LayoutUtils;
import app.model.ChatItem;
import app.support.CrashReporter;

/**
 * Rebuilds the participant avatar bar of the chat panel.
 */
public class AvatarBarUpdater implements Runnable {

    public final ChatPanel panel;

    public AvatarBarUpdater(ChatPanel panel) {
        this.panel = panel;
    }

    /**
     * Touches views, so it has to run on the UI thread.
     */
    @Override
    public void run() {
        try {
            if (panel.avatarBar == null) {
                panel.avatarBar = new LinearLayout(panel.activity);
                // -2 is WRAP_CONTENT for both sides.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                panel.avatarBar.setLayoutParams(params);
                panel.avatarBar.setOrientation(LinearLayout.HORIZONTAL);
            }
            panel.avatarBar.removeAllViews();
            if (!CollectionUtils.isEmpty(panel.participants)) {
                int count = 0;
                for (ChatItem item : panel.participants) {
                    panel.avatarBar.addView(panel.createAvatarView(item));
                    // The check runs after each add, so at most four avatars are added.
                    if (count >= 3) break;
                    count++;
                }
                if (panel.participants.size() > 4) {
                    TextView textView = new TextView(panel.activity);
                    // Counts participants beyond four: with 7 participants the label reads "+3".
                    textView.setText("+" + (panel.participants.size() - 4));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    int height = LayoutUtils.dpToPx(panel.activity, 35);
                    int width = height;
                    int gap = LayoutUtils.dpToPx(panel.activity, 6);

                    LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(-2, -2);
                    l1.setMargins(gap, 0, 0, 0);
                    l1.gravity = Gravity.CENTER_VERTICAL;
                    textView.setLayoutParams(l1);

                    ImageView img = new ImageView(panel.activity);
                    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(width, height);
                    l2.setMargins(gap / 2, 0, 0, 0);
                    l2.gravity = Gravity.CENTER_VERTICAL;
                    img.setLayoutParams(l2);
                    img.setImageResource(R.drawable.chat_ctl_readers);

                    panel.avatarBar.addView(textView);
                    panel.avatarBar.addView(img);
                    img.setOnClickListener(new ReadersClickListener(panel));
                }
            }
        } catch (Exception ex) {
            // Save crash report.
            CrashReporter.getInstance().report(ex, true);
        }
        // Outside the try, so the placeholder is updated even when building the bar failed.
        ChatListAdapter chatListAdapter = (ChatListAdapter) panel.adapter;
        // The placeholder is kept only while there are participants.
        chatListAdapter.needsPlaceholder = !CollectionUtils.isEmpty(panel.participants);
        chatListAdapter.refreshPlaceholder();
        panel.adapter.notifyDataSetChanged();
    }
}
