package com.tencent.qpaint.setting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.auth.QqAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginEntranceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** The addresses the app asks for: a local proxy refuses each, so no request leaves the machine. */
    private final LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<>();
    private ServerSocket refusingProxy;
    private final ProxySelector defaultSelector = ProxySelector.getDefault();

    @Before
    public void setUp() throws IOException {
        QqAuth.getInstance().logout(null);
        refusingProxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!refusingProxy.isClosed()) {
                try (Socket s = refusingProxy.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException e) {
                    // closed by tearDown, or a client gone
                }
            }
        }).start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, refusingProxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(defaultSelector);
        refusingProxy.close();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private LoginEntranceActivity open() {
        return Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
    }

    private static boolean progressShowing() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void validLoginAnswersAtOnceAndSettingsOpenFeedback() {
        SettingFeedbackActivityTest.storeWechatLogin(System.currentTimeMillis() + 3600000);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.tv_feedback).performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LoginEntranceActivity.class.getName(), request.getComponent().getClassName());

        LoginEntranceActivity login = Robolectric.buildActivity(LoginEntranceActivity.class, request).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(SettingFeedbackActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qqLoginSavesTheTokenThenTheUserInfo() throws Exception {
        install("com.tencent.mobileqq");
        LoginEntranceActivity login = open();
        // QQ answers the login with the SDK's JSON.
        answerQq(login, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOID\",\"access_token\":\"QQTOK\",\"expires_in\":7776000}");
        assertTrue(QqAuth.getInstance().isLoggedIn());
        // The stand-in can't reach QQ's open platform, so QQ's user-info answer is played here:
        // it is saved as a QQ login (status 1) and the page answers RESULT_OK.
        login.wxUiListener.onComplete(new JSONObject(
                "{\"ret\":0,\"nickname\":\"Tom\",\"figureurl_qq_2\":\"http://q.example/2.png\"}"));
        assertEquals(1, prefs.getInt("login_status", 0));
        assertEquals("Tom", prefs.getString("account_nickname", null));
        assertEquals("http://q.example/2.png", prefs.getString("account_head_url", null));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    private void answerQq(LoginEntranceActivity login, int result, String json) {
        login.findViewById(R.id.qq_login).performClick();
        assertTrue(progressShowing());
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, result,
                new Intent().putExtra("response", json));
    }

    // An error (no QQ), a cancel or an answer that lacks a field close the progress and log in nobody.
    @Test
    public void qqFailuresCloseTheProgressAndLogInNobody() throws Exception {
        LoginEntranceActivity login = open();
        login.findViewById(R.id.qq_login).performClick();
        assertFalse(progressShowing());
        install("com.tencent.mobileqq");
        answerQq(login, Activity.RESULT_CANCELED, null);
        assertFalse(progressShowing());
        answerQq(login, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOID\",\"expires_in\":7776000}");
        assertFalse(progressShowing());
        assertFalse(QqAuth.getInstance().isLoggedIn());

        login.wxUiListener.onComplete(new JSONObject("{\"ret\":0,\"nickname\":\"Tom\"}"));
        login.wxUiListener.onComplete(new JSONObject("{\"ret\":-1,\"msg\":\"invalid parameters\"}"));
        assertEquals(0, prefs.getInt("login_status", 0));
        assertFalse(login.isFinishing());
        assertNull(asked.poll());
    }

    @Test
    public void expiredWechatLoginAsksAgain() {
        SettingFeedbackActivityTest.storeWechatLogin(System.currentTimeMillis() - 1000);
        assertFalse(open().isFinishing());
    }

    @Test
    public void wechatLoginAsksWechatAndExchangesTheCode() throws Exception {
        LoginEntranceActivity login = open();
        // Without WeChat the store page opens.
        login.findViewById(R.id.wechat_login).performClick();
        assertEquals("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mm",
                shadowOf(login).getNextStartedActivity().getDataString());
        install("com.tencent.mm");
        login.findViewById(R.id.wechat_login).performClick();
        assertTrue(progressShowing());
        Intent auth = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getPackage());
        assertEquals("auth_req_from_about", auth.getStringExtra("wx_auth_state"));
        assertEquals("snsapi_userinfo", auth.getStringExtra("wx_auth_scope"));

        // WXEntryActivity's broadcast: without a code (denied) the page is usable again ...
        app.sendBroadcast(new Intent("action_wx_token"), "com.tencent.qpaint.wxloginrslt");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progressShowing());
        // ... with one, the code is exchanged for a token at WeChat's sign-in server.
        app.sendBroadcast(new Intent("action_wx_token").putExtra("wx_code", "CODE"), "com.tencent.qpaint.wxloginrslt");
        shadowOf(Looper.getMainLooper()).idle();
        String tokenRequest = asked.poll(10, TimeUnit.SECONDS);
        assertTrue(tokenRequest, tokenRequest.startsWith("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID"));
        assertTrue(tokenRequest.contains("&code=CODE&"));
    }
}
