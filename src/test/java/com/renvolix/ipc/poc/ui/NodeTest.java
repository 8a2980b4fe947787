/*
 * Tests single-node actions end to end. Each test scans channel 11 with hall at A1 and stairs at
 * A2. It then taps, dims, changes mode or works the sensor controls. It checks both the screen and
 * the DongleShadow nodes' fields for what the dongle applied. makeStairsASensor is the shared
 * setup for the sensor tests: Enable is chosen in row 1's mode popup, Apply is tapped, and three
 * seconds pass for the replies.
 */
package com.renvolix.ipc.poc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renvolix.ipc.poc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zigbee.DongleShadow;

/** What a user does with one node of the list. */
public class NodeTest extends AppTestBase {

    /**
     * ARGB text colours: orange marks a value changed on screen but not yet applied to the node,
     * and black marks a value that matches the node.
     */
    private static final int ORANGE = 0xffff6000;
    private static final int BLACK = 0xff000000;

    private DongleShadow.Node hall;
    private DongleShadow.Node stairs;

    private void startAndScan() {
        hall = node(A1, 11, "HALL-LIGHT-0001");
        stairs = node(A2, 11, "STAIR-LIGHT-002");
        // Position 1 is channel 11, where both nodes sit.
        start(1, hall, stairs);
        scan();
    }

    private TextView modeButton(int row) {
        return host.row(row).findViewById(R.id.btn_mode);
    }

    /** Row 1 asks for Enable in its mode popup. */
    private void enableRowOne() {
        // Clicks the list's attached child at index 1 rather than an adapter-drawn copy, so it
        // needs at least two laid-out rows.
        host.list().getChildAt(1).findViewById(R.id.layout_mode).performClick();
        host.run(0);
        // Position 1 of the mode popup is Enable, as the button text checked in
        // appliedModeChangeMakesTheNodeASensor shows.
        choose(1);
    }

    /** Row 1 becomes a sensor through the mode popup and Apply. */
    private void makeStairsASensor() {
        enableRowOne();
        click(R.id.btn_mode_apply);
        // Three seconds let the mode, sensor enable and sensor get frames all be answered.
        host.run(3000);
    }

    private void pick(int layoutId, int pos) {
        click(layoutId);
        choose(pos);
    }

    private int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    @Test
    public void tappingANodeBlinksItAndSelectsIt() {
        startAndScan();
        tapRow(1);

        // Only the tapped node receives a blink.
        assertEquals(1, stairs.blinks);
        assertEquals(0, hall.blinks);
        // The selected row gets background 0xff91dcec, and every other row colour 0.
        assertEquals(0xff91dcec, ((ColorDrawable) host.row(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) host.row(0).getBackground()).getColor());
        assertTrue(view(R.id.seekbar_dimming).isEnabled());
        // A node that is not a sensor shows no sensor controls.
        assertEquals(View.GONE, view(R.id.layout_sensor).getVisibility());
    }

    @Test
    public void releasingTheDimmingBarSendsTheValueAndTheNodeKeepsIt() {
        startAndScan();
        tapRow(0);
        dim(70);

        assertEquals("70%", text(R.id.txt_dimming));
        assertEquals(70, hall.dimming);
        assertEquals(0, stairs.dimming);
        // Switching rows shows each node's own dimming: stairs was never dimmed and shows 0%,
        // while hall keeps 70%.
        tapRow(1);
        assertEquals("0%", text(R.id.txt_dimming));
        tapRow(0);
        assertEquals("70%", text(R.id.txt_dimming));
    }

    @Test
    public void appliedModeChangeMakesTheNodeASensor() {
        startAndScan();
        enableRowOne();
        assertEquals("Enable", modeButton(1).getText().toString());
        assertEquals(ORANGE, modeButton(1).getCurrentTextColor());
        assertEquals(BLACK, modeButton(0).getCurrentTextColor());
        assertTrue(view(R.id.btn_mode_apply).isEnabled());

        click(R.id.btn_mode_apply);
        host.run(3000);
        // Enable turns stairs into mode 6 with its sensor enabled, while hall stays in mode 4.
        assertEquals(6, stairs.mode);
        assertEquals(1, stairs.enable);
        assertEquals(4, hall.mode);
        assertEquals(BLACK, modeButton(1).getCurrentTextColor());
        assertFalse(view(R.id.btn_mode_apply).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.layout_sensor).getVisibility());
        assertEquals("enabled", text(R.id.tv_sensor_enable));
        // Applying also sends exactly one sensor get; its reply fills txt_sensor with the node's
        // value doubled, so 60 means the node held 30.
        assertEquals(1, frames(0x22).size());
        assertEquals("60", text(R.id.txt_sensor).trim());
    }

    @Test
    public void sensorGetShowsTheValuesDoubled() {
        startAndScan();
        makeStairsASensor();
        // Values set on the node are read back by sensor get and each shows doubled: 100 becomes
        // 200, 150 becomes 300 and 200 becomes 400.
        stairs.on = 100;
        stairs.off = 150;
        stairs.sensor = 200;
        click(R.id.tv_sensor_get);
        host.run(1000);

        assertEquals("400", text(R.id.txt_sensor).trim());
        assertEquals("200", text(R.id.tv_sensor_on));
        assertEquals("300", text(R.id.tv_sensor_off));
    }

    @Test
    public void thresholdsKeepOnSixtyBelowOffAndMarkChanges() {
        startAndScan();
        makeStairsASensor();
        // Starting thresholds: On 40 and Off 100, which already keep On at least 60 below Off.
        assertEquals("40", text(R.id.tv_sensor_on));
        assertEquals("100", text(R.id.tv_sensor_off));

        // On position 1 breaks the rule against Off 100, so a toast refuses it and On stays 40.
        pick(R.id.layout_sensor_on, 1);
        assertEquals("On must be 60 lower than Off.", ShadowToast.getTextOfLatestToast());
        assertEquals("40", text(R.id.tv_sensor_on));

        // Raising Off to 300 first makes room; a changed value turns orange until it is sent.
        pick(R.id.layout_sensor_off, 2);
        assertEquals("300", text(R.id.tv_sensor_off));
        assertEquals(ORANGE, color(R.id.tv_sensor_off));

        // With Off at 300, On 200 is allowed, since 300 − 200 ≥ 60.
        pick(R.id.layout_sensor_on, 2);
        assertEquals("200", text(R.id.tv_sensor_on));
        assertEquals(ORANGE, color(R.id.tv_sensor_on));

        // Off position 1 is refused against On 200.
        pick(R.id.layout_sensor_off, 1);
        assertEquals("Off must be 60 higher than On.", ShadowToast.getTextOfLatestToast());
        assertEquals("300", text(R.id.tv_sensor_off));

        // Going back to 40, the value the node holds, turns On black again.
        pick(R.id.layout_sensor_on, 0);
        assertEquals("40", text(R.id.tv_sensor_on));
        assertEquals(BLACK, color(R.id.tv_sensor_on));
    }

    @Test
    public void sensorSetSendsHalvesAndShowsTheReply() {
        startAndScan();
        makeStairsASensor();
        // Only Off changes, to 300; On stays 40.
        pick(R.id.layout_sensor_off, 2);
        click(R.id.tv_sensor_set);
        host.run(1000);

        // The frame carries half of each shown value, 40 → 20 and 300 → 150, and the reply brings
        // Off back as 300 in black.
        assertEquals(20, stairs.on);
        assertEquals(150, stairs.off);
        assertEquals("300", text(R.id.tv_sensor_off));
        assertEquals(BLACK, color(R.id.tv_sensor_off));
    }

    @Test
    public void sensorSetWithEmptyFieldsAsksForThem() {
        startAndScan();
        // Hall was never a sensor, so its On and Off fields are empty and Set is refused before
        // any 0x23 frame goes out.
        tapRow(0);
        click(R.id.tv_sensor_set);

        assertEquals("Input On, Off Value", ShadowToast.getTextOfLatestToast());
        assertTrue(frames(0x23).isEmpty());
    }

    @Test
    public void sensorEnableAsksFirstAndSendsOnlyOnYes() {
        startAndScan();
        makeStairsASensor();
        // The 0x23 frames sent during makeStairsASensor are counted, so the checks below see only
        // new ones.
        int sent = frames(0x23).size();

        click(R.id.tv_sensor_enable);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No sends nothing and leaves the label as it was.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(1000);
        assertEquals(sent, frames(0x23).size());
        assertEquals("enabled", text(R.id.tv_sensor_enable));

        click(R.id.tv_sensor_enable);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the sensor enabled, the dialog offers to disable it.
        assertEquals("Do you want to disable sensor?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertEquals(0, stairs.enable);
        assertEquals("disabled", text(R.id.tv_sensor_enable));
    }
}
