/*
 * Runs the app's start-up, channel, exit and lux-table behaviour under Robolectric, with
 * DongleShadow acting as the USB dongle at the other end of the cable. Tests build a Host through
 * the AppTestBase helpers and act on the screen or the activity. They then read results from
 * recorded broadcast actions, toasts, live thread stacks and the state DongleShadow kept from the
 * frames and requests it received.
 */
package com.renvolix.ipc.poc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.launcher.Host;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zigbee.DongleShadow;

/** Start, channel, exit and the lux table. */
public class StartTest extends AppTestBase {

    /**
     * Actions of the intents broadcast through the application so far, in send order; tests only
     * check whether an action is among them.
     */
    private static List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void startOpensTheDongleAndSendsTheSavedChannel() {
        start(3, node(A1, 13, "HALL-LIGHT-0001"), node(B1, 11, "YARD-SENSOR-003"));

        assertTrue(broadcasts().contains("Action_Service_Started"));
        // DongleShadow builds this string from the SET_LINE_CODING request (baud rate, data bits,
        // parity letter, stop-bit count), so a match shows the port was opened and configured.
        assertEquals("115200 8N1", DongleShadow.line());
        assertEquals("13", text(R.id.tv_channel));
        // The channel DongleShadow decoded from the channel frame must agree with the value on
        // screen.
        assertEquals(13, DongleShadow.channel());
    }

    /** The service's sender and receiver threads that are alive. */
    private static List<Thread> serviceThreads() {
        // Picks threads whose current stack has a frame in UpdateService's nested MessageSendTask
        // or ReceiveTask class; a thread that has left those tasks no longer matches, so the list
        // holds only running ones.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().matches(".*UpdateService\\$(MessageSendTask|ReceiveTask)")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    public void startAgainReplacesTheServiceThreads() throws Exception {
        start(1, node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));
        List<Thread> first = serviceThreads();
        assertFalse(first.isEmpty());

        host.controller.recreate();
        host.run(0);
        // Every thread of the first start must end within two seconds of the restart, and
        // afterwards exactly two matching threads remain, so the old ones were replaced rather
        // than added to.
        for (Thread thread : first) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
        assertEquals(2, serviceThreads().size());
    }

    @Test
    public void startWithoutDongleSaysSoAndKeepsRunning() {
        // Empties DongleShadow's node table and recorded frames before the Host is built, so the
        // frames check below sees only what this start wrote.
        DongleShadow.reset();
        host = new Host();

        assertTrue(ShadowToast.showedToast("No serial device."));
        assertFalse(broadcasts().contains("Action_Service_Started"));
        assertFalse(host.activity.isFinishing());
        assertTrue(DongleShadow.frames().isEmpty());
    }

    @Test
    public void chosenChannelIsSentClearsTheListAndComesBackAtTheNextStart() {
        start(1, node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));
        scan();
        assertEquals(2, host.rows().size());

        click(R.id.layout_channel);
        choose(4);
        assertEquals("14", text(R.id.tv_channel));
        assertEquals(14, DongleShadow.channel());
        assertEquals(0, host.rows().size());

        // The old Host and activity are torn down and a dongle is plugged again, so the 14 read by
        // the new Host comes from saved state rather than from the destroyed activity.
        host.shutDown();
        host.controller.pause().stop().destroy();
        Host.plugDongle();
        host = new Host();
        assertEquals("14", text(R.id.tv_channel));
        assertEquals(14, DongleShadow.channel());
    }

    @Test
    public void secondBackClosesTheServiceAndTheScreen() {
        start(1, node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));

        // The first press only warns: the activity and the service keep running. The second press
        // finishes the activity, stops the service and releases the interface, which DongleShadow
        // records through releaseInterface.
        host.activity.onBackPressed();
        host.run(0);
        assertTrue(ShadowToast.showedToast("If you push the button again,\nthis app will be turned off"));
        assertFalse(host.activity.isFinishing());
        assertTrue(host.serviceRunning());

        host.activity.onBackPressed();
        host.run(0);
        assertTrue(host.activity.isFinishing());
        assertFalse(host.serviceRunning());
        assertFalse(DongleShadow.claimed());
        assertTrue(broadcasts().contains("Action_Service_Stopped"));
    }

    @Test
    public void detachingTheDongleClosesTheAppAfterTwoSeconds() {
        UsbDevice device = Host.plugDongle(node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));
        host = new Host();

        // The detach broadcast carries the device that plugDongle returned; one second later only
        // the toast has shown, and the activity has finished by the end of the second second.
        host.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        host.run(1000);
        assertEquals("Detached USB Dongle. Application will close.....", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());

        host.run(1000);
        assertTrue(host.activity.isFinishing());
        assertFalse(host.serviceRunning());
    }

    @Test
    public void luxFileLinesOverrideTheLuxArray() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileWriter writer = new FileWriter(new File(downloads, "lux.txt"))) {
            // Of these lines, "2, 25" and "7,500" override keys 2 and 7, while "not a pair" is
            // skipped without stopping start; keys 1 and 3 to 6 keep their default values in the
            // expected map.
            writer.write("2, 25\n7,500\nnot a pair\n");
        }
        start(1, node(A1, 11, "HALL-LIGHT-0001"), node(A2, 11, "STAIR-LIGHT-002"));

        // luxMap is private in MainActivity, so the test reads it by reflection.
        Field field = MainActivity.class.getDeclaredField("luxMap");
        field.setAccessible(true);
        assertEquals("{1=10, 2=25, 3=40, 4=80, 5=160, 6=320, 7=500}", ((Map<?, ?>) field.get(host.activity)).toString());
    }
}
