/*
 * Stand-in for the InsecureBluetooth helper (not served here): it opens the RFCOMM socket through
 * the platform's own calls, on the standard serial port service.
 */
package edu.stanford.mobisocial.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public final class InsecureBluetooth {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private InsecureBluetooth() {
    }

    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, int channel,
            boolean secure) throws IOException {
        return secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
    }
}
