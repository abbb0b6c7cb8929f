/*
 * Hosts a full-screen WebView for the SDK's web pages and bridges it to native code. onCreate
 * nests the WebView in a content FrameLayout inside a root FrameLayout, then registers a script
 * object named callbackObj whose methods record login results, delete or list stored accounts,
 * open a pay page in XtwH5PayActivity, or close the window. A WebChromeClient turns page alerts
 * into native dialogs, and a WebViewClient hands weixin: and alipay links to other apps and
 * reports load errors as failed logins. Closing runs through backToAppBase, backToApp and
 * finishWebView, which subclasses override to change whether they close. m_willClose and
 * m_alertDialog are shared so that alerts stop once closing starts.
 */
package com.jaltavex.xtwsdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jaltavex.xtwsdk.XtwSdk;
import com.jaltavex.xtwsdk.XtwSdkConfig;
import com.jaltavex.xtwsdk.XtwSdkUtility;
import com.jaltavex.xtwsdk.data.XtwUserInfoManager;

import java.util.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebActivity extends Activity {
    /**
     * Set as the content view; subclasses color its background after super.onCreate returns.
     */
    protected FrameLayout m_viewLayout;   // root
    /**
     * Sits inside m_viewLayout and holds only the WebView.
     */
    protected FrameLayout m_contentViewLayout;
    protected WebView m_webView;
    /**
     * The alert dialog currently shown for a page alert, or null; it is dismissed and cleared
     * before a new one opens and when the window closes.
     */
    protected AlertDialog m_alertDialog;

    /**
     * Set by finishWebView; once true, page alerts are cancelled instead of shown, and nothing in
     * this class sets it back to false.
     */
    protected boolean m_willClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("XtwSdk WebActivity onCreate " + this.getClass().toString());
        // Runs before the subclasses' own onCreate code, so m_webView and m_viewLayout already
        // exist when they set a background and load a URL.
        initWebView();
    }

    private void initWebView() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        m_viewLayout = new FrameLayout(this);
        m_viewLayout.setLayoutParams(layoutParams);
        setContentView(m_viewLayout);

        m_contentViewLayout = new FrameLayout(this);
        m_contentViewLayout.setLayoutParams(layoutParams);
        m_viewLayout.addView(m_contentViewLayout);

        m_webView = showWebView(this);
        m_contentViewLayout.addView(m_webView);

        // Page script calls these methods on a thread other than the UI thread, so onResult,
        // onDelAccount, getAccounts and loadNewWebview post their work to the UI thread;
        // closeWindow calls jsCloseWindow directly.
        m_webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onResult(final String ret) {
                System.out.println("login onResult");
                BaseWebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The window is closed before parsing, so it closes whether the JSON is
                        // valid or not; a parse failure reports Fail with empty uid and token.
                        backToAppBase();
                        try {
                            JSONObject jsonObject = new JSONObject(ret);
                            Dictionary<String, String> userInfo = XtwSdkUtility.userInfoJsonToDic(jsonObject);
                            XtwUserInfoManager.getInstance(BaseWebActivity.this).addUserInfo(userInfo);
                            // If the converted dictionary has no uid or token key, get returns
                            // null and that null is passed to setLoginResult with a Success code.
                            String uid = userInfo.get("uid");
                            String token = userInfo.get("token");
                            XtwSdk.getInstance().setLoginResult(XtwSdkUtility.LoginCode.Success, uid, token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            XtwSdk.getInstance().setLoginResult(XtwSdkUtility.LoginCode.Fail, "", "");
                        }
                    }
                });
            }

            @JavascriptInterface
            public void onDelAccount(final String ret) {
                System.out.println("login onDelAccount: "+ret);
                BaseWebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(ret);
                            Dictionary<String, String> userInfo = XtwSdkUtility.userInfoJsonToDic(jsonObject);
                            // Only a JSON parse failure is caught; in that case the account store
                            // is left untouched and nothing is sent back to the page.
                            XtwUserInfoManager.getInstance(BaseWebActivity.this).delUserInfo(userInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @JavascriptInterface
            public void getAccounts() {
                System.out.println("getAccounts: ");
                // Posted to the WebView's own queue because getUrl and loadUrl must run on the UI
                // thread.
                m_webView.post(new Runnable() {
                    public void run() {
                        // Account data is sent back only to pages whose scheme and authority match
                        // the SDK host or the H5 game URL.
                        if (!isSdkUrl(m_webView.getUrl())) {
                            return; //只给SDK服务器和H5游戏的页面
                        }
                        String jsArg = XtwUserInfoManager.getInstance(BaseWebActivity.this).getUserInfoJsonStr();
                        System.out.println("jsArg: "+jsArg);
                        // 转义后放入JS单引号字符串
                        String escapedArg = jsArg == null ? null : jsArg.replace("\\", "\\\\").replace("'", "\\'");
                        // Calls the page's xtwsdk.initAccount with the escaped JSON as one
                        // single-quoted string argument.
                        m_webView.loadUrl("javascript:xtwsdk.initAccount('"+escapedArg+"')");
                    }
                });
            }

            @JavascriptInterface
            public void loadNewWebview(final String url) {
                System.out.println("loadNewWebview: "+url);
                BaseWebActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Pay pages open only for URLs on the same origin as the SDK host or the
                        // H5 URL; any other URL is dropped without a message.
                        if (!isSdkUrl(url)) {
                            return;
                        }
                        Intent intent = new Intent(BaseWebActivity.this, XtwH5PayActivity.class);
                        // SINGLE_TOP reuses an XtwH5PayActivity that is already at the top of the
                        // stack. The URL travels in the h5PayUrl extra.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("h5PayUrl", url);
                        startActivity(intent);
                    }
                });
            }

            @JavascriptInterface
            public void closeWindow() {
                System.out.println("call jsCloseWindow");
                // jsCloseWindow leads to finishWebView, which each subclass may override to keep
                // itself open.
                BaseWebActivity.this.jsCloseWindow();
            }
        }, "callbackObj");

        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("onReceivedTitle: "+title);
                super.onReceivedTitle(view, title);
                if (title.contains("404")) {

                }
            }

            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                System.out.println("onJsAlert: "+message);
                // Once closing has started, the alert is cancelled and reported as handled, so no
                // dialog is attached to a finishing activity.
                if(m_willClose) {
                    result.cancel();
                    return true;
                }
                // An earlier dialog is dismissed so that m_alertDialog only ever holds the newest
                // one.
                if(m_alertDialog != null) {
                    m_alertDialog.dismiss();
                    m_alertDialog = null;
                }
                m_alertDialog = new AlertDialog.Builder(BaseWebActivity.this).setTitle("JsAlert")
                        .setMessage(message)
                        .setPositiveButton("OK",
                                new AlertDialog.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false).show();
                // Returning true tells the WebView this client handled the alert, so the default
                // dialog is not shown.
                return true;
            }

            public void onProgressChanged(final WebView view, int newProgress) {
                System.out.println("onProgressChanged: "+newProgress);
                // At full progress, a null current URL counts as a failed load: loading stops, the
                // window closes, and login is reported as Fail with null uid and token.
                if (newProgress == 100) {
                    final String webUrl = view.getUrl();     //得到当前的网址
                    if (webUrl == null) {
                        view.stopLoading();
                        backToAppBase();
                        XtwSdk.getInstance().setLoginResult(XtwSdkUtility.LoginCode.Fail, null, null);
                    }
                }
            }
        });

        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                //这里进行无网络或错误处理，具体可以根据errorCode的值进行判断，做跟详细的处理。
                System.out.println("onReceivedError: "+errorCode+description);
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Every load error shows this dialog. Pressing OK closes the window and passes the
                // error description as the second argument of setLoginResult.
                new AlertDialog.Builder(BaseWebActivity.this)
                        .setMessage("网络错误，请重试")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int which) {

                                 backToAppBase();
                                 XtwSdk.getInstance().setLoginResult(XtwSdkUtility.LoginCode.Fail, description, null);
                             }
                        })
                        .show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("shouldOverrideUrlLoading: "+url);
                // Returning true keeps the WebView from loading weixin: links. The link is either
                // handed to the app or, when the install check fails, a dialog offers a download
                // page.
                if (url.startsWith("weixin:")) { //如果是微信Scheme
                    if (XtwSdkUtility.isWeixinAvilible(BaseWebActivity.this)) { //判断是否安装微信
                        // The web window closes before the external app starts.
                        backToAppBase();
                        Uri content_url = Uri.parse(url);
                        System.out.println("content_url: "+content_url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(content_url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        getApplicationContext().startActivity(intent);
                    } else {
                        new AlertDialog.Builder(BaseWebActivity.this)
                                .setMessage("尚未安装微信，请安装后重试")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri weixinUrl = Uri.parse("http://weixin.qq.com");
                                        startActivity(new Intent(Intent.ACTION_VIEW, weixinUrl));
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();

                    }
                    return true;
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        Uri content_url = Uri.parse(url);
                        System.out.println("content_url: "+content_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        return false;
                    }
                    return true;
                }
                // All other URLs load normally inside this WebView.
                return false;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView showWebView(Context context) {
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#00000000")); // 设置webview的背景，作为加载网页时的背景
        webSettings.setDomStorageEnabled(true); // 打开本地缓存提供JS调用。至关重要
        // 开启地理定位
        webSettings.setGeolocationEnabled(true);
        return webView;
    }

    //页面是否来自SDK服务器或H5游戏的地址（协议、主机和端口相同）
    private static boolean isSdkUrl(String url) {
        // The H5 URL is read from XtwSdk on every call, so a change to it takes effect at the next
        // check; a null from either source fails only that comparison.
        return isSameOrigin(url, XtwSdkConfig.host) || isSameOrigin(url, XtwSdk.getInstance().getH5Url());
    }

    /**
     * Compares scheme and authority as text and ignores paths. Two URLs on host h with port 8080
     * match even when their paths differ, but an explicit default port does not match an omitted
     * one.
     */
    private static boolean isSameOrigin(String url, String base) {
        if (url == null || base == null) {
            return false;
        }
        Uri u = Uri.parse(url);
        Uri b = Uri.parse(base);
        // A URL with no scheme or no authority, such as a relative path, never matches.
        return u.getScheme() != null && u.getScheme().equals(b.getScheme())
                && u.getAuthority() != null && u.getAuthority().equals(b.getAuthority());
    }

    public void jsCloseWindow() {
        //关闭窗口
        System.out.println("jsCloseWindow");
        finishWebView();
    }

    /**
     * Called after a login result, a null URL at full progress, the error dialog's OK and a weixin
     * hand-off; subclasses override this or backToApp to change what closing means.
     */
    public void backToAppBase() {
        //跳转到原始界面，子类可覆盖
        System.out.println("BaseWebActivity backToAppBase "+this.getClass().toString());
        backToApp();
    }

    public void backToApp() {
        //返回应用
        System.out.println("BaseWebActivity backToApp "+this.getClass().toString());
        finishWebView();
    }

    /**
     * m_willClose is set before the dialog is dismissed, so any alert that arrives while finishing
     * is cancelled; finish then ends the activity.
     */
    public void finishWebView() {
        System.out.println("BaseWebActivity finishWebView "+this.getClass().toString());
        m_willClose = true;
        if(m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
        finish();
    }
}
