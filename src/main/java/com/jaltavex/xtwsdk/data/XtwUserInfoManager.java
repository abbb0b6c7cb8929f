/*
 * Keeps the logged-in accounts as one JSON array string in the app's private SharedPreferences,
 * newest first and with at most one entry per uid. Each change reads the stored array, drops
 * entries with the given uid, and writes the whole array back. Instances hold nothing but the
 * preferences handle, so they all see the same list.
 */
package com.jaltavex.xtwsdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Dictionary;
import java.util.Enumeration;

public class XtwUserInfoManager {
    private static final String PREFS_NAME = "xtwsdk_userinfo";
    private static final String KEY_ACCOUNTS = "accounts";

    private SharedPreferences m_prefs;

    private XtwUserInfoManager(Context context) {
        m_prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper around the same preferences file.
     */
    public static XtwUserInfoManager getInstance(Context context) {
        //保存在应用的SharedPreferences中，每次读取
        return new XtwUserInfoManager(context);
    }

    /**
     * Example: adding uids 1, 2, then 1 again leaves [1 (newest), 2]. If info has no uid, nothing
     * is removed and the entry is still put first.
     */
    public void addUserInfo(Dictionary<String, String> info) {
        //新账号放在最前，同uid的旧账号被替换
        JSONObject account = new JSONObject();
        try {
            for (Enumeration<String> keys = info.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                account.put(key, info.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray accounts = new JSONArray();
        accounts.put(account);
        JSONArray saved = withoutUid(info.get("uid"));
        for (int i = 0; i < saved.length(); i++) {
            accounts.put(saved.opt(i));
        }
        save(accounts);
    }

    public void delUserInfo(Dictionary<String, String> info) {
        save(withoutUid(info.get("uid")));
    }

    /**
     * An empty store reads as "[]".
     */
    public String getUserInfoJsonStr() {
        return m_prefs.getString(KEY_ACCOUNTS, "[]");
    }

    private JSONArray withoutUid(String uid) {
        JSONArray left = new JSONArray();
        try {
            // If the stored text can't be parsed, only the accounts read before the failure are
            // returned, possibly none, and the next save writes that back.
            JSONArray saved = new JSONArray(getUserInfoJsonStr());
            for (int i = 0; i < saved.length(); i++) {
                JSONObject account = saved.getJSONObject(i);
                // optString gives "" for an entry without a uid, so a null uid matches no entry.
                if (!account.optString("uid").equals(uid)) {
                    left.put(account);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return left;
    }

    private void save(JSONArray accounts) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // read in this process sees the new list.
        m_prefs.edit().putString(KEY_ACCOUNTS, accounts.toString()).apply();
    }
}
