/*
 * Drives an FTDI USB serial device through the D2xx library. openUart opens the first listed
 * device at 230400 baud, 8 data bits, 1 stop bit, no parity and no flow control. It also starts a
 * ReadThread that copies incoming bytes into a 65536-byte ring buffer. Callers take bytes one at a
 * time with readByte and send with sendArray; a semaphore guards the ring indexes shared by the
 * two threads. The reader idles until uartIsOpened is set, which happens only when a new device is
 * opened successfully. closeUart clears that flag and drops the device.
 */
package de.alravik.smart.sqk;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.concurrent.Semaphore;

public class ComPort extends Thread {

    private final byte XON = 0x11;    /* Resume transmission */
    private final byte XOFF = 0x13;    /* Pause transmission */

    /**
     * Static context passed to createDeviceInfoList when devices are listed.
     */
    private static Context DeviceInformationContext;

    private FT_Device ftDev = null;
    private boolean uartConfigured = false;
    private ReadThread readThread;
    private Semaphore semaphore = null;

    private boolean bReadTheadEnable = false;
    private int iReadIndex = 0;
    private int iWriteIndex = 0;
    private byte[] readDataBuffer = null;
    /**
     * Ring capacity. The writer keeps one slot free, so at most 65535 unread bytes are held.
     */
    private final int MAX_NUM_BYTES = 65536;
    private int iResult = 0;

    private static D2xxManager ftD2xx = null;
    private int iReadcount = 0;
    private byte dbgByte = 0;

    private boolean uartIsOpened = false;

    private MainActivity mainActivity = null;


    public ComPort(MainActivity _mainActivity) {
        mainActivity = _mainActivity;

        try
        {
            // If the driver manager cannot be obtained, the constructor fails with
            // IllegalArgumentException.
            ftD2xx = D2xxManager.getInstance(mainActivity);
        }
        catch (D2xxManager.D2xxException ex)
        {
            throw new IllegalArgumentException();
        }

        DeviceInformationContext = mainActivity;

        this.readDataBuffer = new byte[MAX_NUM_BYTES];
        // One permit, so readByte and ReadThread never change the ring indexes at the same time.
        this.semaphore = new Semaphore(1);
    }

    /**
     *
     * @return 	0  : O.K.<br>
     * 			-1 : Cannot open UART.<br>
     * 			-2 : Device found, but it is not open<br>
     *
     */
    public int openUart() {
        int retVal = 0;

        // ReadThread sets bReadTheadEnable itself inside run. Once it is running, later calls skip
        // starting another reader.
        if (this.bReadTheadEnable == false) {
            this.readThread = new ReadThread();
            this.readThread.start();
        }

        // An already open device is reset and reconfigured, and both the chip buffers and the ring
        // buffer are emptied; uartIsOpened is left as it is.
        if ((this.ftDev != null) && (true == this.ftDev.isOpen())) {

            this.ftDev.resetDevice();
            configUart(230400, 8, 1, 0, 0);
            this.ftDev.purge((byte) (D2xxManager.FT_PURGE_RX | D2xxManager.FT_PURGE_TX));

            // Restart the read task if it was stopped
            if (true == this.ftDev.stoppedInTask()) {
                this.ftDev.restartInTask();
            }

            // Flush possible data received
            flushReceive();
        } else {
            // With no devices found, ftDev stays null and the method returns -1.
            int numDevices = ftD2xx.createDeviceInfoList(DeviceInformationContext);

            if (numDevices > 0) {
                D2xxManager.DriverParameters d2xxparams = new D2xxManager.DriverParameters();
                d2xxparams.setReadTimeout(100);
                // Index 0, so only the first listed device is used.
                this.ftDev = ftD2xx.openByIndex(this.mainActivity, 0);
            }

            if (this.ftDev == null) {
                retVal = -1;
            } else {
                if (true == this.ftDev.isOpen()) {
                    this.ftDev.resetDevice();
                    configUart(230400, 8, 1, 0, 0);
                    this.ftDev.purge((byte) (D2xxManager.FT_PURGE_RX | D2xxManager.FT_PURGE_TX));

                    // Restart the read task if it was stopped
                    if (true == this.ftDev.stoppedInTask()) {
                        this.ftDev.restartInTask();
                    }

                    // Flush possible data received
                    flushReceive();

                    // Setting this flag lets ReadThread start polling the device.
                    this.uartIsOpened = true;

                    mainActivity.appendDebugStickExec("ftdi opened ok\n");
                } else {
                    retVal = -2;
                }
            }
        }
        return retVal;
    }

    /**
     * Maps plain numbers to D2xx constants. dataBits is 7 or 8 and stopBits is 1 or 2. parity is 0
     * none, 1 odd, 2 even, 3 mark or 4 space. flowControl is 0 none, 1 RTS/CTS, 2 DTR/DSR or 3
     * XON/XOFF. Any other value takes the case marked default, so dataBits 9 gives 8 data bits.
     */
    public void configUart(int baud, int dataBits, int stopBits, int parity, int flowControl) {
        byte byteDataBit = 0;
        byte byteStopBit = 0;
        byte byteParity = 0;
        short flowCtrlSetting = 0;

        // With no device, nothing is applied and uartConfigured keeps its previous value.
        if (this.ftDev != null) {
            //Disable bit-bangging
            this.ftDev.setBitMode((byte) 0x00, D2xxManager.FT_BITMODE_RESET);

            this.ftDev.setBaudRate(baud);

            switch (dataBits) {
                case 7:
                    byteDataBit = D2xxManager.FT_DATA_BITS_7;
                    break;
                case 8:
                default:
                    byteDataBit = D2xxManager.FT_DATA_BITS_8;
                    break;
            }

            switch (stopBits) {
                case 1:
                default:
                    byteStopBit = D2xxManager.FT_STOP_BITS_1;
                    break;
                case 2:
                    byteStopBit = D2xxManager.FT_STOP_BITS_2;
                    break;
            }

            switch (parity) {
                case 0:
                default:
                    byteParity = D2xxManager.FT_PARITY_NONE;
                    break;
                case 1:
                    byteParity = D2xxManager.FT_PARITY_ODD;
                    break;
                case 2:
                    byteParity = D2xxManager.FT_PARITY_EVEN;
                    break;
                case 3:
                    byteParity = D2xxManager.FT_PARITY_MARK;
                    break;
                case 4:
                    byteParity = D2xxManager.FT_PARITY_SPACE;
                    break;
            }

            this.ftDev.setDataCharacteristics(byteDataBit, byteStopBit, byteParity);

            switch (flowControl) {
                case 1:
                    flowCtrlSetting = D2xxManager.FT_FLOW_RTS_CTS;
                    break;
                case 2:
                    flowCtrlSetting = D2xxManager.FT_FLOW_DTR_DSR;
                    break;
                case 3:
                    flowCtrlSetting = D2xxManager.FT_FLOW_XON_XOFF;
                    break;
                case 0:
                default:
                    flowCtrlSetting = D2xxManager.FT_FLOW_NONE;
                    break;
            }

            // XON and XOFF are the pause and resume bytes the chip uses when flowControl is 3.
            this.ftDev.setFlowControl(flowCtrlSetting, XON, XOFF);

            // sendArray and closeUart both check this flag.
            uartConfigured = true;
        }
    }

    /**
     * The device is stopped, closed and dropped only when the UART is configured and the device is
     * open. uartConfigured is cleared in every case, so sendArray returns -1 afterwards.
     */
    public void closeUart() {
        if (uartConfigured == true) {
            if (ftDev != null) {
                if (true == ftDev.isOpen()) {
                    ftDev.stopInTask();

                    this.uartIsOpened = false;
                    ftDev.close();

                    this.ftDev = null;
                }
            }
        }

        uartConfigured = false;
    }

    /**
     * Returns -1 until configUart has run on a device; otherwise it returns what ftDev.write gives
     * for the first arrayLen bytes.
     */
    public int sendArray(byte[] array, int arrayLen) {
        if (false == uartConfigured) {
            return -1;
        }

        return ftDev.write(array, arrayLen);
    }

    /**
     * Returns the next buffered byte as 0 to 255, or -1 when the ring is empty. For example, the
     * stored byte 0xF0, which is -16 as a signed byte, comes back as 240.
     */
    public int readByte() {
        int bytesRead = -1;
        byte readBuffer;
        try {
            semaphore.acquire();

            // Is there data inside the buffer?
            if (iWriteIndex != iReadIndex) {
                // Read out of buffer
                readBuffer = readDataBuffer[iReadIndex];
                bytesRead = readBuffer & 0xFF; // convert to unsigned

                // Move index pointer
                iReadIndex++;
                // Wraps the index from 65536 back to 0.
                iReadIndex %= MAX_NUM_BYTES;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }

        return bytesRead;
    }

    /**
     * Empties the ring by reading until readByte reports -1. It drops only bytes that ReadThread
     * has already copied in.
     */
    private void flushReceive() {
        while (readByte() >= 0) ;
    }

    private class ReadThread extends Thread {

        /**
         * Maximum number of bytes taken from the driver in one pass. A larger queue is drained
         * over several passes.
         */
        final int USB_DATA_BUFFER = 8192;

        ReadThread() {
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            int readcount = 0;
            int count = 0;
            byte[] tmpBuffer = new byte[USB_DATA_BUFFER];

            // The loop runs as long as this flag stays true, and openUart checks it so it does not
            // start a second reader.
            bReadTheadEnable = true;
            // Both indexes start at zero, so the ring begins empty.
            iWriteIndex = 0;
            iReadIndex = 0;

            while (true == bReadTheadEnable) {

                // Check if uart is already open?
                if (false == uartIsOpened) {
                    try {
                        // While the UART is closed, the thread polls every 10 ms instead of
                        // spinning.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                // If no device is connected try again later. closeUart may clear ftDev at any
                // time, so this pass works on the device it sees here.
                FT_Device dev = ftDev;
                if (dev == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }


                synchronized (dev) {
                    // Check the queue
                    readcount = dev.getQueueStatus();
                    if (readcount > 0) {
                        // Clamped so the read fits tmpBuffer; for example, a queue of 10000 bytes
                        // is read as 8192 now and 1808 on the next pass.
                        if (readcount > USB_DATA_BUFFER) {
                            readcount = USB_DATA_BUFFER;
                        }
                        try {
                            semaphore.acquire();

                            iReadcount = readcount;
                            iResult = dev.read(tmpBuffer, iReadcount);

                            for (count = 0; count < readcount; count++) {
                                readDataBuffer[iWriteIndex] = tmpBuffer[count];
                                dbgByte = tmpBuffer[count];
                                iWriteIndex++;
                                iWriteIndex %= MAX_NUM_BYTES;

                                // If data is received too fast it will overwrite
                                // old data
                                if (iWriteIndex == iReadIndex) {
                                    // The oldest unread byte is dropped. For example, with read at
                                    // 5 and write reaching 5, the read index moves to 6 and 65535
                                    // bytes stay readable.
                                    iReadIndex++;
                                    iReadIndex %= MAX_NUM_BYTES;
                                }
                            }

                        } catch (InterruptedException e) {

                        } finally {
                            semaphore.release();
                        }
                    }
                }
            }
        }
    }
}
