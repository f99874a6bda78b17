/*
 * Holds a fixed catalogue of 50 profile tags, their selection state and helpers to display them.
 * The constructor builds tags named "1" to "50", with descriptions looked up by resource name. A
 * comma-separated id list becomes a selection either through selectTagsFromString or, in editable
 * mode, through buildTagsView parsing the cached user's religion field. In read-only views a tap
 * toggles the tag's own selected flag. In editable views highlighting follows selectedTags, and
 * joinSelectedNames turns the selection back into text.
 */
package app.account.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.FilterOption;
import app.support.CrashReporter;
import app.support.StringUtils;

public class ProfileTags {

	/**
	 * Created at class load; the constructor reads resources through the current activity, so one
	 * must be on the stack by then.
	 */
	public static ProfileTags INSTANCE = new ProfileTags();

	public List<FilterOption> tags = new ArrayList<>();
	public List<FilterOption> selectedTags = new ArrayList<>();
	public List<FilterOption> selectedTagCopies = new ArrayList<>();
	// for property change detection
	public String lastTags;
	public AlertDialog dialog;

	public int tagMargin;
	public int tagPadding;

	/**
	 * Joins descriptions, not ids. Example: selected tags described "A" and "B" give "A,B", and no
	 * selection gives an empty string.
	 */
	public static String joinSelectedNames(ProfileTags t) {
		StringBuffer sb = new StringBuffer();
		for (FilterOption tag: t.tags) {
			if (tag.selected)
				sb.append(tag.description + ",");
		}
		String result = sb.toString();
		return (result != null && result.endsWith(",")) ? result.substring(0,result.length() - 1) : result;
	}

	public ProfileTags() {
		try {
			tags.clear();
			BaseActivity activity = ActivityStack.instance.getCurrentActivity();
			for (int i = 1; i <= 50; i++) {
				String val = String.valueOf(i);
				String name = StringUtils.getString(activity.getResources().getIdentifier("profile_tags_" + val, "string", activity.getPackageName()));
				FilterOption t = new FilterOption();
				t.name = val;
				t.description = name;
				t.optionId = i;
				tags.add(t);
			}

			tagMargin = LayoutUtils.dpToPx(activity, 6);
			tagPadding = LayoutUtils.dpToPx(activity, 6);
		} catch(Exception ex) {
			CrashReporter.instance.report(ex, true);
		}
	}

	/**
	 * invert flips the tag's own flag first. In editable mode that flag is ignored and the tag is
	 * highlighted only if selectedTags holds an entry with the same name.
	 */
	public final void applyTagStyle(TextView name, boolean invert, boolean editable) {
		int textcolor = R.color.black;
		FilterOption t = (FilterOption) name.getTag();
		if (invert)
			t.selected = !t.selected;

		boolean selected = t.selected;
		if (editable) {
			selected = false;
			if (selectedTags != null) {
				for (FilterOption val : selectedTags) {
					if (val.name != null && val.name.equals(t.name)) {
						selected = true;
						break;
					}
				}
			}
		}

		if (selected) {
			name.setBackground(name.getResources().getDrawable(R.drawable.rounded_corners_layout_redbg));
			textcolor = R.color.nearWhite;
		} else
			name.setBackground(name.getResources().getDrawable(R.drawable.rounded_corners_layout));

		name.setTextColor(name.getResources().getColor(textcolor));
	}

	/**
	 * Clears every flag, then marks each entry that is numeric and in the range 1 to 50. Example:
	 * "3,7,x,99" selects tags 3 and 7, and an empty string leaves all cleared. Returns the shared
	 * list itself.
	 */
	public List<FilterOption> selectTagsFromString(String selected) {
		try {
			for (FilterOption t: tags)
				t.selected = false;

			if (!StringUtils.isEmpty(selected)) {
				for (String val : selected.split(",")) {
					if (StringUtils.isNumeric(val)) {
						int id = Integer.parseInt(val);
						if (id >= 1 && id <= 50) {
							for (FilterOption t : tags) {
								if (val != null && val.equals(t.name)) {
									t.selected = true;
								}
							}
						}
					}
				}
			}
		} catch(Exception ex) {
			CrashReporter.instance.report(ex, true);
		}
		return tags;
	}

	public View buildTagsView(final BaseActivity parent, List<FilterOption> tags, final boolean editable) {
		View view = parent.getLayoutInflater().inflate(R.layout.profile_tags, null);
		final FlexboxLayout layout = (FlexboxLayout) view.findViewById(R.id.tags_container);

		if (editable) {
			if (!StringUtils.isEmpty(AppState.instance.cache.religion)) {
				String current = AppState.instance.cache.religion;
				List<FilterOption> selected = null;
				try {
					// Parsing runs only when the cached value differs from the last one; otherwise
					// the earlier copies are reused.
					if (lastTags == null || !lastTags.equals(current)) {
						lastTags = current;
						selectedTagCopies.clear();
						if (!StringUtils.isEmpty(current)) {
							for (String val : current.split(",")) {
								if (StringUtils.isNumeric(val)) {
									int id = Integer.parseInt(val);
									if (id >= 1 && id <= 50) {
										for (FilterOption t : this.tags) {
											if (val != null && val.equals(t.name)) {
												// The copies carry only name, description and
												// selected=true; they are separate objects, used
												// only for the name matching in applyTagStyle.
												FilterOption copyTag = new FilterOption();
												copyTag.selected = true;
												copyTag.name = t.name;
												copyTag.description = t.description;
												selectedTagCopies.add(copyTag);
											}
										}
									}
								}
							}
						}
					}
					selected = selectedTagCopies;
				} catch(Exception ex) {
					CrashReporter.instance.report(ex, true);
				}
				// If parsing throws, selected is still null here, so selectedTags becomes null and
				// applyTagStyle highlights nothing.
				selectedTags = selected;
			}

			layout.setPadding(0, 0, 0, 0);
		}

		for (FilterOption t : tags) {
			// An editable view lists only the tags whose own flag is set in the passed list, while
			// their highlight comes from selectedTags.
			if (editable && !t.selected)
				continue;

			TextView name = new TextView(parent);
			name.setTag(t);
			name.setText(t.description);
			name.setPadding(tagPadding, tagPadding, tagPadding, tagPadding);

			FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(tagMargin, tagMargin, tagMargin, tagMargin);
			name.setLayoutParams(layoutParams);
			
			if (!editable) {
				name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView t = (TextView) view;
						applyTagStyle(t, true, editable);
					}
				});
			}
			
			applyTagStyle(name, false, editable);
			layout.addView(name);
		}

		if (layout.getChildCount() > 0 && editable) {
			// Returning true consumes every touch on the container, so the editable tag view takes
			// no further touch handling.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});
		}
		// Returns null when no tag view was added, for example in an editable view with nothing
		// selected.
		return layout.getChildCount() > 0 ? view : null;
	}
}
