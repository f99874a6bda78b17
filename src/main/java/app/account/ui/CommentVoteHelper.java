package app.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.CommentActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.model.CounterRecord;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.SessionManager;
import app.support.CrashReporter;
import app.util.Util;

/**
 * Facade for comment and vote box
 * 
 * 
 */
public class CommentVoteHelper implements RequestListener {

	//Cached counters keyed by profile id, type id and type
	public static Map<String, CounterRecord> cache = new HashMap<String, CounterRecord>();

	//shows the number of comments
	public TextView commentCountView;
	//shows the number of likes
	public TextView likeCountView;
	//shows the number of dislikes
	public TextView dislikeCountView;
	//contains the image for the comment icon
	public ImageView commentIcon;
	/**
	 * The thumb icons send votes. The count views and the comment icon open the comment list.
	 */
	public ImageView thumbDownIcon;
	public ImageView thumbUpIcon;

	/**
	 * These three values build the cache key and the query of both requests.
	 */
	public Long profileId, typeId;
	public String type, actionType;

	public CounterRecord counts;

	/**
	 * Counts start from a fresh record. On a cache hit the cached counts are shown after 100 ms.
	 * On a miss, task 66 fetches them.
	 */
	public void bind(final Activity activity, View container, Long profileId, Long typeId, String type) {

		this.profileId = profileId;
		this.typeId = typeId;
		this.type = type;

		//Represents the number of comments, likes and dislikes.
		this.counts = new CounterRecord();
		container.setVisibility(View.VISIBLE);

		//Get references to the icons
		commentIcon = (ImageView) container.findViewById(R.id.icon_comment);
		thumbDownIcon = (ImageView) container.findViewById(R.id.icon_thump_down);
		thumbUpIcon = (ImageView) container.findViewById(R.id.icon_thump_up);

		//gets the reference for the numbers and putting them here so they can be manipulated as needed
		//TEXT VIEW--COMMENTS HERE
		commentCountView = (TextView) container.findViewById(R.id.comment_text_count);
		//TEXT VIEW--LIKES HERE
		likeCountView = (TextView) container.findViewById(R.id.comment_like_count);
		//TEXT VIEW--DISLIKES  HERE
		dislikeCountView = (TextView) container.findViewById(R.id.comment_dislike_count);

		likeCountView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// "LL", "LD" and "LC" reach CommentActivity as the actionType extra. The
					// comment icon and the comment count both open "LC".
					openComments(CommentVoteHelper.this, "LL");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}
		});

		dislikeCountView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					openComments(CommentVoteHelper.this, "LD");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}
		});

		commentIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					openComments(CommentVoteHelper.this, "LC");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}
		});

		commentCountView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					openComments(CommentVoteHelper.this, "LC");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}
		});

		thumbDownIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// sendVote prefixes the value with "A", so "D" becomes actionType "AD" and "L"
					// becomes "AL".
					sendVote(CommentVoteHelper.this, "D");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}

		});

		thumbUpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					sendVote(CommentVoteHelper.this, "L");
				}
				catch (Throwable t) {
					CrashReporter.report(t, true);
				}
			}
		});


		// we search the cache for this value map
		final CounterRecord record = cache.get(cacheKey());
		// Counts now refers to the cached object itself, so later increments also change the cache
		// entry.
		if (record != null) {
			//counts contains the number of comments, likes and dislikes.
			counts = record;

			// refresh the counts shortly on the UI thread
			final Handler handler = new Handler();
			// The no-argument Handler binds to the calling thread's Looper, so bind must run on a
			// thread that has one.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					activity.runOnUiThread(new Runnable() {
						public void run() {
							//updates the counts
							CommentVoteHelper.this.refreshCounts();
						}
					});
				}
			}, 100L);

		}
		else {

			SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 66, false);
		}

	}

	/**
	 * The activity comes from ActivityStack, not from the one given to bind.
	 */
	public static void openComments(CommentVoteHelper helper, String actionType) {
		Activity activity = ActivityStack.instance.getCurrentActivity();
		// open the comment activity
		Intent intent = new Intent(activity.getApplicationContext(), CommentActivity.class);
		intent.putExtra("actionType", actionType);
		intent.putExtra("profileId", helper.profileId);
		intent.putExtra("typeId", helper.typeId);
		intent.putExtra("type", helper.type);

		activity.startActivity(intent);

	}

	public static void sendVote(CommentVoteHelper helper, String value) {
		// actionType is read back in onPostExecute to choose which counter to increment.
		helper.actionType = "A" + value;

		// The value becomes params[0] and is appended as the value parameter of the request.
		SessionManager.getInstance().activity.appManager.requestHelper.executeTask(helper, 63, true, value);
	}

	/**
	 * CounterRecord fields are reused: visits holds comments, likes holds likes and views holds
	 * dislikes.
	 */
	public final void refreshCounts() {
		commentCountView.setText(String.valueOf(counts.visits));
		likeCountView.setText(String.valueOf(counts.likes));
		dislikeCountView.setText(String.valueOf(counts.views));
	}

	public void saveToCache() {
		cache.put(cacheKey(), counts);
	}

	public final String cacheKey() {
		// With profileId 12, typeId 5 and type "PI" the key is "12-5-PI". Null ids appear as
		// "null".
		return String.valueOf(profileId + "-" + typeId + "-" + type);
	}

	/**
	 * This single static instance is shared by every caller that uses it.
	 */
	public static CommentVoteHelper instance = new CommentVoteHelper();

	@Override
	public void onPostExecute(final MainActivity activity, final int methodId, ServerResult result) throws JSONException {
		//checking to see if the server result is successful
		if (result.success) {
			if (methodId == 63) {

				if ("MC".equals(actionType)) {
					this.counts.visits++;
					this.commentCountView.setText(String.valueOf(this.counts.visits));
					this.saveToCache();
				}

				else if ("AL".equals(actionType)) {
					this.counts.likes++;
					this.likeCountView.setText(String.valueOf(this.counts.likes));
					this.saveToCache();
				}

				else if ("AD".equals(actionType)) {
					this.counts.views++;
					this.dislikeCountView.setText(String.valueOf(this.counts.views));
					this.saveToCache();
				}

				// Liking a "PI" item sends notification 52 to the profile owner, except when the
				// session is an admin.
				if ("PI".equals(type) && "L".equals(result.params[0])) {
					Long personId = this.profileId;
					if (!AppState.instance.cache.isAdmin()) {
						SessionManager.getInstance().activity.getWebSocket().sendMessage(personId, "", 52);
					}

				}

			}
			else if (methodId == 66 && !result.response.isNull("data")) {
				JSONObject resp = result.response.getJSONObject("data");
				// A new record is built instead of mutating counts, so a record already in the
				// cache is replaced, not altered. Missing keys keep the CounterRecord defaults.
				CounterRecord counts = new CounterRecord();

				if (!resp.isNull("commentCount"))
					counts.visits = resp.getInt("commentCount");

				if (!resp.isNull("likeCount"))
					counts.likes = resp.getInt("likeCount");

				if (!resp.isNull("dislikeCount"))
					counts.views = resp.getInt("dislikeCount");

				// we put these into our in memory storage for display
				this.counts = counts;

				// we refresh our display as well
				this.refreshCounts();

				// we cache the results
				saveToCache();
			}
		}

	}

	@Override
	public String onPreExecute(MainActivity activity, int methodId, Object... params) {
		// Any other method id yields a null action.
		String action = null;

		// serialize request here according to methodId
		if (methodId == 66) {
			StringBuilder refContent = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_comment_count, new Object[0], refContent, "?profileId=");
			refContent.append(profileId);
			refContent.append("&typeId=");
			refContent.append(typeId);
			refContent.append("&type=");
			refContent.append(type);

			action = refContent.toString();
		}

		else if (methodId == 63) {
			StringBuilder likeContent = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_vote_dolikedislike, new Object[0], likeContent, "?profileId=");
			likeContent.append(profileId);
			likeContent.append("&typeId=");
			likeContent.append(typeId);
			likeContent.append("&type=");
			likeContent.append(type);
			likeContent.append("&value=");
			// The param should also have the value for Like or Dislike
			likeContent.append(params[0]);

			action = likeContent.toString();
		}

		return action;
	}

}
