/*
 * Builds the main settings screen: a screenshot-monitor toggle stored in default shared
 * preferences, plus rows that lead to other pages. onAttach must run before onCreateView because
 * initViews reads prefs to set the toggle's starting state. Clicks on back, team info, privacy
 * policy and about go to the hosting SettingActivity. The feedback row instead starts
 * LoginEntranceActivity for a result, and the feedback screen opens only when that result comes
 * back with request code 101 and RESULT_OK.
 */
package com.tencent.qpaint.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.photomark.paint.jing.R;

public class SettingMainFragment extends Fragment implements View.OnClickListener {

  private LinearLayout goBackLayout;

  private TextView feedbackText;

  private TextView teamInfoText;

  private TextView aboutText;

  private TextView privacyPolicyText;

  Context context;

  private SharedPreferences prefs;

  ToggleButton monitorToggle;

  @Override
  public void onAttach(Activity activity) {
    context = activity.getApplicationContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.setting_main, container, false);
    initViews(v);
    return v;
  }

  private void initViews(View v) {
    this.goBackLayout = (LinearLayout) v.findViewById(R.id.setting_main_goback);

    this.monitorToggle = (ToggleButton) v.findViewById(R.id.setting_main_toggle);
    // The preference defaults to true, so a fresh install shows monitoring on. The background
    // colour is set here as well because the listener is attached afterwards and only reacts to
    // later changes.
    if (prefs.getBoolean("screenshot_monitor", true)) {
      monitorToggle.setChecked(true);
      monitorToggle.setBackgroundColor(0xff03a9f4);
    } else {
      monitorToggle.setChecked(false);
      monitorToggle.setBackgroundColor(0xffb9b8b8);
    }

    // One editor is shared by every toggle change. Each change is written with commit(), which
    // writes synchronously, so the stored value matches the toggle as soon as the callback
    // returns.
    final SharedPreferences.Editor editor = prefs.edit();

    this.monitorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          buttonView.setBackgroundColor(0xff03a9f4);
        } else {
          buttonView.setBackgroundColor(0xffb9b8b8);
        }
        editor.putBoolean("screenshot_monitor", isChecked);
        editor.commit();
      }
    });

    this.feedbackText = (TextView) v.findViewById(R.id.tv_feedback);
    this.teamInfoText = (TextView) v.findViewById(R.id.tv_teaminfo);
    this.privacyPolicyText = (TextView) v.findViewById(R.id.tv_privacy_policy);
    this.aboutText = (TextView) v.findViewById(R.id.tv_about);

    this.goBackLayout.setOnClickListener(this);
    this.feedbackText.setOnClickListener(this);
    this.teamInfoText.setOnClickListener(this);
    this.privacyPolicyText.setOnClickListener(this);
    this.aboutText.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The cast requires the host to be a SettingActivity; any other host throws ClassCastException
    // on the first click.
    SettingActivity activity = (SettingActivity) getActivity();
    switch (v.getId()) {
    case R.id.setting_main_goback:
      activity.finish();
      break;
    case R.id.tv_teaminfo:
      activity.setCurrentTeamInfo();
      break;
    case R.id.tv_feedback:
      openLogin();
      break;
    case R.id.tv_privacy_policy:
      activity.setCurrentPrivacyPolicy();
      break;
    case R.id.tv_about:
      activity.setCurrentAbout();
      break;
    default:
      break;
    }
  }

  private void openLogin() {
    Intent intent = new Intent();
    intent.setClass(getActivity(), LoginEntranceActivity.class);
    // Request code 101 is checked in onActivityResult. Calling the fragment's own
    // startActivityForResult sends the result back to this fragment.
    this.startActivityForResult(intent, 101);
  }

  /**
   * Reached only from onActivityResult, so feedback appears only after a successful login screen.
   */
  private void openFeedback() {
    Intent intent = new Intent();
    intent.setClass(getActivity(), SettingFeedbackActivity.class);
    startActivity(intent);
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled login or any other request code leaves the user on this screen with nothing
    // opened.
    if (101 == request && Activity.RESULT_OK == result) {
      openFeedback();
    }
  }

}
