/*
 * Base for the UI tests. Each test calls start to store the channel popup position, plug in a
 * DongleShadow dongle and launch the app through Host. The test then drives the app with helpers
 * that perform one user action and then run Host so the service and the dongle finish responding.
 * After each test the service is closed so its threads do not outlive the test. frames reads back
 * what the dongle received, filtered by command code.
 */
package com.renvolix.ipc.poc.ui;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.launcher.Host;
import com.renvolix.ipc.poc.utils.PrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zigbee.DongleShadow;

/** Drives MainActivity as a user would, with the stand-in dongle behind the app's UpdateService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Two addresses share the tail prefix 1A and one has 2B; tests check the last two octets, e.g.
     * A1's tail is 0x1A01.
     */
    static final String A1 = "00.12.4B.00.1A.01";
    static final String A2 = "00.12.4B.00.1A.02";
    static final String B1 = "00.12.4B.00.2B.03";

    Host host;

    @After
    public void shutDown() {
        if (host != null) {
            host.shutDown();
        }
    }

    static DongleShadow.Node node(String address, int channel, String remarks) {
        return new DongleShadow.Node(address, channel, remarks);
    }

    /** Starts the app with the channel popup's saved position and the dongle's nodes. */
    Host start(int channelPos, DongleShadow.Node... nodes) {
        // Stored before the Host exists, so it is already saved when MainActivity starts; 0 is
        // All, 1 is channel 11.
        PrefUtil.setChannelPos(RuntimeEnvironment.getApplication(), channelPos);
        Host.plugDongle(nodes);
        return host = new Host();
    }

    void click(int id) {
        host.activity.findViewById(id).performClick();
        // run(0) still settles: it runs due main-looper work and delivers service intents until
        // everything has been quiet for 400 ms.
        host.run(0);
    }

    /** Taps item pos of the popup that is showing. */
    void choose(int pos) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // The row view is drawn fresh by the adapter, and pos serves as both position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        host.run(0);
    }

    void tapRow(int i) {
        host.list().performItemClick(host.row(i), i, 0);
        host.run(0);
    }

    /** Moves the dimming bar to progress and releases it. */
    void dim(int progress) {
        SeekBar bar = (SeekBar) view(R.id.seekbar_dimming);
        bar.setProgress(progress);
        // setProgress alone is not a release, so the release callback is called directly on the
        // bar's listener.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.run(1000);
    }

    void scan() {
        click(R.id.btn_scan_channel);
        host.run(15000);
    }

    String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    String rowText(int row, int id) {
        return ((TextView) host.row(row).findViewById(id)).getText().toString();
    }

    View view(int id) {
        return host.activity.findViewById(id);
    }

    /** Frames the dongle got with this code at [18]. */
    static List<byte[]> frames(int code) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] frame : DongleShadow.frames()) {
            // Short frames start with 0xAA and a ping is only 10 bytes, so they are skipped before
            // byte [18] is read.
            if (frame[0] != (byte) 0xAA && (frame[18] & 0xFF) == code) {
                found.add(frame);
            }
        }
        return found;
    }
}
