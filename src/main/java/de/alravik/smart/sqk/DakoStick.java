/*
 * Turns a command-driven communication task, reached through mainActivity.comTaskCom, into
 * blocking calls for a stick device. These calls cover the directory listing, file read, write and
 * delete, format, LEDs, serial number, frequency, secure mode and the remote sub-commands. Nearly
 * every call runs the same sequence: set state eStateStart, set the command, optionally set
 * parameter bytes and a host file name, call ComTask() until it returns nonzero, then read
 * ComTaskStatus(). A ComTask result of 1 means the exchange finished, and a nonzero status is then
 * shifted down by 10000 into the returned code. Directory entries come in through registerDirEntry
 * into stickDir, and two helpers parse a name or a size from an entry. getSerialNumberFromStick
 * instead starts a thread and waits for the comTaskFinished callback.
 */
package de.alravik.smart.sqk;

import java.util.ArrayList;

public class DakoStick {
    /**
     * Source of comTaskCom, which every command below uses. Each command writes state, command and
     * parameters into that one object before looping on it, so a command started while another is
     * still looping would replace those settings.
     */
    private MainActivity mainActivity;

    /**
     * Text reported by getStickApiVersion.
     */
    private final String DAKO_DATA_SITCK_DOWNLOAD_DLL_VERSION = "V1.01 DEBUG";

    // Number of MAX_TRIES in case of an communication error
    private final int MAX_TRIES = 3;

    // remote control key definitions
    public final byte RC_KEY1 = 0x01;
    /**
     * The two key values occupy separate bits, so adding them equals OR-ing them: 0x01 + 0x08 =
     * 0x09 selects both keys in triggerKey.
     */
    public final byte RC_KEY2 = 0x08;

    // remote download status definitions
    public final int DATA_DOWNLOAD_STATUS_ERROR = -1;
    /**
     * triggerKey leaves ERROR or RUNNING in remoteDownloadStatus. getRemoteStatus reports a
     * pending ERROR once and then falls back to IDLE.
     */
    public final int DATA_DOWNLOAD_STATUS_IDLE = 0;
    public final int DATA_DOWNLOAD_STATUS_RUNNING = 1;
    public final int DATA_DOWNLOAD_STATUS_READY = 2;

    // baudrate definitions
    public final int BAUDRATE_AUTO = 0;
    /**
     * Codes from 0 to 5 that forceDlBaudrate sends as a single byte. The code is sent, not the
     * rate itself, and anything outside AUTO..115200 is refused.
     */
    public final int BAUDRATE_9600 = 1;
    public final int BAUDRATE_19200 = 2;
    public final int BAUDRATE_38400 = 3;
    public final int BAUDRATE_57600 = 4;
    public final int BAUDRATE_115200 = 5;

    // Array of the stick file info.
    private ArrayList<String> stickDir = null;
    private int dirIndex = 0;
    /**
     * Download state shared by triggerKey and getRemoteStatus. Besides the four status constants
     * it can also hold a raw status copied from the stick.
     */
    private int remoteDownloadStatus = 0;

    private boolean foundFilesOnStick = false;
    /**
     * Written by comTaskFinished before the volatile flag below is set. A thread that sees the
     * flag true therefore also sees this value.
     */
    private int comTaskResult = 0;
    // Set after comTaskResult by the com task's report, and polled by the caller's thread.
    volatile boolean comTaskFinished = false;

    /**
     * stickDir starts empty and remoteDownloadStatus starts at 0, which equals
     * DATA_DOWNLOAD_STATUS_IDLE.
     */
    DakoStick(MainActivity _mainActivity) {
        stickDir = new ArrayList<String>();

        mainActivity = _mainActivity;

        remoteDownloadStatus = 0;
    }

    //------------------------------------------------------------------
    // registerDirEntry()
    //    Description:
    //        Function registers a directory entry.
    //------------------------------------------------------------------
    public void registerDirEntry(byte[] entry, int len) {
        // entry must hold at least len bytes, unless a zero byte comes first, or the loop indexes
        // past its end and throws. A negative len builds an empty string, which is then not
        // stored.
        String dirEntry = "";

        if(entry == null) {
            return;     // This is an illegal entry.
        }
        // With len 0 nothing is added, and earlier entries stay in the list.
        if(len == 0) {
            // No files on stick.
        } else {
            // Copies bytes up to len or up to the first zero byte, whichever comes first, so a
            // C-style terminated buffer is cut at its terminator. Each byte maps to the char of the
            // same unsigned value, as the names are sent back to the stick.
            for(int i=0; i<len && entry[i] != 0; i++) {
                // Example: byte 0xE4 reads as -28, and -28 & 0xFF gives 228, so the char U+00E4 is
                // appended instead of a negative code.
                dirEntry += String.format("%c",entry[i] & 0xFF);
            }

            // fileName is empty when the entry lacks two quote marks. Such an entry is still
            // stored, because only the name comparison depends on it.
            String fileName = getFileNameFromDirElement(dirEntry);

            // Register directory entry except the DAKO.INI file
            if(dirEntry.length() > 0 && !fileName.equalsIgnoreCase("dako.ini")) {
                // Entries keep their arrival order. Duplicates are not filtered out.
                stickDir.add(dirEntry);
            }
        }
    }

    /**
     * Called at the start of getDirFromFlash, so the list then holds only entries registered after
     * that listing began.
     */
    private void clearDirEntries() {
        stickDir.clear();
        foundFilesOnStick = false;
        dirIndex = 0;
    }

    public int getNbrDirEntries() {
        return stickDir.size();
    }

    public String getDirEntry(int index) {
        // Out-of-range indexes, including negative ones, give null instead of throwing.
        if(stickDir == null || index < 0 || stickDir.size() <= index) {
            return null;
        }
        String dirEntry = stickDir.get(index);

        // registerDirEntry never stores an empty string, so this branch only matters if the list
        // is filled some other way.
        if(dirEntry.length() == 0) {
            dirEntry = null;
        }
        return dirEntry;
    }


    //------------------------------------------------------------------
    // getFileNameFromDirElement()
    //    Description:
    //        Function returns the filename of a file directory entry.
    //------------------------------------------------------------------
    public String getFileNameFromDirElement(String dirEntry) {
        // Counts quote marks and keeps the characters seen while exactly one quote has passed.
        // Example: for the entry "LOG.TXT" 1234 the quoted name LOG.TXT is returned. With no
        // closing quote the result is reset to "", and "" between two quotes also gives "".
        int fileNameStartPos=0;
        String tmpStr = "";

        if(dirEntry == null) {
            return tmpStr;
        }
        for(int i = 0; i<dirEntry.length(); i++) {
            if(dirEntry.charAt(i) == '"') {
                fileNameStartPos++;
            } else if(fileNameStartPos == 1) {
                tmpStr += dirEntry.charAt(i);
            }
            if(fileNameStartPos >= 2) {
                break;
            }
        }
        if(fileNameStartPos != 2) {
            tmpStr = "";
        }
        return tmpStr;
    }

    /**
     * Returns -1 for anything that is not an int. An input of "-1" gives the same value, so a
     * caller cannot tell the two apart.
     */
    int atoi(String str) {
        int ret = -1;
        try {
            ret = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            ret = -1;
        }
        return ret;
    }

    //------------------------------------------------------------------
    // getFileSizeFromDirElement()
    //    Description:
    //        Function returns the filesize of a file directory entry.
    //------------------------------------------------------------------
    public int getFileSizeFromDirElement(String dirEntry) {
        // Skips leading blanks, collects digits, and returns the number when a blank follows them.
        // Example: "  1234 x" gives 1234. Any other character gives -3, which includes an entry
        // that starts with a quote. Reaching the end or 256 chars without a closing blank gives
        // -4, so "12" alone gives -4.
        String tmpStr = "";

        if(dirEntry == null) {
            return -1;
        }
        // Scanning stops after 256 characters however long the entry is.
        for(int i = 0; i<dirEntry.length() && i < 256; i++) {
            // Find first blank
            if(dirEntry.charAt(i) == ' ' && tmpStr.length() == 0) {
                continue;
            }
            // Find second blank
            if(dirEntry.charAt(i) == ' ' && tmpStr.length() != 0) {
                try {
                    // tmpStr holds only digits here, so parsing fails only on overflow. Example:
                    // "99999999999" exceeds Integer.MAX_VALUE and gives -2.
                    return Integer.parseInt(tmpStr);
                } catch (NumberFormatException e) {
                    return -2;
                }
            }
            // Found digit ?
            if('0' <= dirEntry.charAt(i) && '9' >= dirEntry.charAt(i)) {
                tmpStr += dirEntry.charAt(i);
            } else {
                return -3;
            }
        }
        return -4;
    }

    public int getDirFromFlash() {
        // Only data[0], the drive number, is sent, because the parameter length is 1.
        byte data[] = new byte[2];
        int ret = -1;
        boolean exit = false;

        // The list is cleared before the command runs.
        clearDirEntries();

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eDir);
        // drive 0
        data[0] = 0;
        mainActivity.comTaskCom.setComTaskParam(data,1);
        // Each ComTask() call advances the exchange, and its first nonzero return ends the loop.
        // There is no timeout or sleep here, so the calling thread stays busy until ComTask
        // finishes.
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())){
                exit = true;
            }
        }
        // Result: 0 when ComTask gave 1 with status 0, and status - 10000 when the status is
        // nonzero (status 5 gives -9995). Any ComTask result other than 1 gives -2.
        int returnStatus = 0;
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = status - 10000;
            }
        } else {
            returnStatus = -2;
        }
        return returnStatus;
    }

    public int readFileOnFlash(String flashFilename, String hostFilename) {
        // Returns -1 for a null stick name or a failed exchange, -2 for a null host name, and 0
        // when ComTask returned 1. The status is read, but its value does not change the result.
        int ret = -1;
        boolean exit = false;
        int returnStatus = -1;
        int cnt;

        if(flashFilename == null) {
            return returnStatus;
        }

        // One byte longer than the name, to hold the zero terminator written after the loop.
        byte[] data = new byte[flashFilename.length() + 1];

        if(hostFilename == null) {
            returnStatus = -2;
        } else {
            for (cnt = 0; cnt < flashFilename.length(); cnt++) {
                // The cast keeps only the low 8 bits of each char, so chars above 0xFF change.
                // This matches how registerDirEntry maps bytes to chars, so names taken from the
                // listing go back byte for byte.
                data[cnt] = (byte) flashFilename.charAt(cnt);
            }
            data[cnt] = 0;
            mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
            mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eRead);
            mainActivity.comTaskCom.setComTaskParam(data, flashFilename.length() + 1);
            // Host-side file name passed to the task along with the stick name in the parameters.
            mainActivity.comTaskCom.setFileName(hostFilename);
            while (false == exit) {
                if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                    exit = true;
                }
            }
            mainActivity.comTaskCom.ComTaskStatus();
            if (1 == ret) {
                returnStatus = 0;
            }
        }
        return returnStatus;
    }

    public int writeFileToFlash(String flashFilename, String hostFilename) {
        // Same flow and return codes as readFileOnFlash, with command eWrite instead of eRead.
        int ret = -1;
        boolean exit = false;
        int returnStatus = -1;
        int cnt;

        if(flashFilename == null) {
            return returnStatus;
        }

        byte[] data = new byte[flashFilename.length() + 1];

        if(hostFilename == null) {
            returnStatus = -2;
        } else {
            for (cnt = 0; cnt < flashFilename.length(); cnt++) {
                data[cnt] = (byte) flashFilename.charAt(cnt);
            }
            data[cnt] = 0;
            mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
            mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eWrite);
            mainActivity.comTaskCom.setComTaskParam(data, flashFilename.length() + 1);
            mainActivity.comTaskCom.setFileName(hostFilename);
            while (false == exit) {
                if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                    exit = true;
                }
            }
            mainActivity.comTaskCom.ComTaskStatus();
            if (1 == ret) {
                returnStatus = 0;
            }
        }
        return returnStatus;
    }

    public int delFileOnFlash(String flashFilename) {
        int ret = -1;
        boolean exit = false;
        // Returns 0 on success and -1 for a null name. A nonzero status gives status - 10000, and
        // a ComTask result other than 1 gives -2.
        int returnStatus = 0;
        int cnt;

        if(flashFilename == null) {
            returnStatus = -1;
        } else {
            byte[] data = new byte[flashFilename.length() + 1];

            for (cnt = 0; cnt < flashFilename.length(); cnt++) {
                data[cnt] = (byte) flashFilename.charAt(cnt);
            }
            // Terminates the name with a zero byte, as in the read and write calls.
            data[cnt] = 0;

            mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
            mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eDel);
            mainActivity.comTaskCom.setComTaskParam(data, flashFilename.length() + 1);

            while (false == exit) {
                if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                    exit = true;
                }
            }
            int status = mainActivity.comTaskCom.ComTaskStatus();
            if (1 == ret) {
                if (0 != status) {
                    returnStatus = (status - 10000);
                }
            } else {
                returnStatus = -2;
            }
        }
        return returnStatus;
    }

    public int formatFfs() {
        // No parameters are set for eFormat. A nonzero status gives status - 10000, and a failed
        // exchange gives -1.
        int ret = -1;
        boolean exit = false;
        int returnStatus = 0;

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eFormat);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    public int initSwDownLoad() {
        // Runs ePrepareDL without parameters and maps the result as formatFfs does.
        int ret = -1;
        boolean exit = false;
        int returnStatus = 0;

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.ePrepareDL);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    public String getSerialNumber() {
        // Sends no command and returns whatever comTaskCom currently holds.
        return mainActivity.comTaskCom.getSerialNbr();
    }

    public int getSerialNumberFromStick() {
        int ret;
        // Unlike the other commands, this one runs on the com task thread and waits for
        // comTaskFinished instead of calling ComTask() in a loop.
        int returnStatus = 0;

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eSNR);

        // the com task thread reports its result via comTaskFinished(int)
        comTaskFinished = false;
        // The flag is cleared above, before the thread is activated, so a report left over from an
        // earlier run cannot end this wait.
        mainActivity.comTaskCom.activateComTaskThread();
        while(comTaskFinished == false) {
            try {
                // Polls every 100 ms. An interrupt is only printed and the loop continues, so the
                // wait lasts until the report arrives.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Safe to read after the flag is seen true, because the callback writes this value before
        // the volatile flag.
        ret = comTaskResult;

        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }

        return returnStatus;
    }


    //------------------------------------------------------------------------
    // setLeds()
    //------------------------------------------------------------------------
    //! @param ledVal Value to set the leds.
    //! @return The return code. 0 = okay, else internal error.
    //------------------------------------------------------------------------
    public int setLeds(byte ledVal) {
        // Two bytes are allocated, but only data[0] is sent, because the parameter length is 1.
        byte data[] = new byte[2];
        int ret = -1;
        boolean exit = false;
        int returnStatus = 0;

        // Put pram in data array for thread
        data[0] = ledVal;

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eLeds);
        // param length is 1 byte
        mainActivity.comTaskCom.setComTaskParam(data, 1);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // getFrequency()
    //------------------------------------------------------------------------
    //! @return The frequency value held by the com task.
    //------------------------------------------------------------------------
    public long getFrequency() {
        // Reads the value held in comTaskCom without sending a command, so it reflects the last
        // getFrequencyFromStick exchange, if any.
        return mainActivity.comTaskCom.frequency;
    }

    //------------------------------------------------------------------------
    // getFrequencyFromStick()
    //------------------------------------------------------------------------
    //! @return The return code. 0 = okay, else communication error.
    //------------------------------------------------------------------------
    public int getFrequencyFromStick() {
        // The stick's answer goes into comTaskCom, and the return code shows only whether the
        // exchange worked.
        int ret = -1;
        boolean exit = false;
        int returnStatus = 0;

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eFreq);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // openSecure()
    //------------------------------------------------------------------------
    //! Switches the secure mode on.
    //!
    //! @return The return code. 0 = okay, else internal error.
    //------------------------------------------------------------------------
    public int openSecure() {
        // Sends eSec with data[0] = 1. The result maps as in setLeds.
        int ret = -1;
        int returnStatus = 0;
        boolean exit = false;
        byte data[] = new byte[2];

        // mode ON
        data[0] = 1;
        // param length is one byte

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        // The same command eSec switches the secure mode on or off; the first parameter byte, 1 or
        // 0, picks the mode.
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eSec);
        // Only data[0] is sent.
        mainActivity.comTaskCom.setComTaskParam(data, 1);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }

        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // closeSecure()
    //------------------------------------------------------------------------
    //! Switches the secure mode off.
    //!
    //! @return The return code. 0 = okay, else internal error.
    //------------------------------------------------------------------------
    public int closeSecure() {
        // Same as openSecure except that data[0] = 0.
        int ret = -1;
        int returnStatus = 0;
        boolean exit = false;
        byte data[] = new byte[2];

        // mode OFF
        data[0] = 0;
        // param length is one byte

        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eSec);
        mainActivity.comTaskCom.setComTaskParam(data, 1);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }

        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // triggerKey()
    //------------------------------------------------------------------------
    //! Allows the remote triggering of a remote control key.
    //!
    //! @param keyMask Determines which remote key is triggered. Valid values are:
    //!                RC_KEY1 or RC_KEY2. To trigger both keys add the RC_KEY values.
    //!
    //! @return The return code. 0 = okay, else internal error.
    //------------------------------------------------------------------------
    public int triggerKey(byte keyMask) {
        // Sends 'K' and the key mask as two bytes, then sets remoteDownloadStatus for
        // getRemoteStatus to track.
        int ret = -1;
        int returnStatus = 0;
        boolean exit = false;
        byte data[] = new byte[4];

        // the leading 'sub command' ('K')
        data[0] = 75;
        // keyMask
        data[1] = keyMask;

        // param length is two bytes
        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        // Command eRc carries the remote sub-commands 'K', 'S', 'R' and 'B'; the first parameter
        // byte selects which one.
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eRc);
        mainActivity.comTaskCom.setComTaskParam(data, 2);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }

        int status = mainActivity.comTaskCom.ComTaskStatus();
        // A finished exchange with status 0 marks the download RUNNING. A nonzero status or a
        // failed exchange marks it ERROR.
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
                remoteDownloadStatus = DATA_DOWNLOAD_STATUS_ERROR;
            } else {
                remoteDownloadStatus = DATA_DOWNLOAD_STATUS_RUNNING;
            }
        } else {
            remoteDownloadStatus = DATA_DOWNLOAD_STATUS_ERROR;
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // getRemoteStatus()
    //------------------------------------------------------------------------
    //! Returns the current status of a remote triggered download.
    //!
    //! @return One of the remote download status values: DATA_DOWNLOAD_STATUS_ERROR,
    //!    DATA_DOWNLOAD_STATUS_IDLE, DATA_DOWNLOAD_STATUS_RUNNING, DATA_DOWNLOAD_STATUS_READY
    //------------------------------------------------------------------------
    public int getRemoteStatus() {
        // Traced example: after a successful triggerKey the state is RUNNING. A poll with status 0
        // returns READY (2) and resets the state to IDLE. A later poll with status 0 finds IDLE,
        // stores 0 and returns 0. A pending ERROR returns -1 once without contacting the stick.
        int ret = -1;
        int returnStatus = -1;
        boolean exit = false;
        byte data[] = new byte[2];

        if (remoteDownloadStatus == DATA_DOWNLOAD_STATUS_ERROR) {
            remoteDownloadStatus = DATA_DOWNLOAD_STATUS_IDLE;
        } else {
            // the leading 'sub command' ('S')
            data[0] = 83;
            // param length is one byte
            mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
            mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eRc);
            mainActivity.comTaskCom.setComTaskParam(data, 1);
            while (false == exit) {
                if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                    exit = true;
                }
            }
            int status = mainActivity.comTaskCom.ComTaskStatus();
            if (1 == ret) {
                // check for finished download
                if (remoteDownloadStatus == DATA_DOWNLOAD_STATUS_RUNNING && status == 0) {
                    remoteDownloadStatus = DATA_DOWNLOAD_STATUS_IDLE;
                    returnStatus = DATA_DOWNLOAD_STATUS_READY;
                } else {
                    // Outside the finished-download case, the raw stick status becomes the new
                    // state and the return value, so values other than the four constants can
                    // appear.
                    remoteDownloadStatus = status;
                    returnStatus = remoteDownloadStatus;
                }
            } else {
                // When the exchange fails, the last stored state is returned unchanged.
                returnStatus = remoteDownloadStatus;
            }
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // triggerReset()
    //------------------------------------------------------------------------
    //! Allows to reset the drive.
    //!
    //! @return The return code. 0 zero == okay, else internal error.
    //------------------------------------------------------------------------
    public int triggerReset() {
        // The initial 0 is overwritten by the loop, so it has no effect. Sends sub-command 'R'
        // with no further bytes.
        int ret = 0;
        int returnStatus = 0;
        boolean exit = false;
        byte data[] = new byte[2];

        // the leading 'sub command' ('R')
        data[0] = 82;
        // param length is one byte
        mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
        mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eRc);
        mainActivity.comTaskCom.setComTaskParam(data, 1);
        while (false == exit) {
            if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                exit = true;
            }
        }
        int status = mainActivity.comTaskCom.ComTaskStatus();
        if (1 == ret) {
            if (0 != status) {
                returnStatus = (status - 10000);
            }
        } else {
            returnStatus = -1;
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // forceDlBaudrate()
    //------------------------------------------------------------------------
    //! Allows to set the Download Baudrate of the drive manually.
    //!
    //! @param baud Download baudrate value 0: Auto, 1: 9600, 2:19200, 3:38400, 4:57600, 5:115200.
    //!
    //! @return The return code. 0 == okay, else internal error.
    //------------------------------------------------------------------------
    public int forceDlBaudrate(int baud) {
        int ret = -1;
        int returnStatus = 0;
        boolean exit = false;
        byte data[] = new byte[4];

        // Range check against the baud codes. Example: 6 or -1 gives -1 without any exchange.
        if((baud < BAUDRATE_AUTO) || (baud > BAUDRATE_115200)) {
            returnStatus = -1;
        } else {
            // the leading 'sub command' ('B')
            data[0] = 66;
            // set download baudrate
            data[1] = (byte) baud;
            // param length is two bytes
            mainActivity.comTaskCom.setComTaskState(mainActivity.comTaskCom.eStateStart);
            mainActivity.comTaskCom.setComTaskCommand(mainActivity.comTaskCom.eRc);
            // Sends two bytes: 'B' and the baud code.
            mainActivity.comTaskCom.setComTaskParam(data, 2);
            while (false == exit) {
                if (0 != (ret = mainActivity.comTaskCom.ComTask())) {
                    exit = true;
                }
            }
            int status = mainActivity.comTaskCom.ComTaskStatus();
            if (1 == ret) {
                if (0 != status) {
                    returnStatus = (status - 10000);
                }
            } else {
                returnStatus = -1;
            }
        }
        return returnStatus;
    }

    //------------------------------------------------------------------------
    // getStickApiVersion()
    //------------------------------------------------------------------------
    //! Allows to get the API version.
    //!
    //! @return Returns a formatted String of the API version.
    //------------------------------------------------------------------------
    public String getStickApiVersion() {
        // Builds two newline-terminated lines, "project: ..." and "version: ...". The version
        // comes from the constant field.
        String dllVersion = "";
        dllVersion += String.format("project: %s\n","DAKO DataStickDownloadDll");
        dllVersion += String.format("version: %s\n",DAKO_DATA_SITCK_DOWNLOAD_DLL_VERSION);
        return dllVersion;
    }

    /**
     * Report from the com task thread. The result is stored before the flag is set, so the waiting
     * thread never sees the flag without the result.
     */
    public void comTaskFinished(int retVal) {
        comTaskResult = retVal;
        comTaskFinished = true;
    }
}
