/*
 * Defines a template for platform adapters: the public calls are fixed entry points that forward
 * to package-private abstract hooks. Because those hooks are package-private, a concrete subclass
 * must live in this package. init has to come first, since it is where mContext is set; before
 * init, mContext is null.
 */
package com.peltetra.msdk;

import android.content.Context;
import android.os.Bundle;

import com.rongyao.common.LiveEventBusHelper;

import java.util.HashMap;

/**
 * The game-facing calls of a platform adapter. Each hands on to the platform's own *Platform method.
 */
public abstract class BaseSDKCore {
    protected Context mContext;

    public void init(Context context) {
        // Stored before initPlatform runs, so the hook can already rely on mContext.
        mContext = context;
        initPlatform(context);
    }

    public void login(Context context) {
        loginPlatform(context);
    }

    public void changeAccount(Context context) {
        changeAccountPlatform(context);
    }

    public void pay(Context context, HashMap<String, String> payMap) {
        payPlatform(context, payMap);
    }

    /**
     * Tells the game that the player is logged out, so that it drops its session.
     */
    public void zhuxiao(Context context) {
        // Calls no platform hook and sends an empty bundle with status 1. A subclass that
        // overrides this decides for itself whether the event is posted.
        LiveEventBusHelper.postCallbackEvent("EVENT_LOGOUT_CALLBACK", 1, new Bundle());
    }

    public abstract void exitGame(Context context);

    abstract void initPlatform(Context context);

    abstract void loginPlatform(Context context);

    abstract void changeAccountPlatform(Context context);

    abstract void payPlatform(Context context, HashMap<String, String> payMap);
}
