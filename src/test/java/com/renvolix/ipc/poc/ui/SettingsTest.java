/*
 * Tests renaming nodes by long click and the poc.pti backup in the external cache dir. A rename
 * and a dimming level saved on pause must come back after a restart and a rescan. A backup written
 * by hand must merge its name, dimming, mode and thresholds into the node found at the same
 * address. The file holds a BackUp with a node list, read and written with Gson.
 */
package com.renvolix.ipc.poc.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.data.BackUp;
import com.renvolix.ipc.poc.data.Node;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Node names and the settings kept in poc.pti. */
public class SettingsTest extends AppTestBase {

    private static File backupFile() {
        // The file that the pause test reads after pausing and that the merge test writes before
        // launching.
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "poc.pti");
    }

    private void startAndScan() {
        start(1, node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));
        scan();
    }

    /** Long click on a row, then the name dialog's field gets text and button is tapped. */
    private String rename(int row, String name, int button) {
        // The listener is called directly with an adapter-drawn row, as a long press would call
        // it.
        host.list().getOnItemLongClickListener().onItemLongClick(host.list(), host.row(row), row, 0);
        host.run(0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText edit = dialog.findViewById(R.id.edit_name);
        // The text shown before editing is returned, so a test sees the name the dialog opened
        // with.
        String shown = edit.getText().toString();
        edit.setText(name);
        dialog.findViewById(button).performClick();
        host.run(0);
        return shown;
    }

    @Test
    public void longClickRenamesANode() {
        startAndScan();

        // An unnamed node opens the dialog empty; OK makes the name replace the address in
        // txt_addr.
        assertEquals("", rename(0, "Hall", R.id.txt_ok));
        assertEquals("Hall", rowText(0, R.id.txt_addr));
        // Close discards the typed name, so the row keeps the address.
        assertEquals("", rename(1, "Stairs", R.id.txt_close));
        assertEquals(A2, rowText(1, R.id.txt_addr));
        // The dialog reopens showing the saved name.
        assertEquals("Hall", rename(0, "Hall", R.id.txt_close));
    }

    @Test
    public void settingsSavedOnPauseComeBackAtTheNextScan() throws Exception {
        startAndScan();
        rename(0, "Hall", R.id.txt_ok);
        tapRow(0);
        dim(70);
        // After pause, resume and pause the file still holds two nodes, one per address.
        host.controller.pause().resume().pause();
        try (Reader reader = new FileReader(backupFile())) {
            assertEquals(2, new Gson().fromJson(reader, BackUp.class).getArrNode().size());
        }

        // The service is closed and the activity destroyed before start builds a new Host, so the
        // second launch does not meet the first launch's threads.
        host.shutDown();
        host.controller.stop().destroy();
        startAndScan();
        assertEquals("Hall", rowText(0, R.id.txt_addr));
        assertEquals(A2, rowText(1, R.id.txt_addr));
        tapRow(0);
        assertEquals("70%", text(R.id.txt_dimming));
    }

    @Test
    public void savedNodeMergesIntoTheFoundNode() throws Exception {
        Node saved = new Node();
        saved.setAddress(A2);
        saved.setName("Porch");
        saved.setMode(6);
        saved.setDimming(40);
        saved.setOn(30);
        saved.setOff(80);
        BackUp backup = new BackUp();
        backup.setArrNode(Collections.singletonList(saved));
        // The cache dir may not exist yet, so it is created before the write.
        backupFile().getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(backupFile())) {
            writer.write(new Gson().toJson(backup));
        }
        startAndScan();

        assertEquals(A1, rowText(0, R.id.txt_addr));
        // Only A2 matches the saved entry, so only row 1 takes the name Porch.
        assertEquals("Porch", rowText(1, R.id.txt_addr));
        tapRow(1);
        assertEquals("40%", text(R.id.txt_dimming));
        // Mode 6 from the file shows the sensor controls.
        assertEquals(View.VISIBLE, view(R.id.layout_sensor).getVisibility());
        // No sensor reading has arrived, so the field shows -.
        assertEquals("-", text(R.id.txt_sensor));
        // The saved thresholds 30 and 80 show doubled, as 60 and 160.
        assertEquals("60", text(R.id.tv_sensor_on));
        assertEquals("160", text(R.id.tv_sensor_off));
    }
}
