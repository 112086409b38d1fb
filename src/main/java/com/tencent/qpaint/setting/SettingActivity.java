/*
 * Settings screen that shows one fragment at a time in about_main_container. Each setCurrent
 * method creates its fragment, records it in currentFragment and swaps it in through reloadView.
 * currentFragment then decides what the back key does: finish from the main page, let an
 * AgreementFragment go back itself, or return to the main page from anything else.
 */
package com.tencent.qpaint.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.photomark.paint.jing.R;

import java.util.Locale;

public class SettingActivity extends FragmentActivity {
    private FragmentTransaction transaction;
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_container);

        setCurrentMain();
    }

    public void setCurrentMain() {
        currentFragment = new SettingMainFragment();
        reloadView(currentFragment);
    }

    public void setCurrentTeamInfo() {
        currentFragment = new TeamInfoFragment();
        reloadView(currentFragment);
    }

    public void setCurrentPrivacyPolicy() {
        // Only country code "CN" picks the CN privacy policy; for example, a zh_TW locale has
        // country TW and gets the EN one.
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if ("CN".equals(country)) {
            currentFragment = AgreementFragment.newInstance
                    (PolicyType.PRIVATE_POLICY_CN);
        } else {
            currentFragment = AgreementFragment.newInstance
                    (PolicyType.PRIVATE_POLICY_EN);
        }
        reloadView(currentFragment);
    }

    public void setCurrentAbout() {
        currentFragment = new AboutFragment();
        reloadView(currentFragment);
    }

    public void setCurrentAgreement() {
        currentFragment = AgreementFragment.newInstance
                (PolicyType.AGREEMENT);
        reloadView(currentFragment);
    }

    public void reloadView(Fragment fragment) {
        // A new transaction each time. replace removes the previous fragment, and nothing is added
        // to the back stack, so all back handling stays in onKeyDown.
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.about_main_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Relies on currentFragment always matching the fragment last passed to
                // reloadView, so every screen change must go through a setCurrent method.
                if (currentFragment instanceof SettingMainFragment) {
                    finish();
                } else if (currentFragment instanceof AgreementFragment) {
                    ((AgreementFragment)currentFragment).goBack();
                } else {
                    setCurrentMain();
                }
                break;
            default:
                break;

        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
