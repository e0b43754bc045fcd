package com.renmeren.rosefilemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;
import com.renmeren.rosefilemanager.ui.fragment.StorageCopyManagerFragment;
import com.renmeren.roseware.RoseWareProvider;
import com.renmeren.smbservice.SmbSearchService;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.renmeren.rosefilemanager.common.FileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device's part, done before the screen starts: the other apps' stand-ins and settings. */
public final class Host {
    /** Background work of the AsyncTasks, run by settle() so that each step is seen in order. */
    public static final PausedExecutorService TASKS = new PausedExecutorService();

    private Host() {
    }

    public static void install() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(RoseWareProvider.class, RoseWareProvider.AUTHORITY);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.renmeren.smbservice", "com.renmeren.smbservice.SmbSearchService"),
                Robolectric.setupService(SmbSearchService.class).onBind(null));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.android.inputmethod.latin/.LatinIME");
    }

    /** Starts the screen as the launcher does, or with isBack as another screen does. */
    public static StorageCopyManagerActivity start(boolean isBack) {
        install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageCopyManagerActivity.class)
                .putExtra("isBack", isBack);
        ActivityController<StorageCopyManagerActivity> controller =
                Robolectric.buildActivity(StorageCopyManagerActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the background work until neither has anything left. */
    public static void settle() {
        idle();
        while (TASKS.hasQueuedTasks()) {
            TASKS.runAll();
            idle();
        }
    }

    public static StorageCopyManagerFragment pane(StorageCopyManagerActivity activity, int id) {
        return (StorageCopyManagerFragment) activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static RecyclerView laidOut(StorageCopyManagerFragment pane, int listId) {
        RecyclerView list = pane.requireView().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The names on the rows that a pane's list shows. */
    public static List<String> rows(StorageCopyManagerFragment pane) {
        RecyclerView list = laidOut(pane, R.id.rv__folder_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    /** The row of a pane's list that shows this name. */
    public static View row(StorageCopyManagerFragment pane, String name) {
        RecyclerView list = laidOut(pane, R.id.rv__folder_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(pane));
    }

    /** Taps a row and lets what it starts finish. */
    public static void tap(StorageCopyManagerFragment pane, String name) {
        row(pane, name).performClick();
        settle();
    }

    /** Taps a view of the pane (an icon) and lets what it starts finish. */
    public static void tap(StorageCopyManagerFragment pane, int viewId) {
        pane.requireView().findViewById(viewId).performClick();
        settle();
    }

    /** The breadcrumbs that a pane shows. */
    public static List<String> crumbs(StorageCopyManagerFragment pane) {
        RecyclerView list = laidOut(pane, R.id.rv_history_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** Hands a pane a root list, as its volume scan would. */
    public static void showRoots(StorageCopyManagerFragment pane, FileInfo... roots) {
        pane.getMAdapter().setData(new ArrayList<>(Arrays.asList(roots)));
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
