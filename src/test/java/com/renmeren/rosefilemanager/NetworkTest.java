/*
 * Robolectric tests of network browsing in one pane: logging in to a server, saved credentials,
 * the server menu, saving a share as a direct path, and the device REST request. setUp starts the
 * screen and keeps the left pane. showServer then fills that pane's network depth with one server
 * row at 127.0.0.1. Logins go through the EditInputDialog fields and then settle, and saved
 * credentials are read back from RoseWareProvider. The REST tests run a small HttpServer on port
 * 9284 and poll until a listener callback arrives.
 */
package com.renmeren.rosefilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.data.HistoryInfo;
import com.renmeren.rosefilemanager.data.NetworkCommonData;
import com.renmeren.rosefilemanager.network.API;
import com.renmeren.rosefilemanager.network.ServiceGenerator;
import com.renmeren.rosefilemanager.provider.RoseWareProvider;
import com.renmeren.rosefilemanager.ui.dialog.EditInputDialog;
import com.renmeren.rosefilemanager.ui.dialog.RadioboxSelectDialog;
import com.renmeren.rosefilemanager.ui.dialog.StorageInputShareDialog;
import com.renmeren.rosefilemanager.ui.fragment.StorageCopyManagerFragment;
import com.renmeren.rosefilemanager.ui.fragment.StorageNetworkDepthListContainer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Network shares against the Samba of stubs/samba on loopback, and the device request against a
 * local HTTP server.
 * No test starts the Network row's scan: the server list it would produce is handed over.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The loopback address is both the server row's name and the address connected to.
     */
    private static final String SERVER = "127.0.0.1";
    private static final List<String> SHARES = Collections.singletonList("music");
    /**
     * SHARES and MUSIC are the rows expected at the server's top level and inside music. Album 10
     * comes before Album 2 here, unlike the number order of local folders.
     */
    private static final List<String> MUSIC = Arrays.asList("Album 10", "Album 2", "notes.txt", "song.flac");

    private Context context;
    private StorageCopyManagerFragment pane;

    @Before
    public void setUp() {
        pane = Host.pane(Host.start(false), R.id.fl_left);
        context = pane.requireActivity();
    }

    /** What the Network row's scan ends with: the servers it found, as depth 1 of the pane. */
    private FileInfo showServer(String id, String pw) {
        // The Network row becomes the history entry, and the server row becomes the one listed
        // depth, carrying the given id and pw.
        FileInfo network = new FileInfo();
        network.name = Host.string(R.string.music_menu_item_network);
        network.isServer = true;
        network.isDir = true;
        FileInfo server = new FileInfo();
        server.name = SERVER;
        server.isServer = true;
        server.id = id;
        server.pw = pw;
        View view = pane.requireView();
        // A fresh network container replaces the pane's depth adapter and gets the pane's search
        // listener, so taps on the server row are handled by the pane.
        StorageNetworkDepthListContainer container = new StorageNetworkDepthListContainer(context,
                view.findViewById(R.id.rv__folder_list), view.findViewById(R.id.pb_loading));
        pane.setMDepthAdapter(container);
        container.setOnSearchFinishListener(pane.getSearchListener());
        ArrayList<FileInfo> servers = new ArrayList<>(Collections.singletonList(server));
        container.addHistoryData(new HistoryInfo(network.name, 0, false, network));
        // The server list is pushed as the container's depth and also set on the adapter, so the
        // row is shown at once.
        container.getFileInfo().add(servers);
        container.setAdapterSetData(servers);
        return server;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the name and password of the open EditInputDialog, applies them, and settles so the
     * connection attempt finishes.
     */
    private static void login(String id, String pw) {
        Dialog dialog = dialog();
        assertTrue(dialog instanceof EditInputDialog);
        ((EditText) dialog.findViewById(R.id.edit_name_edittext)).setText(id);
        ((EditText) dialog.findViewById(R.id.edit_password_edittext)).setText(pw);
        dialog.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
    }

    private NetworkCommonData saved() {
        // Reads the saved entry for the server under the WorkGroup group; null means nothing is
        // saved.
        return RoseWareProvider.networkGroupInfo(context, "WorkGroup", SERVER);
    }

    @Test
    public void loginListsSharesSavesCredentialsAndOpensFolders() {
        showServer("", "");
        // With an empty id and pw on the row, tapping the server opens the login dialog.
        Host.tap(pane, SERVER);
        login("roseuser", "rosepass");
        assertEquals(SHARES, Host.rows(pane));
        assertEquals("roseuser", saved().getId());
        assertEquals("rosepass", saved().getPassword());
        // A copy-cancel broadcast refreshes the pane, and the share list must come back unchanged.
        context.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_FILE_COPY_CANCEL"));
        Host.settle();
        assertEquals(SHARES, Host.rows(pane));

        Host.tap(pane, "music");
        assertEquals(MUSIC, Host.rows(pane));
        Host.tap(pane, "Album 2");
        assertEquals(Collections.singletonList("01 song.flac"), Host.rows(pane));
        // A refresh (here after a cancelled copy) lists the folder shown again.
        context.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_FILE_COPY_CANCEL"));
        Host.settle();
        assertEquals(Collections.singletonList("01 song.flac"), Host.rows(pane));
    }

    @Test
    public void badOrMissingCredentialsAreRefused() {
        showServer("", "");
        Host.tap(pane, SERVER);
        // An empty name or an empty password only shows a toast and keeps the dialog open.
        login("", "rosepass");
        assertEquals(Host.string(R.string.file_username_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        login("roseuser", "");
        assertEquals(Host.string(R.string.file_password_empty), ShadowToast.getTextOfLatestToast());

        // A wrong password shows the smb error toast, saves nothing, and leaves the server row
        // shown.
        login("roseuser", "wrong");
        assertEquals(Host.string(R.string.network_smb_error), ShadowToast.getTextOfLatestToast());
        assertNull(saved());
        assertEquals(Collections.singletonList(SERVER), Host.rows(pane));
    }

    @Test
    public void savedServerConnectsWithoutTheDialog() {
        RoseWareProvider.AddWorkGroup(context, SERVER, "roseuser", "rosepass", SERVER, false);
        showServer("roseuser", "rosepass");
        Host.tap(pane, SERVER);
        // With credentials both saved and on the row, the tap connects straight away, and the
        // latest dialog is not a login dialog.
        assertFalse(dialog() instanceof EditInputDialog);
        assertEquals(SHARES, Host.rows(pane));
    }

    private void menu(int choice) {
        // The row's icon, not the row itself, opens the server menu. choice picks a radio row, and
        // tv_apply_btn applies it.
        Host.row(pane, SERVER).findViewById(R.id.file_icon).performClick();
        Dialog menu = dialog();
        assertTrue(menu instanceof RadioboxSelectDialog);
        menu.findViewById(choice).performClick();
        menu.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
    }

    @Test
    public void savedServerMenuEditsAndDeletes() {
        RoseWareProvider.AddWorkGroup(context, SERVER, "roseuser", "stale", SERVER, false);
        FileInfo server = showServer("roseuser", "stale");

        // Option 1 edits: the login dialog opens, and the new password both connects and replaces
        // the stale saved one.
        menu(R.id.ll_radio_layout_1);
        login("roseuser", "rosepass");
        assertEquals(SHARES, Host.rows(pane));
        assertEquals("rosepass", saved().getPassword());

        Host.tap(pane, R.id.iv_back_history);
        assertEquals(Collections.singletonList(SERVER), Host.rows(pane));
        // Option 2 deletes the saved entry, shows a toast of the server name followed by the
        // deleted message, and clears id and pw on the row itself.
        menu(R.id.ll_radio_layout_2);
        assertNull(saved());
        assertEquals(SERVER + " " + Host.string(R.string.file_list_dir_msg6), ShadowToast.getTextOfLatestToast());
        FileInfo row = pane.getMDepthAdapter().getCurrentDepthFileInfo().get(0);
        assertEquals("", row.id);
        assertEquals("", row.pw);
    }

    @Test
    public void editThatOnlyUnticksTheGuestBoxReconnectsWithTheCredentials() {
        // The entry is saved with the last argument true. Clicking edit_layout_public in the edit
        // dialog and applying with no other change must still list the shares.
        RoseWareProvider.AddWorkGroup(context, SERVER, "roseuser", "rosepass", SERVER, true);
        showServer("roseuser", "rosepass");
        menu(R.id.ll_radio_layout_1);
        Dialog edit = dialog();
        edit.findViewById(R.id.edit_layout_public).performClick();
        edit.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
        assertEquals(SHARES, Host.rows(pane));

        // In the wifi form the ticked box shows the password, which stays editable.
        EditInputDialog wifi = new EditInputDialog(context, "wifi", context.getResources().getStringArray(R.array.smb_login),
                "", "secret", 2, 1, true, true);
        assertTrue(wifi.findViewById(R.id.edit_password_edittext).isEnabled());
    }

    private StorageInputShareDialog openShareDialog() {
        // The share dialog opens from the add control on the music row, after a connection made
        // with saved credentials.
        RoseWareProvider.AddWorkGroup(context, SERVER, "roseuser", "rosepass", SERVER, false);
        showServer("roseuser", "rosepass");
        Host.tap(pane, SERVER);
        Host.row(pane, "music").findViewById(R.id.rl_network_path_add).performClick();
        return (StorageInputShareDialog) dialog();
    }

    @Test
    public void shareIsSavedOnceAsADirectPath() {
        StorageInputShareDialog dialog = openShareDialog();
        EditText location = dialog.findViewById(R.id.et_location);
        assertEquals("smb://127.0.0.1/music", location.getText().toString());
        assertEquals("roseuser", ((EditText) dialog.findViewById(R.id.edit_name_edittext)).getText().toString());
        dialog.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
        List<FileInfo> shares = RoseWareProvider.getAllNetworkDirectSaveGroupInfo(context);
        assertEquals(1, shares.size());
        // The share is saved as a direct path: the name is // plus the address, and the path is
        // the share with a trailing slash. One folder-refresh broadcast follows.
        assertEquals("//127.0.0.1", shares.get(0).name);
        assertEquals("music/", shares.get(0).path);
        assertEquals(1, Host.sent("com.renmeren.common.FOLDER_REFRESH").size());

        dialog = openShareDialog();
        // Saving the same share a second time still leaves a single entry.
        dialog.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
        assertEquals(1, RoseWareProvider.getAllNetworkDirectSaveGroupInfo(context).size());
    }

    @Test
    public void shareDialogRefusesAPathWithoutSmbOrShareAndTheTwentyFirstShare() {
        StorageInputShareDialog dialog = openShareDialog();
        ((EditText) dialog.findViewById(R.id.et_location)).setText("127.0.0.1/music");
        dialog.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
        assertEquals(Host.string(R.string.file_list_dir_msg5), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_location)).setText("smb://127.0.0.1");
        dialog.findViewById(R.id.tv_apply_btn).performClick();
        Host.settle();
        assertEquals(Host.string(R.string.music_network_path_mount_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, RoseWareProvider.getAllNetworkDirectSaveGroupInfo(context).size());

        // Twenty saved shares reach the limit, so the add control shows the limit toast, formatted
        // with 20.
        for (int i = 0; i < 20; i++) {
            FileInfo share = new FileInfo();
            share.ip = SERVER;
            share.path = "share" + i + "/";
            RoseWareProvider.addInsertNetworkDirect(context, share);
        }
        Host.row(pane, "music").findViewById(R.id.rl_network_path_add).performClick();
        assertEquals(String.format(Host.string(R.string.set_smb_network_share_add_limit), 20),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareDialogKeysWorkWithoutBluetooth() {
        // With no Bluetooth support, Enter on the location and Done on the password leave the
        // dialog open and raise nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StorageInputShareDialog dialog = openShareDialog();
        EditText location = dialog.findViewById(R.id.et_location);
        location.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ((EditText) dialog.findViewById(R.id.edit_password_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialog.isShowing());
    }

    /** A device's REST port on this machine; each request gets the next reply of the list. */
    private static HttpServer device(List<String> requests, String... replies) throws IOException {
        // Binds port 9284 on loopback. Each test stops its server in finally, so the next bind
        // does not clash.
        HttpServer server = HttpServer.create(new InetSocketAddress(SERVER, 9284), 0);
        // A one-element array lets the lambda advance the index. Past the end the last reply
        // repeats: with 4 replies, a fifth request gets index 3. A null reply is answered with 204
        // and no body.
        int[] next = {0};
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String reply = replies[Math.min(next[0]++, replies.length - 1)];
            if (reply == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Sends device_state_noti through ServiceGenerator.request and names the callback it reached. */
    private String request() throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Each round sleeps 10 ms and idles the main looper, so the callback is waited for over up
        // to 500 rounds before nothing is returned.
        Call<?> call = ServiceGenerator.createService(API.SenderClient.class, SERVER, 3)
                .sendDeviceStateNoti(new HashMap<>());
        ServiceGenerator.request(call, context, new ServiceGenerator.RequestEvent(new ServiceGenerator.RequestEvent.onListener() {
            @Override
            public void onError(com.renmeren.rosefilemanager.data.ResultStatus status) {
                // A null status is reported separately, so an error without a status would fail
                // the assertion.
                got.add(status == null ? "error without status" : "error");
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                got.add("failure");
            }

            @Override
            public void onResponse(Response response) {
                got.add("response");
            }

            @Override
            public void onTotalError() {
                got.add("total error");
            }
        }));
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        return got.isEmpty() ? "nothing" : String.join(",", got);
    }

    @Test
    public void requestHandsEachReplyToItsListener() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The replies come in order: G0000 and 200 each count as a response, E0101 counts as an
        // error with a status, and the 204 with no body counts as a total error.
        HttpServer server = device(requests, "{\"code\":\"G0000\",\"status\":{}}", "{\"code\":\"200\",\"status\":{}}",
                "{\"code\":\"E0101\",\"status\":{}}", null);
        try {
            assertEquals("response", request());
            assertEquals("response", request());
            assertEquals("error", request());
            assertEquals("total error", request());
            assertEquals("POST /device_state_noti", requests.get(0));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the connection fails and still reaches onTotalError, not
        // onFailure.
        assertEquals("total error", request());
        assertNotNull(ServiceGenerator.getAqiService());
    }

    @Test
    public void directPathSendsArpAndListsTheShare() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = device(requests, "{\"code\":\"G0000\",\"status\":{}}");
        try {
            FileInfo direct = new FileInfo();
            direct.name = "//" + SERVER;
            direct.ip = SERVER;
            direct.path = "music/";
            direct.id = "roseuser";
            direct.pw = "rosepass";
            direct.isServer = true;
            direct.isDir = true;
            // A direct-path row carries its own ip, share path and credentials, so tapping it
            // lists the share without a login dialog.
            Host.showRoots(pane, direct);
            Host.tap(pane, direct.name);
            assertEquals(MUSIC, Host.rows(pane));
            context.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_FILE_COPY_CANCEL"));
            Host.settle();
            assertEquals(MUSIC, Host.rows(pane));
            // After the refresh the depth adapter still holds one depth, so the refresh replaced
            // the list instead of pushing another depth.
            assertEquals(1, pane.getMDepthAdapter().getFileInfoSize());
            // The device request is polled for without idling the looper, for up to 300 rounds of
            // 10 ms, until the handler has recorded it.
            for (int i = 0; i < 300 && requests.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonList("POST /test"), requests);
        } finally {
            server.stop(0);
        }
    }
}
