/*
 * Tests of the copy-manager activity: each test starts it through Host.start, then drives it with
 * clicks, key events or broadcasts. Results are read back through Host helpers for pane rows,
 * strings and sent intents, and through Robolectric shadows for registered receivers and toasts.
 */
package com.renmeren.rosefilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The screen's start and its device integration. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startListsNetworkInBothPanesAndRescansOnUnmount() {
        StorageCopyManagerActivity activity = Host.start(false);
        // Both panes must list exactly one row, the Network entry, compared by its label text.
        List<String> network = Collections.singletonList(Host.string(R.string.music_menu_item_network));
        assertEquals(network, Host.rows(Host.pane(activity, R.id.fl_left)));
        assertEquals(network, Host.rows(Host.pane(activity, R.id.fl_right)));
        // No vold volume here: the "no storage" label shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_back).getVisibility());

        // The assertions do not depend on this path; after the unmount the left pane and the label
        // must match the start state.
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/1234-ABCD"));
        // The receiver count is taken before the broadcast, so the last check catches a rescan
        // that registers the receiver again without unregistering the old one.
        int receivers = shadowOf(activity.getApplication()).getReceiversForIntent(unmounted).size();
        activity.sendBroadcast(unmounted);
        // Host.settle is called between the broadcast and the checks so that they see the state
        // after the broadcast has been handled.
        Host.settle();
        assertEquals(network, Host.rows(Host.pane(activity, R.id.fl_left)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        // The rescan keeps one registration each, so the next broadcast is handled once.
        assertEquals(receivers, shadowOf(activity.getApplication()).getReceiversForIntent(unmounted).size());
    }

    @Test
    public void homeBroadcastsTheHomeCommand() {
        StorageCopyManagerActivity activity = Host.start(false);
        activity.findViewById(R.id.iv_home).performClick();
        List<Intent> sent = Host.sent("com.renmeren.common.ACTION_ROSE_SERVICE");
        // Exactly one intent is expected on the service action, and it carries the home command in
        // its BR_KEY extra.
        assertEquals(1, sent.size());
        assertEquals("com.renmeren.common.ACTION_HOME_COMMAND_EVENT", sent.get(0).getStringExtra("BR_KEY"));
    }

    @Test
    public void backClosesTheScreenStartedWithIsBack() {
        StorageCopyManagerActivity activity = Host.start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_back).getVisibility());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyUpsAreBroadcastButNot140() {
        StorageCopyManagerActivity activity = Host.start(false);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // Key code 140 goes through the same onKeyUp call, yet the key-code broadcasts must hold
        // only the DPAD_DOWN event, and neither key may finish the activity.
        activity.onKeyUp(140, new KeyEvent(KeyEvent.ACTION_UP, 140));
        List<Intent> sent = Host.sent("com.renmeren.common.ACTION_ROSE_KEY_CODE");
        assertEquals(1, sent.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, sent.get(0).getIntExtra("Value", -1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aToastIsAlsoBroadcast() {
        StorageCopyManagerActivity activity = Host.start(false);
        // Tapping the right pane's copy button with nothing selected must show the not-selected
        // error as a toast.
        activity.findViewById(R.id.iv_right_copy).performClick();
        String message = Host.string(R.string.copy_file_to_move_not_selected_error);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        List<Intent> sent = Host.sent("com.renmeren.show.toast.noti");
        // Only the latest intent on the toast action is checked, so earlier intents on that action
        // do not affect the result.
        assertEquals(message, sent.get(sent.size() - 1).getStringExtra("message"));
    }
}
