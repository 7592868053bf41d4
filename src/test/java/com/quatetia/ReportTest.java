/*
 * Checks what the SDK reports to its server while the game runs. The reports cover the delayed
 * install tracking after start, the ipc config that chooses the tracker and sets up Facebook and
 * ad conversion, the install referrer as campaign, server, role, level and custom events, batched
 * resource-loading stats and network analysis. Tests drive the game's activity or SDK singletons
 * and advance device time with Device.pass. They then read what arrived through sent() and
 * events(). withDeadServer points the API at a port where nothing listens, so requests fail, and
 * restores the real URL afterward.
 */
package com.quatetia;

import android.content.Intent;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.facebook.FacebookSdk;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.utils.PrefStore;
import com.unity3d.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the SDK reports to its server: start, game progress, resource loading, network analysis. */
public class ReportTest extends SdkTestBase {
    /**
     * Preference key that holds whether the install report has already succeeded; it is read only
     * as a boolean.
     */
    private static final String INSTALLED = "kksdalsdjfqlwerwqerqrw";

    /**
     * Both the tag and the message must match, so a tagless mention does not count.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals(tag) && l.msg.contains(text));
    }

    /** Waits for the start's ipc reply to be applied: its network analysis comes after it. */
    private static void startupIpcApplied() {
        // The startup's network analysis is reported only after the ipc reply is applied, so its
        // first event marks that point.
        waitFor(() -> events("netanalysis").size() == 1);
    }

    /** Runs the action with the SDK pointed at a port where nothing listens, so its requests fail. */
    private static void withDeadServer(Runnable action) throws Exception {
        int port;
        // Binds a free loopback port and closes the socket at once, so the port is free and
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        System.setProperty("quatetia.api.url", "http://127.0.0.1:" + port + "/api");
        try {
            action.run();
        } finally {
            // Restored in finally, so later steps and tests reach the server even if the action
            // throws.
            System.setProperty("quatetia.api.url", server.baseUrl());
        }
    }

    @Test
    public void startReportsTheInstallFiveSecondsAfterInit() {
        startGame();
        // After 4 s nothing has been reported; the install report waits five seconds after init.
        Device.pass(4000);
        assertTrue(sent("tracking-install").isEmpty());
        waitFor(() -> sent("tracking-install").size() == 1 && !events("emulator_event").isEmpty()
                && events("first_open").size() == 2);
        // One first_open from the install tracking, one from the bridge with its score.
        assertTrue(events("first_open").stream().anyMatch(e -> e.optString("data").contains("first_open=first_open")));
        assertTrue(events("first_open").stream().anyMatch(e -> e.optString("data").contains("score=1000")));
        assertTrue(events("emulator_event").get(0).optString("data").contains("\"emulator\""));
        // A first run reports the install, not an open.
        assertTrue(sent("tracking-open").isEmpty());
    }

    @Test
    public void installIsReportedUntilTheServerAnswered200Once() throws Exception {
        // 5.2 s lets the delayed install report fire against the dead server, so it fails and the
        // flag stays false.
        withDeadServer(() -> Device.pass(5200));
        Device.settle();
        assertFalse(PrefStore.getBoolean(INSTALLED, false));
        assertTrue(sent("tracking-install").isEmpty());

        // Retrying sets the flag once the server accepts the install.
        AnalyticsManager.getInstance().initTracking();
        waitFor(() -> PrefStore.getBoolean(INSTALLED, false));
        assertEquals(1, sent("tracking-install").size());

        // With the flag set, initTracking reports an open instead, and the install count stays at
        // 1.
        AnalyticsManager.getInstance().initTracking();
        waitFor(() -> sent("tracking-open").size() == 1);
        Device.settle();
        assertEquals(1, sent("tracking-install").size());
    }

    @Test
    public void ipcConfigChoosesTheTrackerAndSetsUpFacebookAndAdWords() throws Exception {
        DebugConfig.setLogEnabled(true);
        startupIpcApplied();
        assertTrue(logged("Example_SDK_1.1.2", "init payment"));
        assertFalse(logged("AdWordsConversion", "report"));
        // Tracker type adj with its app id is logged as the ADJUST tracker, and the FB id becomes
        // the Facebook app id; conversion reporting still waits for a label.
        reconfigure("trType", "adj", "trAppId", "adjustToken", "FBid", "200000000000002", "adwid", "AW-1");
        assertTrue(logged("Example_SDK_1.1.2", "tracker ADJUST appId adjustToken"));
        assertEquals("200000000000002", FacebookSdk.getApplicationId());
        assertFalse(logged("AdWordsConversion", "report"));
        // With both conversion id and label present, the conversion report is logged.
        reconfigure("adwlabel", "label1");
        assertTrue(logged("AdWordsConversion", "conversionId=AW-1 label=label1"));
    }

    @Test
    public void onlyOneIpcAtATime() throws Exception {
        startupIpcApplied();
        // Two calls in a row send one ipc, since the second arrives while the first is in flight;
        // the total goes from 1 to 2, not 3.
        AnalyticsManager.getInstance().requestIpc();
        AnalyticsManager.getInstance().requestIpc();
        waitFor(() -> sent("ipc").size() == 2);
        Device.settle();
        assertEquals(2, sent("ipc").size());
        // A failed ipc frees the way for the next one, as a finished one does.
        withDeadServer(() -> AnalyticsManager.getInstance().requestIpc());
        Device.settle();
        AnalyticsManager.getInstance().requestIpc();
        waitFor(() -> sent("ipc").size() == 3);
    }

    @Test
    public void installReferrerBecomesTheCampaignOfLaterRequests() {
        SolraLorUnityActivity game = startGame();
        // The referrer is sent still URL-encoded and reaches later requests unchanged as the
        // campaign.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(game.getPackageName()).putExtra("referrer", "utm_source%3Dads"));
        Device.settle();
        game.selectGameServer("{\"serverID\":\"s1\",\"serverName\":\"Server 1\"}");
        waitFor(() -> !sent("tracking-server").isEmpty());
        assertEquals("utm_source%3Dads", sent("tracking-server").get(0).optString("campaign"));
    }

    @Test
    public void selectGameServerReportsAndKeepsTheServer() {
        SolraLorUnityActivity game = startGame();
        game.selectGameServer("{\"serverID\":\"s1\",\"serverName\":\"Server 1\"}");
        waitFor(() -> !events("selectServer").isEmpty() && !sent("tracking-server").isEmpty());
        // The event data holds the server name as a key=value pair.
        assertTrue(events("selectServer").get(0).optString("data").contains("=Server 1"));
        JSONObject tracking = sent("tracking-server").get(0);
        assertEquals("s1", tracking.optString("serverId"));
        assertEquals("Server 1", tracking.optString("serverName"));
        // AnalyticsManager keeps the chosen server id for later reports.
        assertEquals("s1", AnalyticsManager.getInstance().getServerId());
    }

    @Test
    public void createGameRoleReportsTheRoleWithTheServer() {
        SolraLorUnityActivity game = startGame();
        game.selectGameServer("{\"serverID\":\"s1\",\"serverName\":\"Server 1\"}");
        game.createGameRole("{\"roleID\":\"r7\",\"roleName\":\"Hero\"}");
        waitFor(() -> !events("createRole").isEmpty() && !sent("tracking-role").isEmpty()
                && !events("create role").isEmpty());
        String data = events("createRole").get(0).optString("data");
        // The role event holds s1 from the earlier server selection alongside the role's id and
        // name.
        assertTrue(data, data.contains("=s1") && data.contains("=r7") && data.contains("=Hero"));
        JSONObject tracking = sent("tracking-role").get(0);
        assertEquals("r7", tracking.optString("roleId"));
        assertEquals("Hero", tracking.optString("roleName"));
        assertEquals("s1", tracking.optString("serverId"));
        assertTrue(events("create role").get(0).optString("data").contains("score=1000"));
    }

    @Test
    public void enterGameReportsTheLevelAndTakesThePayType() throws Exception {
        // Set before start, so the tracking-open-server reply carries pay type 2.
        config().put("payType", 2);
        SolraLorUnityActivity game = startGame();
        game.enterGame("{\"roleID\":\"r7\",\"roleName\":\"Hero\",\"level\":12}");
        waitFor(() -> !sent("tracking-open-server").isEmpty());
        JSONObject req = sent("tracking-open-server").get(0);
        // The level goes out as the string "12".
        assertEquals("12", req.optString("level"));
        assertEquals("r7", req.optString("roleId"));
        // payType is private, so it is read by reflection and polled until the reply has been
        // applied.
        Field payType = PaymentManager.class.getDeclaredField("payType");
        payType.setAccessible(true);
        waitFor(() -> {
            try {
                return payType.getInt(PaymentManager.getInstance()) == 2;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void roleLevelUpgradeReportsMilestonesOfTheListOnly() {
        SolraLorUnityActivity game = startGame();
        // Each level sends roleLevelUpgrade and a bridge event named rolelevel plus the level with
        // a trailing zero (25 gives rolelevel250); only 10 and 25 are milestones with roleLevelN
        // events.
        for (int level : new int[]{10, 25, 26, 101}) {
            game.roleLevelUpgrade("{\"level\":" + level + "}");
        }
        waitFor(() -> events("roleLevelUpgrade").size() == 4 && events("roleLevel10").size() == 1
                && events("roleLevel25").size() == 1 && events("rolelevel1010").size() == 1);
        // Settling first lets any stray roleLevel26 or roleLevel101 arrive before the checks.
        Device.settle();
        assertTrue(events("roleLevel26").isEmpty());
        assertTrue(events("roleLevel101").isEmpty());
        assertTrue(events("roleLevelUpgrade").stream().anyMatch(e -> e.optString("data").contains("=101")));
        for (String bridge : new String[]{"rolelevel100", "rolelevel250", "rolelevel260"}) {
            assertEquals(bridge, 1, events(bridge).size());
            assertTrue(events(bridge).get(0).optString("data").contains("score=1000"));
        }
    }

    @Test
    public void gameTrackEventSendsTheGamesEventName() {
        SolraLorUnityActivity game = startGame();
        // A request without eventName sends no event; the loop below finds no name outside the
        // expected ones.
        game.GameTracekEvent("{\"name\":\"no_event_name\"}");
        game.GameTracekEvent("{\"eventName\":\"tutorial_done\"}");
        waitFor(() -> events("tutorial_done").size() == 1);
        Device.settle();
        assertTrue(events("tutorial_done").get(0).optString("data").contains("score=1000"));
        List<String> known = Arrays.asList("tutorial_done", "first_open", "netanalysis", "emulator_event");
        for (JSONObject e : sent("tracking-customer-event")) {
            assertTrue(e.toString(), known.contains(e.optString("trackingCustomerEvent")));
        }
    }

    @Test
    public void resourceLoadingIsBatchedEvery30sAndErrorsGoAtOnce() {
        QuatetiaSDK sdk = QuatetiaSDK.getInstance();
        // Two updates for pack and one for base are batched, while a load error goes out at once
        // as cdnError.
        sdk.onGameResourceLoading("pack", "1.2", 1000, 400, 12.5f);
        sdk.onGameResourceLoading("pack", "1.2", 1000, 900, 20f);
        sdk.onGameResourceLoading("base", "7", 50, 50, 3f);
        sdk.onGameResourceLoadError("http://cdn.example.invalid/pack_1.2");
        waitFor(() -> events("cdnError").size() == 1);
        assertTrue(events("cdnError").get(0).optString("data").contains("er=http://cdn.example.invalid/pack_1.2"));
        assertTrue(events("cdn").isEmpty());

        // 29 s is just short of the 30 s batch; the wait then passes the rest, and one cdn event
        // per resource arrives, pack's listing both progress updates.
        Device.pass(29000);
        waitFor(() -> events("cdn").size() == 2);
        String pack = null;
        for (JSONObject e : events("cdn")) {
            if (e.optString("data").contains("\"pack\"")) {
                pack = e.optString("data");
            }
        }
        assertTrue(String.valueOf(pack), pack != null && pack.contains("\"current\":\"400\"")
                && pack.contains("\"current\":\"900\"") && !pack.contains("\"base\""));
    }

    @Test
    public void networkAnalysisReportsResolvedAndUnresolvedTargets() throws Exception {
        // Takes the server's port from its base URL.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        startupIpcApplied();
        // One target is the reachable server and the other a host that cannot resolve.
        config().put("net_analysis", "localhost:" + port + ",nohost.invalid:80");
        reconfigure();
        waitFor(() -> events("netanalysis").size() == 2);
        JSONObject result = new JSONObject(events("netanalysis").get(1).optString("data"));
        JSONArray targets = result.getJSONArray("targets");
        assertEquals(2, targets.length());
        JSONObject local = targets.getJSONObject(0);
        assertEquals("127.0.0.1", local.getJSONArray("addresses").getString(0));
        assertTrue(local.toString(), local.has("connectMs") && !local.has("error"));
        JSONObject invalid = targets.getJSONObject(1);
        // The unresolved target has no addresses, and its error names the host.
        assertFalse(invalid.has("addresses"));
        assertTrue(invalid.toString(), invalid.optString("error").contains("nohost.invalid"));

        // With reporting off, a further second passes with no new analysis event.
        reconfigure("isReportNetAnalysis", "0");
        Device.pass(1000);
        assertEquals(2, events("netanalysis").size());
    }
}
