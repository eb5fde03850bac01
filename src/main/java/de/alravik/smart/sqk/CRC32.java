package de.alravik.smart.sqk;

/**
 * CRC-32 of the stick's frames: ComTaskCommunication checks and appends it through
 * MainActivity.crc. The JDK's java.util.zip.CRC32 does the work.
 */
public class CRC32 {

    public int CalcCRC32(byte[] data, int length) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }
}
