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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The device's part, done before the screen starts: the other apps' stand-ins and settings. */
public final class Host {
    private Host() {
    }

    public static void install() {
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
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static StorageCopyManagerFragment pane(StorageCopyManagerActivity activity, int id) {
        return (StorageCopyManagerFragment) activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The names on the rows that a pane's list shows. */
    public static List<String> rows(StorageCopyManagerFragment pane) {
        RecyclerView list = pane.requireView().findViewById(R.id.rv__folder_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }
}
