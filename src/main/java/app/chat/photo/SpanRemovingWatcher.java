/*
 * Makes an image embedded in an EditText behave as one unit. When an edit removes or replaces any
 * part of the text under an ImageSpan, the rest of that span's text is deleted too.
 * beforeTextChanged records the spans the change touches, and afterTextChanged removes them and
 * their remaining text.
 */
package app.chat.photo;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;

public class SpanRemovingWatcher implements TextWatcher {
    public final EditText editText;
    public final ArrayList<ImageSpan> imageSpans = new ArrayList<ImageSpan>();

    public SpanRemovingWatcher(EditText editText) {
        this.editText = editText;
        // The watcher registers itself, so constructing it is enough to attach it.
        this.editText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Pure insertions (count 0) touch no existing text and are skipped. For example, deleting
        // index 5 (start 5, end 6) inside a span over 3..8 matches, because 3 < 6 and 8 > 5.
        if (count > 0) {
            final int end = start + count;
            Editable editable = editText.getEditableText();
            final ImageSpan[] spans = editable.getSpans(start, end, ImageSpan.class);

            for (ImageSpan span : spans) {
                final int spanStart = editable.getSpanStart(span);
                final int spanEnd = editable.getSpanEnd(span);

                if (spanStart < end && spanEnd > start) {
                    imageSpans.add(span);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Editable editable = editText.getEditableText();

        // Works on a copy and clears the shared list first, because editable.delete below fires
        // this watcher again, and that call would otherwise add to the list being iterated.
        final ArrayList<ImageSpan> pending = new ArrayList<ImageSpan>(imageSpans);
        imageSpans.clear();
        for (ImageSpan span : pending) {
            // Positions are read before removeSpan, since a detached span no longer has a
            // position. A span that is already detached reports equal start and end, so nothing is
            // deleted for it.
            final int start = editable.getSpanStart(span);
            final int end = editable.getSpanEnd(span);

            editable.removeSpan(span);

            if (start != end) {
                editable.delete(start, end);
            }
        }
        imageSpans.clear();
    }
}
