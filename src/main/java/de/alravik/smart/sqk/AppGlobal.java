/*
 * Works out the app's storage folder paths and creates each folder the first time it is asked for.
 * getInternalAppPath reads the files directory of the static activity, so setMainActivity must run
 * before it.
 */
package de.alravik.smart.sqk;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AppGlobal
{
    private static MainActivity mainActivity;


    public static String getExternalAppPath() {
        String appPath = "DAKO/SQK";

        // Place the app folder on the external storage if it is mounted
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // When external storage is not mounted, the relative path "DAKO/SQK" is returned as it
            // is.
            appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appPath;
        }

        File folder = new File(appPath);
        if(folder.exists())
        {
            // No need to create dir
        }
        else
        {
            boolean result = folder.mkdirs();
            // A failed mkdirs is only logged, and the path is still returned.
            if(!result)
            {
                Log.i("AppGlobal::appPath","Error");
            }
        }

        return appPath;
    }

    public static String getInternalAppPath(boolean appendPathSep) {

        String appPath;
        // If true, the result is only the files directory followed by "/". If false, DAKO/SQK is
        // appended to it.
        if(true == appendPathSep) {
            appPath = "";
        } else {
            appPath = "DAKO/SQK";
        }

        File dir = mainActivity.getFilesDir();
        appPath = dir.getAbsolutePath() + "/" + appPath;

        File folder = new File(appPath);
        if(folder.exists())
        {
            // No need to create dir
        }
        else
        {
            boolean result = folder.mkdirs();
            if(!result)
            {
                Log.i("AppGlobal::appPath","Error");
            }
        }

        return appPath;
    }

    public static void setMainActivity(MainActivity _mainActivity)
    {
        mainActivity = _mainActivity;
    }
}
