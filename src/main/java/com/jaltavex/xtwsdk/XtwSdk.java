/*
 * Holds the game's app settings and login listener in one process-wide object, and opens the SDK's
 * login, H5 and pay windows as activities started from the game's activity. init must run first,
 * because the getters it fills return null until then. Login results come back through
 * setLoginResult, which keeps the uid of a successful login for later payments and passes every
 * result on to the listener. pay hands its order fields to the pay window only as String Intent
 * extras.
 */
package com.jaltavex.xtwsdk;

import android.app.Activity;
import android.content.Intent;

import com.jaltavex.xtwsdk.module.XtwH5Activity;
import com.jaltavex.xtwsdk.module.XtwLoginActivity;
import com.jaltavex.xtwsdk.module.XtwPayActivity;

public class XtwSdk {
    public interface LoginListener {
        void onLoginResult(XtwSdkUtility.LoginCode code, String uid, String token);
    }

    private static XtwSdk m_instance;

    private String m_appId;
    private String m_appKey;
    private XtwSdkUtility.AppType m_appType;
    private String m_h5Url;
    private LoginListener m_listener;
    private String m_uid;

    /**
     * The instance is created on the first call. The method is synchronized so that two first
     * calls can't each create one.
     */
    public static synchronized XtwSdk getInstance() {
        if (m_instance == null) {
            m_instance = new XtwSdk();
        }
        return m_instance;
    }

    public void init(String appId, String appKey, XtwSdkUtility.AppType appType, String h5Url, LoginListener listener) {
        m_appId = appId;
        m_appKey = appKey;
        m_appType = appType;
        m_h5Url = h5Url;
        m_listener = listener;
    }

    public void login(Activity activity) {
        activity.startActivity(new Intent(activity, XtwLoginActivity.class));
    }

    public void showH5(Activity activity) {
        activity.startActivity(new Intent(activity, XtwH5Activity.class));
    }

    public void pay(Activity activity, String money, String itemid, String itemnum, String itemname, String extra, String notifyurl) {
        Intent intent = new Intent(activity, XtwPayActivity.class);
        intent.putExtra("money", money);
        intent.putExtra("itemid", itemid);
        intent.putExtra("itemnum", itemnum);
        intent.putExtra("itemname", itemname);
        intent.putExtra("extra", extra);
        intent.putExtra("notifyurl", notifyurl);
        activity.startActivity(intent);
    }

    /**
     * m_uid keeps the last successful uid, and a Fail leaves it unchanged. With no listener the
     * result is dropped, but a successful uid is still kept.
     */
    public void setLoginResult(XtwSdkUtility.LoginCode code, String uid, String token) {
        //登录成功时记下uid，供支付使用
        if (code == XtwSdkUtility.LoginCode.Success) {
            m_uid = uid;
        }
        if (m_listener != null) {
            m_listener.onLoginResult(code, uid, token);
        }
    }

    public String getAppId() {
        return m_appId;
    }

    public String getAppKey() {
        return m_appKey;
    }

    public XtwSdkUtility.AppType getAppType() {
        return m_appType;
    }

    public String getH5Url() {
        return m_h5Url;
    }

    public String getUid() {
        return m_uid;
    }
}
