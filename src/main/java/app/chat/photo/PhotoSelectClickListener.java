/*
 * Toggles one grid photo in or out of the owner's selection, using the visibility of its check
 * overlay as the state. It keeps the owner's id and view lists in step, then refreshes the badge
 * and the grid.
 */
package app.chat.photo;

import android.view.View;
import android.widget.ImageView;

import com.erra.dating.app.R;

import app.model.MessageRecord;
import app.support.CrashReporter;

public class PhotoSelectClickListener implements View.OnClickListener {
	public final ChatPhotoManager owner;
	public final ChatInputController holder;

	public PhotoSelectClickListener(ChatPhotoManager owner, ChatInputController holder) {
		this.owner = owner;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
		try {
			// The cell's adapter position is stored as a tag keyed by the overlay's id.
			int position = (int) view.getTag(R.id.chat_photo_selected);
			MessageRecord photo = (MessageRecord) this.owner.adapter.getItem(position);
			ImageView imageView = view.findViewById(R.id.chat_photo_selected);
			if (imageView.getVisibility() == View.GONE) {
				imageView.setVisibility(View.VISIBLE);
				this.owner.selectedViews.add(imageView);
				this.owner.selectedIds.add(photo.messageId);
				// The send button is shown on selection but left unchanged on deselection.
				this.holder.setSendButtonVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
				this.owner.selectedViews.remove(imageView);
				// messageId is a Long, so this removes that value rather than an index.
				this.owner.selectedIds.remove(photo.messageId);
			}

			this.owner.updateSelectionCount(this.holder, false);
			this.owner.adapter.notifyDataSetChanged();
		} catch (Throwable ex) {
			CrashReporter.instance.report(ex, true);
		}
	}
}
