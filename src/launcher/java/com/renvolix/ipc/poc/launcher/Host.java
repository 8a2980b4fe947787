package com.renvolix.ipc.poc.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.service.UpdateService;
import com.renvolix.ipc.poc.ui.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import zigbee.DongleShadow;

/**
 * Plays Android's part around the app under Robolectric, for the launcher and the tests: plugs the
 * stand-in dongle in, starts MainActivity, hands each startService intent to one UpdateService
 * (Robolectric only records them) and runs the main looper while the service's threads work.
 */
public class Host {

    /** the app is taken as idle once nothing has moved for this long (the sender spaces frames 200 ms) */
    private static final long QUIET_MS = 400;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private ServiceController<UpdateService> service;

    /** Lists a USB device, with permission, whose far end is the stand-in dongle with these nodes. */
    public static UsbDevice plugDongle(DongleShadow.Node... nodes) {
        DongleShadow.reset(nodes);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Stand-in", "Coordinator dongle", "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Starts MainActivity as the launcher icon would, and lets it settle. */
    public Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(0);
    }

    /** Lets millis of app time pass, the service's threads working between the main looper's tasks. */
    public void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        while (true) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            long now = SystemClock.uptimeMillis();
            if (next == 0 || next > end) {
                looper.idleFor(Duration.ofMillis(Math.max(0, end - now)));
                return;
            }
            looper.idleFor(Duration.ofMillis(Math.max(0, next - now)));
            settle();
        }
    }

    /** Runs what is due on the main looper until the app and the dongle have been quiet for QUIET_MS. */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long mark = -1;
        long quietSince = 0;
        while (true) {
            boolean busy = !looper.isIdle();
            looper.idle();
            busy |= deliver();
            long activity = DongleShadow.activity();
            long now = System.currentTimeMillis();
            if (busy || activity != mark) {
                mark = activity;
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands the recorded startService intents to the service: created once, destroyed when it stopped itself. */
    private boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(UpdateService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 0);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            delivered = true;
        }
        return delivered;
    }

    public boolean serviceRunning() {
        return service != null;
    }

    /** Closes the service as the app's exit does, so its threads end. */
    public void shutDown() {
        if (service != null) {
            Intent close = new Intent(activity, UpdateService.class);
            close.putExtra("service_execute_option", 8);
            activity.startService(close);
            deliver();
        }
    }

    public ListView list() {
        return activity.findViewById(R.id.list_node);
    }

    /** Row i of the node list as the adapter draws it. */
    public View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    /** Each row's texts, " | " between them. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(row(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
