/*
 * Pollfish opened listener registered by initPollfish; opening a survey changes no manager state.
 */
package app.api.mapper;

import com.pollfish.interfaces.PollfishOpenedListener;

public class PollfishOpenedHandler implements PollfishOpenedListener {

    public PollfishOpenedHandler(OfferwallManager controller) {
    }

    @Override
    public void onPollfishOpened() {
        //Anketin açıldıgını anladık
    }
}
