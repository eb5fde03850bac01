package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for FTDI's D2xx device, playing the DakoStick behind it: it takes the frames the app
 * writes apart (0x00 start, 0x01 stop, 0x02 escapes 0x03..0x05 for 0x00..0x02; body [cmd][len hi]
 * [len lo][payload][CRC-32 big-endian]; bytes outside a frame, such as the 0xFF wake-up, are
 * ignored), answers each command the same way, and queues the answer for getQueueStatus and read.
 * The stick folder holds flash/ (the files on the stick), serial (10 bytes), frequency (a decimal
 * number) and keyN/ (the files that a remote download with key mask N brings).
 */
public class FT_Device {

    private static final byte ACK = 0x06, NACK = 0x07, WRITE_START = 0x0B, WRITE_DATA = 0x0C,
            WRITE_END = 0x0D, READ_START = 0x0E, READ_DATA = 0x0F, READ_END = 0x10,
            DIR_ENTRY = 0x11, DIR_DATA = 0x12, DEL = 0x13, FORMAT = 0x14, PREPARE_SW = 0x15,
            SERIAL = 0x16, LED = 0x17, FREQ = 0x18, SEC = 0x19, REMOTE = 0x1A;
    private static final int CHUNK = 1024;
    // S polls that answer "running" after a K, before the download is done
    private static final int DOWNLOAD_POLLS = 3;
    private static final int STATUS_FAILED = 10001;

    private final File folder;
    private final File flash;
    private boolean open;
    private boolean inTaskStopped;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escape;
    private byte[] queue = new byte[0];
    private byte[] lastReply = new byte[0];

    private byte[] readData;
    private int readPos;
    private String writeName;
    private ByteArrayOutputStream writeData;
    private int downloadPolls;
    private int downloadKey;

    FT_Device(File folder) {
        this.folder = folder;
        this.flash = new File(folder, "flash");
        flash.mkdirs();
    }

    void open() {
        open = true;
        inTaskStopped = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
        queue = new byte[0];
    }

    /**
     * Only the frame parser starts over here; replies already queued stay, and no reset reaches a
     * chip as it does in the FTDI driver.
     */
    public synchronized boolean resetDevice() {
        frame.reset();
        inFrame = false;
        escape = false;
        return true;
    }

    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
            queue = new byte[0];
        }
        if ((flags & D2xxManager.FT_PURGE_TX) != 0) {
            resetDevice();
        }
        return true;
    }

    public boolean stoppedInTask() {
        return inTaskStopped;
    }

    public boolean restartInTask() {
        inTaskStopped = false;
        return true;
    }

    /**
     * Only a flag changes here, so replies to later writes still reach the queue, whereas the FTDI
     * driver stops moving received data into its queue until restartInTask.
     */
    public boolean stopInTask() {
        inTaskStopped = true;
        return true;
    }

    /**
     * Returns true without doing anything; the FTDI driver sends the bit mode to the chip and
     * gives false when that fails.
     */
    public boolean setBitMode(byte mask, byte mode) {
        return true;
    }

    /**
     * The rate is ignored and true is always returned, while the FTDI driver programs it into the
     * chip and can fail.
     */
    public boolean setBaudRate(int baud) {
        return true;
    }

    /**
     * Ignored like the baud rate, so frames parse the same under any data bits, stop bits or
     * parity.
     */
    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    /**
     * Flow control is ignored here; the FTDI driver sets it on the chip.
     */
    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    /** Bytes waiting for the host; an empty queue waits a little, as a USB poll would. */
    public synchronized int getQueueStatus() {
        if (queue.length == 0) {
            try {
                wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return queue.length;
    }

    public synchronized int read(byte[] buffer, int length) {
        int n = Math.min(length, queue.length);
        System.arraycopy(queue, 0, buffer, 0, n);
        queue = Arrays.copyOfRange(queue, n, queue.length);
        return n;
    }

    public synchronized int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            if (b == 0x00) {
                inFrame = true;
                escape = false;
                frame.reset();
            } else if (!inFrame) {
                continue;
            } else if (b == 0x01) {
                inFrame = false;
                received(frame.toByteArray());
            } else if (b == 0x02) {
                escape = true;
            } else {
                frame.write(escape && b >= 0x03 && b <= 0x05 ? b - 0x03 : b);
                escape = false;
            }
        }
        notifyAll();
        return length;
    }

    private void received(byte[] body) {
        int len = body.length < 7 ? -1 : ((body[1] & 0xFF) << 8) | (body[2] & 0xFF);
        if (len < 0 || len + 7 > body.length || crc(body, len + 3) != fromBigEndian(body, len + 3)) {
            reply(NACK, new byte[0]);
            return;
        }
        byte[] payload = Arrays.copyOfRange(body, 3, 3 + len);
        try {
            answer(body[0], payload);
        } catch (IOException e) {
            reply(ACK, bigEndian(STATUS_FAILED));
        }
    }

    private void answer(byte cmd, byte[] payload) throws IOException {
        switch (cmd) {
            case DIR_ENTRY: {
                String[] names = flash.list();
                Arrays.sort(names);
                int index = payload.length > 0 ? payload[0] & 0xFF : 0;
                String entry = index < names.length
                        ? new File(flash, names[index]).length() + " \"" + names[index] + "\"" : "###";
                reply(DIR_DATA, concat(entry.getBytes("ISO-8859-1"), bigEndian(0)));
                break;
            }
            case READ_START: {
                File file = new File(flash, name(payload));
                if (file.isFile()) {
                    readData = Files.readAllBytes(file.toPath());
                    readPos = 0;
                    sendNextChunk();
                } else {
                    readData = null;
                    reply(READ_END, bigEndian(STATUS_FAILED));
                }
                break;
            }
            case ACK:
                // the host acknowledges a chunk of the file being read; after the end, nothing
                if (readData != null) {
                    sendNextChunk();
                }
                break;
            case NACK:
                queue = concat(queue, lastReply);
                break;
            case WRITE_START:
                writeName = name(payload);
                writeData = new ByteArrayOutputStream();
                reply(ACK, bigEndian(0));
                break;
            case WRITE_DATA:
                writeData.write(payload);
                reply(ACK, bigEndian(0));
                break;
            case WRITE_END:
                Files.write(new File(flash, writeName).toPath(), writeData.toByteArray());
                reply(ACK, bigEndian(0));
                break;
            case DEL:
                reply(ACK, bigEndian(new File(flash, name(payload)).delete() ? 0 : STATUS_FAILED));
                break;
            case FORMAT:
                for (File file : flash.listFiles()) {
                    file.delete();
                }
                reply(ACK, bigEndian(0));
                break;
            case PREPARE_SW:
            case LED:
            case SEC:
                reply(ACK, bigEndian(0));
                break;
            case SERIAL:
                reply(SERIAL, Arrays.copyOf(Files.readAllBytes(new File(folder, "serial").toPath()), 10));
                break;
            case FREQ:
                File freq = new File(folder, "frequency");
                long hz = freq.isFile() ? Long.parseLong(new String(Files.readAllBytes(freq.toPath()), "US-ASCII").trim()) : 0;
                reply(FREQ, bigEndian((int) hz));
                break;
            case REMOTE:
                reply(ACK, bigEndian(remote(payload)));
                break;
            default:
                reply(NACK, new byte[0]);
                break;
        }
    }

    /** K starts a download with a key mask, S polls it (1 running, 0 done), R resets, B sets the baud rate. */
    private int remote(byte[] payload) throws IOException {
        switch (payload[0]) {
            case 'K':
                downloadKey = payload[1] & 0xFF;
                downloadPolls = DOWNLOAD_POLLS;
                return 0;
            case 'S':
                if (downloadPolls == 0) {
                    return 0;
                }
                if (--downloadPolls > 0) {
                    return 1;
                }
                File[] files = new File(folder, "key" + downloadKey).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    Files.copy(files[i].toPath(), new File(flash, files[i].getName()).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                return 0;
            case 'R':
                downloadPolls = 0;
                return 0;
            case 'B':
                return 0;
            default:
                return STATUS_FAILED;
        }
    }

    private void sendNextChunk() {
        if (readPos < readData.length) {
            int n = Math.min(CHUNK, readData.length - readPos);
            reply(READ_DATA, Arrays.copyOfRange(readData, readPos, readPos + n));
            readPos += n;
        } else {
            readData = null;
            reply(READ_END, bigEndian(0));
        }
    }

    private void reply(byte cmd, byte[] payload) {
        byte[] body = new byte[payload.length + 7];
        body[0] = cmd;
        body[1] = (byte) (payload.length >> 8);
        body[2] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 3, payload.length);
        System.arraycopy(bigEndian(crc(body, payload.length + 3)), 0, body, payload.length + 3, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        for (byte b : body) {
            if (b >= 0x00 && b <= 0x02) {
                out.write(0x02);
                out.write(b + 0x03);
            } else {
                out.write(b);
            }
        }
        out.write(0x01);
        lastReply = out.toByteArray();
        queue = concat(queue, lastReply);
    }

    private static String name(byte[] payload) throws IOException {
        int end = 0;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        return new File(new String(payload, 0, end, "ISO-8859-1")).getName();
    }

    private static byte[] bigEndian(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static int fromBigEndian(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
    }

    private static int crc(byte[] data, int length) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
