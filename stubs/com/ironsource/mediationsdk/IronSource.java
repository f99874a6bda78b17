// Stand-in for com.ironsource.mediationsdk.IronSource, the entry point of the IronSource mediation
// SDK (offerwall), which no registry reachable for this build serves. The offerwall service is not
// rebuilt: this stand-in starts, reports that no offerwall is available, and never credits anything.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

/**
 * Offerwall entry point. There are no offers in this build: init tells the listener that no
 * offerwall is available, and showOfferwall tells it that showing failed.
 */
public final class IronSource {

    /**
     * The ad units an app can start.
     */
    public enum AD_UNIT {
        OFFERWALL
    }

    private static OfferwallListener offerwallListener;
    private static String userId;

    private IronSource() {
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    /**
     * The id that credits would be given to.
     */
    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (offerwallListener != null) {
            offerwallListener.onOfferwallAvailable(false);
        }
    }

    public static void showOfferwall() {
        if (offerwallListener != null) {
            offerwallListener.onOfferwallShowFailed(new IronSourceError(1, "No offerwall is available for user " + userId));
        }
    }
}
