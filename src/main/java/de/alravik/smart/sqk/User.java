/*
 * Holds the login details and stores some of them in the app-private file "login" as lines: mac,
 * firm, userName, savePassword and, only when that flag is true, the password. load reads the
 * lines back by position, so both methods must keep the same order; state, appDate and loggedIn
 * are not stored.
 */
package de.alravik.smart.sqk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class User {
    public String mac = null;
    public String firm = null;
    public String userName = null;
    public int state = 0;
    public String appDate = null;
    public boolean savePassword = false;
    public String password = null;
    public boolean loggedIn = false;
    
    public void save(MainActivity mainActivity) {
        try {

            FileOutputStream fos = mainActivity.openFileOutput("login", MainActivity.MODE_PRIVATE);
            
            // A null field is written as an empty line, which load then reads back as "" rather
            // than null.
            if (mac == null)
                fos.write("".getBytes());
            else
                fos.write(mac.getBytes());
            // A value containing a newline would shift every later field by one line on load.
            fos.write("\n".getBytes());
            
            if (firm == null)
                fos.write("".getBytes());
            else
                fos.write(firm.getBytes());
            fos.write("\n".getBytes());
            
            if (userName == null)
                fos.write("".getBytes());
            else
                fos.write(userName.getBytes());
            fos.write("\n".getBytes());
            
            fos.write(String.valueOf(savePassword).getBytes());
            fos.write("\n".getBytes());
            
            // Nothing follows the password, not even a newline; with savePassword false the file
            // ends after "false\n", so load reads four lines and leaves password as it was.
            if (savePassword)
                fos.write(password.getBytes());
            else
                fos.write("".getBytes());
            
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file is only logged, and every field keeps its current value.
     */
    public void load(MainActivity mainActivity) {
        String fileSaveName = "login";
        try {

            FileInputStream fis = mainActivity.openFileInput(fileSaveName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            List<String> mStrings = new ArrayList<String>();
            while ((line = bufferedReader.readLine()) != null) {
                mStrings.add(line);
            }
            fis.close();
            // Each field is set only if its line exists, so a shorter file leaves the later fields
            // unchanged.
            if (mStrings.size() > 0)
                mac = mStrings.get(0);
            if (mStrings.size() > 1)
                firm = mStrings.get(1);
            if (mStrings.size() > 2)
                userName = mStrings.get(2);
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            if (mStrings.size() > 3)
                savePassword = Boolean.valueOf(mStrings.get(3));
            if (mStrings.size() > 4)
                password = mStrings.get(4);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
