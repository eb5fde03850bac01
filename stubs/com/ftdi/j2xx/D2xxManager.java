package com.ftdi.j2xx;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FTDI's D2xx USB serial driver manager, which no registry serves: only the members
 * ComPort calls. The one device it reports is the data stick played by FT_Device from the folder
 * named by the system property sqk.stick; with no such folder no device is attached.
 */
public class D2xxManager {

    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_7 = 7;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 1;
    public static final byte FT_STOP_BITS_2 = 2;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final byte FT_PARITY_MARK = 3;
    public static final byte FT_PARITY_SPACE = 4;
    public static final short FT_FLOW_NONE = 0;
    public static final short FT_FLOW_RTS_CTS = 1;
    public static final short FT_FLOW_DTR_DSR = 2;
    public static final short FT_FLOW_XON_XOFF = 3;

    public static class D2xxException extends Exception {
    }

    public static class DriverParameters {
        public void setReadTimeout(int ms) {
        }
    }

    private static D2xxManager instance;
    // One stick per folder, so its state outlives a close and reopen of the port.
    private final Map<String, FT_Device> devices = new HashMap<String, FT_Device>();

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    private static File stickFolder() {
        String path = System.getProperty("sqk.stick");
        return (path == null || !new File(path).isDirectory()) ? null : new File(path);
    }

    public int createDeviceInfoList(Context context) {
        return stickFolder() == null ? 0 : 1;
    }

    public synchronized FT_Device openByIndex(Context context, int index) {
        File folder = stickFolder();
        if (folder == null || index != 0) {
            return null;
        }
        FT_Device device = devices.get(folder.getAbsolutePath());
        if (device == null) {
            device = new FT_Device(folder);
            devices.put(folder.getAbsolutePath(), device);
        }
        device.open();
        return device;
    }
}
