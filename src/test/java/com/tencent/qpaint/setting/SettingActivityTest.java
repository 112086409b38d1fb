/*
 * Drives SettingActivity under Robolectric by clicking its views and pressing Back, then checks
 * what each page stores, loads, shows or starts. open() must run first, because every helper reads
 * the activity field it sets. Each helper that acts on the activity then drains the main looper,
 * so page switches, dialogs and posted work have finished before the next assertion. The first
 * test walks the main page, team info, the privacy policy and About in one sequence, so each step
 * starts from the page the step before left. The second test repeats only the privacy-policy step
 * under a China locale.
 */
package com.tencent.qpaint.setting;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.photomark.paint.jing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Null until open() assigns it; every other helper dereferences it.
     */
    private SettingActivity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A click may post work to the main looper; idling runs that work now, so the assertions
        // see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack() {
        // Goes through the activity's own onKeyDown, so its Back handling decides which page to
        // leave; the looper is then drained as in click.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webViewIn(int containerId) {
        // The first child of the container must be a WebView, or the cast throws
        // ClassCastException; an empty container yields null here.
        return (WebView) ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // on screen before any click.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsWalkThroughTheirPages() {
        open();
        // The monitor toggle stores its state and changes colour.
        click(R.id.setting_main_toggle);
        // With a default of true, the assertion fails if the click stored nothing, so it proves
        // that false was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("screenshot_monitor", true));
        assertEquals(0xffb9b8b8, ((ColorDrawable) activity.findViewById(R.id.setting_main_toggle).getBackground()).getColor());

        // Team info loads its page behind a loading dialog that the finished page closes; Back returns.
        click(R.id.tv_teaminfo);
        WebView web = webViewIn(R.id.about_teaminfo_container);
        assertEquals("http://studio.example/app/story.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The shadow WebView never finishes a load by itself, so the test calls onPageFinished by
        // hand; that call is what must dismiss the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://studio.example/app/story.php");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pressBack();

        // The privacy policy (English outside China) goes back to the main page.
        click(R.id.tv_privacy_policy);
        // Robolectric's default locale is outside China, so the English URL is expected;
        // privacyPolicyIsChineseInChina covers the other case.
        assertEquals(PolicyType.PRIVATE_POLICY_EN.getUrl(),
                shadowOf(webViewIn(R.id.about_agreement_container)).getLastLoadedUrl());
        click(R.id.ll_about_agreement_back);

        // About: version, agreement (Back returns to About), blog link, then back to main and out.
        click(R.id.tv_about);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.about_tv_version)).getText().toString());
        click(R.id.about_agreement);
        WebView agreement = webViewIn(R.id.about_agreement_container);
        assertEquals("http://app.example/app/agreement.php", shadowOf(agreement).getLastLoadedUrl());
        // The QQ contract it links to opens in the browser instead of this page.
        assertTrue(shadowOf(agreement).getWebViewClient().shouldOverrideUrlLoading(agreement, "http://www.qq.com/contract.shtml"));
        assertEquals(Uri.parse("http://www.qq.com/contract.shtml"), shadowOf(activity).getNextStartedActivity().getData());
        pressBack();
        click(R.id.about_official_blog);
        // getNextStartedActivity removes the intent it returns, so the contract intent taken above
        // is not seen again here.
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(Uri.parse("http://app.example/app/sinaWeibo.php"), blog.getData());
        click(R.id.setting_about_back);
        click(R.id.setting_main_goback);
        // isFinishing turns true once finish() has been called, so leaving the main page must
        // close the whole activity.
        assertTrue(activity.isFinishing());
    }

    // The privacy policy follows the locale's country (English above).
    @Test
    @Config(qualifiers = "zh-rCN")
    public void privacyPolicyIsChineseInChina() {
        open();
        click(R.id.tv_privacy_policy);
        assertEquals(PolicyType.PRIVATE_POLICY_CN.getUrl(),
                shadowOf(webViewIn(R.id.about_agreement_container)).getLastLoadedUrl());
    }
}
