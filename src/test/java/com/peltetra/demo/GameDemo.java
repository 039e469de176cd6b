/*
 * Drives one full session of the adapter. It puts the game id into the app's meta-data, points
 * RequestManager at a local OrderServer through the peltetra.server property, prints every
 * callback event, then runs init, login, pay, zhuxiao and exitGame in that order. It asserts
 * nothing; its result is the printed events and whether the activity is finishing.
 */
package com.peltetra.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.peltetra.msdk.ZSwanCore;
import com.rongyao.common.LiveEventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import orderserver.OrderServer;

/**
 * The start: a game's part under Robolectric as the host. Run it with `mvn -q test -Dtest=GameDemo`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDemo {

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putInt("ugp_game_id", 1001);
        // Must happen before init, which takes the game id from this meta-data; any positive id
        // passes the partner's check.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        OrderServer orderServer = new OrderServer();
        // Set before pay so the order request goes to this server, and cleared at the end so later
        // tests in the same JVM are not redirected.
        System.setProperty("peltetra.server", orderServer.url());
        for (String event : List.of("EVENT_INIT_CALLBACK", "EVENT_LOGIN_CALLBACK", "EVENT_LOGOUT_CALLBACK", "EVENT_PAY_CALLBACK")) {
            LiveEventBusHelper.observe(event, (status, bundle) -> System.out.println(event + " status=" + status + " " + bundle));
        }

        ZSwanCore sdk = ZSwanCore.getInstance();
        System.out.println("> init");
        sdk.init(activity);
        System.out.println("> login");
        sdk.login(activity);
        System.out.println("> pay 6.00");
        HashMap<String, String> payMap = new HashMap<>();
        payMap.put("money", "6.00");
        sdk.pay(activity, payMap);
        // The game's main looper runs while the order is placed.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 100 ms give the order about five seconds. Each idle runs the
            // callbacks RequestManager posted to the main looper, which Robolectric does not run
            // by itself while the test thread sleeps.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("> zhuxiao");
        sdk.zhuxiao(activity);
        System.out.println("> exitGame");
        sdk.exitGame(activity);
        System.out.println("activity finishing: " + activity.isFinishing());
        orderServer.stop();
        System.clearProperty("peltetra.server");
    }
}
