/*
 * Runs the app once under Robolectric with a DongleShadow dongle that holds three nodes, two on
 * channel 11 and one on channel 12. It then prints what the app produced: its broadcasts, the
 * dongle's line and channel, every frame written to the dongle, the channel label, the node list
 * rows and the latest toast. Host does the work between plugging the dongle in and reading the
 * results back. shutDown runs last so the service's threads end.
 */
package com.renvolix.ipc.poc.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zigbee.DongleShadow;

/**
 * Starts the app as a user would, under Robolectric, with the stand-in dongle plugged in, and
 * prints what reached the screen and the dongle. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // The dongle is listed before the Host is built, so the USB device is already present when
        // MainActivity starts.
        Host.plugDongle(new DongleShadow.Node("00.12.4B.00.1A.01", 11, "HALL-LIGHT-0001"),
                new DongleShadow.Node("00.12.4B.00.1A.02", 11, "HALL-LIGHT-0002"),
                new DongleShadow.Node("00.12.4B.00.2B.03", 12, "YARD-SENSOR-003"));
        Host host = new Host();
        // One second of app time after startup leaves room for frames spaced 200 ms apart to reach
        // the dongle before anything is printed.
        host.run(1000);

        System.out.println("== MainActivity started, finishing: " + host.activity.isFinishing());
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast to the screen: " + intent.getAction());
        }
        System.out.println("dongle line: " + DongleShadow.line() + ", channel " + DongleShadow.channel());
        for (byte[] frame : DongleShadow.frames()) {
            // Each frame is printed whole, as space-separated upper-case hex pairs.
            System.out.println("frame written to the dongle: " + StringUtil.byteToHexString(frame, frame.length));
        }
        System.out.println("channel: " + ((TextView) host.activity.findViewById(R.id.tv_channel)).getText());
        System.out.println("rows: " + host.rows().size());
        for (String row : host.rows()) {
            System.out.println("  " + row);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        host.shutDown();
    }
}
