/*
 * Connects the game's BaseSDKCore flow to UCGameSdk: initPlatform registers one event receiver,
 * reads the ugp_game_id meta-data and initializes the SDK with an SDKParams kept in a field that
 * login and logout reuse. Receiver handlers report outcomes as LiveEventBusHelper callback events,
 * using code 1 for success and 2 for failure with an errorMessage extra. A successful SDK login is
 * exchanged through RyLoginHelper for a platform user id kept in accountId. Paying first asks the
 * server for an order, then opens the SDK payment page with that order, its signature and
 * accountId, so initPlatform and a completed login have to come before payPlatform.
 */
package com.peltetra.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.rongyao.common.LiveEventBusHelper;
import com.rongyao.common.RyLoginHelper;
import com.rongyao.common.gson.Gson;
import com.peltetra.core.RequestCallBack;
import com.peltetra.core.RequestManager;
import com.peltetra.means.OutilTool;
import com.peltetra.msdk.http.RequestParams;
import com.peltetra.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName UgpSDKPlatformCore
 * @Description 联运平台-ugp SDK
 */
public class UgpSDKPlatformCore extends BaseSDKCore {

    /**
     * Platform user id taken from the union login response; it stays null until that login
     * succeeds, and it is sent with both the order request and the SDK payment.
     */
    private String accountId;
    /**
     * Built in initPlatform and reused by login and logout; it stays null if initialization throws
     * before it is assigned.
     */
    private SDKParams sdkParams;

    @Override
    void initPlatform(Context context) {
        LogUtil.c("ugp SDK 开始初始化");
        // Registering here, before initSdk below, means the handlers already exist when
        // initialization reports its result.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(new SDKEventReceiver() {
            @Subscribe(event = 1)
            private void onInitSucc() {
                LogUtil.c("初始化成功");
                LiveEventBusHelper.postCallbackEvent("EVENT_INIT_CALLBACK", 1, new Bundle());
            }

            @Subscribe(event = 2)
            private void onInitFailed(String code) {
                LogUtil.c("初始化失败  " + code);
                Bundle extraBundle = new Bundle();
                extraBundle.putString("errorMessage", "初始化失败");
                LiveEventBusHelper.postCallbackEvent("EVENT_INIT_CALLBACK", 2, extraBundle);
            }

            @Subscribe(event = 4)
            private void onLoginSucc(String sid) {
                RequestParams requestParams = new RequestParams();
                // The SDK session id goes to the union login; on success info.puid becomes
                // accountId, a JSON error in the response is rethrown unchecked, and onFailure
                // does nothing.
                RyLoginHelper.loginUnion(requestParams, "", sid, "", new RyLoginHelper.PlatformLoginCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject info = response.getJSONObject("info");
                            accountId = info.getString("puid");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }

            @Subscribe(event = 5)
            private void onLoginFailed(String code) {
                LiveEventBusHelper.postCallbackEvent("EVENT_LOGIN_CALLBACK", 2, new Bundle());
            }

            @Subscribe(event = 23)
            private void onAccountSwitchRequest(String arg) {
                // Calls BaseSDKCore's zhuxiao directly, which skips this class's override and so
                // its SDK logout, then starts a fresh SDK login.
                UgpSDKPlatformCore.super.zhuxiao(context);
                loginPlatform(context);
            }

            @Subscribe(event = 15)
            private void onExitSucc() {
                // 关闭页面并结束进程
                ((Activity) mContext).finish();
                // Killing the process after finishing the Activity ends the app once the SDK
                // confirms the exit.
                Process.killProcess(Process.myPid());
            }

            @Subscribe(event = 16)
            private void onExitCanceled() {
            }

            @Subscribe(event = 7)
            private void onPaySucc(Bundle arg) {
                LogUtil.c("ugp onPaySucc");
                // Writes result 00 into the SDK's own bundle, which this class does not read
                // again; the game learns of success only through the code 1 pay event.
                arg.putString("result", "00");
                Bundle extraBundle = new Bundle();
                extraBundle.putString("errorMessage", "充值完成");
                LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 1, extraBundle);
            }

            @Subscribe(event = 7)
            private void onCreateOrderSucc(OrderInfo orderInfo) {
                // Only logs the created order's id, amount and pay way; no callback event is
                // posted.
                if (orderInfo != null) {

                    StringBuffer buffer = new StringBuffer();
                    buffer.append(String.format("'orderId':'%s'", orderInfo.getOrderId()))
                            .append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()))
                            .append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                            .append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));

                    LogUtil.c("ugp"+" onCreateOrderSucc: " + buffer.toString());
                }
            }

            @Subscribe(event = 8)
            private void onPayUserExit(OrderInfo orderInfo) {
                // Logging only: leaving the pay page posts no pay callback event from this
                // handler.
                if (orderInfo != null) {

                    StringBuffer buffer = new StringBuffer();
                    buffer.append(String.format("'orderId':'%s'", orderInfo.getOrderId()))
                            .append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()))
                            .append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                            .append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));

                    LogUtil.c("ugp"+" onPayUserExit" + buffer.toString());
                }
            }

            @Subscribe(event = 8)
            private void onPayFailed(String arg) {
                // The SDK's failure text becomes the errorMessage of the code 2 pay event.
                LogUtil.c("ugp" + " onPayFailed: " + arg);
                Bundle extraBundle = new Bundle();
                extraBundle.putString("errorMessage", arg);
                LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);
            }
        });

        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            LogUtil.c("ugp"+" SDK PackageName: " + mContext.getPackageName());
            // Missing meta-data or a non-numeric ugp_game_id throws inside this try, so the error
            // is logged and initSdk is never reached.
            String gameId = appInfo.metaData.get("ugp_game_id").toString();
            LogUtil.c("ugp"+" SDK gameId: " + gameId);
            ParamInfo paramInfo = new ParamInfo();
            paramInfo.setGameId(Integer.parseInt(gameId));
            // Orientation follows what OutilTool.isPortrait reports for the context at init time.
            paramInfo.setOrientation(OutilTool.isPortrait(context) ? UCOrientation.PORTRAIT : UCOrientation.LANDSCAPE);
            sdkParams = new SDKParams();
            sdkParams.put("gameParams", paramInfo);
            // 告知 SDK 游戏已自行申请权限
            sdkParams.put("game_had_request_permission", true);
            // mContext must be an Activity; a ClassCastException here is caught and logged like
            // the other init errors.
            UCGameSdk.defaultSdk().initSdk((Activity) mContext, sdkParams);
        } catch (Exception e) {
            LogUtil.e("ugp", "init", e);
        }
    }

    @Override
    void loginPlatform(Context context) {
        LogUtil.c("开启 ugpSdk 登录");
        try {
            // Relies on sdkParams from initPlatform; the result arrives through the login handlers
            // registered there, not from this call.
            UCGameSdk.defaultSdk().login((Activity) mContext, sdkParams);
        } catch (Exception e) {
            LogUtil.e("ugp", "login error", e);
        }
    }


    @Override
    void changeAccountPlatform(Context context) {
        try {
            // A logout failure is only logged and login still starts, since loginPlatform sits
            // outside the try.
            UCGameSdk.defaultSdk().logout((Activity) mContext, sdkParams);
        } catch (Exception e) {
            LogUtil.e("ugp", "login error", e);
        }
        loginPlatform(context);
    }

    @Override
    public void zhuxiao(Context context) {
        LogUtil.c("zhuxiao");
        try {
            // super.zhuxiao runs only if the SDK logout does not throw, because both calls share
            // one try.
            UCGameSdk.defaultSdk().logout((Activity) mContext, sdkParams);
            super.zhuxiao(context);
        } catch (Exception e) {
            LogUtil.e("ugp", "login error", e);
        }

    }

    @Override
    public void exitGame(Context context) {
        try {
            // Casts the passed context rather than mContext and passes no params; the outcome
            // reaches the exit handlers registered in initPlatform.
            UCGameSdk.defaultSdk().exit((Activity) context, null);
        } catch (Exception e) {
            LogUtil.e("ugp", "exit error", e);
        }
    }

    @Override
    void payPlatform(Context context, HashMap<String, String> payMap) {
        // payMap carries the game's order fields, including the money value later turned into the
        // SDK amount.
        LogUtil.c("Pay Info: " + payMap);
        doPurchase(payMap);
    }


    //请求服务器下单获取订单号
    private void doPurchase(final HashMap<String, String> payMap) {
        RequestParams params = new RequestParams();
        // The order request sends payMap plus puid; before a successful login, puid is null.
        params.put("puid", accountId);
        RequestManager.getInstance().purchaseOrder("https://pay.sdk-vendor.example/app/main/api/ApiMobilePayUnionJyyx.php", payMap, params, new RequestCallBack() {
            public void onRequestSuccess(String result) {
                LogUtil.c("下单 Response：" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optBoolean gives false when status is missing, so that case counts as an
                    // order error, while a missing info object throws JSONException and takes the
                    // parse-error path.
                    boolean isSuccess = jsonObject.optBoolean("status");
                    if (isSuccess) {
                        JSONObject info = jsonObject.getJSONObject("info");
                        String orderId = info.optString("order");
                        String sign = info.optString("sign");
                        String receiveUrl = info.optString("receive_url");
                        // An empty order id is reported as a parse error with code 2; otherwise
                        // the returned order, sign and receive_url go on to the SDK payment.
                        if (TextUtils.isEmpty(orderId)) {
                            LogUtil.c("OrderId 为空");
                            Bundle extraBundle = new Bundle();
                            extraBundle.putString("errorMessage", "解析错误");
                            LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);
                        } else {
                            // 下单成功后，调用 ugp sdk 支付
                            doUgpSdkPay(orderId, sign, payMap, receiveUrl);
                        }
                    } else {
                        LogUtil.c("订单错误");
                        Bundle extraBundle = new Bundle();
                        extraBundle.putString("errorMessage", "订单错误");
                        LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);
                    }
                } catch (JSONException e) {
                    Bundle extraBundle = new Bundle();
                    extraBundle.putString("errorMessage", "解析错误");
                    LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);
                    e.printStackTrace();
                }

            }

            public void onRequestError(String result) {
                // Network errors and timeouts each post a code 2 pay event with their own message,
                // so the game hears back from a failed order request too.
                LogUtil.e("网络错误" + result);
                Bundle extraBundle = new Bundle();
                extraBundle.putString("errorMessage", "网络错误");
                LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);

            }

            public void onRequestTimeout(String result) {
                LogUtil.e("超时" + result);
                Bundle extraBundle = new Bundle();
                extraBundle.putString("errorMessage", "下单请求超时");
                LiveEventBusHelper.postCallbackEvent("EVENT_PAY_CALLBACK", 2, extraBundle);

            }

        }, false);
    }


    /**
     * 进入ugp sdk充值页面
     *
     * @param payload      订单号，同时作为回调信息
     * @param sign         服务器返回的签名
     * @param payMap
     * @param receive_url  支付结果通知地址
     */
    private void doUgpSdkPay(String payload, String sign, HashMap<String, String> payMap, String receive_url) {
        // money must be present: removing .00, parsing and truncating to int gives whole units,
        // e.g. 12.00 becomes 12, and 12.50 becomes 12.5 and then 12.
        int amount = (int) Double.parseDouble(payMap.get("money").replace(".00", ""));
        // This local SDKParams shadows the field, so the params kept for login and logout stay
        // unchanged.
        SDKParams sdkParams = new SDKParams();
        // The server order id fills both callbackInfo and cpOrderId.
        sdkParams.put("callbackInfo", payload);

        sdkParams.put("notifyUrl", receive_url);

        sdkParams.put("amount", String.valueOf(amount));

        // 这里的订单号是CP后台生成
        sdkParams.put("cpOrderId", payload);


        sdkParams.put("accountId", accountId);

        // The client forwards the server's sign unchanged, declared as MD5.
        sdkParams.put("signType", "MD5");

        sdkParams.put("sign", sign);


        // Logs every payment field, including sign and accountId, before calling the SDK.
        LogUtil.e("doUgpSdkPay", new Gson().toJson(sdkParams));
        try {
            // Payment results come back through the pay handlers registered in initPlatform; an
            // exception here is only logged and posts no pay event.
            UCGameSdk.defaultSdk().pay((Activity) mContext, sdkParams);
        } catch (Exception e) {
            LogUtil.e("ugp pay", "error", e);
        }

    }
}
