/*
 * Input filter that lower-cases every inserted text run; it ignores the constructor argument and
 * replaces the AllCaps behaviour completely.
 */
package app.anim;

import android.text.InputFilter;
import android.text.Spanned;

import com.mobile.eris.custom.InputDialog;

public class LowerCaseInputFilter extends InputFilter.AllCaps {

    public LowerCaseInputFilter(InputDialog lowerCaseInputFilter) {
        super();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return String.valueOf(source).toLowerCase();
    }
}
