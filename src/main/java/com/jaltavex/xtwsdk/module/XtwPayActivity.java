/*
 * Loads the SDK host's pay method over a translucent black background, using order fields passed
 * as intent extras. onCreate copies money, itemid, itemnum, itemname, extra and notifyurl into
 * fields before calling loadUrl. loadUrl adds the uid, appid and current time, and XtwSdkUtility
 * builds the query with the app key. Closing follows the base class, so a login result or the
 * error dialog finishes this screen, and back finishes it normally.
 */
package com.jaltavex.xtwsdk.module;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jaltavex.xtwsdk.XtwSdk;
import com.jaltavex.xtwsdk.XtwSdkConfig;
import com.jaltavex.xtwsdk.XtwSdkUtility;

import java.util.HashMap;
import java.util.Map;

public class XtwPayActivity extends BaseWebActivity {

    private String m_money;
    private String m_itemid;
    private String m_itemnum;
    private String m_itemname;
    private String m_extra;
    private String m_notifyurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_viewLayout.setBackgroundColor(Color.parseColor("#88000000"));// 设置背景

        //接收参数
        Intent intent = this.getIntent();                   //接收Intent对象

        // Extras are read once, in onCreate. A missing extra leaves its field null, and that null
        // goes into the parameter map, which accepts null values.
        m_money = intent.getStringExtra("money");
        m_itemid = intent.getStringExtra("itemid");
        m_itemnum = intent.getStringExtra("itemnum");
        m_itemname = intent.getStringExtra("itemname");
        m_extra = intent.getStringExtra("extra");
        m_notifyurl = intent.getStringExtra("notifyurl");

        loadUrl();
    }

    private void loadUrl() {
        long currTime = System.currentTimeMillis();

        String url = XtwSdkConfig.host + XtwSdkConfig.payMethod;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("money", m_money);
        parameters.put("itemid", m_itemid);
        parameters.put("itemnum", m_itemnum);
        parameters.put("itemname", m_itemname);
        parameters.put("extra", m_extra);
        parameters.put("notifyurl", m_notifyurl);
        // The uid is read from XtwSdk when the page loads, so the query carries whatever uid it
        // holds at that moment.
        parameters.put("uid", XtwSdk.getInstance().getUid());
        parameters.put("appid", XtwSdk.getInstance().getAppId());
        // Milliseconds at load time, so reloading builds a new query with a new time.
        parameters.put("time", String.valueOf(currTime));

        url += "?" + XtwSdkUtility.getXtwUrlWithParameters(parameters, XtwSdk.getInstance().getAppKey());

        System.out.println("pay url: "+url);

        Map<String, String> map = new HashMap<String, String>();
        // The same agent header as the login page, sent with this first request only.
        map.put(XtwSdkConfig.header_agent_k, XtwSdkConfig.header_agent_v);
        m_webView.loadUrl(url, map);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity first, then logs.
        super.onBackPressed();
        System.out.println("XtwPayActivity   onBackPressed()");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
