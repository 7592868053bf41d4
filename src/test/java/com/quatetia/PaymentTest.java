/*
 * Drives the SDK's purchase flows on a Robolectric device against the test server. It covers
 * in-app billing through the store activity, recovery at setup of a purchase left over from
 * before, the order records kept in preferences, how verify replies act on those records, and the
 * web payment page that the pay type selects. Each test calls buy with a JSON request and then
 * answers the store or taps dialogs on the device. It then checks what reached Unity's PayBack
 * callback, which requests the server received, the saved records and the captured log lines. The
 * base class renews the singletons after each test, so no test depends on state from another.
 */
package com.quatetia;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.billing.iab.util.IabHelper;
import com.quatetia.sdk.billing.iab.util.Purchase;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.MainActivity;
import com.quatetia.sdk.ui.dialog.PaymentWebDialog;
import com.quatetia.sdk.utils.PrefStore;
import com.unity3d.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends SdkTestBase {
    /**
     * The game's buy request: strShopId2 "gem100" reaches the store as SKU "shop.gem100", and
     * amount, currency and extra come back in the verify and tpp requests.
     */
    private static final String BUY = "{\"strShopId2\":\"gem100\",\"amount\":\"4.99\",\"currency\":\"USD\",\"extra\":\"x1\"}";
    /**
     * PayBack messages are compared as exact strings, so the spacing here must match what the SDK
     * sends.
     */
    private static final String PAID = "{\"intResult\" : 1}";
    private static final String FAILED = "{\"intResult\" : 0}";

    /**
     * Counts captured log entries whose message contains the text; an entry that holds it twice
     * still counts once.
     */
    private static int logs(String text) {
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private static JSONArray records() {
        return PrefStore.getOrders("google");
    }

    /**
     * Linear search by orderId that returns the first match, or null when no record has that id;
     * tests use the null to show that a record was dropped.
     */
    private static JSONObject record(String orderId) throws Exception {
        JSONArray all = records();
        for (int i = 0; i < all.length(); i++) {
            if (orderId.equals(all.getJSONObject(i).getString("orderId"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static Intent lastStarted() {
        List<Intent> all = Device.started();
        // Throws when nothing was started, so call it only after a step that opened an activity.
        return all.get(all.size() - 1);
    }

    /** The game with pay type {@code type} from the role's tracking-open-server reply and the web payment on. */
    private static SolraLorUnityActivity gameWithWebPayment(int type) throws Exception {
        SolraLorUnityActivity game = startGame();
        // Turns the web payment on and serves the pay type in the config, then fetches the config
        // again.
        reconfigure("isOpenTPayment", "1", "payType", type);
        game.enterGame("{\"roleID\":\"r1\",\"roleName\":\"Hero\",\"level\":3}");
        // enterGame sends tracking-open-server, whose reply carries the pay type; settling after
        // the request lets that reply be applied before the test buys.
        waitFor(() -> sent("tracking-open-server").size() == 1);
        Device.settle();
        return game;
    }

    @Test
    public void unpaidStoreReportsSetupFailed() {
        SolraLorUnityActivity game = startGame();
        // Billing was never made available, so store setup fails at start; the buy tries setup
        // again, which makes the count 2.
        waitFor(() -> logs("InAppBilling Init failed") == 1);
        game.buy(BUY);
        Device.settle();
        assertEquals(2, logs("InAppBilling Init failed"));
        // A failed setup saves no record, starts no store and sends nothing to Unity; it shows up
        // only in the log.
        assertEquals(0, records().length());
        assertTrue(Device.started().isEmpty());
        assertTrue(unity("PayBack").isEmpty());
    }

    @Test
    public void storeFailureThenPurchaseConsumedVerifiedAndRecordDropped() throws Exception {
        // Logging is needed for the revenue line checked at the end, and available billing lets
        // the store flow run.
        DebugConfig.setLogEnabled(true);
        IabHelper.setBillingAvailable(true);
        SolraLorUnityActivity game = startGame();

        game.buy(BUY);
        Device.settle();
        // The store intent's payload carries the SDK's order id for this attempt; its record
        // should outlive the failure.
        String failedOrder = lastStarted().getStringExtra(IabHelper.EXTRA_PAYLOAD);
        // A store failure answers Unity with FAILED.
        Device.answer(false, null);
        waitFor(() -> unity("PayBack").size() == 1);
        assertEquals(FAILED, unity("PayBack").get(0));

        game.buy(BUY);
        Device.settle();
        List<Intent> started = Device.started();
        // The second-to-last intent is the SDK's own activity with action GoogleIab, which in turn
        // started the store intent.
        Intent main = started.get(started.size() - 2);
        Intent store = lastStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("GoogleIab", main.getStringExtra("action_key"));
        assertEquals("shop.gem100", store.getStringExtra(IabHelper.EXTRA_SKU));
        String orderId = store.getStringExtra(IabHelper.EXTRA_PAYLOAD);
        // The record is saved before the store answers, so its token is still empty.
        JSONObject saved = record(orderId);
        assertEquals("shop.gem100", saved.getString("productId"));
        assertEquals("", saved.getString("token"));

        Device.answer(true, null);
        waitFor(() -> unity("PayBack").size() == 2);
        assertEquals(PAID, unity("PayBack").get(1));
        // Waiting for the record count to fall to 1 shows the verified order was removed while the
        // failed one stayed.
        waitFor(() -> sent("google-play-verify").size() == 1 && records().length() == 1);
        JSONObject verify = sent("google-play-verify").get(0);
        assertEquals(orderId, verify.getString("developerPayload"));
        assertTrue(verify.getString("transactionId").startsWith("GPA."));
        // Only the receipt's length is checked, because the purchase token is generated per run.
        assertEquals(36, verify.getString("receipt").length());
        assertEquals("4.99", verify.getString("amount"));
        assertEquals("USD", verify.getString("currencyCode"));
        assertEquals("x1", verify.getString("extra"));
        // The store path sends no tpp request.
        assertTrue(sent("tpp").isEmpty());
        // The failed purchase's record stays; the verified one is gone.
        assertEquals(failedOrder, records().getJSONObject(0).getString("orderId"));
        waitFor(() -> events("purchase").size() == 1);
        // After a successful verify, a purchase event goes to the server and revenue is logged
        // with amount and currency.
        assertEquals(1, logs("revenue 4.99 USD"));
    }

    @Test
    public void leftoverPurchaseIsConsumedAtSetupAndVerified() throws Exception {
        IabHelper.setBillingAvailable(true);
        // The record and the owned purchase share an order id, set before startGame, so store
        // setup finds the purchase and matches it to the record.
        PaymentParam left = new PaymentParam("shop.gem100", "4.99", "USD", "x1");
        left.setOrderId(UUID.randomUUID().toString());
        PrefStore.saveOrder("google", left.toJSON());
        Purchase owned = IabHelper.addOwnedPurchase("shop.gem100", left.getOrderId());
        startGame();
        // Without any buy call, setup consumes the purchase, verifies it and drops the record.
        waitFor(() -> sent("google-play-verify").size() == 1 && records().length() == 0);
        assertEquals(owned.getOrderId(), sent("google-play-verify").get(0).getString("transactionId"));
        assertEquals(owned.getToken(), sent("google-play-verify").get(0).getString("receipt"));
        // Unity hears PAID even though the game never called buy in this run.
        assertEquals(PAID, unity("PayBack").get(0));
    }

    @Test
    public void orderRecordRoundTrip() throws Exception {
        PaymentParam a = new PaymentParam("shop.a", "1.99", "USD", "ea");
        a.setOrderId("A");
        a.setRoleName("Hero");
        PaymentParam b = new PaymentParam("shop.b", "2.99", "EUR", "eb");
        b.setOrderId("B");
        PrefStore.saveOrder("google", a.toJSON());
        PrefStore.saveOrder("google", b.toJSON());

        // Rebuilds A from its stored JSON and saves it again; saving an existing orderId replaces
        // that record, which keeps the count at 2.
        PaymentParam back = new PaymentParam(record("A"));
        back.setToken("tok");
        back.setTransactionId("GPA.1");
        PrefStore.saveOrder("google", back.toJSON());
        assertEquals(2, records().length());
        PaymentParam again = new PaymentParam(record("A"));
        assertEquals("shop.a", again.getProductId());
        assertEquals("1.99", again.getAmount());
        assertEquals("Hero", again.getRoleName());
        assertEquals("tok", again.getToken());
        assertEquals("GPA.1", again.getTransactionId());

        // Removing A leaves B intact.
        PrefStore.removeOrder("google", "A");
        assertNull(record("A"));
        assertEquals("EUR", new PaymentParam(record("B")).getCurrencyCode());
    }

    @Test
    public void verifyReplyDropsRecordOn200And40006AndKeepsItOtherwise() throws Exception {
        String transaction = "GPA." + UUID.randomUUID();
        // ok and again share one transaction id, so the second verify repeats the first; bad has
        // an empty id.
        String[][] cases = {{"ok", transaction}, {"again", transaction}, {"bad", ""}};
        for (String[] c : cases) {
            PaymentParam p = new PaymentParam("shop.gem100", "4.99", "USD", "x1");
            p.setOrderId(c[0]);
            p.setTransactionId(c[1]);
            PrefStore.saveOrder("google", p.toJSON());
        }
        for (String[] c : cases) {
            // As PaymentManager.requestOrder sends it.
            HttpRequest request = RequestFactory.createVerifyPurchaseRequest(new PaymentParam(record(c[0])));
            // The extra carries the order id, so PaymentManager's callback knows which record the
            // reply is about.
            request.setExtra(c[0]);
            request.setHttpCallback(PaymentManager.getInstance());
            request.start();
            // Joining each request before starting the next keeps the replies in order.
            request.join();
        }
        assertEquals(3, sent("google-play-verify").size());
        assertNull(record("ok"));
        assertNull(record("again"));
        // Only the record whose verify was refused is still saved.
        assertEquals(1, records().length());
        assertEquals("bad", records().getJSONObject(0).getString("orderId"));
    }

    @Test
    public void payType2AsksStoreOrOther() throws Exception {
        SolraLorUnityActivity game = gameWithWebPayment(2);
        // Baseline for the setup-failed log, so the Store choice can be checked as exactly one
        // more attempt.
        int setupFailed = logs("InAppBilling Init failed");

        game.buy(BUY);
        AlertDialog ask = (AlertDialog) Device.topDialog();
        assertEquals(game.getString(com.quatetia.newboss.R.string.quatetia_select_msg),
                shadowOf(ask).getMessage().toString());
        // Backing out of the choice dialog reports FAILED to Unity.
        Device.back();
        Device.settle();
        assertEquals(FAILED, unity("PayBack").get(0));

        game.buy(BUY);
        // The button labelled Store starts in-app billing, which fails setup here because billing
        // is unavailable.
        assertEquals("Store", ((android.widget.Button) Device.find("cancel")).getText().toString());
        Device.tap("cancel");
        Device.settle();
        assertEquals(setupFailed + 1, logs("InAppBilling Init failed"));

        game.buy(BUY);
        assertEquals("Other", ((android.widget.Button) Device.find("ok")).getText().toString());
        // The button labelled Other opens the web payment page and sends tpp; PayBack stays at the
        // single earlier FAILED.
        Device.tap("ok");
        waitFor(() -> sent("tpp").size() == 1);
        assertTrue(Device.topDialog() instanceof PaymentWebDialog);
        assertEquals(1, unity("PayBack").size());
    }

    @Test
    public void webPageLoadsPaymentUrlAndCloseReportsFinish() throws Exception {
        // Pay type 3 skips the choice and opens the web page directly.
        SolraLorUnityActivity game = gameWithWebPayment(3);
        game.buy(BUY);
        assertTrue(Device.topDialog() instanceof PaymentWebDialog);
        assertEquals(1, logs("SDK buy start, productId: shop.gem100"));
        waitFor(() -> sent("tpp").size() == 1);
        JSONObject tpp = sent("tpp").get(0);
        assertEquals("shop.gem100", tpp.getString("productId"));
        assertEquals("4.99", tpp.getString("amount"));
        assertEquals("USD", tpp.getString("currencyCode"));
        assertEquals("x1", tpp.getString("extra"));
        assertEquals("r1", tpp.getString("roleId"));
        WebView web = (WebView) Device.find("webview");
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page URL is the server's pay page for an order whose id starts with SO, built from
        // the API base by replacing /api.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl().replace("/api", "/pay?order=SO")));

        // Links in the page: sms opens the SMS screen with the body, http(s) loads in the page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An sms link is handled by the client, which returns true and starts the SMS screen with
        // the decoded body.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:12345?body=PAY%20100"));
        Device.settle();
        assertEquals("sms:12345", lastStarted().getDataString());
        assertEquals("PAY 100", lastStarted().getStringExtra("sms_body"));
        Device.back();
        // An https link is also handled by the client, which loads it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/bank"));
        assertEquals("https://example.com/bank", shadowOf(web).getLastLoadedUrl());

        // Closing the page logs the finish, sends nothing to Unity and dismisses the dialog.
        Device.tap("btnClose");
        Device.settle();
        assertEquals(1, logs("SDK buy finish"));
        assertTrue(unity("PayBack").isEmpty());
        assertNull(Device.topDialog());
    }

    @Test
    public void webPageServerErrorShowsMessageAndReportsFailure() throws Exception {
        SolraLorUnityActivity game = gameWithWebPayment(3);
        // The server refuses a non-numeric amount, and its message is shown in an alert over the
        // page.
        game.buy(BUY.replace("4.99", "abc"));
        PaymentWebDialog page = (PaymentWebDialog) Device.topDialog();
        waitFor(() -> Device.topDialog() instanceof AlertDialog);
        assertEquals("invalid amount: abc", shadowOf((AlertDialog) Device.topDialog()).getMessage().toString());
        // Confirming the alert reports FAILED and closes both dialogs.
        Device.tap("ok");
        Device.settle();
        assertEquals(FAILED, unity("PayBack").get(0));
        assertNull(Device.topDialog());
        // A refusal without a data list shows its message too.
        page.requestDidSuccess(null, new JSONObject().put("resultCode", 40000).put("message", "closed"));
        Device.settle();
        assertEquals("closed", shadowOf((AlertDialog) Device.topDialog()).getMessage().toString());
    }

    @Test
    public void buyLackingAKeyIsOnlyLogged() throws Exception {
        IabHelper.setBillingAvailable(true);
        SolraLorUnityActivity game = gameWithWebPayment(3);
        // Without the extra key, parsing fails with the JSON library's message; the buy stops
        // there even with billing available.
        game.buy("{\"strShopId2\":\"gem100\",\"amount\":\"4.99\",\"currency\":\"USD\"}");
        Device.settle();
        assertEquals(1, logs("No value for extra"));
        assertNull(Device.topDialog());
        assertTrue(sent("tpp").isEmpty());
        assertTrue(unity("PayBack").isEmpty());
    }
}
