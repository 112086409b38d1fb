/*
 * Drives LoginEntranceActivity through QQ and WeChat logins and checks what is saved in the
 * default SharedPreferences. Before each test QQ is logged out and WeChatOAuthServer starts on a
 * free local port, whose address goes into KEY_WX_API_SERVER; the server is stopped after the
 * test. An app counts as present only after install registers its package. Answers arrive through
 * receiveResult or WXEntryActivity, and the main looper is idled so the callbacks run. The WeChat
 * token requests run on other threads, so awaitFinish polls until the page finishes.
 */
package com.tencent.qpaint.setting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.photomark.paint.jing.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import server.WeChatOAuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginEntranceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private HttpServer wechatServer;

    /** The setting points the WeChat login at the stand-in of WeChat's OAuth server. */
    @Before
    public void setUp() throws IOException {
        // QqAuth is one shared instance, so a login left over from an earlier test would otherwise
        // carry over.
        QqAuth.getInstance().logout(null);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        wechatServer = WeChatOAuthServer.start(0);
        // commit writes at once, so the activity sees the server address as soon as it opens.
        prefs.edit().putString(LoginEntranceActivity.KEY_WX_API_SERVER,
                "http://127.0.0.1:" + wechatServer.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        wechatServer.stop(0);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The activity checks whether a package is installed before it chooses between the app and
        // the store page, and installPackage makes the package visible to it.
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
        // Stores a WeChat login that expires one hour (3,600,000 ms) from now.
        SettingFeedbackActivityTest.storeWechatLogin(System.currentTimeMillis() + 3600000);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Idling lets the work the settings page posted while starting run before the click.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.tv_feedback).performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LoginEntranceActivity.class.getName(), request.getComponent().getClassName());

        // With a valid stored login the page returns RESULT_OK and finishes during setup, without
        // any user action.
        LoginEntranceActivity login = Robolectric.buildActivity(LoginEntranceActivity.class, request).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Passing the OK result back to the settings page makes it open the feedback page.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(SettingFeedbackActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // The QQ app answers the login with the token and the account's profile; the user-info
    // request answers that profile, saved as a QQ login (status 1).
    @Test
    public void qqLoginSavesTheTokenThenTheUserInfo() {
        install("com.tencent.mobileqq");
        LoginEntranceActivity login = open();
        // The answer carries the token and its lifetime together with nickname and figureurl_qq_2,
        // which become the saved profile.
        answerQq(login, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOID\",\"access_token\":\"QQTOK\",\"expires_in\":7776000,"
                + "\"nickname\":\"Tom\",\"figureurl_qq_2\":\"http://q.example/2.png\"}");
        assertTrue(QqAuth.getInstance().isLoggedIn());
        // Status 1 marks a QQ login; the WeChat test expects 2.
        assertEquals(1, prefs.getInt("login_status", 0));
        assertEquals("Tom", prefs.getString("account_nickname", null));
        assertEquals("http://q.example/2.png", prefs.getString("account_head_url", null));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    private void answerQq(LoginEntranceActivity login, int result, String json) {
        login.findViewById(R.id.qq_login).performClick();
        // The progress dialog shows while the page waits for the QQ app.
        assertTrue(progressShowing());
        // Answers the request that the click started, with the given result code and the JSON in
        // the "response" extra.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, result,
                new Intent().putExtra("response", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // An error (no QQ), a cancel or an answer that lacks a field close the progress and log in
    // nobody; a login answer without the profile gets a user-info error that closes the progress
    // too, and nothing is saved.
    @Test
    public void qqFailuresCloseTheProgressAndLogInNobody() {
        LoginEntranceActivity login = open();
        // Without QQ installed the click fails at once, so no progress dialog stays up.
        login.findViewById(R.id.qq_login).performClick();
        assertFalse(progressShowing());
        install("com.tencent.mobileqq");
        answerQq(login, Activity.RESULT_CANCELED, null);
        assertFalse(progressShowing());
        // No access_token: the answer is rejected and nobody is logged in.
        answerQq(login, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOID\",\"expires_in\":7776000}");
        assertFalse(progressShowing());
        assertFalse(QqAuth.getInstance().isLoggedIn());

        // With a token but no profile, QqAuth counts as logged in, yet status stays 0 and the page
        // stays open, so saving needs the profile.
        answerQq(login, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOID\",\"access_token\":\"QQTOK\",\"expires_in\":7776000}");
        assertTrue(QqAuth.getInstance().isLoggedIn());
        assertEquals(0, prefs.getInt("login_status", 0));
        assertFalse(login.isFinishing());
        assertFalse(progressShowing());
        // So does a cancelled user-info request.
        QqAuth.getInstance().logout(null);
        login.findViewById(R.id.qq_login).performClick();
        // Calls the user-info listener directly to simulate a cancelled profile request.
        login.qqUserInfoListener.onCancel();
        assertFalse(progressShowing());
    }

    /** The WeChat app answers the auth request through WXEntryActivity. */
    private static void answerWechat(String code) {
        // The extras form the WeChat answer: response type 1, the code, and the state that the
        // login request sent.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_resp_type", 1)
                .putExtra("wx_auth_code", code).putExtra("wx_auth_state", "auth_req_from_about")).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The token requests run in the background; the page closes when they end. */
    private static void awaitFinish(LoginEntranceActivity login) throws InterruptedException {
        // Polls at most 200 × 50 ms, that is 10 seconds, and idles the main looper each round so
        // results posted from the background threads are handled.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void wechatLoginExchangesTheCodeAndSavesTheUser() throws Exception {
        LoginEntranceActivity login = open();
        // Without WeChat the store page opens.
        login.findViewById(R.id.wechat_login).performClick();
        // Without the WeChat package the click opens the store page for com.tencent.mm instead of
        // sending the login request.
        assertEquals("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mm",
                shadowOf(login).getNextStartedActivity().getDataString());
        install("com.tencent.mm");
        login.findViewById(R.id.wechat_login).performClick();
        assertTrue(progressShowing());
        Intent auth = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getPackage());
        assertEquals("auth_req_from_about", auth.getStringExtra("wx_auth_state"));
        assertEquals("snsapi_userinfo", auth.getStringExtra("wx_auth_scope"));

        // Denied, the answer has no code and the page is usable again ...
        answerWechat(null);
        assertFalse(progressShowing());
        // ... with one, the code is exchanged for a token and the user's profile.
        long asked = System.currentTimeMillis();
        answerWechat("CODE");
        awaitFinish(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(2, prefs.getInt("login_status", 0));
        // The server derives its answers from the code, so CODE yields access_CODE, refresh_CODE
        // and openid_CODE.
        assertEquals("access_CODE", prefs.getString("account_access_token", null));
        assertEquals("refresh_CODE", prefs.getString("wx_refresh_token", null));
        assertEquals("WeChat user openid_CODE", prefs.getString("account_nickname", null));
        assertTrue(prefs.getString("account_head_url", "").endsWith("/headimg/openid_CODE"));
        assertTrue(prefs.getLong("account_expire_time", 0) >= asked + 7200000);
    }

    // An expired login is refreshed with its refresh token; one the server never gave is refused
    // and the stored login stays as it was.
    @Test
    public void expiredWechatLoginIsRefreshedUnlessTheServerRefuses() throws Exception {
        install("com.tencent.mm");
        // The stored login expired a second ago, so the click tries a refresh instead of finishing
        // at once.
        SettingFeedbackActivityTest.storeWechatLogin(System.currentTimeMillis() - 1000);
        // The server refuses "stale". The page still finishes, and the access token stored by
        // storeWechatLogin, "tok", is kept.
        prefs.edit().putString("wx_refresh_token", "stale").commit();
        LoginEntranceActivity login = open();
        login.findViewById(R.id.wechat_login).performClick();
        awaitFinish(login);
        assertEquals("tok", prefs.getString("account_access_token", null));

        // refresh_OLD is one the server accepts, so the refresh stores access_OLD and the profile
        // for openid_OLD.
        prefs.edit().putString("wx_refresh_token", "refresh_OLD").commit();
        login = open();
        login.findViewById(R.id.wechat_login).performClick();
        awaitFinish(login);
        assertEquals("access_OLD", prefs.getString("account_access_token", null));
        assertEquals("WeChat user openid_OLD", prefs.getString("account_nickname", null));
    }
}
