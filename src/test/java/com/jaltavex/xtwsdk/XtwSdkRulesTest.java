/*
 * Checks two rules the SDK's requests and saved accounts depend on: the exact signed query text
 * from XtwSdkUtility, and the per-uid, newest-first account list in XtwUserInfoManager. Each
 * expected value is rebuilt here on its own terms: the MD5 from the raw signed string, and the
 * accounts by reading the stored JSON back.
 */
package com.jaltavex.xtwsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jaltavex.xtwsdk.data.XtwUserInfoManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the signed query, the saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class XtwSdkRulesTest {

    @Test
    public void queryIsSortedEncodedAndSigned() throws Exception {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("time", "5");
        parameters.put("name", "a b&c");
        parameters.put("appid", "100");
        // A null value must act as empty, giving "extra=" in both the query and the signed text.
        parameters.put("extra", null);
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest("appid=100&extra=&name=a b&c&time=5k".getBytes("UTF-8"));
        assertEquals("appid=100&extra=&name=a+b%26c&time=5&sign=" + String.format("%032x", new BigInteger(1, md5)),
                XtwSdkUtility.getXtwUrlWithParameters(parameters, "k"));
    }

    @Test
    public void accountsAreSavedOncePerUidAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store starts empty, so the default "[]" comes back.
        assertEquals("[]", XtwUserInfoManager.getInstance(app).getUserInfoJsonStr());
        XtwUserInfoManager.getInstance(app).addUserInfo(account("1", "old"));
        XtwUserInfoManager.getInstance(app).addUserInfo(account("2", "t2"));
        // Re-adding uid 1 replaces its old entry and moves it to the front, giving [1 with token
        // new, 2].
        XtwUserInfoManager.getInstance(app).addUserInfo(account("1", "new"));

        JSONArray saved = new JSONArray(XtwUserInfoManager.getInstance(app).getUserInfoJsonStr());
        assertEquals(2, saved.length());
        assertEquals("new", saved.getJSONObject(0).getString("token"));
        assertEquals("2", saved.getJSONObject(1).getString("uid"));

        // Deletion matches on uid alone, so the token passed here is ignored.
        XtwUserInfoManager.getInstance(app).delUserInfo(account("1", ""));
        saved = new JSONArray(XtwUserInfoManager.getInstance(app).getUserInfoJsonStr());
        assertEquals(1, saved.length());
        assertEquals("2", saved.getJSONObject(0).getString("uid"));
    }

    private static Dictionary<String, String> account(String uid, String token) {
        Dictionary<String, String> d = new Hashtable<>();
        d.put("uid", uid);
        d.put("token", token);
        return d;
    }
}
