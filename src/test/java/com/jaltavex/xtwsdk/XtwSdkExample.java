/*
 * Runs the SDK end to end under Robolectric as a game would: init with a printing listener, login,
 * a page result played through the bridge, then a payment. It prints the login URL and headers,
 * the uid the SDK kept, and the pay window's URL, and asserts nothing.
 */
package com.jaltavex.xtwsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltavex.xtwsdk.module.XtwLoginActivity;
import com.jaltavex.xtwsdk.module.XtwPayActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The SDK as a game starts it: mvn -B test -Dtest=XtwSdkExample.
 * The SDK server's login page is played here by calling callbackObj, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class XtwSdkExample {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XtwSdk.getInstance().init("100", "appkey", XtwSdkUtility.AppType.Native, "http://localhost:8080/h5game",
                new XtwSdk.LoginListener() {
                    @Override
                    public void onLoginResult(XtwSdkUtility.LoginCode code, String uid, String token) {
                        System.out.println("game got: " + code + " uid=" + uid + " token=" + token);
                    }
                });

        XtwSdk.getInstance().login(game);
        // login only starts an Intent. Robolectric records it on the game's shadow, and building
        // the activity from it stands in for Android.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ShadowWebView login = web(Robolectric.buildActivity(XtwLoginActivity.class, intent).setup().get());
        System.out.println("login window loaded: " + login.getLastLoadedUrl() + " headers " + login.getLastAdditionalHttpHeaders());

        // callbackObj is the name under which the window registered its JavaScript bridge.
        // Reflection calls onResult as the page script would, and setAccessible allows the call
        // even if the bridge class isn't public.
        Object callbackObj = login.getJavascriptInterface("callbackObj");
        Method onResult = callbackObj.getClass().getMethod("onResult", String.class);
        onResult.setAccessible(true);
        onResult.invoke(callbackObj, "{\"uid\":\"10001\",\"token\":\"tk-abc\",\"name\":\"player\"}");
        // Idling the main looper runs work the bridge posted, so getUid shows the login
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getUid(): " + XtwSdk.getInstance().getUid());

        XtwSdk.getInstance().pay(game, "6", "gem60", "1", "60 gems", "order-1", "http://localhost:8080/notify");
        intent = shadowOf(game).getNextStartedActivity();
        ShadowWebView pay = web(Robolectric.buildActivity(XtwPayActivity.class, intent).setup().get());
        System.out.println("pay window loaded: " + pay.getLastLoadedUrl());
    }

    private static ShadowWebView web(Activity activity) {
        // Walks the content view, then the layout root, then that root's first child group, and
        // takes its first child as the WebView; this depends on that exact nesting.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0));
    }
}
