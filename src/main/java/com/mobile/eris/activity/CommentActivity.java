/*
 * Shows either the comment thread or the voter list for one item, chosen by the actionType extra.
 * onCreate reads profileId, typeId, type and actionType from the intent and fills the toolbar
 * title, icon and count from CommentVoteHelper's shared counts. setupContent then inflates a grid
 * page into comment_content. For "LC", comments are listed through a CommentListTask and the send
 * box is enabled; it issues call code 69, whose URL onPreExecute builds and whose returned records
 * onPostExecute adds to the grid. Any other actionType shows a grid backed by a VotersFragment
 * instead.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.account.ui.CommentListTask;
import app.account.ui.CommentVoteHelper;
import app.account.ui.MessageItemClickListener;
import app.account.ui.MessageListAdapter;
import app.account.ui.VoterItemClickListener;
import app.account.ui.VotersFragment;
import app.account.ui.VotersGridAdapter;
import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.CounterRecord;
import app.model.ServerResult;
import app.model.TimedRecord;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import org.json.JSONException;

public class CommentActivity extends BaseActivity implements RequestListener {

    public MainActivity mainActivity = null;
    /**
     * Assigned only in the "LC" branch of setupContent; onPostExecute uses it for call 69, which
     * only that branch's send button issues.
     */
    public CommentListTask gridAdapter;
    public String type;
    /**
     * typeId and profileId are read with Bundle.getLong, which gives 0 when the extra is absent.
     */
    public Long typeId;
    /**
     * "LC" selects comments. For any other value, setupContent passes everything after the first
     * character to the voters list as its value, so "LL" gives "L" and "LD" gives "D".
     */
    public String actionType;
    public Long profileId;

    /**
     * Must run after onCreate has read the extras, because it copies profileId, typeId and type
     * into the list object. Both branches create the list, attach it to a grid and request page 0.
     * Only then is the page placed in the frame, replacing whatever the frame held.
     */
    public final void setupContent() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.comment_content);
        RelativeLayout commentTextLayout = (RelativeLayout) findViewById(R.id.comment_text_layout);

        View page;
        if ("LC".equals(actionType)) {
            commentTextLayout.setVisibility(View.VISIBLE);

            ImageView sendButton = (ImageView) findViewById(R.id.comment_send_button);
            final TextView commentText = (TextView) findViewById(R.id.comment_text);

            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Blank text sends nothing. The field is cleared only after executeTask
                    // returns without throwing, so a failed send keeps the typed text.
                    if (!StringUtils.isEmpty(commentText.getText())) {
                        try {
                            // 69: save comment request
                            mainActivity.appManager.requestHelper.executeTask(CommentActivity.this, 69, true,
                                    commentText.getText().toString());
                            commentText.setText(null);
                        } catch (Throwable e) {
                            // log error
                            CrashReporter.instance.report(e, true);
                        }
                    }
                }
            });

            gridAdapter = new CommentListTask();
            gridAdapter.profileId = profileId;
            gridAdapter.typeId = typeId;
            gridAdapter.type = type;

            // Adapters and click listeners are bound to the session's MainActivity, while the page
            // is inflated through whichever activity is on top of the stack.
            MainActivity activity = SessionManager.getInstance().activity;
            page = ActivityStack.instance.getTopActivity().getViewFromLayout(R.layout.msg_grid_view, null);

            GridView gridView = (GridView) page.findViewById(R.id.msg_grid_view);
            gridAdapter.adapter = new MessageListAdapter(activity, gridAdapter, null);

            gridView.setOnItemClickListener(new MessageItemClickListener(gridAdapter, activity));

            gridAdapter.attachToGrid(gridView);
            gridAdapter.onPageRequested(0);
        } else {
            VotersFragment votersFragment = new VotersFragment();
            votersFragment.profileId = profileId;
            votersFragment.typeId = typeId;
            votersFragment.type = type;
            votersFragment.value = actionType.substring(1);

            MainActivity activity = SessionManager.getInstance().activity;
            page = ActivityStack.instance.getTopActivity().getViewFromLayout(R.layout.people_grid_view, null);

            GridView gridView = (GridView) page.findViewById(R.id.people_grid_view);
            votersFragment.adapter = new VotersGridAdapter(activity, votersFragment, null);

            gridView.setOnItemClickListener(new VoterItemClickListener(votersFragment, activity));

            votersFragment.attachToGrid(gridView);
            votersFragment.onPageRequested(0);
        }

        frameLayout.removeAllViews();
        frameLayout.addView(page);
    }


    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        try {
            setContentView(R.layout.activity_comment);

            this.mainActivity = SessionManager.getInstance().activity;

            final Toolbar toolbar = (Toolbar) findViewById(R.id.commentToolbar);

            // getExtras() must return a bundle here. Without extras the call throws, the catch
            // below reports it, and the screen gets no content.
            actionType = getIntent().getExtras().getString("actionType");
            profileId = getIntent().getExtras().getLong("profileId");
            typeId = getIntent().getExtras().getLong("typeId");
            type = getIntent().getExtras().getString("type");

            ImageView actionIcon = (ImageView) findViewById(R.id.icon_comment_action);
            TextView countsText = (TextView) findViewById(R.id.comment_action_count);

            // Empty counts are created when none are cached, so that the count text below can be
            // read. An actionType other than the three handled here leaves the title, icon and
            // count at their layout defaults.
            if (CommentVoteHelper.instance.counts == null) {
                CommentVoteHelper.instance.counts = new CounterRecord();
            }

            if ("LC".equals(actionType)) {
                toolbar.setTitle(StringUtils.getString(R.string.comment_title));
                actionIcon.setImageResource(R.drawable.icon_comment);
                countsText.setText(String.valueOf(CommentVoteHelper.instance.counts.visits));
            } else if ("LL".equals(actionType)) {
                toolbar.setTitle(StringUtils.getString(R.string.comment_like_title));
                actionIcon.setImageResource(R.drawable.icon_thump_up);
                countsText.setText(String.valueOf(CommentVoteHelper.instance.counts.likes));
            } else if ("LD".equals(actionType)) {
                toolbar.setTitle(StringUtils.getString(R.string.comment_dislike_title));
                actionIcon.setImageResource(R.drawable.icon_thump_down);
                countsText.setText(String.valueOf(CommentVoteHelper.instance.counts.views));
            }

            // setupContent runs after the extras have been read; the toolbar is installed as the
            // action bar only after that.
            setupContent();

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }


        } catch (Throwable ex) {
            // log error
            CrashReporter.instance.report(ex, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each successful call-69 response is parsed into a record array, added to the grid with false
     * as the second addItems argument, and the grid is then refreshed. Unless the cached user
     * state is invisible, a websocket message with code 48 is also sent to profileId.
     */
    @Override
    public void onPostExecute(MainActivity activity, int callCode, ServerResult result) throws JSONException {
        if (result != null && result.success) {
            // 69: save comment request
            if (callCode == 69) {
                TimedRecord[] list = ApiMapper.parseNotifications(result.response);

                gridAdapter.adapter.addItems(list, false);
                gridAdapter.adapter.notifyDataSetChanged();

                if (!AppState.instance.cache.isInvisible()) {
                    SessionManager.getInstance().activity.getWebSocket().sendMessage(profileId, "", 48);
                }
            }
        }
    }


    /**
     * Every '&' in the message becomes '^' so that the text cannot split the query into extra
     * parameters; "a&b" is sent as message=a^b. The other values are appended as they are.
     */
    @Override
    public String onPreExecute(MainActivity activity, int callCode, Object... arg) {
        // 69: save comment request
        if (callCode == 69) {
            StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_comment_save, new Object[0], url, "?profileId=");
            url.append(profileId)
                    .append("&typeId=").append(typeId).append("&type=").append(type).append("&message=").append(String.valueOf(arg[0]).replaceAll("\\&", "\\^"));
            return url.toString();
        }
        return null;
    }
}
