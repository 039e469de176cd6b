/*
 * Checks what ZSwanCore sends to the game: which callback events, with which status and error
 * message, follow init, login, account switch, logout, exit and pay. Each event is recorded as
 * "name status message", and any puid from a login is kept, so tests compare whole event
 * sequences. The pay tests send the real HTTP order request to an OrderServer, a closed port or a
 * silent socket, chosen through the peltetra.server property, and pump the main looper until the
 * pay callback arrives.
 */
package com.peltetra.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import com.rongyao.common.LiveEventBusHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class ZSwanCoreTest {
    /**
     * An event with no message is recorded with a trailing space, as in "EVENT_INIT_CALLBACK 1 ".
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> puids = new ArrayList<>();
    private Activity activity;
    private ZSwanCore sdk;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static state between tests: start from a fresh partner SDK and adapter.
        UCGameSdk.defaultSdk().reset();
        // Setting the static field instance to null makes getInstance below give a new adapter, so
        // no test sees another test's init or login.
        Field instance = ZSwanCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Any listener left from an earlier test writes to that test's own lists, so events here
        // holds only what this test's listeners saw.
        for (String event : List.of("EVENT_INIT_CALLBACK", "EVENT_LOGIN_CALLBACK", "EVENT_LOGOUT_CALLBACK", "EVENT_PAY_CALLBACK")) {
            LiveEventBusHelper.observe(event, (status, bundle) -> {
                events.add(event + " " + status + " " + bundle.getString("errorMessage", ""));
                if (bundle.containsKey("puid")) {
                    puids.add(bundle.getString("puid"));
                }
            });
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = ZSwanCore.getInstance();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a pay test's server address from redirecting requests in
        // later tests.
        System.clearProperty("peltetra.server");
    }

    /** The host's part: the game's meta-data on its ApplicationInfo. */
    private void setGameMetaData(Bundle metaData) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private void initWithGameId(int gameId) {
        Bundle metaData = new Bundle();
        // Stored as an int. Other tests also try a bundle without the key and a string value.
        metaData.putInt("ugp_game_id", gameId);
        setGameMetaData(metaData);
        sdk.init(activity);
    }

    /**
     * Leaves the SDK initialized and logged in with events emptied, so assertions cover only the
     * test's own calls; puids keeps the first login's puid.
     */
    private void loggedIn() {
        initWithGameId(1001);
        sdk.login(activity);
        events.clear();
    }

    @Test
    public void initPostsSuccess() {
        initWithGameId(1001);
        assertEquals(List.of("EVENT_INIT_CALLBACK 1 "), events);
    }

    @Test
    public void initWithGameIdZeroFails() {
        // The partner SDK accepts only a game id above 0, so 0 makes init report status 2 with its
        // failure message.
        initWithGameId(0);
        assertEquals(List.of("EVENT_INIT_CALLBACK 2 初始化失败"), events);
    }

    @Test
    public void initWithoutOrWithNonNumericGameIdPostsNothing() {
        setGameMetaData(new Bundle());
        sdk.init(activity);
        Bundle metaData = new Bundle();
        metaData.putString("ugp_game_id", "abc");
        setGameMetaData(metaData);
        // Neither a missing key nor a non-numeric string is expected to post anything, not even a
        // failure.
        sdk.init(activity);
        assertEquals(List.of(), events);
    }

    @Test
    public void loginExchangesTheSidForAnAccount() {
        initWithGameId(1001);
        // The partner hands login a random sid, and the login event that reaches the game carries
        // one puid.
        sdk.login(activity);
        assertEquals(List.of("EVENT_INIT_CALLBACK 1 ", "EVENT_LOGIN_CALLBACK 1 "), events);
        assertEquals(1, puids.size());
    }

    @Test
    public void loginBeforeThePartnerIsInitializedFails() {
        initWithGameId(0);
        // After a failed init the partner refuses to log in, and the game is expected to get
        // status 2 with an empty message.
        sdk.login(activity);
        assertEquals(List.of("EVENT_INIT_CALLBACK 2 初始化失败", "EVENT_LOGIN_CALLBACK 2 "), events);
    }

    @Test
    public void changeAccountLogsInAgainAsANewAccount() {
        loggedIn();
        sdk.changeAccount(activity);
        assertEquals(List.of("EVENT_LOGIN_CALLBACK 1 "), events);
        // RyLoginHelper derives the puid from the sid, and the partner makes a new random sid on
        // each login, so the two puids differ.
        assertEquals(2, puids.size());
        assertNotEquals(puids.get(0), puids.get(1));
    }

    @Test
    public void accountSwitchAskedByThePartnerLogsOutThenIn() {
        loggedIn();
        // The partner fires its account-switch event, and the game is expected to see a logout
        // followed by a login, in that order.
        UCGameSdk.defaultSdk().requestAccountSwitch();
        assertEquals(List.of("EVENT_LOGOUT_CALLBACK 1 ", "EVENT_LOGIN_CALLBACK 1 "), events);
    }

    @Test
    public void zhuxiaoLogsOut() {
        loggedIn();
        sdk.zhuxiao(activity);
        assertEquals(List.of("EVENT_LOGOUT_CALLBACK 1 "), events);
    }

    @Test
    public void zhuxiaoBeforeInitPostsNoLogout() {
        // Without init, no logout event is expected at all.
        sdk.zhuxiao(activity);
        assertEquals(List.of(), events);
    }

    @Test
    public void exitFinishesTheActivityAndKillsTheProcess() {
        initWithGameId(1001);
        sdk.exitGame(activity);
        assertTrue(activity.isFinishing());
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Pays 6.00 against the server at serverUrl and waits for the pay callback. */
    private void pay(String serverUrl) throws InterruptedException {
        // The loop below ends at the first event, which is why callers empty events first. It
        // polls every 20 ms for up to 20 s, enough for the 10 s connect timeout plus the 10 s read
        // timeout. Each pass idles the main looper, because RequestManager delivers results
        // through a Handler on it.
        System.setProperty("peltetra.server", serverUrl);
        HashMap<String, String> payMap = new HashMap<>();
        payMap.put("money", "6.00");
        sdk.pay(activity, payMap);
        long deadline = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void payAgainstOrderServer() throws Exception {
        OrderServer server = new OrderServer();
        try {
            pay(server.url());
        } finally {
            // Stopping in finally frees the server even when pay fails or times out.
            server.stop();
        }
    }

    @Test
    public void payOrdersThenOpensThePartnerPayWhichIsUnpaid() throws Exception {
        loggedIn();
        payAgainstOrderServer();
        // The order request succeeds, and the partner's pay then reports unpaid, since setUserPays
        // was not called.
        assertEquals(List.of("EVENT_PAY_CALLBACK 2 用户取消支付"), events);
    }

    @Test
    public void paidOrderIsComplete() throws Exception {
        loggedIn();
        // Makes the partner report the pay as completed right after its order event.
        UCGameSdk.defaultSdk().setUserPays(true);
        payAgainstOrderServer();
        assertEquals(List.of("EVENT_PAY_CALLBACK 1 充值完成"), events);
    }

    @Test
    public void payBeforeLoginIsAnOrderError() throws Exception {
        // Logged in to the partner's init only, with no account, so the order is expected to fail
        // with status 2 and the order-error message.
        initWithGameId(1001);
        events.clear();
        payAgainstOrderServer();
        assertEquals(List.of("EVENT_PAY_CALLBACK 2 订单错误"), events);
    }

    @Test
    public void payWithNoServerIsANetworkError() throws Exception {
        loggedIn();
        OrderServer server = new OrderServer();
        // Starting and then stopping a server gives a port with nothing listening, so the
        // connection is refused and an error, not a timeout, is expected.
        server.stop();
        pay(server.url());
        assertEquals(List.of("EVENT_PAY_CALLBACK 2 网络错误"), events);
    }

    @Test
    public void payToAServerThatNeverAnswersTimesOut() throws Exception {
        loggedIn();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is bound but never accepts, so the TCP connect completes into the backlog
            // of 1 and no reply ever comes. The 10 s read timeout then fires, and the timeout
            // message is expected.
            pay("http://127.0.0.1:" + silent.getLocalPort());
        }
        assertEquals(List.of("EVENT_PAY_CALLBACK 2 下单请求超时"), events);
    }
}
