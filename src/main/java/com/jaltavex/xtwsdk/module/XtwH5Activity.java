/*
 * Shows the H5 game URL from XtwSdk in the shared web view on a transparent background. Back sends
 * the user to the home screen instead of finishing. finishWebView is overridden to stop alerts
 * only, so a login result, close request or load error leaves this activity running.
 */
package com.jaltavex.xtwsdk.module;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jaltavex.xtwsdk.XtwSdk;

public class XtwH5Activity extends BaseWebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_viewLayout.setBackgroundColor(Color.parseColor("#00000000"));// 设置背景
        loadUrl();
    }

    private void loadUrl() {
        System.out.println(this.getClass().toString()+"loadUrl");
        //加载需要显示的网页
        m_webView.loadUrl(XtwSdk.getInstance().getH5Url());
    }

    @Override
    public void onBackPressed() {
        System.out.println("XtwLoginActivity   onBackPressed()");
        // The home-category intent brings the launcher to the front and leaves this activity in
        // its task.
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

    @Override
    public void finishWebView() {
        //只重置弹窗状态，不关闭Activity
        System.out.println(this.getClass().toString()+"finishWebView");
        // m_willClose stays true afterwards, so every later page alert in this activity is
        // cancelled.
        m_willClose = true;
        if(m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
    }
}
