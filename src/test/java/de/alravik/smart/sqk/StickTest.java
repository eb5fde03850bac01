/*
 * Checks stick sync, stick downloads and the stick driver, with a stick directory named by the
 * sqk.stick property and a server in the same temporary folder. Each test gets a stick folder
 * holding a flash folder, a serial file and a frequency file; files put in flash or in key folders
 * are what the app is expected to find on the stick. Tests drive the main page's sync and download
 * buttons and answer the dialogs, or call driver methods on a worker thread and check their return
 * codes and the files left in flash, in the app and in uploads. The property is cleared and the
 * server stopped after each test.
 */
package de.alravik.smart.sqk;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 13: sync, download and the stick driver, with the stick stand-in behind ComPort. */
@RunWith(RobolectricTestRunner.class)
public class StickTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File stick;
    private File flash;
    private File uploads;
    private HttpServer server;

    @Before
    public void plugInStick() throws Exception {
        // The serial file's text is what the app is expected to show as the serial number, and the
        // frequency file's value what the driver reports.
        stick = temp.newFolder("stick");
        flash = new File(stick, "flash");
        flash.mkdirs();
        Files.write(new File(stick, "serial").toPath(), "0000012345".getBytes());
        Files.write(new File(stick, "frequency").toPath(), "32768\n".getBytes());
        // The property is set before any activity starts, since tests build their activities
        // afterwards.
        System.setProperty("sqk.stick", stick.getPath());
        server = Ui.server(temp.getRoot());
        uploads = new File(temp.getRoot(), "uploads");
    }

    @After
    public void unplugStick() {
        // clearProperty on an already cleared property is harmless, which matters after
        // stickErrorsShowTheirDialogs clears it itself.
        System.clearProperty("sqk.stick");
        server.stop(0);
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable per size; the first three bytes are
        // then overwritten, so size must be at least 3.
        new Random(size).nextBytes(data);
        data[0] = 0x00;
        data[1] = 0x01;
        data[2] = 0x02;
        return data;
    }

    /**
     * Skips the server login by setting the flag and credentials directly; uploads still send
     * these credentials.
     */
    private MainActivity loggedIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.user.loggedIn = true;
        activity.user.firm = "ACME";
        activity.user.userName = "driver";
        activity.user.password = "secret";
        return activity;
    }

    /**
     * Reads which drawable resource the status image was last set from.
     */
    private static int image(MainActivity activity) {
        return shadowOf(activity.imgView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void syncWithAnEmptyStickOpensTheDownloadForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not logged in, sync only shows the login alert; after login an empty flash leads to the
        // download form.
        activity.findViewById(R.id.main_btn_sync).performClick();
        assertTrue(activity.mainPage.loginAlert.isShowing());

        activity.mainPage.loginAlert.dismiss();
        activity.user.loggedIn = true;
        activity.findViewById(R.id.main_btn_sync).performClick();
        Ui.until(() -> Ui.shows(activity, R.id.scroll_stick_dl));
        // The serial from the stick's serial file replaces the start-up text, and the download bar
        // is expected at 20.
        assertEquals("0000012345", ((TextView) activity.findViewById(R.id.SnrText)).getText().toString());
        assertEquals(20, ((ProgressBar) activity.findViewById(R.id.progressBarDl)).getProgress());
    }

    @Test
    public void filesOnTheStickYesCopiesEachIntoTheAppAndDeletesItOnTheStick() throws Exception {
        // Two files of 3000 and 5 bytes; the app is expected to ask about files already on the
        // stick.
        byte[] a = data(3000);
        byte[] b = data(5);
        Files.write(new File(flash, "a.dlb").toPath(), a);
        Files.write(new File(flash, "b.dlb").toPath(), b);
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.main_btn_sync).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_stick_full_msg));

        // Yes copies each file into the app byte for byte, deletes it from flash and uploads it;
        // OK then opens the portal.
        Start.run(activity, "dialog yes");
        Ui.untilMessage(activity.getString(R.string.dlg_upload_ok));
        assertArrayEquals(a, Files.readAllBytes(new File(activity.getFilesDir(), "a.dlb").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(activity.getFilesDir(), "b.dlb").toPath()));
        assertEquals(0, flash.list().length);
        assertArrayEquals(a, Files.readAllBytes(new File(uploads, "a.dlb").toPath()));
        Start.run(activity, "dialog ok");
        assertTrue(Ui.shows(activity, R.id.webLayout));
    }

    @Test
    public void filesOnTheStickNoDeletesThemAndOpensTheDownloadForm() throws Exception {
        Files.write(new File(flash, "a.dlb").toPath(), data(10));
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.main_btn_sync).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_stick_full_msg));

        // No deletes the files from flash without copying them, and the download form follows.
        Start.run(activity, "dialog no");
        Ui.until(() -> Ui.shows(activity, R.id.scroll_stick_dl));
        assertEquals(0, flash.list().length);
        assertFalse(new File(activity.getFilesDir(), "a.dlb").exists());
    }

    @Test
    public void downloadButtonSendsItsKeyAndTheFilesEndInTheApp() throws Exception {
        byte[] s = data(2100);
        // Files in the stick's key8 folder are what the second download button is expected to
        // bring into flash.
        new File(stick, "key8").mkdirs();
        Files.write(new File(stick, "key8/s_file.dlb").toPath(), s);
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.stick_dl_btn_2).performClick();
        // The main page returns at once while the download goes on in the background.
        assertTrue(Ui.shows(activity, R.id.scroll_main));

        // the image turns blue while the stick works, and white again after
        AtomicBoolean blinked = new AtomicBoolean();
        String uploaded = activity.getString(R.string.dlg_upload_ok);
        Ui.until(() -> {
            blinked.compareAndSet(false, image(activity) == R.drawable.pic_blue_10);
            return uploaded.equals(Ui.message());
        });
        assertTrue(blinked.get());
        // Afterwards the image is white, the file is in the app and uploads, flash is empty, the
        // main bar is at 80 and sync is enabled again.
        assertEquals(R.drawable.pic_white_10, image(activity));
        assertArrayEquals(s, Files.readAllBytes(new File(activity.getFilesDir(), "s_file.dlb").toPath()));
        assertArrayEquals(s, Files.readAllBytes(new File(uploads, "s_file.dlb").toPath()));
        assertEquals(0, flash.list().length);
        assertEquals(80, activity.mainBar.getProgress());
        assertTrue(activity.findViewById(R.id.main_btn_sync).isEnabled());
    }

    @Test
    public void stickErrorsShowTheirDialogs() throws Exception {
        MainActivity activity = loggedIn();
        // key 1 brings no files: the download failed
        activity.findViewById(R.id.stick_dl_btn_1).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_stick_dl_failed_msg));

        Start.run(activity, "dialog ok");
        // the app's storage is full: the copy fails, and the file stays on the stick
        Files.write(new File(flash, "a.dlb").toPath(), data(3000));
        // The app's copy target is a link to /dev/full, where every write fails with no space
        // left, so the copy fails and the file must stay in flash.
        Files.createSymbolicLink(new File(activity.getFilesDir(), "a.dlb").toPath(), Paths.get("/dev/full"));
        activity.findViewById(R.id.main_btn_sync).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_stick_full_msg));
        Start.run(activity, "dialog yes");
        Ui.untilMessage(activity.getString(R.string.dlg_stick_dl_failed_msg));
        assertTrue(new File(flash, "a.dlb").exists());

        Start.run(activity, "dialog ok");
        // Without the property, a new activity finds no stick and sync ends in the
        // stick-connection dialog.
        System.clearProperty("sqk.stick");
        MainActivity unplugged = loggedIn();
        unplugged.findViewById(R.id.main_btn_sync).performClick();
        Ui.untilMessage(unplugged.getString(R.string.dlg_conn_stick_msg));
    }

    private static <T> T onWorker(Callable<T> call) throws Exception {
        // Runs the call on a new thread and waits for it; get returns its result or throws an
        // ExecutionException holding the call's exception.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        Ui.until(task::isDone);
        return task.get();
    }

    @Test
    public void driverCallsCompleteWithTheirResults() throws Exception {
        MainActivity activity = loggedIn();
        DakoStick driver = MainActivity.sqkStick;
        byte[] file = data(2500);
        try (FileOutputStream out = activity.openFileOutput("host.bin", 0)) {
            out.write(file);
        }

        // Write, read back and list must each return 0, and a listing entry is "size \"name\"",
        // e.g. 2500 "A.BIN".
        assertEquals(0, (int) onWorker(() -> driver.writeFileToFlash("A.BIN", "host.bin")));
        assertArrayEquals(file, Files.readAllBytes(new File(flash, "A.BIN").toPath()));
        assertEquals(0, (int) onWorker(() -> driver.readFileOnFlash("A.BIN", "back.bin")));
        assertArrayEquals(file, Files.readAllBytes(new File(activity.getFilesDir(), "back.bin").toPath()));
        assertEquals(0, (int) onWorker(driver::getDirFromFlash));
        assertEquals(1, driver.getNbrDirEntries());
        assertEquals("2500 \"A.BIN\"", driver.getDirEntry(0));
        assertEquals(0, (int) onWorker(() -> driver.delFileOnFlash("A.BIN")));
        // Deleting the same file again returns 1, since it is no longer there.
        assertEquals(1, (int) onWorker(() -> driver.delFileOnFlash("A.BIN")));

        Files.write(new File(flash, "x.dlb").toPath(), file);
        // Formatting empties flash, including files written directly into it.
        assertEquals(0, (int) onWorker(driver::formatFfs));
        assertEquals(0, (int) onWorker(driver::getDirFromFlash));
        assertEquals(0, driver.getNbrDirEntries());

        assertEquals(0, (int) onWorker(driver::getFrequencyFromStick));
        assertEquals(32768, driver.getFrequency());
        assertEquals(0, (int) onWorker(driver::getSerialNumberFromStick));
        assertEquals("0000012345", driver.getSerialNumber());
        assertEquals(0, (int) onWorker(() -> driver.setLeds((byte) 5)));
        assertEquals(0, (int) onWorker(driver::openSecure));
        assertEquals(0, (int) onWorker(driver::closeSecure));
        assertEquals(0, (int) onWorker(driver::initSwDownLoad));
        assertEquals(0, (int) onWorker(driver::triggerReset));
        assertEquals(0, (int) onWorker(() -> driver.forceDlBaudrate(driver.BAUDRATE_38400)));
        // Baud codes other than the driver's known ones are refused with -1.
        assertEquals(-1, (int) onWorker(() -> driver.forceDlBaudrate(6)));
        assertTrue(driver.getStickApiVersion().contains("version: V1.01 DEBUG"));

        new File(stick, "key9").mkdirs();
        Files.write(new File(stick, "key9/c_file.dlb").toPath(), file);
        // Both key bits together select key9; the status is expected to read running twice, then
        // ready, with the file in flash.
        assertEquals(0, (int) onWorker(() -> driver.triggerKey((byte) (driver.RC_KEY1 + driver.RC_KEY2))));
        assertEquals(driver.DATA_DOWNLOAD_STATUS_RUNNING, (int) onWorker(driver::getRemoteStatus));
        assertEquals(driver.DATA_DOWNLOAD_STATUS_RUNNING, (int) onWorker(driver::getRemoteStatus));
        assertEquals(driver.DATA_DOWNLOAD_STATUS_READY, (int) onWorker(driver::getRemoteStatus));
        assertTrue(new File(flash, "c_file.dlb").exists());
    }

    /**
     * Clears the finished flag first, so a later finished state can only come from this command;
     * then sets state and command before waking the thread.
     */
    private static void activateSerialNumberCommand(ComTaskCommunication com) {
        MainActivity.sqkStick.comTaskFinished = false;
        com.setComTaskState(com.eStateStart);
        com.setComTaskCommand(com.eSNR);
        com.activateComTaskThread();
    }

    @Test
    public void aCommandActivatedBeforeTheComThreadWaitsStillRuns() throws Exception {
        loggedIn();
        ComTaskCommunication com = MainActivity.comTaskCom;
        Field comThread = ComTaskCommunication.class.getDeclaredField("comTaskThread");
        comThread.setAccessible(true);
        // Holding the thread's monitor keeps it, once it has reported, from reaching its wait
        // while the next command is activated.
        synchronized (comThread.get(com)) {
            activateSerialNumberCommand(com);
            Ui.until(() -> MainActivity.sqkStick.comTaskFinished);
            activateSerialNumberCommand(com);
        }
        Ui.until(() -> MainActivity.sqkStick.comTaskFinished);
        assertEquals("0000012345", MainActivity.sqkStick.getSerialNumber());
    }

    @Test
    public void dirEntryNameAndSizeRules() {
        // The driver is built with no activity; only its parsing and listing methods are used.
        DakoStick driver = new DakoStick(null);
        assertEquals("A.TXT", driver.getFileNameFromDirElement("12 \"A.TXT\""));
        // A name with no closing quote, or a null entry, gives an empty name.
        assertEquals("", driver.getFileNameFromDirElement("12 \"A.TXT"));
        assertEquals("", driver.getFileNameFromDirElement(null));
        // Leading spaces before the size are accepted; a size too large gives -2, a quote before
        // the number -3, and no name -4.
        assertEquals(1024, driver.getFileSizeFromDirElement("  1024 \"A.TXT\""));
        assertEquals(-2, driver.getFileSizeFromDirElement("99999999999 \"A\""));
        assertEquals(-3, driver.getFileSizeFromDirElement("\"A\" 12"));
        assertEquals(-4, driver.getFileSizeFromDirElement("12"));

        // DAKO.INI and the empty buffer are not listed; the second entry ends at its NUL, and byte
        // 0xFC becomes ü as in Latin-1, leaving two entries.
        driver.registerDirEntry("5 \"DAKO.INI\"".getBytes(), 12);
        driver.registerDirEntry("7 \"b.dlb\"\0junk".getBytes(), 13);
        driver.registerDirEntry(new byte[0], 0);
        driver.registerDirEntry(new byte[] {'3', ' ', '"', 'J', (byte) 0xFC, '"'}, 6);
        assertEquals(2, driver.getNbrDirEntries());
        assertEquals("7 \"b.dlb\"", driver.getDirEntry(0));
        assertEquals("3 \"J\u00fc\"", driver.getDirEntry(1));
        // An index past the last entry gives null.
        assertEquals(null, driver.getDirEntry(2));
    }
}
