package app.chat.photo;

import java.util.Comparator;

import app.model.MessageRecord;

/**
 * Orders by messageId descending, larger ids first. A null item or id sorts last.
 */
public class PhotoDateComparator implements Comparator {
	public PhotoDateComparator(PhotoGridAdapter adapter) {
	}

	@Override
	public int compare(Object item1, Object item2) {
		MessageRecord photo1 = (MessageRecord) item1;
		MessageRecord photo2 = (MessageRecord) item2;
		boolean missing1 = photo1 == null || photo1.messageId == null;
		boolean missing2 = photo2 == null || photo2.messageId == null;
		if (missing1 || missing2) {
			return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
		} else {
			return photo2.messageId.compareTo(photo1.messageId);
		}
	}
}
