// Sign-in stand-in for the host's union login (not rebuilt, no network): a non-empty sid signs in
// as a puid computed from it, so that the same sid gives the same puid.
package com.rongyao.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.peltetra.msdk.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RyLoginHelper {
    public interface PlatformLoginCallback {
        void onSuccess(JSONObject response);

        void onFailure(String message);
    }

    public static void loginUnion(RequestParams params, String platform, String sid, String extra,
                                  PlatformLoginCallback callback) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(sid)) {
            callback.onFailure("sid is empty");
            bundle.putString("errorMessage", "登录失败");
            LiveEventBusHelper.postCallbackEvent("EVENT_LOGIN_CALLBACK", 2, bundle);
            return;
        }
        String puid = UUID.nameUUIDFromBytes(sid.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        try {
            callback.onSuccess(new JSONObject().put("status", true)
                    .put("info", new JSONObject().put("puid", puid)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        bundle.putString("puid", puid);
        LiveEventBusHelper.postCallbackEvent("EVENT_LOGIN_CALLBACK", 1, bundle);
    }
}
