/*
 * Drives each SDK feature under Robolectric as the game and the server page would. The game calls
 * XtwSdk, and started builds the window from the Intent the calling activity recorded. page calls
 * the window's callbackObj bridge by reflection, then idles the main looper so posted work runs.
 * Each test checks the URL the WebView loaded, its headers, whether the window is finishing, and
 * what the login listener wrote into m_results.
 */
package com.jaltavex.xtwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.jaltavex.xtwsdk.module.BaseWebActivity;
import com.jaltavex.xtwsdk.module.XtwH5PayActivity;
import com.jaltavex.xtwsdk.module.XtwLoginActivity;
import com.jaltavex.xtwsdk.tools.XtwSdkToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of ../shared/JOBS.md, each driven as the game and the SDK server's page drive it. */
@RunWith(RobolectricTestRunner.class)
public class XtwSdkJobsTest {
    private static final String H5_URL = "http://localhost:8080/h5game";

    /**
     * Each listener call adds "code uid token", so a failure with null uid and token reads "Fail
     * null null".
     */
    private final List<String> m_results = new ArrayList<>();
    private Activity m_game;

    @Before
    public void setUp() {
        // setUp re-inits the shared XtwSdk singleton before every test, so each test starts from
        // Native settings and a listener bound to its own list.
        init(XtwSdkUtility.AppType.Native);
        m_game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loginGivesTheGameTheAccount() {
        XtwSdk.getInstance().login(m_game);
        BaseWebActivity login = started(m_game);
        ShadowWebView web = web(login);
        // The login URL carries appid, then the current time, then a 32-character lowercase hex
        // sign, in the order the sorted signed query gives.
        assertTrue(web.getLastLoadedUrl().matches(
                "http://localhost:8080/login\\?appid=100&time=\\d+&sign=[0-9a-f]{32}"));
        assertEquals("android", web.getLastAdditionalHttpHeaders().get("xtw-agent"));

        // A JSON result from the page is expected to close the login window, reach the listener,
        // and become the uid XtwSdk keeps for payments.
        page(login, "onResult", "{\"uid\":\"42\",\"token\":\"tk\"}");
        assertTrue(login.isFinishing());
        assertEquals("Success 42 tk", m_results.get(0));
        assertEquals("42", XtwSdk.getInstance().getUid());

        // Unparseable JSON is expected to report Fail with empty uid and token: "Fail " + "" + " "
        // + "" gives the two trailing spaces.
        page(login, "onResult", "not json");
        assertEquals("Fail  ", m_results.get(1));
    }

    @Test
    public void h5LoginLoadsTheH5Url() {
        // Re-initing with AppType.H5 switches login to the configured H5 URL instead of the signed
        // login URL.
        init(XtwSdkUtility.AppType.H5);
        XtwSdk.getInstance().login(m_game);
        assertEquals(H5_URL, web(started(m_game)).getLastLoadedUrl());
    }

    @Test
    public void h5WindowStaysOpenAndBackGoesHome() {
        XtwSdk.getInstance().showH5(m_game);
        BaseWebActivity h5 = started(m_game);
        assertEquals(H5_URL, web(h5).getLastLoadedUrl());

        // Unlike the login window, the H5 window is expected to stay open after both a result and
        // closeWindow.
        page(h5, "onResult", "{\"uid\":\"7\",\"token\":\"t7\"}");
        page(h5, "closeWindow");
        assertEquals("Success 7 t7", m_results.get(0));
        assertFalse(h5.isFinishing());

        // Back in the H5 window is expected to start the home screen rather than finish.
        h5.onBackPressed();
        Intent home = shadowOf(h5).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void payLoadsTheSignedOrderAndCloses() {
        XtwSdk.getInstance().login(m_game);
        // Logging in first gives XtwSdk uid 42 for the pay query.
        page(started(m_game), "onResult", "{\"uid\":\"42\",\"token\":\"tk\"}");
        XtwSdk.getInstance().pay(m_game, "6", "gem", "2", "Gems", "x", "http://localhost/notify");
        BaseWebActivity pay = started(m_game);
        ShadowWebView web = web(pay);
        // Parameters come sorted by name with uid added, and values are URL-encoded, so the notify
        // URL's ':' and '/' appear as %3A and %2F. sign comes last.
        assertTrue(web.getLastLoadedUrl().matches("http://localhost:8080/pay\\?appid=100&extra=x&itemid=gem"
                + "&itemname=Gems&itemnum=2&money=6&notifyurl=http%3A%2F%2Flocalhost%2Fnotify"
                + "&time=\\d+&uid=42&sign=[0-9a-f]{32}"));
        assertEquals("android", web.getLastAdditionalHttpHeaders().get("xtw-agent"));

        page(pay, "closeWindow");
        assertTrue(pay.isFinishing());
    }

    @Test
    public void h5PayWindowOpensFromThePageAndClosesOnlyOnCloseWindow() {
        XtwSdk.getInstance().showH5(m_game);
        BaseWebActivity h5 = started(m_game);
        // loadNewWebview is expected to ignore a URL on another host and to open XtwH5PayActivity
        // only for one on the SDK host.
        page(h5, "loadNewWebview", "http://other.example/pay");
        assertNull(shadowOf(h5).getNextStartedActivity());
        page(h5, "loadNewWebview", "http://localhost:8080/h5pay");
        Intent intent = shadowOf(h5).getNextStartedActivity();
        assertEquals(XtwH5PayActivity.class.getName(), intent.getComponent().getClassName());
        BaseWebActivity h5Pay = Robolectric.buildActivity(XtwH5PayActivity.class, intent).setup().get();
        assertEquals("http://localhost:8080/h5pay", web(h5Pay).getLastLoadedUrl());

        // onResult doesn't close the H5 pay window; only closeWindow does.
        page(h5Pay, "onResult", "{\"uid\":\"7\",\"token\":\"t7\"}");
        assertFalse(h5Pay.isFinishing());
        page(h5Pay, "closeWindow");
        assertTrue(h5Pay.isFinishing());
    }

    @Test
    public void pageGetsSavedAccountsAcrossWindows() {
        // Two logins save uids 1 and 2. A third window then deletes 2 and asks for the list.
        XtwSdk.getInstance().login(m_game);
        page(started(m_game), "onResult", "{\"uid\":\"1\",\"token\":\"a\",\"name\":\"O'Neil\"}");
        XtwSdk.getInstance().login(m_game);
        page(started(m_game), "onResult", "{\"uid\":\"2\",\"token\":\"b\"}");

        XtwSdk.getInstance().login(m_game);
        BaseWebActivity login = started(m_game);
        page(login, "onDelAccount", "{\"uid\":\"2\"}");
        page(login, "getAccounts");
        String js = web(login).getLastLoadedUrl();
        // getAccounts is expected to answer by loading a javascript: URL that passes the saved
        // array as a single-quoted string, so the apostrophe in O'Neil must reach the page as \'.
        assertTrue(js, js.startsWith("javascript:xtwsdk.initAccount('[{") && js.endsWith("}]')"));
        assertTrue(js, js.contains("\"name\":\"O\\'Neil\"") && js.contains("\"uid\":\"1\""));
        assertFalse(js, js.contains("\"uid\":\"2\""));

        // After the WebView moves to another page, getAccounts is expected to load nothing, so the
        // last URL stays that page.
        view(login).loadUrl("http://other.example/");
        page(login, "getAccounts");
        assertEquals("http://other.example/", web(login).getLastLoadedUrl());
    }

    @Test
    public void pageAlertShowsUnlessClosing() {
        XtwSdk.getInstance().login(m_game);
        BaseWebActivity login = started(m_game);
        final List<JsResult> done = new ArrayList<>();
        // done records each completion of a JsResult, whether it was confirmed or cancelled.
        JsResult result = new JsResult(done::add);
        web(login).getWebChromeClient().onJsAlert(view(login), "", "hello", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("JsAlert", shadowOf(dialog).getTitle());
        assertEquals("hello", shadowOf(dialog).getMessage());
        // Confirming the dialog must confirm the page's alert exactly once.
        click(dialog);
        assertTrue(result.getResult());
        assertEquals(1, done.size());

        // Once the window has begun to close, an alert must be cancelled without a dialog. reset
        // clears the earlier dialog, so getLatestAlertDialog can prove that none was made.
        login.finishWebView();
        ShadowAlertDialog.reset();
        JsResult late = new JsResult(done::add);
        web(login).getWebChromeClient().onJsAlert(null, "", "late", late);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(late).wasCancelled());
    }

    @Test
    public void weixinAndAlipayUrlsGoToTheirApps() {
        XtwSdk.getInstance().pay(m_game, "6", "gem", "2", "Gems", "", "");
        BaseWebActivity pay = started(m_game);
        WebView view = view(pay);
        ShadowWebView web = web(pay);

        // Without the package installed, a weixin: URL is consumed and the window stays open.
        // Confirming the dialog then opens an http page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?x=1"));
        assertFalse(pay.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("http://weixin.qq.com", shadowOf(pay).getNextStartedActivity().getDataString());

        // Registering the package com.tencent.mm makes the install check pass. The URL is then
        // handed on by an ACTION_VIEW Intent, and the window closes.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(pay.getPackageManager()).installPackage(weixin);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?x=1"));
        assertTrue(pay.isFinishing());
        // That Intent is expected to be started from the application context, which is why the
        // application's shadow is read.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?x=1", intent.getDataString());

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp", intent.getDataString());
        // Ordinary http URLs are not overridden, so the WebView loads them itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8080/next"));
    }

    @Test
    public void networkErrorClosesWithFail() {
        XtwSdk.getInstance().login(m_game);
        BaseWebActivity login = started(m_game);
        // After the dialog is confirmed, the error's description is expected to reach the listener
        // in the uid slot, with a null token.
        web(login).getWebViewClient().onReceivedError(view(login), -2, "net down", "http://localhost:8080");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络错误，请重试", shadowOf(dialog).getMessage());
        click(dialog);
        assertTrue(login.isFinishing());
        assertEquals("Fail net down null", m_results.get(0));
    }

    @Test
    public void pageWithNoUrlGoesBackWithFail() {
        XtwSdk.getInstance().login(m_game);
        BaseWebActivity login = started(m_game);
        // Progress 100 from a WebView that has loaded no URL is expected to count as a failed
        // load: the window finishes and reports Fail with null uid and token.
        web(login).getWebChromeClient().onProgressChanged(new WebView(login), 100);
        assertTrue(login.isFinishing());
        assertEquals("Fail null null", m_results.get(0));
    }

    @Test
    public void toastShowsTheText() {
        new XtwSdkToast().showShortToast(m_game, "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    /**
     * The lambda is the LoginListener, writing each result into m_results.
     */
    private void init(XtwSdkUtility.AppType appType) {
        XtwSdk.getInstance().init("100", "key", appType, H5_URL,
                (code, uid, token) -> m_results.add(code + " " + uid + " " + token));
    }

    /** Builds the window that the activity started, as Android would. */
    private static BaseWebActivity started(Activity from) {
        // The class comes from the Intent's component, so a test needn't know which window was
        // started. The cast expects every SDK window to extend BaseWebActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (BaseWebActivity) Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The web view that BaseWebActivity puts in its two layouts. */
    private static WebView view(BaseWebActivity activity) {
        // This is the same content, root, group, WebView walk as in XtwSdkExample, and it breaks
        // if the layout nesting changes.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private static ShadowWebView web(BaseWebActivity activity) {
        return shadowOf(view(activity));
    }

    private static void click(AlertDialog dialog) {
        // The click posts the dialog's handler to the main looper, and idling runs it before the
        // next assertion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the page's call into the callbackObj interface. */
    private static void page(BaseWebActivity activity, String method, String... args) {
        Object callbackObj = web(activity).getJavascriptInterface("callbackObj");
        try {
            // Bridge methods take either no argument or one String, so the parameter types are
            // chosen from the argument count alone.
            Method m = callbackObj.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
            m.setAccessible(true);
            m.invoke(callbackObj, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Bridge calls are expected to post their work to the UI thread, and idling here makes its
        // effects visible at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
