/*
 * Persists SDK-side state in Android SharedPreferences: generic typed values in the share_data
 * file, the last logged-in user, a saved account list, a per-account daily check record, and
 * pending error-report fields in a separate sdk_error file. Public methods take a Context and open
 * the preferences from it on each call, so the class holds no state of its own. List methods read
 * the whole JSON list, change it in memory and write it back as one string. getSdkError turns the
 * stored error fields into RequestParams, and clearSdkError blanks them so the next getSdkError
 * returns null until saveSdkError writes again.
 */
package com.peltetra.means;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rongyao.common.GamePluginHelper;
import com.rongyao.common.gson.Gson;
import com.rongyao.common.gson.reflect.TypeToken;
import com.peltetra.msdk.api.UserInfo;
import com.peltetra.msdk.api.UserInfoBean;
import com.peltetra.msdk.http.RequestParams;
import com.peltetra.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SPUtils {
    /**
     * Preferences file shared by the generic accessors and the user and account methods; error
     * reports go to the sdk_error file instead.
     */
    public static final String FILE_NAME = "share_data";


    /**
     * 存储数据，非基本类型以 JSON 存储
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Branch order picks the typed setter; anything that is not one of these five boxed types,
        // such as a bean or a collection, is stored as its Gson JSON string, which the
        // Class-taking get overloads read back.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, new Gson().toJson(object));
        }
        // apply queues the disk write and returns at once, while later reads in this process
        // already see the new value.
        editor.apply();
    }

    /**
     * 获取保存的数据，类型由默认值决定
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // The default's runtime type chooses the getter, so it has to match the type used by put;
        // reading a key stored as Integer with a String default makes SharedPreferences throw
        // ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            // For any other type, the stored JSON is parsed into the default's class; when the key
            // is absent, the default's toString() text is parsed instead, so the result is a new
            // object built from that text rather than the default itself.
            return new Gson().fromJson(sp.getString(key, defaultObject.toString()), defaultObject.getClass());
        }
    }

    /**
     * Reads a JSON value written by put and parses it into tClass, returning defaultObject when
     * parsing yields null or throws; the exception is only logged.
     */
    public static <T> T get(Context context, String key, Class<T> tClass, T defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        T result = null;
        try {
            // An absent key passes null to Gson, whose null result falls through to the default
            // below.
            result = new Gson().fromJson(sp.getString(key, null), tClass);
        } catch (Exception e) {
            LogUtil.e("SPUtil", "get defaultObject", e);
        }
        if (result == null) {
            return defaultObject;
        } else {
            return result;
        }

    }

    /**
     * Same as the overload above but with no fallback: an absent key is parsed as the empty
     * string, and any parse exception is logged and turned into null.
     */
    public static <T> T get(Context context, String key, Class<T> tClass) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        try {
            return new Gson().fromJson(sp.getString(key, ""), tClass);
        } catch (Exception e) {
            LogUtil.e("SPUtil", "get", e);
            return null;
        }
    }


    /**
     * 移除某个 key 值已经对应的值
     */
    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Only this key in share_data is removed; other keys and the sdk_error file are untouched.
        sp.edit().remove(key).apply();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Clears every key in share_data, including last_user, user_list and the daily check list,
        // but not the sdk_error file.
        sp.edit().clear().apply();
    }

    /**
     * 查询某个 key 是否存在
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * Records the account that just logged in under last_user, stamped with the current time;
     * nothing is written when GamePluginHelper flags the last login as a QR code login, so that
     * login leaves the stored user as it was.
     */
    public static void putLastUser(Context context, String account, String phone, String token, String uid) {
        if (GamePluginHelper.getInstance().isLastLoginQRCodeLogin) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(uid);
        userInfo.setToken(token);
        userInfo.setAccount(account);
        userInfo.setPhone(phone);
        userInfo.setLoginTime(System.currentTimeMillis());
        editor.putString("last_user", new Gson().toJson(userInfo));
        editor.apply();
    }

    public static UserInfo getLastUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        String user = sp.getString("last_user", null);
        // Absent or empty data gives a new empty UserInfo rather than null, so callers can call
        // getters without a null check; other data is parsed as JSON and Gson exceptions propagate
        // to the caller.
        if (user == null || user.isEmpty()) {
            return new UserInfo();
        }
        return new Gson().fromJson(user, UserInfo.class);
    }


    /**
     * Replaces the stored user_list with the given list after stamping every entry with the
     * current time; the existing list is read only for the log line, so entries missing from the
     * argument are dropped.
     */
    public static void putUserToList(Context context, List<UserInfoBean> userInfoBeans) {
        List<UserInfoBean> userList = getUserList(context);
        LogUtil.e("userList.toString()", userList.toString());
        for (UserInfoBean bean : userInfoBeans) {
            bean.setLoginTime(System.currentTimeMillis());
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putString("user_list", new Gson().toJson(userInfoBeans)).apply();
    }

    /**
     * Merges one account into user_list: an entry with the same account only gets the new token
     * and keeps its stored login time, while an unknown account is appended with the login time
     * stamped here.
     */
    public static void putUserToList(Context context, UserInfoBean userInfoBean) {
        userInfoBean.setLoginTime(System.currentTimeMillis());
        List<UserInfoBean> userList = getUserList(context);
        boolean presence = false;
        for (UserInfoBean item : userList) {
            // The account is compared with equals on the stored entry, so stored entries need a
            // non-null account; every matching entry is updated, not just the first.
            if (item.getAccount().equals(userInfoBean.getAccount())) {
                presence = true;
                LogUtil.d("同账号，替换token", userInfoBean.toString());
                item.setToken(userInfoBean.getToken());
            }
        }

        if (!presence) {
            LogUtil.d("设备未登录过该账号，存储账号信息", userInfoBean.toString());
            userList.add(userInfoBean);
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putString("user_list", new Gson().toJson(userList)).apply();

    }

    /**
     * Deletes an account from user_list, matching by account when the argument's account is
     * non-empty, or by phone when its phone is non-empty.
     */
    public static void removeUserFromList(Context context, UserInfoBean userInfoBean) {
        List<UserInfoBean> userList = getUserList(context);
        UserInfoBean removeBean = null;
        for (UserInfoBean item : userList) {
            // && binds tighter than ||, so this reads as (account non-empty and equal) or (phone
            // non-empty and equal); an argument with both fields empty matches nothing.
            if ((userInfoBean.getAccount() != null && !userInfoBean.getAccount().isEmpty()) && item.getAccount().equals(userInfoBean.getAccount()) ||
                    (userInfoBean.getPhone() != null && !userInfoBean.getPhone().isEmpty() && userInfoBean.getPhone().equals(item.getPhone()))) {
                removeBean = item;
                // 淘汰密码
                item.setUpwd("");
            }
        }

        // Only the last matching entry is removed; earlier matches stay in the list with their
        // password field blanked. The list is written back even when nothing matched.
        if (removeBean != null) {
            LogUtil.d("存在需要移除的账号信息", removeBean.toString());
            userList.remove(removeBean);
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putString("user_list", new Gson().toJson(userList)).apply();
    }

    /**
     * Sets the new token on each entry whose account equals the argument's, then saves through the
     * list overload, which restamps the login time of every entry, not only the updated ones.
     */
    public static void putUserNewToken(Context context, UserInfoBean userInfoBean) {
        List<UserInfoBean> userList = getUserList(context);
        for (UserInfoBean item : userList) {
            if (item.getAccount().equals(userInfoBean.getAccount())) {
                item.setToken(userInfoBean.getToken());
            }
        }
        SPUtils.putUserToList(context, userList);
    }

    /**
     * A missing user_list yields a new empty mutable ArrayList, so callers such as putUserToList
     * can add to the result directly.
     */
    public static List<UserInfoBean> getUserList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        String userList = sp.getString("user_list", null);
        if (userList == null) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the generic element type, so Gson builds UserInfoBean objects rather
        // than maps.
        return new Gson().fromJson(userList, new TypeToken<List<UserInfoBean>>() {
        }.getType());
    }

    /**
     * Same storage pattern as getUserList but under its own key, holding accounts with the time
     * their daily check was last recorded.
     */
    public static List<UserInfoBean> getCheckBandingAccountList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String userList = sp.getString("account_check_binding_phone", null);
        if (userList == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(userList, new TypeToken<List<UserInfoBean>>() {
        }.getType());
    }

    /**
     * Entries with a zero login time get the current time before the whole list is saved; entries
     * that already have a time keep it.
     */
    public static void putCheckBandingAccountList(Context context, List<UserInfoBean> checkBandingAccountList) {
        for (UserInfoBean bean : checkBandingAccountList) {
            if (bean.getLoginTime() == 0) {
                bean.setLoginTime(System.currentTimeMillis());
            }
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString("account_check_binding_phone", new Gson().toJson(checkBandingAccountList)).apply();
    }


    /**
     * Records that the check ran now for this account: each existing entry's time is refreshed,
     * otherwise a new entry holding only the account and the current time is appended.
     */
    public static void saveCheckBanding(Context context, String account) {
        List<UserInfoBean> checkBandingAccountList = getCheckBandingAccountList(context);
        boolean presence = false;
        for (UserInfoBean item : checkBandingAccountList) {
            if (item.getAccount().equals(account)) {
                presence = true;
                item.setLoginTime(System.currentTimeMillis());
            }
        }
        if (!presence) {
            UserInfoBean infoBean = new UserInfoBean();
            infoBean.setAccount(account);
            infoBean.setLoginTime(System.currentTimeMillis());
            checkBandingAccountList.add(infoBean);
        }

        // The list overload stamps only entries that have no time yet, so other accounts keep theirs.
        putCheckBandingAccountList(context, checkBandingAccountList);

    }

    /**
     * True only when the account has an entry whose stored time falls on the same local calendar
     * day as now; an empty list or an unknown account gives false, and with duplicate entries the
     * last one decides.
     */
    public static boolean isCheckBanding(Context context, String account) {
        List<UserInfoBean> checkBandingAccountList = getCheckBandingAccountList(context);
        if (!checkBandingAccountList.isEmpty()) {
            UserInfoBean infoBean = null;
            for (UserInfoBean item : checkBandingAccountList) {
                if (item.getAccount().equals(account)) {
                    infoBean = item;
                }
            }
            if (infoBean != null) {
                return isOneDate(infoBean.getLoginTime(), System.currentTimeMillis());
            }
        }
        return false;
    }

    //将时间戳转为时间
    private static String stampToDate(long s) {
        // Formatting as yyyyMMdd in the device's default time zone drops the time of day, so two
        // stamps compare equal exactly when they share a local date; a new formatter is made on
        // each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(s);
        return simpleDateFormat.format(date);
    }

    //判断是否为同一天
    private static boolean isOneDate(long s1, long s2) {
        // Example: stamps at 23:59 and 00:01 one day later format to different strings and give
        // false, while 00:01 and 23:59 of the same day give true.
        String date1 = stampToDate(s1);
        String date2 = stampToDate(s2);
        return date1.equals(date2);
    }

    /**
     * Copies each entry into the sdk_error file, skipping null or empty keys; commit writes
     * synchronously, so the fields are on disk before this returns.
     */
    public static void saveSdkError(Context context, Map<String, String> errorMap) {

        SharedPreferences sp = context.getSharedPreferences("sdk_error", Context.MODE_PRIVATE);
        Set<Map.Entry<String, String>> entries = errorMap.entrySet();
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, String> entry : entries) {
            if (!TextUtils.isEmpty(entry.getKey())) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }

        editor.commit();
    }


    /**
     * Builds upload parameters from the stored error fields, with missing ones read as empty
     * strings, and adds a fixed type of sdk_error.
     */
    public static RequestParams getSdkError(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sdk_error", Context.MODE_PRIVATE);
        String pkid = sp.getString("pkid", "");
        String pdata = sp.getString("pdata", "");
        String rectime = sp.getString("rectime", "");
        String lid = sp.getString("lid", "");
        String appId = sp.getString("appid", "");
        String sign = sp.getString("sign", "");
        String pcid = sp.getString("pcid", "");
        String gdata = sp.getString("gdata", "");
        String mac = sp.getString("mac", "");
        // Returns null when pkid, pdata and rectime are all empty, which is the state before any
        // save or after clearSdkError; one non-empty field among the three is enough to build the
        // params.
        if (TextUtils.isEmpty(pkid) && TextUtils.isEmpty(pdata) && TextUtils.isEmpty(rectime)) {
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("pkid", pkid);
        params.put("pdata", pdata);
        params.put("rectime", rectime);
        params.put("lid", lid);
        params.put("appid", appId);
        params.put("sign", sign);
        params.put("pcid", pcid);
        params.put("gdata", gdata);
        params.put("type", "sdk_error");
        params.put("mac", mac);
        return params;
    }

    /**
     * Blanks the fields rather than removing them; empty pkid, pdata and rectime make getSdkError
     * return null. type is written as well, though getSdkError never reads it from storage.
     */
    public static void clearSdkError(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sdk_error", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pkid", "");
        editor.putString("pdata", "");
        editor.putString("rectime", "");
        editor.putString("lid", "");
        editor.putString("appid", "");
        editor.putString("sign", "");
        editor.putString("pcid", "");
        editor.putString("gdata", "");
        editor.putString("type", "");
        editor.putString("mac", "");
        editor.commit();
    }
}
