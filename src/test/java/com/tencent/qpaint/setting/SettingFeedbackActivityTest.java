/*
 * Checks SettingFeedbackActivity under Robolectric: the activity must close unless a saved login
 * is still valid, and otherwise load the feedback page with the account encrypted in the URL's
 * data parameter. The tests seed the login through the default shared preferences with
 * storeWechatLogin. The @Before method ends any QQ session, so only the stored login can count.
 * The main test decrypts the URL itself to pin the exact payload, then drives the WebView's
 * clients by hand for the loading dialog, file picking and Back. The other tests cover logout and
 * the missing or expired login.
 */
package com.tencent.qpaint.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.auth.QqAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFeedbackActivityTest {
    /**
     * The test derives both the AES key and the token from this value, so the activity has to use
     * the same one for the round trip to match.
     */
    static final String KEY = "YOUR_SECRET_KEY";

    /** A WeChat login (status 2) as LoginEntranceActivity saves it, expiring at expireTime. */
    static void storeWechatLogin(long expireTime) {
        // commit() writes synchronously, so the values are stored before the activity built next
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("login_status", 2).putString("account_nickname", "Tom")
                .putString("account_head_url", "http://h.example/1.png").putString("account_open_id", "oid")
                .putString("account_access_token", "tok").putLong("account_expire_time", expireTime).commit();
    }

    @Before
    public void noQqSession() {
        // Ends any session kept on the shared QqAuth instance, so each test sees only the login it
        // stores itself.
        QqAuth.getInstance().logout(null);
    }

    private SettingFeedbackActivity open() {
        return Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
    }

    private WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.about_feedback_container)).getChildAt(0);
    }

    @Test
    public void feedbackPageCarriesTheEncryptedAccountAndTakesFiles() throws Exception {
        // An expiry one hour ahead (3600000 ms) keeps the login valid for the whole test.
        storeWechatLogin(System.currentTimeMillis() + 3600000);
        SettingFeedbackActivity activity = open();
        WebView web = webView(activity);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Clearing the query leaves just the page address to compare; the encrypted data parameter
        // is checked separately below.
        assertEquals("https://support.qq.com/embed/app/YOUR_APP_ID", url.buildUpon().clearQuery().build().toString());

        // Round trip: AES with the MD5 of the key, as Crypto says.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 digest is 16 bytes, which is exactly an AES-128 key.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes("UTF-8")), "AES"));
        // Base64-decodes the data parameter, then decrypts it back to the form-encoded account
        // string.
        String data = new String(aes.doFinal(Base64.decode(url.getQueryParameter("data"), Base64.DEFAULT)), "UTF-8");
        // The token is the MD5 of the open id followed by KEY, as 32 lowercase hex digits; %032x
        // keeps the leading zeros that BigInteger.toString would drop.
        String token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("oid" + KEY).getBytes("UTF-8"))));
        // The head URL is percent-encoded inside the payload, so its colon and slashes appear as
        // %3A and %2F.
        assertEquals("openid=oid&nickname=Tom&headimgurl=http%3A%2F%2Fh.example%2F1.png&token=" + token, data);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, url.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The page's file picker gets the picked file back.
        final Uri[][] picked = new Uri[1][];
        // The callback records what the page would receive; no FileChooserParams are passed, so
        // the activity has to build its chooser without them.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        Uri file = Uri.parse("content://media/external/images/media/7");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(SettingFeedbackActivity.FILE_CHOOSER_RESULT_CODE, chooser.requestCode);
        // receiveResult hands the result to onActivityResult under the request code of the started
        // intent, which is how the picked URI reaches the callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
        // A cancelled pick answers null, so the page can ask again.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        // picked[0] would still hold the earlier file if no callback ran, so the null below proves
        // the cancel was answered rather than dropped.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // Back walks the page history before it closes the page.
        shadowOf(web).setCanGoBack(true);
        // The shadow reports canGoBack as set above, so Back must step the page back once and
        // leave the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no page history left, the back bar has to close the activity.
        activity.findViewById(R.id.ll_about_feedback_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsCookiesAndTheStoredLogin() {
        storeWechatLogin(System.currentTimeMillis() + 3600000);
        SettingFeedbackActivity activity = open();
        // The cookie is planted first, so its absence afterwards proves that logout cleared it,
        // not that none existed.
        CookieManager.getInstance().setCookie("https://support.qq.com", "session=1");
        activity.findViewById(R.id.tv_user_unregister).performClick();
        assertNull(CookieManager.getInstance().getCookie("https://support.qq.com"));
        // A default of -1 makes the check fail if the key were removed rather than set to 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("login_status", -1));
        assertTrue(activity.isFinishing());
    }

    // Without a login, or with an expired one, the page closes before loading anything.
    @Test
    public void withoutAValidLoginThePageCloses() {
        // No login has been stored yet in this test, so this first activity must close at once.
        assertTrue(open().isFinishing());
        // The expiry is one second in the past, so a saved login exists but has expired.
        storeWechatLogin(System.currentTimeMillis() - 1000);
        SettingFeedbackActivity activity = open();
        assertTrue(activity.isFinishing());
        // An empty container shows that no WebView was added, so nothing was loaded.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.about_feedback_container)).getChildCount());
    }
}
