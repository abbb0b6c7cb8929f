/*
 * Loads the login page over a translucent black background. H5-type apps load the H5 URL directly;
 * other apps load the SDK host's login method with a query string built with the app key and an
 * extra agent header. Back sends the user to the home screen, so the window closes only through
 * base-class paths such as a login result.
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

public class XtwLoginActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_viewLayout.setBackgroundColor(Color.parseColor("#88000000"));// 设置背景

        loadUrl();
    }

    private void loadUrl() {
        if(XtwSdk.getInstance().getAppType() == XtwSdkUtility.AppType.H5) {
            //加载需要显示的网页
            m_webView.loadUrl(XtwSdk.getInstance().getH5Url());
        } else {
            long currTime = System.currentTimeMillis();

            // The query carries appid and the current time in milliseconds.
            // getXtwUrlWithParameters builds it from these and the app key, so each load gets a
            // fresh time value.
            String url = XtwSdkConfig.host + XtwSdkConfig.loginMethod;
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("appid", XtwSdk.getInstance().getAppId());
            parameters.put("time", String.valueOf(currTime));

            url += "?" + XtwSdkUtility.getXtwUrlWithParameters(parameters, XtwSdk.getInstance().getAppKey());

            System.out.println("login url: "+url);

            Map<String, String> map = new HashMap<String, String>();
            // The agent header goes only with this first request, not with later navigations
            // inside the page.
            map.put(XtwSdkConfig.header_agent_k, XtwSdkConfig.header_agent_v);
            m_webView.loadUrl(url, map);
        }
    }

    @Override
    public void onBackPressed() {
        System.out.println("XtwLoginActivity   onBackPressed()");
        // Brings the launcher to the front instead of closing the login screen.
        Intent intent= new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
