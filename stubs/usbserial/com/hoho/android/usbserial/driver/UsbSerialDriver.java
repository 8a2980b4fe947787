/*
 * Stand-in for the USB serial library (not served by any registry here): only the members the
 * app calls, written for this project. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB device that carries serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
