/*
 * Stand-in for the USB serial library (not served by any registry here): only the members the
 * app calls, written for this project. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the attached devices that have a bulk IN/OUT interface to carry a serial line. */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (BulkSerialDriver.findDataInterface(device) != null) {
                drivers.add(new BulkSerialDriver(device));
            }
        }
        return drivers;
    }
}
