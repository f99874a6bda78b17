/*
 * Parses a marker-delimited viewer list into ChatItem objects and shows them in a grid whose
 * clicks open each viewer's profile. parseViewers walks the <me> ... </me> entries and reads each
 * field through LayoutUtils.extractBetweenMarkers. buildViewersView reverses the list, installs a
 * ViewersGridAdapter and caps the grid at half the screen height. The shared instance keeps the
 * last built array and adapter in its fields, so each build replaces what an earlier one stored
 * there.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.AdAwareBaseAdapter;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

public class ViewersGridBuilder {

    public static ViewersGridBuilder instance = new ViewersGridBuilder();
    public ChatItem[] viewers;
    public AdAwareBaseAdapter adapter;

    /**
     * Returns an empty list for empty input, and stops at the first <me> that has no closing </me>
     * after it.
     */
    public List<ChatItem> parseViewers(String source) {
        List<ChatItem> list = new ArrayList();
        if (!StringUtils.isEmpty(source)) {
            int start = 0;
            // The search resumes at the previous </me>. That marker does not contain <me>, so the
            // next match is the following entry.
            while ((start = source.indexOf("<me>", start)) != -1) {
                int end = source.indexOf("</me>", start);
                if (end == -1) {
                    break;
                }
                try {
                    // The chunk runs from the start of <me> up to, but not including, </me>. For
                    // "<me><pr>7</pr></me>" it is "<me><pr>7</pr>".
                    String chunk = source.substring(start, end);
                    ChatItem item = new ChatItem();
                    item.name = LayoutUtils.extractBetweenMarkers(chunk, "<na>");

                    // Optional numeric fields keep the item's defaults when empty. A non-empty
                    // value that does not parse throws and drops the whole entry.
                    String temp = LayoutUtils.extractBetweenMarkers(chunk, "<dc>");
                    if (!StringUtils.isEmpty(temp)) {
                        item.counter = Integer.parseInt(temp);
                    }

                    // pr is required: a value that does not parse as a long throws, and the entry
                    // is skipped by the catch below.
                    item.userId = Long.parseLong(LayoutUtils.extractBetweenMarkers(chunk, "<pr>"));

                    temp = LayoutUtils.extractBetweenMarkers(chunk, "<ph>");
                    if (!StringUtils.isEmpty(temp)) {
                        item.replyId = Long.parseLong(temp);
                    }

                    temp = LayoutUtils.extractBetweenMarkers(chunk, "<pa>");
                    if (!StringUtils.isEmpty(temp)) {
                        item.threadId = Long.parseLong(temp);
                    }

                    item.avatar = LayoutUtils.extractBetweenMarkers(chunk, "<ge>");
                    item.url = LayoutUtils.extractBetweenMarkers(chunk, "<bage>");
                    item.title = LayoutUtils.extractBetweenMarkers(chunk, "<bcity>");
                    item.subtitle = LayoutUtils.extractBetweenMarkers(chunk, "<bccode>");
                    // Only the exact text true makes the item visible.
                    item.visible = "true".equals(LayoutUtils.extractBetweenMarkers(chunk, "<ac>"));
                    list.add(item);
                } catch (Exception e) {
                    // A bad entry is reported and left out of the list, and parsing continues with
                    // the next one.
                    CrashReporter.instance.report(e, false);
                }
                // skip past this entry, also when it could not be parsed
                start = end;
            }
        }
        return list;
    }

    /**
     * Returns null for an empty list. Otherwise it inflates the grid view and hides the title when
     * title is null.
     */
    public View buildViewersView(final BaseActivity activity, final List<ChatItem> viewerList, final BroadcastScreen holder, String title) {
        View rootView = null;
        if (viewerList.size() > 0) {
            rootView = activity.getLayoutInflater().inflate(
                    R.layout.broadcast_viewers_grid_view, null);
            final GridView grid = rootView.findViewById(R.id.broadcast_viewers_grid_view);
            TextView titleText = rootView.findViewById(R.id.broadcast_viewers_grid_title);
            if (title != null) {
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.GONE);
            }
            // viewers are shown in reverse order
            int size = viewerList.size() - 1;
            // Fills the array from the end of the list, so viewers A, B, C become C, B, A.
            viewers = new ChatItem[size + 1];
            int i = 0;
            while (size >= 0) {
                viewers[i++] = viewerList.get(size--);
            }
            // The reversed array and its adapter are also kept on this shared instance, replacing
            // those from any earlier build.
            grid.setAdapter(adapter = new ViewersGridAdapter(SessionManager.getInstance().activity, this, viewers));
            final View finalView = rootView;
            // Posted so the check runs after layout, when getHeight returns the grid's measured
            // height.
            grid.post(new Runnable() {
                public void run() {
                    try {
                        // limit the grid to half of the screen height
                        Point size = LayoutUtils.getScreenSize(finalView.getContext());
                        // On a screen 2000 px tall, a taller grid is set to 1000 px and the root
                        // view to 1000 px plus 30dp.
                        if (grid.getHeight() > size.y / 2) {
                            grid.getLayoutParams().height = size.y / 2;
                            finalView.getLayoutParams().height = (size.y / 2) + LayoutUtils.dpToPx(finalView.getContext(), 30);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Clicks resolve through the grid's own adapter, so a later build does not change what
            // clicks on an older grid resolve to.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position and type are checked before the cast, so a position outside the
                    // adapter or an entry that is not a ChatItem is ignored.
                    if (position >= 0 && position < parent.getAdapter().getCount() && parent.getAdapter().getItem(position) instanceof ChatItem) {
                        ChatItem item = (ChatItem)parent.getAdapter().getItem(position);
                        // With a screen holder, the profile opens through it. Otherwise the
                        // activity starts ProfileActivity itself after caching the viewer under
                        // PERSON.
                        if (holder != null)
                            holder.openProfile(item);
                        else {
                            Intent intent = new Intent(activity.getApplicationContext(), ProfileActivity.class);
                            intent.putExtra("PROFILE_ID", item.userId);
                            SessionManager.getInstance().cache.put("PERSON", BroadcastScreen.toPerson(item));
                            activity.startActivity(intent);
                        }
                    }
                }
            });
        }
        return rootView;
    }
}
