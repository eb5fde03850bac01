/*
 * Holds the display settings: the system brightness mode, brightness and screen-off timeout, and
 * the app's own values for these plus the screen orientation. readAppSettings first takes a
 * snapshot of the system values. It then loads the private file "appSettings", which holds one
 * integer per line in the order orientation, brightness, brightness mode, timeout, and applies the
 * orientation to the activity. Any line missing from the end of the file falls back to the system
 * snapshot. saveAppSettings writes the same four lines from the activity's requested orientation
 * and the app fields.
 */
package de.alravik.smart.sqk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppSettings {

    /**
     * System values from readSystemSettings. A field stays -1 when its setting is not found, and
     * that -1 is then also the app fallback.
     */
    public int systemScreenBrightnessMode = -1;
    public int systemScreenBrightness = -1;
    public int systemScreenOffTimeout = -1;

    /**
     * App values. They are -1 until readAppSettings fills them, and saveAppSettings writes them
     * back.
     */
    public int screenBrightnessMode = -1;
    public int screenBrightness = -1;
    public int screenOffTimeout = -1;

    /*
     * Read the current display settings of the system
     *
     */
    public void readSystemSettings(MainActivity mainActivity) {
        try {
            // Each setting is read in its own try block, so a missing setting leaves only its own
            // field at -1.
            systemScreenBrightnessMode = Settings.System.getInt(
                    mainActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        try {
            systemScreenBrightness = Settings.System.getInt(
                    mainActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        try {
            systemScreenOffTimeout = Settings.System.getInt(
                    mainActivity.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * Read the settings of the app from the config file and back up system settings
     *
     */
    public void readAppSettings(MainActivity mainActivity) {

        // Backup the system settings
        readSystemSettings(mainActivity);

        // If the file does not exist yet, for example on first start, the list stays empty and
        // every app value falls back to the system snapshot.
        List<String> appSettings = new ArrayList<>();

        try {
            FileInputStream fis = mainActivity.openFileInput("appSettings");

            InputStreamReader isr = new InputStreamReader(fis);

            BufferedReader bufferedReader = new BufferedReader(isr);

            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                appSettings.add(receiveString);
            }

            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Screen orientation
        if (appSettings.size() > 0) {
            // A line that is not a number throws NumberFormatException, which this method does not
            // catch.
            int settingIndex = Integer.parseInt(appSettings.get(0));

            // The ActivityInfo orientation written by saveAppSettings; any other stored value is
            // ignored.
            switch (settingIndex) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                default:
                    // Nothing to do here
                    break;
            }
        }

        // App brightness
        if (appSettings.size() > 1) {
            // The count of lines decides each value. A file with only the two lines orientation
            // and 128 sets brightness to 128 but takes the mode and timeout from the system
            // snapshot.
            screenBrightness = Integer.parseInt(appSettings.get(1));
        } else {
            screenBrightness = systemScreenBrightness;
        }

        // App brightness mode
        if (appSettings.size() > 2) {
            screenBrightnessMode = Integer.parseInt(appSettings.get(2));
        } else {
            screenBrightnessMode = systemScreenBrightnessMode;
        }

        // App screen off timeout
        if (appSettings.size() > 3) {
            screenOffTimeout = Integer.parseInt(appSettings.get(3));
        } else {
            screenOffTimeout = systemScreenOffTimeout;
        }
    }

    /*
     * Save the settings of the app to the config file
     *
     */
    public void saveAppSettings(final MainActivity mainActivity) {
        try {
            // MODE_PRIVATE replaces the previous file. The last value gets no trailing newline,
            // but readLine still returns it as the fourth line.
            FileOutputStream fos = mainActivity.openFileOutput("appSettings", Context.MODE_PRIVATE);

            // Orientation
            fos.write(Integer.toString(mainActivity.getRequestedOrientation()).getBytes());
            fos.write("\n".getBytes());

            // Brightness
            fos.write(Integer.toString(screenBrightness).getBytes());
            fos.write("\n".getBytes());

            // Brightness mode
            fos.write(Integer.toString(screenBrightnessMode).getBytes());
            fos.write("\n".getBytes());

            // Screen off-time
            fos.write(Integer.toString(screenOffTimeout).getBytes());

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
