/*
 * Opens the pay page URL passed in the h5PayUrl extra, on a white background. backToApp is empty,
 * so login results, load errors and weixin hand-offs leave the page open. A closeWindow call from
 * the page still finishes it through finishWebView.
 */
package com.jaltavex.xtwsdk.module;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class XtwH5PayActivity extends BaseWebActivity {

    private String m_h5PayUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_viewLayout.setBackgroundColor(Color.parseColor("#ffffffff"));// 设置背景
        //接收参数
        Intent intent = this.getIntent();//接收Intent对象
        m_h5PayUrl = intent.getStringExtra("h5PayUrl");

        loadUrl();
    }

    private void loadUrl() {
        System.out.println("h5 pay url: "+m_h5PayUrl);
        m_webView.loadUrl(m_h5PayUrl);
    }

    @Override
    public void onBackPressed() {
        System.out.println("XtwH5PayActivity   onBackPressed()");
        // Unlike the login and H5 screens, back finishes this page normally.
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * backToAppBase ends here, so a weixin hand-off or OK on the error dialog keeps the pay page
     * on screen.
     */
    @Override
    public void backToApp() {
        //不关闭支付页面
        System.out.println("XtwH5PayActivity backToApp");
    }

    @Override
    public void finishWebView() {
        System.out.println(this.getClass().toString()+" finishWebView");
        m_willClose = true;
        if(m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
        finish();
    }
}
