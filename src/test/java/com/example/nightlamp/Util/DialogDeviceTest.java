/*
 * Uses DialogDevice from a plain activity the way a caller would. It registers the item and button
 * listeners, fills the list with setDataList and setAddDataList, and checks the rows, the listener
 * calls and when the dialog shows or hides. setDataList shows the dialog and setAddDataList adds a
 * second row. An item tap hides it, and a later setDataList shows it again with only the new lamp.
 * No reset rule runs here, since only the dialog and its own list are used.
 */
package com.example.nightlamp.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nightlamp.Data.BoundDeviceList;
import com.example.nightlamp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bound-lamp dialog as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class DialogDeviceTest {

    /**
     * Each call builds a one-element list, so each of setDataList and setAddDataList adds exactly
     * one row.
     */
    private static ArrayList<BoundDeviceList> lamps(String name, String id, boolean online) {
        BoundDeviceList lamp = new BoundDeviceList();
        lamp.setDeviceName(name);
        lamp.setDeviceMacAddress(id);
        lamp.setDeviceState(online);
        return new ArrayList<>(Arrays.asList(lamp));
    }

    /**
     * Reads a row's name, id and state label; the label sits in the tv_delete view.
     */
    private static List<String> row(ListView lv, int i) {
        View v = lv.getChildAt(i);
        return Arrays.asList(((TextView) v.findViewById(R.id.tv_name)).getText().toString(),
                ((TextView) v.findViewById(R.id.tv_mac)).getText().toString(),
                ((TextView) v.findViewById(R.id.tv_delete)).getText().toString());
    }

    @Test
    public void listsLampsAndCallsListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogDevice dialog = new DialogDevice(activity);
        assertFalse("hidden until setDataList", dialog.isShowing());
        // The array slots let the listeners record calls: slot 0 holds 10 plus the clicked
        // position, slot 1 counts button clicks.
        final int[] calls = new int[2];
        dialog.setOnListViewDialogListener(new DialogDevice.onListViewDialogListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                calls[0] = 10 + position;
            }

            public void onScrollBottom() {
            }
        });
        dialog.setBtnOnelickListener(() -> calls[1]++);

        dialog.setDataList(lamps("炫彩夜灯1", "a1b2c3d4", true));
        dialog.setAddDataList(lamps("炫彩夜灯2", "01020304", false));
        assertTrue(dialog.isShowing());
        // Idling lets the ListView lay out its rows, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = dialog.findViewById(R.id.device_lv_bound_device);
        assertEquals(2, lv.getChildCount());
        assertEquals(Arrays.asList("炫彩夜灯1", "a1b2c3d4", "在线"), row(lv, 0));
        assertEquals(Arrays.asList("炫彩夜灯2", "01020304", "离线"), row(lv, 1));

        dialog.findViewById(R.id.device_btn_bound_device).performClick();
        assertEquals(1, calls[1]);
        // A tap at position 1 must leave 11 in slot 0, so the position reaches the listener
        // unchanged.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals(11, calls[0]);
        assertFalse("an item tap closes the dialog", dialog.isShowing());

        dialog.setDataList(lamps("炫彩夜灯3", "05060708", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("setDataList shows it again", dialog.isShowing());
        // The same ListView now holds one row, so setDataList replaced the earlier two rather than
        // appending to them.
        assertEquals(1, lv.getChildCount());
        assertEquals("炫彩夜灯3", row(lv, 0).get(0));
    }
}
