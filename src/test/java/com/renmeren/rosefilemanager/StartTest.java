package com.renmeren.rosefilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opens() {
        StorageCopyManagerActivity a = Host.start(false);
        assertEquals(Collections.singletonList("Network"), Host.rows(Host.pane(a, R.id.fl_left)));
        assertEquals(Collections.singletonList("Network"), Host.rows(Host.pane(a, R.id.fl_right)));
    }
}
