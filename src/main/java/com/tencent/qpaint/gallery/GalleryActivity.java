/*
 * Home screen that lists the device's pictures in a horizontal strip and passes a chosen picture
 * on to MainActivity. onCreate may start ImageDbChangeListener as a service, then builds the
 * bottom bar and the list, and starts a GalleryLoadTask that later fills the shared adapter field.
 * The bottom bar opens BrowserActivity for a result. A successful result with request code 0 is
 * forwarded, intent and all, to MainActivity. The back key only shows a confirm dialog, and
 * exitClickListener decides what happens next.
 */
package com.tencent.qpaint.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.ActivityBase;
import com.tencent.qpaint.ImageDbChangeListener;
import com.tencent.qpaint.MainActivity;
import com.tencent.qpaint.browser.BrowserActivity;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.DialogUtils;
import com.tencent.qpaint.util.Logger;

import ext.hook.ActivityHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GalleryActivity extends ActivityBase {

    final String logTag = GalleryActivity.class.getSimpleName();

    private View bottomBar;

    private RecyclerView recyclerView;

    /**
     * Package-visible because GalleryLoadTask writes the loaded list into it; it is only non-null
     * from the end of onCreate onward.
     */
    GalleryAdapter adapter;

    DialogInterface.OnClickListener exitClickListener = new ExitDialogListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isHomeActivity = true;
        // Init data statistics module.
        Logger.log(logTag, "Beacon init.");
        com.tencent.beacon.f.a.a(this);
        beaconInitialized = true;

        // The monitor counts as on when the preference was never written. The running-service
        // check skips startService when the service is already up, so it is not started a second
        // time.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("screenshot_monitor", true)) {
            if (!AppUtils.isServiceRunning(getApplicationContext(), ImageDbChangeListener.class.getName())) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ImageDbChangeListener.class);
                startService(intent);
            }
        }

        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gallery);
        loadImages();

        // bottom bar
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(new BottomBarClickListener(this));

        // list
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with an empty list, so the strip shows nothing until the load task swaps in the
        // real list and notifies.
        adapter = new GalleryAdapter(this, new ArrayList());
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new GalleryItemClickListener(this));


        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "1");
        com.tencent.beacon.f.a.a("LaunchApp", true, -1, -1, params, false, false);
        Logger.log(logTag, "Beacon: Launch(1)");

        ActivityHook.attach(this);
    }

    private void loadImages() {
        GalleryLoadTask task = new GalleryLoadTask(this);
        task.execute();
    }

    /**
     * The ActivityNotFoundException catch turns a failed start into a long toast instead of a
     * crash; the request code 0 used here is the one onActivityResult checks.
     */
    final void openBrowser() {
        Intent intent = new Intent();
        intent.setClass(this, BrowserActivity.class);
        intent.putExtra("single", true);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "找不到相册应用，请安装后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses the caller's intent, so its extras reach MainActivity as they are; setClass replaces
     * whatever component the intent already named.
     */
    final void openMainActivity(Intent intent) {
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any request code other than the browser's 0 are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                openMainActivity(data);

                Map<String, String> params = new HashMap<String, String>();
                params.put("index", "0");
                com.tencent.beacon.f.a.a("OpenImage", true, -1, -1, params, false, false);
                Logger.log(logTag, "Beacon: Open image from browser(0)");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back never finishes the activity here; only the dialog's listener can act on the
                // user's choice.
                DialogUtils.showDialog(this, "确定要退出吗?", "取消", "确定", exitClickListener);
                break;
            default:
                break;
        }

        return false;
    }

}
