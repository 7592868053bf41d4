package com.quatetia;

import com.Solralor.SolraLorConfig;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.utils.PrefStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

    @Test
    public void startFetchesAndAppliesTheConfig() {
        DebugConfig.setLogEnabled(true);
        com.Solralor.SolralorSDK.SolraLorUnityActivity game = startGame();
        assertSame(game, ActivityHolder.getActivity());
        assertEquals("client1001", SolraLorConfig.ClientId);
        waitFor(() -> PrefStore.getConfigValue("trAppId") != null);
        assertEquals(1, sent("ipc").size());
        assertEquals("client1001", sent("ipc").get(0).optString("appId"));
        assertEquals("standinAppsFlyerKey", PrefStore.getConfigValue("trAppId"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("tracker AF appId standinAppsFlyerKey")));
    }
}
