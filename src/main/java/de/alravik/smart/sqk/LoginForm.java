/*
 * Sets up the login screen of the activity. The constructor fills a spinner with the device's
 * network hardware addresses, registers three button handlers and restores the last saved company,
 * user, password and save-password choice from mainActivity.user. The login button starts a new
 * NetworkAsyncTask only when company, user and password are all filled. The forgot-password button
 * switches between the password view and an e-mail view, and the send button checks the e-mail and
 * user before calling mainActivity.forgotPassword. Every view is found by id on the activity, so
 * its layout must contain these ids when the constructor runs.
 */
package de.alravik.smart.sqk;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginForm {

    /**
     * Each accepted login click replaces this with a new task, because an AsyncTask instance can
     * run only once.
     */
    public NetworkAsyncTask netTask = new NetworkAsyncTask();

    private MainActivity mainActivity;

    public LoginForm(MainActivity _mainActivity)
    {
        this.mainActivity = _mainActivity;

        Spinner macSpinner = (Spinner) mainActivity.findViewById(R.id.edit_mac);

        List<String> macList = new ArrayList<>();
        try
        {
            // Interfaces that report no hardware address are skipped.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces)
            {
                byte[] macBytes = nif.getHardwareAddress();
                if(null == macBytes)
                {
                    continue;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon, unsigned for
                    // negative bytes; bytes 0x0A and 0x1B give "0A:1B:", and the trailing colon is
                    // removed below.
                    macAddress.append(String.format("%02X:", b));
                }

                // An empty address array adds no entry.
                if (macAddress.length() > 0)
                {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                    macList.add(macAddress.toString());
                }
            }
        }
        catch (SocketException e)
        {
            // On SocketException the list keeps whatever was collected before the error, which may
            // be nothing.
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                mainActivity.getBaseContext(),
                android.R.layout.simple_spinner_item,
                macList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        macSpinner.setAdapter(adapter);

        // Find and register the login button
        Button button = (Button) mainActivity.findViewById(R.id.button_login);

        //Perform action on click
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText editCompany  = (EditText) mainActivity.findViewById(R.id.edit_company);
                EditText editUser  = (EditText) mainActivity.findViewById(R.id.edit_username);
                EditText editPassword  = (EditText) mainActivity.findViewById(R.id.edit_password);

                String firmName = editCompany.getText().toString();
                String userName = editUser.getText().toString();
                String passName = editPassword.getText().toString();

                // Dont even try to send something if the user has skipped a field
                boolean sendGate = true;
                // Any empty field shows a warning and nothing is sent. The fields are not trimmed,
                // so a single space counts as filled.
                if (firmName.isEmpty() || userName.isEmpty() || passName.isEmpty()) {
                    sendGate = false;
                    mainActivity.showLoginWarning();
                }

                if (true == sendGate) {
                    // Create a new networking task
                    netTask = new NetworkAsyncTask();
                    // The activity and credentials are set on the task before execute.
                    netTask.setMainActivity(mainActivity);
                    netTask.setLogin(firmName, userName, passName);
                    netTask.execute();
                }
            }
        });

        //--- forget password ---
        //register button
        Button pwd_forgot = (Button) mainActivity.findViewById(R.id.button_pwd_forget);

        //Perform action on click
        pwd_forgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView textMail = (TextView) mainActivity.findViewById(R.id.text_enter_mail);
                EditText editMail = (EditText) mainActivity.findViewById(R.id.edit_enter_mail);
                Button btnSend = (Button) mainActivity.findViewById(R.id.button_send_pwd);

                TextView textPwd = (TextView) mainActivity.findViewById(R.id.text_password);
                TextView textSavePwd = (TextView) mainActivity.findViewById(R.id.text_save_pwd);
                EditText editPwd = (EditText) mainActivity.findViewById(R.id.edit_password);
                CheckBox checkPwd = (CheckBox) mainActivity.findViewById(R.id.check_save_pwd);

                Button btnLogin = (Button) mainActivity.findViewById(R.id.button_login);

                // The e-mail label's visibility is the toggle state. GONE means the password view
                // is showing, so the code switches to the e-mail view and clears any earlier
                // e-mail text.
                if(textMail.getVisibility() == View.GONE)
                {
                    textMail.setVisibility(View.VISIBLE);
                    editMail.setVisibility(View.VISIBLE);
                    editMail.setText("");
                    btnSend.setVisibility(View.VISIBLE);

                    textPwd.setVisibility(View.GONE);
                    textSavePwd.setVisibility(View.GONE);
                    editPwd.setVisibility(View.GONE);
                    checkPwd.setVisibility(View.GONE);

                    btnLogin.setVisibility(View.GONE);
                }
                else
                {
                    // Switching back here keeps whatever password was typed.
                    textMail.setVisibility(View.GONE);
                    editMail.setVisibility(View.GONE);
                    btnSend.setVisibility(View.GONE);

                    textPwd.setVisibility(View.VISIBLE);
                    textSavePwd.setVisibility(View.VISIBLE);
                    editPwd.setVisibility(View.VISIBLE);
                    checkPwd.setVisibility(View.VISIBLE);

                    btnLogin.setVisibility(View.VISIBLE);
                }
            }
        });

        //--- send password ---
        //register button
        Button pwd_Send = (Button) mainActivity.findViewById(R.id.button_send_pwd);

        //Perform action on click
        pwd_Send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText editMail = (EditText) mainActivity.findViewById(R.id.edit_enter_mail);
                EditText editUser = (EditText) mainActivity.findViewById(R.id.edit_username);
                EditText editCompany = (EditText) mainActivity.findViewById(R.id.edit_company);

                String emailInput = editMail.getText().toString();
                // The checks run e-mail first, then user, so with both empty only the e-mail
                // warning is shown. The company may be empty.
                if (emailInput.isEmpty()) {
                    mainActivity.showNoEmailWarning();
                } else if (editUser.getText().toString().isEmpty()) {
                    mainActivity.showNoUserWarning();
                } else {
                    // Send email request
                    mainActivity.forgotPassword(editCompany.getText().toString(), editUser.getText().toString(), emailInput);
                }
            }
        });

        EditText editCompany = (EditText) mainActivity.findViewById(R.id.edit_company);
        EditText editUser = (EditText) mainActivity.findViewById(R.id.edit_username);
        EditText editPassword = (EditText) mainActivity.findViewById(R.id.edit_password);
        CheckBox checkPwd = (CheckBox) mainActivity.findViewById(R.id.check_save_pwd);

        // Read last users settings and place it on the corresponding fields
        mainActivity.user.load(mainActivity);

        // The loaded values are written after the handlers are registered, so the form opens with
        // the last saved user.
        editCompany.setText(mainActivity.user.firm);
        editUser.setText(mainActivity.user.userName);
        editPassword.setText(mainActivity.user.password);
        checkPwd.setChecked(mainActivity.user.savePassword);
    }

    /**
     * Replaces the activity used by resetForm and by the three click handlers. The spinner and the
     * restored fields stay as the constructor built them.
     */
    public void setMainActivity(MainActivity _mainActivity)
    {
        this.mainActivity = _mainActivity;
    }

    /**
     * Returns to the password view only when the mail view is showing, clearing the e-mail text
     * and the password.
     */
    public void resetForm()
    {
        TextView textMail = (TextView) mainActivity.findViewById(R.id.text_enter_mail);
        EditText editMail = (EditText) mainActivity.findViewById(R.id.edit_enter_mail);
        Button btnSend = (Button) mainActivity.findViewById(R.id.button_send_pwd);

        TextView textPwd = (TextView) mainActivity.findViewById(R.id.text_password);
        TextView textSavePwd = (TextView) mainActivity.findViewById(R.id.text_save_pwd);
        EditText editPwd = (EditText) mainActivity.findViewById(R.id.edit_password);
        CheckBox checkPwd = (CheckBox) mainActivity.findViewById(R.id.check_save_pwd);

        Button btnLogin = (Button) mainActivity.findViewById(R.id.button_login);

        // When the password view is already showing, nothing changes and the typed password is
        // kept.
        if (textMail.getVisibility() == View.VISIBLE) {
            textMail.setVisibility(View.GONE);
            editMail.setVisibility(View.GONE);
            editMail.setText("");
            btnSend.setVisibility(View.GONE);

            textPwd.setVisibility(View.VISIBLE);
            // Unlike the forgot-password toggle, this path also clears the password field.
            editPwd.setText("");
            textSavePwd.setVisibility(View.VISIBLE);
            editPwd.setVisibility(View.VISIBLE);
            checkPwd.setVisibility(View.VISIBLE);

            btnLogin.setVisibility(View.VISIBLE);
        }
    }
}
