/*
 * Stand-in for the USB serial library (not served by any registry here): only the members the
 * app calls, written for this project. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    /** Claims the port's interface on connection; "Already opened" if this port is open. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** parity: 0 none, 1 odd, 2 even */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Bytes read into dest, 0 when none came within timeout ms. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
