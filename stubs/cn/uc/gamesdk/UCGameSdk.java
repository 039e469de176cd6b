// Stand-in for the partner platform SDK (its sign-in and billing are not rebuilt): it answers each
// call with the partner's events, delivered at once to every registered receiver method whose
// @Subscribe event and parameter types match. Pay answers unpaid unless a test's own call to
// setUserPays(true) says otherwise.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final UCGameSdk SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private boolean userPays;
    private String sid;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        Object gameParams = params.get("gameParams");
        if (gameParams instanceof ParamInfo && ((ParamInfo) gameParams).getGameId() > 0) {
            initialized = true;
            fire(1);
        } else {
            fire(2, "no game id");
        }
    }

    public void login(Activity activity, SDKParams params) {
        if (!initialized) {
            fire(5, "not initialized");
            return;
        }
        sid = UUID.randomUUID().toString();
        fire(4, sid);
    }

    public void logout(Activity activity, SDKParams params) {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }
        sid = null;
    }

    public void exit(Activity activity, SDKParams params) {
        fire(15);
    }

    public void pay(Activity activity, SDKParams params) {
        fire(7, new OrderInfo(String.valueOf(params.get("cpOrderId")),
                Float.parseFloat(String.valueOf(params.get("amount"))), 0, "stand-in"));
        if (userPays) {
            fire(7, new Bundle());
        } else {
            fire(8, "用户取消支付");
        }
    }

    /** The player asks, in the partner's screens, to switch account. */
    public void requestAccountSwitch() {
        fire(23, String.valueOf(sid));
    }

    /** Only a test's own call makes the player pay. */
    public void setUserPays(boolean pays) {
        userPays = pays;
    }

    /** A fresh start of the partner SDK: no receivers, not initialized, unpaid. */
    public void reset() {
        receivers.clear();
        initialized = false;
        userPays = false;
        sid = null;
    }

    private void fire(int event, Object... args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && subscribe.event() == event && accepts(method, args)) {
                    method.setAccessible(true);
                    try {
                        method.invoke(receiver, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
