/*
 * Pins the behaviour of SPUtils against the application's shared preferences under Robolectric:
 * plain values, objects kept as JSON, the last user, the saved-account list, the daily bind-phone
 * check and the saved SDK error. Each test writes and reads back through SPUtils. The stale-check
 * test is the exception: it writes the preference file directly to plant old entries. Tests assume
 * they start with empty preferences, as the first assertFalse of the bind-phone test shows.
 */
package com.peltetra.means;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltetra.msdk.api.UserInfoBean;
import com.peltetra.msdk.http.RequestParams;
import com.rongyao.common.GamePluginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only account, phone and token, so loginTime stays 0 and upwd stays null.
     */
    private static UserInfoBean bean(String account, String phone, String token) {
        UserInfoBean bean = new UserInfoBean();
        bean.setAccount(account);
        bean.setPhone(phone);
        bean.setToken(token);
        return bean;
    }

    @Test
    public void keyValuesArePutReadRemovedAndCleared() {
        SPUtils.put(context, "name", "lin");
        SPUtils.put(context, "level", 7);
        SPUtils.put(context, "bean", bean("a", "p", "t"));
        // The type of the default picks the read: a String default gives back the String, an int
        // default gives back the int.
        assertEquals("lin", SPUtils.get(context, "name", ""));
        assertEquals(7, SPUtils.get(context, "level", 0));
        assertEquals("t", SPUtils.get(context, "bean", UserInfoBean.class).getToken());
        // remove drops only that key, so level is still present until clear empties the whole
        // store.
        SPUtils.remove(context, "name");
        assertFalse(SPUtils.contains(context, "name"));
        assertTrue(SPUtils.contains(context, "level"));
        SPUtils.clear(context);
        assertFalse(SPUtils.contains(context, "level"));
    }

    @Test
    public void objectReadsFallBackToTheDefaultOnMissingOrBadJson() {
        UserInfoBean fallback = bean("d", null, null);
        // The same instance is expected back, and since UserInfoBean has no equals of its own,
        // assertEquals passes only for that very object.
        assertEquals(fallback, SPUtils.get(context, "missing", UserInfoBean.class, fallback));
        // Stores text that is not JSON under the key so that reading it as an object fails to
        // parse.
        SPUtils.put(context, "broken", "{not json");
        assertEquals(fallback, SPUtils.get(context, "broken", UserInfoBean.class, fallback));
        // The form without a default is expected to give null on a parse failure rather than
        // throw.
        assertNull(SPUtils.get(context, "broken", UserInfoBean.class));
    }

    @Test
    public void lastUserIsStoredAndRead() {
        // The arguments are account, phone, token and uid, as the two reads of account and uid
        // show.
        SPUtils.putLastUser(context, "acc", "138", "tok", "u1");
        assertEquals("acc", SPUtils.getLastUser(context).getAccount());
        assertEquals("u1", SPUtils.getLastUser(context).getUid());
    }

    @Test
    public void lastUserStaysAsItWasAfterQrCodeLogin() {
        SPUtils.putLastUser(context, "first", "138", "tok", "u1");
        // The flag lives on a static singleton, so the finally resets it even if putLastUser
        // throws, and no other test inherits it.
        GamePluginHelper.getInstance().isLastLoginQRCodeLogin = true;
        try {
            SPUtils.putLastUser(context, "second", "139", "tok2", "u2");
        } finally {
            GamePluginHelper.getInstance().isLastLoginQRCodeLogin = false;
        }
        // While the QR-code flag was set, the second putLastUser is expected to leave the first
        // user stored.
        assertEquals("first", SPUtils.getLastUser(context).getAccount());
    }

    @Test
    public void savedAccountsAreAddedRetokenedAndRemoved() {
        SPUtils.putUserToList(context, bean("a", "p1", "t1"));
        SPUtils.putUserToList(context, bean("b", "p2", "t2"));
        // Adding account a again is expected to update its entry rather than add a third one, and
        // to leave a first and b second.
        SPUtils.putUserToList(context, bean("a", "p1", "t3"));
        // b is found by account even though the phone is null, and only its token changes to t4.
        SPUtils.putUserNewToken(context, bean("b", null, "t4"));
        List<UserInfoBean> users = SPUtils.getUserList(context);
        assertEquals(2, users.size());
        assertEquals("t3", users.get(0).getToken());
        assertEquals("t4", users.get(1).getToken());

        // Removal matches on account alone; phone and token are null here.
        SPUtils.removeUserFromList(context, bean("a", null, null));
        assertEquals("b", SPUtils.getUserList(context).get(0).getAccount());
        // The list overload replaces the whole saved list rather than appending, so only c
        // remains.
        SPUtils.putUserToList(context, List.of(bean("c", "p3", "t5")));
        users = SPUtils.getUserList(context);
        assertEquals(1, users.size());
        assertEquals("c", users.get(0).getAccount());
    }

    @Test
    public void savedAccountIsRemovedByPhone() {
        SPUtils.putUserToList(context, bean("a", null, "t1"));
        SPUtils.putUserToList(context, bean("b", "p2", "t2"));
        // With an empty account, removal matches on phone: the entry with p2 goes, while a, which
        // has no phone, stays.
        SPUtils.removeUserFromList(context, bean("", "p2", null));
        List<UserInfoBean> users = SPUtils.getUserList(context);
        assertEquals(1, users.size());
        assertEquals("a", users.get(0).getAccount());
    }

    @Test
    public void bindPhoneCheckHoldsForTheDayAndAccountChecked() {
        assertFalse(SPUtils.isCheckBanding(context, "a"));
        SPUtils.saveCheckBanding(context, "a");
        // The check is kept per account, so saving it for a does not mark b.
        assertTrue(SPUtils.isCheckBanding(context, "a"));
        assertFalse(SPUtils.isCheckBanding(context, "b"));
    }

    @Test
    public void bindPhoneCheckOfAnotherDayIsStale() {
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, so both planted entries date from two days
        // before now.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        // Uses SPUtils.FILE_NAME to write the file SPUtils reads. commit writes at once, so the
        // entries are in place before the first check.
        context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("account_check_binding_phone", "[{\"account\":\"a\",\"loginTime\":" + twoDaysAgo
                        + "},{\"account\":\"b\",\"loginTime\":" + twoDaysAgo + "}]")
                .commit();
        assertFalse(SPUtils.isCheckBanding(context, "a"));
        // Saving a again is expected to refresh a's entry to today, while b's stays old and still
        // fails.
        SPUtils.saveCheckBanding(context, "a");
        assertTrue(SPUtils.isCheckBanding(context, "a"));
        assertFalse(SPUtils.isCheckBanding(context, "b"));
    }

    @Test
    public void sdkErrorIsSavedReadAndCleared() {
        Map<String, String> error = new HashMap<>();
        error.put("pkid", "9");
        error.put("pdata", "crash");
        error.put("", "skipped");
        SPUtils.saveSdkError(context, error);
        // clear runs between the save and the read, yet the error still comes back, so the saved
        // SDK error is expected to be kept apart from what clear empties.
        SPUtils.clear(context);
        RequestParams params = SPUtils.getSdkError(context);
        assertEquals("9", params.getParams().get("pkid"));
        // getSdkError is expected to add type=sdk_error to the saved fields it returns.
        assertEquals("sdk_error", params.getParams().get("type"));
        SPUtils.clearSdkError(context);
        // Once cleared, the read gives null rather than empty params.
        assertNull(SPUtils.getSdkError(context));
    }
}
