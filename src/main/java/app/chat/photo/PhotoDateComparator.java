package app.chat.photo;

import java.util.Comparator;

import app.model.MessageRecord;

/**
 * Orders by messageId descending, larger ids first. A null second item or id counts as equal.
 */
public class PhotoDateComparator implements Comparator {
	public PhotoDateComparator(PhotoGridAdapter adapter) {
	}

	@Override
	public int compare(Object item1, Object item2) {
		MessageRecord photo1 = (MessageRecord) item1;
		MessageRecord photo2 = (MessageRecord) item2;
		if (photo2 != null && photo2.messageId != null) {
			return photo2.messageId.compareTo(photo1.messageId);
		} else {
			return 0;
		}
	}
}
