/*
 * Stand-in for the USB serial library (not served by any registry here): only the members the
 * app calls, written for this project. See README.md.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Runs on an executor: writes what writeAsync queued and hands what the port reads to the
 * listener, until stop() or an error (reported to onRunError).
 */
public class SerialInputOutputManager implements Runnable {

    /** one full-speed bulk packet */
    private static final int READ_BUFFER_SIZE = 64;
    private static final int READ_TIMEOUT = 50;
    private static final int WRITE_TIMEOUT = 1000;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void writeAsync(byte[] data) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.write(data, 0, data.length);
        }
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            while (mRunning) {
                byte[] out;
                synchronized (mWriteBuffer) {
                    out = mWriteBuffer.toByteArray();
                    mWriteBuffer.reset();
                }
                if (out.length > 0) {
                    mPort.write(out, WRITE_TIMEOUT);
                }
                int n = mPort.read(buffer, READ_TIMEOUT);
                if (n > 0 && mListener != null) {
                    mListener.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        } catch (Exception e) {
            if (mRunning && mListener != null) {
                mListener.onRunError(e);
            }
        }
    }
}
