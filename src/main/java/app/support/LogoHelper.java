/*
 * Picks the text logo drawable according to whether the running package is
 * com.mobile.android.eris. Both lookups go through the main activity held by SessionManager, which
 * must already be set.
 */
package app.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.erra.dating.app.R;

public class LogoHelper {
    public static Drawable getLogo(){
        if (isErisApp()){
            return SessionManager.getInstance().activity.getResources().getDrawable(R.drawable.icon_logo_eris_text);
        } else{
            return SessionManager.getInstance().activity.getResources().getDrawable(R.drawable.icon_logo_erra_text);
        }
    }

    public static boolean isErisApp(){
        return isErisPackage(SessionManager.getInstance().activity);
    }

    public static boolean isErisPackage(Context context){
        return "com.mobile.android.eris".equals(context.getPackageName());
    }
}
