/*
 * Robolectric tests for browsing, selecting, making folders, deleting and copying on local volumes
 * in the two-pane copy screen. setUp makes two empty volume folders under a shared storage folder,
 * starts the screen through Host, and keeps the left and right panes. Each test opens a volume by
 * handing a pane a one-row root list and tapping that row. Dialogs are found through ShadowDialog.
 * Host.settle runs the main looper and the queued background tasks until both are empty, so a
 * tap's whole effect is visible before the next assertion.
 */
package com.renmeren.rosefilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.manager.FileCheckManager;
import com.renmeren.rosefilemanager.manager.FileCopyManager;
import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;
import com.renmeren.rosefilemanager.ui.dialog.FileCopyDialog;
import com.renmeren.rosefilemanager.ui.dialog.StorageCopyDialog;
import com.renmeren.rosefilemanager.ui.dialog.StorageFileCapacityCheckDialog;
import com.renmeren.rosefilemanager.ui.fragment.StorageCopyManagerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Local volumes: a temporary folder under a "storage" folder stands in for each volume. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * TemporaryFolder removes its folders after each test, so every test starts with empty usbA
     * and usbB.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StorageCopyManagerActivity activity;
    private StorageCopyManagerFragment left;
    private StorageCopyManagerFragment right;
    private File usbA;
    private File usbB;

    @Before
    public void setUp() throws IOException {
        // The folder name, usbA or usbB, is the text the pane shows on the volume row and as the
        // first breadcrumb.
        usbA = tmp.newFolder("storage", "usbA");
        usbB = tmp.newFolder("storage", "usbB");
        // false starts the screen as the launcher does. Host.start also settles, so both panes
        // exist when they are looked up below.
        activity = Host.start(false);
        left = Host.pane(activity, R.id.fl_left);
        right = Host.pane(activity, R.id.fl_right);
    }

    /**
     * Creates any missing parent folders first, so a path such as 10 a/inner/deep.flac makes the
     * folders along the way.
     */
    private static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens a volume in a pane, as a tap on its row in the volume list does. */
    private static void open(StorageCopyManagerFragment pane, File volume) {
        // The row carries only name, path and isDir. Host.tap finds the row whose file_name text
        // equals the volume name, clicks it, and settles so the listing loads.
        FileInfo row = new FileInfo();
        row.name = volume.getName();
        row.path = volume.getPath();
        row.isDir = true;
        Host.showRoots(pane, row);
        Host.tap(pane, volume.getName());
    }

    private static void check(StorageCopyManagerFragment pane, String name) {
        // Clicks the row's select icon rather than the row, and does not settle; callers read the
        // selection straight after.
        Host.row(pane, name).findViewById(R.id.iv_select).performClick();
    }

    private static Dialog dialog() {
        // The latest dialog may already be dismissed, so callers that need a showing dialog of a
        // given type use shown().
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        // Returns the first matching dialog in show order, so when several of one type were shown,
        // the earliest wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Settling here lets the background work the click starts finish before the caller reads
        // its result.
        Host.settle();
    }

    private void tapBreadcrumb(StorageCopyManagerFragment pane, int index) {
        // Host.crumbs measures and lays out the breadcrumb list; without that pass the list has no
        // child views to click.
        Host.crumbs(pane);
        ((RecyclerView) pane.requireView().findViewById(R.id.rv_history_list)).getChildAt(index).performClick();
        Host.settle();
    }

    @Test
    public void browseListsFoldersFirstInNumberOrderAndStepsBack() throws IOException {
        write(usbA, "10 a/inner/deep.flac", "x");
        write(usbA, "10 a/x.flac", "x");
        new File(usbA, "2 b").mkdir();
        new File(usbA, "LOST.DIR").mkdir();
        new File(usbA, ".hidden").mkdir();
        write(usbA, "song.flac", "x");
        write(usbA, "1 track.mp3", "x");

        open(left, usbA);
        // The expected order puts folders before files and compares leading numbers, so 2 b comes
        // before 10 a. LOST.DIR and the dot folder are not listed, and 1 track.mp3 still follows
        // both folders.
        assertEquals(Arrays.asList("2 b", "10 a", "1 track.mp3", "song.flac"), Host.rows(left));
        assertEquals(View.VISIBLE, left.requireView().findViewById(R.id.rl_header).getVisibility());
        String capacity = ((TextView) left.requireView().findViewById(R.id.tv_storage_capacity)).getText().toString();
        // Only the Used prefix and the Free word are checked, not the sizes.
        assertTrue(capacity, capacity.startsWith("Used ") && capacity.contains("Free"));

        Host.tap(left, "10 a");
        Host.tap(left, "inner");
        assertEquals(Collections.singletonList("deep.flac"), Host.rows(left));
        // The first crumb is the volume name, followed by one crumb per folder entered.
        assertEquals(Arrays.asList("usbA", "10 a", "inner"), Host.crumbs(left));

        // Index 1 is the 10 a crumb, so the list shows that folder again: inner, then x.flac.
        tapBreadcrumb(left, 1);
        assertEquals(Arrays.asList("inner", "x.flac"), Host.rows(left));
        Host.tap(left, R.id.iv_back_history);
        assertEquals(Arrays.asList("2 b", "10 a", "1 track.mp3", "song.flac"), Host.rows(left));
        Host.tap(left, R.id.iv_back_history);
        // Backing out of the volume's top level lands on the volume list, which here holds only
        // the Network row; usbA, which came from showRoots, is not in it.
        assertEquals(Collections.singletonList(Host.string(R.string.music_menu_item_network)), Host.rows(left));
    }

    @Test
    public void selectTogglesRowsAndAllCheckClearsOnLeavingTheFolder() throws IOException {
        new File(usbA, "dir").mkdir();
        write(usbA, "a.flac", "x");
        write(usbA, "b.flac", "x");
        open(left, usbA);

        // Tapping a file row selects it, just as its select icon does, so two entries count after
        // b.flac is checked.
        Host.tap(left, "a.flac");
        check(left, "b.flac");
        assertEquals(2, left.getSelectAllFile().size());
        check(left, "b.flac");
        // Unchecking b.flac leaves a.flac as the first and only selected entry.
        assertEquals("a.flac", left.getSelectAllFile().get(0).name);
        assertEquals(1, left.getSelectAllFile().size());
        // A second tap that lands while the list redraws after the first is dropped.
        View checkA = Host.row(left, "a.flac").findViewById(R.id.iv_select);
        View checkB = Host.row(left, "b.flac").findViewById(R.id.iv_select);
        checkA.performClick();
        checkB.performClick();
        // A count of 1 here would mean the second click, on b.flac, was taken as well.
        assertEquals(0, left.getSelectAllFile().size());

        View allCheck = left.requireView().findViewById(R.id.iv_all_check);
        // All-check selects every row of the folder, the folder dir included, which gives 3.
        Host.tap(left, R.id.iv_all_check);
        assertTrue(allCheck.isSelected());
        assertEquals(3, left.getSelectAllFile().size());

        Host.tap(left, "dir");
        // Entering a folder clears the all-check state, and on coming back the earlier selection
        // is gone as well.
        assertFalse(allCheck.isSelected());
        Host.tap(left, R.id.iv_back_history);
        assertEquals(0, left.getSelectAllFile().size());
    }

    private Dialog newFolderDialog(String name) {
        // iv_add opens the name dialog, and tv_button_first is its confirm button. click()
        // settles, so the folder work is finished when the dialog is returned.
        Host.tap(left, R.id.iv_add);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_devicename)).setText(name);
        click(dialog, R.id.tv_button_first);
        return dialog;
    }

    @Test
    public void newFolderIsMadeAndListed() {
        open(left, usbA);
        Dialog dialog = newFolderDialog("Live");
        // A valid name closes the dialog, makes the folder on disk, and the pane lists it again
        // with the new folder.
        assertFalse(dialog.isShowing());
        assertTrue(new File(usbA, "Live").isDirectory());
        assertEquals(Collections.singletonList("Live"), Host.rows(left));
        assertEquals(Host.string(R.string.file_manager_folder_add_noti), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderRefusesBlankForbiddenAndExistingNames() throws IOException {
        write(usbA, "Live/keep.flac", "x");
        open(left, usbA);
        // A blank name, a name with a slash and a name with a colon each keep the dialog open with
        // the blank-name toast. Each dialog is dismissed by hand before the next try.
        for (String name : new String[] {"  ", "a/b", "x:y"}) {
            Dialog dialog = newFolderDialog(name);
            assertTrue(dialog.isShowing());
            assertEquals(Host.string(R.string.music_menu_playlist_blank), ShadowToast.getTextOfLatestToast());
            dialog.dismiss();
        }
        // An existing name gives the add-error toast and leaves the folder and its file as they
        // were. The final check shows that no other entry was made on disk.
        newFolderDialog("Live");
        assertEquals(Host.string(R.string.file_manager_folder_add_error), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(usbA, "Live/keep.flac").exists());
        assertEquals(Collections.singletonList("Live"), Host.rows(left));
        assertEquals(Arrays.asList("Live"), Arrays.asList(usbA.list()));
    }

    @Test
    public void deleteRemovesTheSelectedEntriesAfterConfirm() throws IOException {
        write(usbA, "Album/a.flac", "x");
        write(usbA, "song.flac", "x");
        write(usbA, "keep.flac", "x");
        open(left, usbA);

        Host.tap(left, R.id.iv_delete);
        // Delete with nothing selected only shows a toast.
        assertEquals(Host.string(R.string.delete_select_file), ShadowToast.getTextOfLatestToast());

        check(left, "Album");
        check(left, "song.flac");
        Host.tap(left, R.id.iv_delete);
        // Confirming removes the checked folder with its content and the checked file, leaving
        // keep.flac both on disk and in the list.
        click(dialog(), R.id.tv_button_first);
        assertFalse(dialog().isShowing());
        assertEquals(Collections.singletonList("keep.flac"), Arrays.asList(usbA.list()));
        assertEquals(Collections.singletonList("keep.flac"), Host.rows(left));
    }

    @Test
    public void deletingTheFolderShownInTheOtherPaneDropsItBackToDepthOne() throws IOException {
        write(usbA, "Album/a.flac", "x");
        open(left, usbA);
        Host.tap(left, "Album");
        open(right, usbA);
        check(right, "Album");
        Host.tap(right, R.id.iv_delete);
        click(dialog(), R.id.tv_button_first);
        // The left pane was inside Album when the right pane deleted Album. Afterwards the left
        // pane is back at the volume root, with one crumb and an empty list.
        assertEquals(Collections.singletonList("usbA"), Host.crumbs(left));
        assertEquals(Collections.emptyList(), Host.rows(left));
    }

    /** Selects in the left pane and copies into the folder the right pane shows. */
    private void copyRight(boolean overwrite, String... names) {
        // Does not settle after the last click, so callers still see the capacity-check dialog
        // before the check and the copy run.
        for (String name : names) {
            check(left, name);
        }
        activity.findViewById(R.id.iv_right_copy).performClick();
        Dialog copyType = dialog();
        if (overwrite) {
            // ll_overwrite is clicked only for overwrite. Otherwise the dialog keeps its skip
            // choice, as the second copy of one.flac below shows.
            copyType.findViewById(R.id.ll_overwrite).performClick();
        }
        copyType.findViewById(R.id.tv_button_first).performClick();
    }

    @Test
    public void copyCopiesFoldersAndFilesIntoTheOtherPane() throws IOException {
        write(usbA, "Album/a.flac", "aaa");
        write(usbA, "Album/sub/b.flac", "bbb");
        write(usbA, "one.flac", "one");
        new File(usbA, "Empty").mkdir();
        open(left, usbA);
        open(right, usbB);

        copyRight(false, "Album", "Empty", "one.flac");
        // Before settling, the latest dialog is the capacity check.
        assertTrue(dialog() instanceof StorageFileCapacityCheckDialog);
        Host.settle();
        assertEquals("aaa", read(new File(usbB, "Album/a.flac")));
        assertEquals("bbb", read(new File(usbB, "Album/sub/b.flac")));
        assertEquals("one", read(new File(usbB, "one.flac")));
        assertTrue(new File(usbB, "Empty").isDirectory());
        assertEquals(Arrays.asList("Album", "Empty", "one.flac"), Host.rows(right));
        // shown() looks through every dialog that was shown, whatever came after the progress
        // dialog.
        Dialog progress = shown(StorageCopyDialog.class);
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        // After the copy, the progress text reads 100% and the current-copy icon is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_current_copy).getVisibility());
        List<Intent> commands = Host.sent("com.renmeren.common.ACTION_ROSE_UDP_WARE");
        // The first and last broadcasts of this action carry setprop commands that set a copy flag
        // to true at the start and to false at the end.
        assertEquals("setprop rose.filemanger.copy_info true", commands.get(0).getStringExtra("BR_VALUE"));
        assertEquals("setprop rose.filemanger.copy_info false",
                commands.get(commands.size() - 1).getStringExtra("BR_VALUE"));

        write(usbB, "one.flac", "changed");
        copyRight(false, "one.flac");
        Host.settle();
        // Without overwrite, an existing target file is skipped, so changed stays. With overwrite,
        // its content is replaced by one.
        assertEquals("changed", read(new File(usbB, "one.flac")));
        copyRight(true, "one.flac");
        Host.settle();
        assertEquals("one", read(new File(usbB, "one.flac")));
    }

    @Test
    public void copyStopsAndSaysSoWhenAFileCannotBeWritten() throws IOException {
        write(usbA, "one.flac", "one");
        // On the target, one.flac is a folder holding keep.flac, so a file of that name cannot be
        // written even with overwrite.
        write(usbB, "one.flac/keep.flac", "keep");
        open(left, usbA);
        open(right, usbB);
        copyRight(true, "one.flac");
        Host.settle();
        assertEquals(Host.string(R.string.file_copy_fail), ShadowToast.getTextOfLatestToast());
        // A failed copy sends one cancel broadcast and no complete broadcast, ends with the copy
        // flag false, and leaves the target folder and its content in place.
        assertEquals(1, Host.sent("com.renmeren.common.ACTION_ROSE_FILE_COPY_CANCEL").size());
        assertTrue(Host.sent("com.renmeren.common.ACTION_ROSE_FILE_COPY_COMPLETE").isEmpty());
        assertFalse(FileCopyManager.Companion.getMIsCopy());
        assertEquals("keep", read(new File(usbB, "one.flac/keep.flac")));
    }

    @Test
    public void copyRefusesNothingToCopyAndNoTargetFolder() throws IOException {
        File gone = write(usbA, "gone.flac", "x");
        open(left, usbA);
        check(left, "gone.flac");
        activity.findViewById(R.id.iv_right_copy).performClick();
        // With no folder open in the right pane, the copy is refused before any dialog, with the
        // no-target toast.
        assertEquals(Host.string(R.string.copy_save_location_not_selected_error), ShadowToast.getTextOfLatestToast());

        open(right, usbB);
        // The selected file is deleted after it was selected, so the check finds nothing to copy.
        // The result is the size-error toast, nothing written, and the check flag back to false.
        gone.delete();
        activity.findViewById(R.id.iv_right_copy).performClick();
        click(dialog(), R.id.tv_button_first);
        assertEquals(Host.string(R.string.copy_file_size_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, usbB.list().length);
        assertFalse(FileCheckManager.Companion.getMIsCheck());
    }

    /** Starts a copy of three files and stops once the first one is copied. */
    private void startCopyOfThree() throws IOException {
        for (String name : new String[] {"1.flac", "2.flac", "3.flac"}) {
            write(usbA, "Album/" + name, name);
        }
        open(left, usbA);
        open(right, usbB);
        copyRight(false, "Album");
        // The executor is stepped by hand instead of settling, so the copy halts after a known
        // number of tasks: the folder and one file.
        Host.idle();
        Host.TASKS.runAll();   // the capacity check
        Host.idle();           // the copy starts: the progress dialog opens
        Host.TASKS.runNext();  // the folder itself
        Host.idle();
        Host.TASKS.runNext();  // the first file
        Host.idle();
        // Mid-copy, the copy flag is set and the current-copy icon is showing.
        assertTrue(FileCopyManager.Companion.getMIsCopy());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_current_copy).getVisibility());
    }

    private int copiedFiles() {
        // list() returns null when Album was never made on the target, and that counts as zero.
        String[] files = new File(usbB, "Album").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void cancelStopsTheCopyBeforeTheRemainingFiles() throws IOException {
        startCopyOfThree();
        // The current-copy icon reopens the progress dialog. Its cancel stops the copy with only
        // 1.flac written and hides the icon.
        activity.findViewById(R.id.iv_current_copy).performClick();
        Dialog progress = dialog();
        assertTrue(progress instanceof StorageCopyDialog);
        click(progress, R.id.tv_cancel);
        assertFalse(FileCopyManager.Companion.getMIsCopy());
        assertEquals(1, copiedFiles());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_current_copy).getVisibility());
    }

    @Test
    public void removingTheSourceVolumeCancelsACopy() throws IOException {
        startCopyOfThree();
        // An unmount broadcast whose data is the source volume's path cancels the running copy.
        // One file remains, and the USB-removed toast is shown.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usbA)));
        Host.settle();
        assertFalse(FileCopyManager.Companion.getMIsCopy());
        assertEquals(1, copiedFiles());
        assertEquals(Host.string(R.string.file_copy_usb_remove), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheSourceVolumeCancelsACheck() throws IOException {
        write(usbA, "Album/1.flac", "1");
        open(left, usbA);
        open(right, usbB);
        copyRight(false, "Album");
        // Nothing has settled yet, so the check is still running when the eject arrives. The eject
        // ends the check, closes its dialog, and nothing is copied.
        Dialog check = dialog();
        assertTrue(FileCheckManager.Companion.getMIsCheck());
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usbA)));
        Host.settle();
        assertFalse(FileCheckManager.Companion.getMIsCheck());
        assertFalse(check.isShowing());
        assertEquals(0, copiedFiles());
    }
}
