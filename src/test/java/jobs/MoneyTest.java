/*
 * Robolectric tests drive the app screen by screen on an AppHost to check buying coins and VIP,
 * boosting a profile, free-coin offers, and turning diamonds into coins, VIP time or a payout.
 * Each test signs up a member, usually swaps BillingManager's client for PlayStandIn, and then
 * checks results in two places: StandInServer's store, read through account and coins, and the
 * views. PlayStandIn cancels every billing flow. Coins or VIP arrive only after a test registers a
 * token with the server and plants it with pendingPurchase; the tests then expect it to be
 * credited once the account screens reopen. Peer acts as the other member, who sends coins, gifts
 * and messages.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.erra.dating.app.R;
import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PaymentMethodActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.AppState;
import app.billing.BillingManager;
import app.model.User;
import host.AppHost;
import server.StandInServer;
import server.Store;

/** Money and rewards: buying coins and VIP, boosting, earning and converting diamonds. */
@RunWith(RobolectricTestRunner.class)
// a gift's picture opens with android-gif-drawable, whose native decoder the host lacks: its classes are instrumented, so
// the decoder gives nothing, and the app's loader reports the picture it can't open
@Config(instrumentedPackages = "pl.droidsonroids.gif")
public class MoneyTest {

    /** Each test starts the app logged out, whatever an earlier test in this process left behind. */
    @Before
    public void loggedOut() {
        Member.logOut();
    }

    /** Play's part: lists the store's products at their prices and takes no payment. */
    static class PlayStandIn extends BillingClient {
        /**
         * Always ready and connected, so the app never waits on a connection before querying
         * products.
         */
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> found = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    // Only "coin" is stripped, so every requested SKU must be digits or "coin"
                    // plus digits. Anything else throws NumberFormatException, which is caught
                    // below and rethrown.
                    int count = Integer.parseInt(sku.replace("coin", ""));
                    // Coin packs cost their count over 500 and plans cost months times 9.99. For
                    // example, "coin500" gives 500 / 500.0 = 1.00, so "€1.00" and 1000000 micros,
                    // while "1" gives "€9.99".
                    double price = sku.startsWith("coin") ? count / 500.0 : count * 9.99;
                    found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("price", String.format("€%.2f", price)).put("price_amount_micros", (long) (price * 1e6))
                            .put("price_currency_code", "EUR").put("title", (sku.startsWith("coin") ? count + " coins" : count + " month(s)") + " (App)")
                            .put("description", "!price!").toString()));
                }
            } catch (Exception e) {
                // Any JSON or parse failure becomes unchecked, so the test fails at once instead
                // of the app seeing an empty list.
                throw new IllegalStateException(e);
            }
            // The listener is called on the caller's thread before this method returns, with every
            // SKU found.
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
        }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
            // Every purchase attempt is reported back to BillingManager at once as cancelled, with
            // no purchases. The tests then assert that nothing is pending and no coins or VIP were
            // granted.
            BillingManager.instance.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            return result(BillingResponseCode.OK);
        }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()); }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()); }
        /**
         * Consuming and acknowledging always answer ITEM_NOT_OWNED, so no purchase can be
         * completed through this client.
         */
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { l.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), p.getPurchaseToken()); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)); }
        /**
         * Every optional feature reads as unsupported, and the three dialog methods below return
         * the same answer.
         */
        @Override public BillingResult isFeatureSupported(String f) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return isFeatureSupported(""); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return isFeatureSupported(""); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return isFeatureSupported(""); }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
        /**
         * Setup reports OK synchronously, so a connection attempt finishes before startConnection
         * returns.
         */
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(BillingResponseCode.OK)); }
        @Override public void endConnection() { }

        static BillingResult result(int code) {
            // All results share one debug message and differ only in their response code.
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("Not paid").build();
        }
    }

    /** The member's account as the stand-in server keeps it. */
    static JSONObject account(Object id) {
        try {
            // The IOException is wrapped as unchecked so this can be called inside the lambdas
            // given to runUntil.
            return Store.account(StandInServer.forApp().store.member(id));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int coins(Object id) {
        // optInt yields 0 when "amount" is absent, so a fresh account reads as 0 coins.
        return account(id).optJSONObject("coinDTO").optInt("amount");
    }

    /** Opens the settings' account tab from the bottom bar. */
    static UpdateUserActivity accountTab(AppHost host) {
        // The account tab is ready only once it is on top and its top-up button exists, so both
        // are waited for.
        host.top().findViewById(R.id.main_bottom_settings).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && host.top().findViewById(R.id.account_action_topup_coins) != null, 5000));
        return (UpdateUserActivity) host.top();
    }

    /** Leaves a purchase Play reported but the server was not told of, as a killed process would. */
    static void pendingPurchase(MainActivity main, String product, String token) {
        // The value is product, token and "GPA." plus the token, joined by "|". commit() writes
        // synchronously, so the value is stored before the next step runs.
        main.appManager.preferences.prefs.edit().putString("LAST_PURCHASE_INFO", product + "|" + token + "|GPA." + token).commit();
    }

    @Test
    public void buyCoinsListsPricesAndOnlyAConfirmedPurchaseGrantsCoins() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Cora").signUp(host, false);
        // The client is replaced after sign-up, so product lists and purchase attempts from here
        // on go through PlayStandIn.
        BillingManager.instance.billingClient = new PlayStandIn();
        accountTab(host).findViewById(R.id.account_action_topup_coins).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof TopUpCoinsActivity
                && ((ViewGroup) host.top().findViewById(R.id.coin_prices_layout)).getChildCount() == 7, 5000));
        ViewGroup first = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.coin_prices_layout)).getChildAt(0);
        // First of seven rows: the title of "coin500" as listed, which the screen shows as "500
        // coins ".
        assertEquals("500 coins ", ((TextView) first.getChildAt(1)).getText().toString());
        first.performClick();
        host.run(500);
        // PlayStandIn cancelled the flow, so no purchase remains pending and the balance below
        // stays 0.
        assertFalse(((TopUpCoinsActivity) host.top()).purchasePending);
        assertEquals(0, coins(AppState.instance.cache.userId));

        // This token was never registered with StandInServer, so reporting it must not grant
        // coins.
        pendingPurchase(main, "coin500", "unpaid-token");
        host.top().finish();
        host.runUntil(() -> host.top() instanceof UpdateUserActivity, 5000);
        host.run(1000);
        assertEquals(0, coins(AppState.instance.cache.userId));
        // The unpaid purchase is dropped from preferences rather than kept for another attempt.
        assertEquals(null, main.appManager.preferences.prefs.getString("LAST_PURCHASE_INFO", null));

        // Registering the token first lets the server accept it when the planted purchase is
        // reported.
        StandInServer.registerPurchase("paid-token");
        pendingPurchase(main, "coin500", "paid-token");
        host.top().findViewById(R.id.account_action_topup_coins).performClick();
        // Opening top-up again with a paid purchase planted credits the 500 coins. The account tab
        // then shows them once the app returns to it.
        assertTrue(host.runUntil(() -> coins(AppState.instance.cache.userId) == 500, 5000));
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity && ((TextView) host.top()
                .findViewById(R.id.account_coin_amount)).getText().toString().contains("500"), 5000));
    }

    @Test
    public void buyVipShowsPlansAndTermsAndOnlyAConfirmedPurchaseMakesVip() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Vic").signUp(host, false);
        Long me = AppState.instance.cache.userId;
        BillingManager.instance.billingClient = new PlayStandIn();
        accountTab(host).findViewById(R.id.account_action_activatevip).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof VipActivity, 5000));
        VipActivity vip = (VipActivity) host.top();
        vip.findViewById(R.id.activateVip).performClick();
        assertTrue(host.runUntil(() -> vip.alertDialog != null && vip.alertDialog.isShowing(), 5000));
        ViewGroup cards = vip.alertDialog.findViewById(R.id.price_dialog_layout);
        // Five plans are shown; the first is SKU "1", priced by PlayStandIn at 1 × 9.99.
        assertEquals(5, cards.getChildCount());
        assertEquals("€9.99", ((TextView) ((ViewGroup) cards.getChildAt(0)).getChildAt(1)).getText().toString());
        cards.getChildAt(0).performClick();
        host.run(500);
        // Tapping a plan is cancelled by PlayStandIn, so no payment is awaited and the membership
        // code on the server stays "M".
        assertFalse(vip.payRequired);
        assertEquals("M", account(me).getString("membership"));

        vip.alertDialog.findViewById(R.id.payment_terms_conditions).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.payment_terms_conditions_text) != null, 5000));
        TextView terms = ShadowDialog.getLatestDialog().findViewById(R.id.payment_terms_conditions_text);
        assertTrue(terms.getText().toString().contains("Coins bought here"));

        StandInServer.registerPurchase("vip-token");
        // A paid one-month plan is planted. Closing the VIP screen must turn the server's
        // membership to "G" and make the account tab show the VIP end date.
        pendingPurchase(main, "1", "vip-token");
        vip.finish();
        assertTrue(host.runUntil(() -> "G".equals(account(me).optString("membership")), 5000));
        assertTrue(host.runUntil(() -> ((TextView) host.top().findViewById(R.id.account_vip_status)).getText()
                .toString().startsWith("VIP until"), 5000));
    }

    static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freeCoinOffersReportNothingAvailableAndCreditNothing() throws Exception {
        AppHost host = new AppHost();
        new Member("Flo").signUp(host, true);
        accountTab(host).findViewById(R.id.account_action_earncoins).performClick();
        host.run(200);
        // The earn-coins popup is the latest dialog shown.
        androidx.appcompat.app.AlertDialog popup = dialog();
        TextView reward = popup.findViewById(R.id.coin_earning_watch_video_price);
        assertEquals("5 free coins", reward.getText().toString());
        // Tapping the watch-video reward finds no video, so the error text is set and no coins are
        // added.
        Member.tap(host, reward);
        TextView error = popup.findViewById(R.id.coin_earning_error_text);
        assertEquals("No video available now", error.getText().toString());
        popup.findViewById(R.id.coin_earning_offers_layout1).performClick();
        host.run(500);
        // Tapping an offer leaves the popup open, and both the server balance and the popup's
        // count stay 0.
        assertTrue(popup.isShowing());
        assertEquals(0, coins(AppState.instance.cache.userId));
        assertEquals("0 coins", ((TextView) popup.findViewById(R.id.coins_earning_coin_amount)).getText().toString());
    }

    /** Job 44: Bob's gift in the chat shows on the account tab as diamonds; some become coins, the rest is paid out. */
    @Test
    public void convertDiamondsToCoinsAtTheServersRate() throws Exception {
        AppHost host = new AppHost();
        // The sender buys 2000 coins directly over HTTP with a registered token, so it can afford
        // the gift.
        Peer bob = Peer.signUp("Bob", "M");
        StandInServer.registerPurchase("bob-coins");
        bob.call("/rest/finance/topupcoins", "token", "bob-coins", "productId", "coin2000");
        MainActivity main = new Member("Diana").signUp(host, true);
        Long me = AppState.instance.cache.userId;
        UpdateUserActivity before = accountTab(host);
        // The starting balance is checked before the gift arrives, so the 600 below comes only
        // from that gift.
        assertTrue(host.runUntil(() -> text(before, R.id.account_diamond_amount).equals("0 diamonds"), 5000));
        before.finish();
        // A gift message (subType "G") whose subject carries 600, with a picture from the server's
        // gift folder.
        bob.call("/rest/msg/sendmsg", "profileId", String.valueOf(me), "subType", "G", "subject", "600",
                "content", "<img src=\"" + StandInServer.forApp().baseUrl() + "/img/gifts/cake.gif\" />");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        main.findViewById(R.id.main_bottom_msg).performClick();
        assertTrue(host.runUntil(() -> ((GridView) main.findViewById(R.id.msg_grid_view)).getCount() > 0, 10000));
        GridView inbox = main.findViewById(R.id.msg_grid_view);
        // Opening the first conversation in the inbox shows the gift in the chat before the
        // balance is checked again.
        inbox.performItemClick(inbox.getAdapter().getView(0, null, inbox), 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity
                && ((GridView) host.top().findViewById(R.id.chat_content)).getChildCount() > 0, 10000));
        host.top().findViewById(R.id.chat_profile_back).performClick();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        UpdateUserActivity settings = accountTab(host);
        // The account tab now shows the 600 diamonds from the gift.
        assertTrue(host.runUntil(() -> text(settings, R.id.account_diamond_amount).equals("600 diamonds"), 5000));
        settings.findViewById(R.id.account_diamond_viewdetails).performClick();
        host.run(200);
        androidx.appcompat.app.AlertDialog details = dialog();
        details.findViewById(R.id.diamond_converttocoin_layout).performClick();
        host.run(200);
        ((EditText) dialog().findViewById(R.id.diamond_converttocoins_amount)).setText("400");
        assertEquals("200", ((TextView) dialog().findViewById(R.id.diamond_convertedcoins_amount)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The convert request leaves 200 coins and 600 − 400 = 200 diamonds on the server, and the
        // account tab shows both.
        assertTrue(host.runUntil(() -> coins(me) == 200, 5000));
        assertEquals(200, account(me).getJSONObject("diamondDTO").getInt("amount"));
        assertTrue(host.runUntil(() -> text(settings, R.id.account_coin_amount).equals("200 coins")
                && text(settings, R.id.account_diamond_amount).equals("200 diamonds"), 5000));

        // The other 200 diamonds ($2) are paid out to the bank account saved from the details.
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The details dialog is opened again, and this newer one offers the payment info and
        // payout buttons used below.
        settings.findViewById(R.id.account_diamond_viewdetails).performClick();
        host.run(200);
        androidx.appcompat.app.AlertDialog payout = dialog();
        payout.findViewById(R.id.account_diamond_payment_info).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PaymentMethodActivity
                && host.top().findViewById(R.id.paymentmethod_save).hasOnClickListeners(), 5000));
        assertEquals("Intermediary SWIFT (optional)", ((TextView) ((ViewGroup) host.top().findViewById(R.id.paymentmethod_intermediaryswift)).getChildAt(0)).getText().toString());
        // Each pair is a field's view id and the text typed for it. Tapping the field opens a
        // dialog whose first custom child holds the EditText.
        for (Object[] typed : new Object[][] {{R.id.paymentmethod_iban, "DE89370400440532013000"}, {R.id.paymentmethod_bankname, "Commerzbank & Co"}}) {
            host.top().findViewById((Integer) typed[0]).performClick();
            host.run(200);
            // androidx.appcompat.R.id.custom is the AlertDialog's container for a custom view.
            ViewGroup field = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            ((EditText) field.getChildAt(0)).setText((String) typed[1]);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(300);
        }
        host.top().findViewById(R.id.paymentmethod_save).performClick();
        // Saving returns to the account tab, and the server's payment methods then hold the typed
        // IBAN and bank name.
        assertTrue(host.runUntil(() -> host.top() == settings, 5000));
        assertEquals("DE89370400440532013000", StandInServer.forApp().store.paymentMethods.get(me).getString("iban"));
        assertEquals("Commerzbank & Co", StandInServer.forApp().store.paymentMethods.get(me).getString("bankName"));
        // Asking for the payout moves all 200 remaining diamonds into cash conversion, leaving
        // status "P" and 0 diamonds on the server.
        payout.findViewById(R.id.account_diamond_request_payout).performClick();
        assertTrue(host.runUntil(() -> "P".equals(account(me).optJSONObject("diamondDTO").optString("cashConversionStatus")), 5000));
        assertEquals(0, account(me).getJSONObject("diamondDTO").getInt("amount"));
        assertTrue(host.runUntil(() -> text(settings, R.id.account_diamond_amount).equals("0 diamonds"), 5000));
        settings.findViewById(R.id.account_diamond_viewdetails).performClick();
        host.run(200);
        // A fresh details dialog reports the pending payout amount.
        assertEquals("Payout status: $2.0  Payout pending", ((TextView) dialog().findViewById(R.id.account_diamond_payout_status)).getText().toString());
    }

    /** Job 44: diamonds from a shop gift, received outside a chat, show on the account tab once the Gifts list is seen. */
    @Test
    public void diamondsFromAShopGiftShowOnTheAccountTab() throws Exception {
        AppHost host = new AppHost();
        Peer bob = Peer.signUp("Bob", "M");
        StandInServer.registerPurchase("bob-gift-coins");
        // The sender tops up 500 coins so the shop gift below can be paid for.
        bob.call("/rest/finance/topupcoins", "token", "bob-gift-coins", "productId", "coin500");
        MainActivity main = new Member("Diana").signUp(host, true);
        UpdateUserActivity before = accountTab(host);
        assertTrue(host.runUntil(() -> text(before, R.id.account_diamond_amount).equals("0 diamonds"), 5000));
        before.finish();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        // The gift goes through the shop endpoint rather than a chat message, so no conversation
        // is opened.
        bob.call("/rest/msg/sendgift", "profileId", String.valueOf(AppState.instance.cache.userId), "imageName", "rose.gif", "note", "For you");
        // The Gifts page is selected through the navigation listener directly, without opening the
        // drawer.
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gifts));
        assertTrue(host.runUntil(() -> main.findViewById(R.id.gift_grid_view) != null
                && ((GridView) main.findViewById(R.id.gift_grid_view)).getCount() > 0, 10000));
        UpdateUserActivity after = accountTab(host);
        // Once the Gifts list has shown at least one gift, the account tab reports 10 diamonds.
        assertTrue(host.runUntil(() -> text(after, R.id.account_diamond_amount).equals("10 diamonds"), 5000));
    }

    /** The search grid on the main screen that lists the named member, or null. */
    static GridView gridWith(View v, String name) {
        // Only a grid with an adapter is checked, and it matches when any item is a User whose
        // token equals the name.
        if (v instanceof GridView && ((GridView) v).getAdapter() != null) {
            for (int i = 0; i < ((GridView) v).getAdapter().getCount(); i++) {
                Object item = ((GridView) v).getAdapter().getItem(i);
                if (item instanceof User && name.equals(((User) item).token)) return (GridView) v;
            }
        }
        // Children are searched depth-first in order, and the first matching grid found is
        // returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = gridWith(((ViewGroup) v).getChildAt(i), name);
            if (g != null) return g;
        }
        return null;
    }

    @Test
    public void buyCoinsForAnotherMemberGivesThemTheCoins() throws Exception {
        AppHost host = new AppHost();
        // Dana signed up on her own phone.
        Peer danasPhone = Peer.signUp("Dana", "F");
        // The peer's server id is kept so its coins can be read after the buyer pays for it.
        long dana = danasPhone.id;
        MainActivity main = new Member("Carl").signUp(host, false);
        BillingManager.instance.billingClient = new PlayStandIn();
        // Waits until a grid listing the peer exists and Member.onPage accepts it.
        assertTrue(host.runUntil(() -> Member.onPage(gridWith(main.findViewById(R.id.dynamic_content), "Dana")), 10000));
        GridView grid = gridWith(main.findViewById(R.id.dynamic_content), "Dana");
        int at = 0;
        while (!"Dana".equals(((User) grid.getAdapter().getItem(at)).token)) at++;
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, grid.getAdapter().getItemId(at));
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity
                && host.top().findViewById(R.id.buttonPayForProfile) != null, 10000));
        host.top().findViewById(R.id.buttonPayForProfile).performClick();
        host.run(200);
        // Coins are chosen as the payment for the other profile; this opens the confirmation used
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_otherprofile_coins_wrapper).performClick();
        host.run(200);
        StandInServer.registerPurchase("gift-token");
        // The paid purchase is planted before confirming, so the confirmation goes through with
        // coin2000.
        pendingPurchase(main, "coin2000", "gift-token");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 2000 coins go to the peer, not the buyer, and a toast naming the peer follows.
        assertTrue(host.runUntil(() -> coins(dana) == 2000, 10000));
        assertEquals(0, coins(AppState.instance.cache.userId));
        assertTrue(host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Dana"), 5000));
        // Carl's app tells Dana's phone (pt 61), which shows it as it is.
        assertTrue(host.runUntil(() -> danasPhone.heard.stream().anyMatch(m -> m.replace("\\/", "/")
                .contains("<msg>Carl sent you 2000 coins </msg>")), 5000));
    }

    /** Job 44: each VIP offer reads its days and price beside its own Convert button, which buys that period. */
    @Test
    public void convertDiamondsToVipForThePeriodOfTheTappedOffer() throws Exception {
        AppHost host = new AppHost();
        Member vera = new Member("Vera");
        vera.signUp(host, true);
        Long me = AppState.instance.cache.userId;
        Store store = StandInServer.forApp().store;
        // The store is locked while its JSON is changed, because the server's threads read the
        // same account.
        synchronized (store) {
            account(me).getJSONObject("diamondDTO").put("amount", 950);
        }
        // Logging out and back in makes the app load the account with the new 950 diamonds.
        Member.logOut();
        vera.logIn(host);
        UpdateUserActivity settings = accountTab(host);
        assertTrue(host.runUntil(() -> text(settings, R.id.account_diamond_amount).equals("950 diamonds"), 5000));
        settings.findViewById(R.id.account_diamond_viewdetails).performClick();
        host.run(200);
        dialog().findViewById(R.id.account_diamond_vip_viewdetails).performClick();
        host.run(200);
        View convert90 = dialog().findViewById(R.id.account_diamond_vip90_convert);
        StringBuilder row = new StringBuilder();
        ViewGroup offer = (ViewGroup) convert90.getParent();
        // Each child of the offer row is read as text and joined with spaces, so the row must hold
        // only TextViews.
        for (int i = 0; i < offer.getChildCount(); i++) row.append(((TextView) offer.getChildAt(i)).getText()).append(' ');
        assertEquals("90 days 900 diamonds Convert ", row.toString());
        convert90.performClick();
        host.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Converting the 90-day offer costs 900 of the 950 diamonds, leaving 50, and sets the
        // membership to "G".
        assertTrue(host.runUntil(() -> account(me).optJSONObject("diamondDTO").optInt("amount") == 50, 5000));
        assertEquals("G", account(me).getString("membership"));
        // Whole days left, by integer division. Time spent in the test can bring a 90-day end date
        // down to 89.
        long days = (account(me).getLong("dueMembershipDate") - System.currentTimeMillis()) / 86400000L;
        assertTrue(days >= 89 && days <= 90);
    }

    /** Job 42: a boost is refused without coins; with bought coins it is charged and shown on the account tab. */
    @Test
    public void boostProfileSpendsBoughtCoins() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Bea").signUp(host, true);
        Long me = AppState.instance.cache.userId;
        BillingManager.instance.billingClient = new PlayStandIn();
        accountTab(host).findViewById(R.id.account_boostprofile_status).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BoostUpProfileActivity, 5000));
        ViewGroup rows = host.top().findViewById(R.id.price_boost_profile_layout);
        // Three boost options are shown, and the second one is used throughout.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        host.run(200);
        // (?s) lets "." match line breaks, so the refusal message may span several lines between
        // its cost and its balance.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .matches("(?s)50 Coins, .*You have only 0 coins, not enough for this\\."));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity, 5000));

        StandInServer.registerPurchase("boost-token");
        // A paid 500-coin purchase is planted; opening top-up credits it and the app returns to
        // the account tab.
        pendingPurchase(main, "coin500", "boost-token");
        host.top().findViewById(R.id.account_action_topup_coins).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && text(host.top(), R.id.account_coin_amount).equals("500 coins"), 10000));
        host.top().findViewById(R.id.account_boostprofile_status).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BoostUpProfileActivity, 5000));
        ((ViewGroup) host.top().findViewById(R.id.price_boost_profile_layout)).getChildAt(1).performClick();
        host.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The boost costs 50 coins, so 500 − 50 = 450 are left, and the server's boost end lies
        // more than two days ahead.
        assertTrue(host.runUntil(() -> coins(me) == 450, 5000));
        assertTrue(StandInServer.forApp().store.member(me).getLong("boostedUntil") > System.currentTimeMillis() + 2 * 86400000L);
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && text(host.top(), R.id.account_coin_amount).equals("450 coins")
                && text(host.top(), R.id.account_boostprofile_status).startsWith("Boost active until"), 5000));
    }
}
