/*
 * Helpers shared across the SDK: the login and app-type enums, flattening a user-info JSON object
 * to string pairs, checking whether a package is installed, and building the signed query string
 * for server requests.
 */
package com.jaltavex.xtwsdk;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class XtwSdkUtility {
    public enum LoginCode { Success, Fail }

    public enum AppType { Native, H5 }

    /**
     * Every value is stored through toString(), so numbers and nested objects become their JSON
     * text, and a JSON null becomes the text "null".
     */
    public static Dictionary<String, String> userInfoJsonToDic(JSONObject json) throws JSONException {
        Dictionary<String, String> d = new Hashtable<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            d.put(key, json.get(key).toString());
        }
        return d;
    }

    public static boolean isWeixinAvilible(Context context) {
        //判断是否安装微信
        try {
            // getPackageInfo throws NameNotFoundException when the package isn't installed, and
            // that is the only case that returns false.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Example from the rules test: time=5, name="a b&c", appid=100 and extra=null with key "k"
     * sort to appid, extra, name, time. The query encodes values ("a+b%26c"). The signed text uses
     * the raw values, "appid=100&extra=&name=a b&c&time=5k", and its MD5 is appended as sign.
     */
    public static String getXtwUrlWithParameters(HashMap<String, String> parameters, String appKey) {
        //参数按名字排序，签名为 md5(name=value&...appKey)
        List<String> names = new ArrayList<String>(parameters.keySet());
        Collections.sort(names);
        StringBuilder query = new StringBuilder();
        StringBuilder signStr = new StringBuilder();
        try {
            for (String name : names) {
                // A null value counts as empty in both the query and the signed text.
                String value = parameters.get(name) == null ? "" : parameters.get(name);
                String sep = query.length() == 0 ? "" : "&";
                query.append(sep).append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
                signStr.append(sep).append(name).append("=").append(value);
            }
            signStr.append(appKey);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signStr.toString().getBytes("UTF-8"));
            // Signum 1 makes the digest a positive number, and %032x pads it with leading zeros,
            // so sign is always 32 lowercase hex characters.
            query.append("&sign=").append(String.format("%032x", new BigInteger(1, md5)));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // Every Java platform must support UTF-8 and MD5, so these exceptions are only
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        return query.toString();
    }
}
