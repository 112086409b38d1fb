/*
 * Starts WXEntryActivity with intents shaped like those the WeChat app sends, then checks what the
 * activity does next. A message request must open MainActivity with its transaction and then
 * finish. An auth response must always finish, and it broadcasts the code only for the settings'
 * own state. The extra keys and type numbers match those read by the stubbed SDK classes'
 * fromBundle methods.
 */
package com.tencent.qpaint.wxapi;

import android.app.Application;
import android.content.Intent;

import com.tencent.qpaint.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test acts as the WeChat app: it starts WXEntryActivity with the extras the SDK reads. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WXEntryActivity start(Intent fromWechat) {
        return Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup().get();
    }

    private static Intent authResponse(String state) {
        // Response type 1 is the login answer; SendAuth.Resp reads the code and state from these
        // extras.
        return new Intent().putExtra("wx_resp_type", 1).putExtra("wx_auth_code", "CODE").putExtra("wx_auth_state", state);
    }

    @Test
    public void messageRequestOpensTheEditor() {
        // Request type 3 is the type GetMessageFromWX.Req reports.
        WXEntryActivity entry = start(new Intent().putExtra("wx_req_type", 3).putExtra("wx_transaction", "t1"));
        Intent editor = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("fromWXReq", false));
        assertEquals("t1", editor.getStringExtra("transaction"));
        assertTrue(entry.isFinishing());
    }

    // Every response finishes the entry; only the settings' own login is broadcast, with its code.
    @Test
    public void aboutAuthResponseIsBroadcastAndEveryResponseFinishes() {
        assertTrue(start(authResponse("auth_req_from_about")).isFinishing());
        // Exactly one broadcast means the first response alone sent it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("action_wx_token", sent.get(0).getAction());
        assertEquals("CODE", sent.get(0).getStringExtra("wx_code"));

        assertTrue(start(authResponse("other_state")).isFinishing());
        assertTrue(start(new Intent().putExtra("wx_resp_type", 2)).isFinishing());
        // Still one: neither a foreign state nor a type 2 response adds a broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
