/*
 * Wires the main screen's buttons to MainActivity actions in the constructor, which needs the
 * activity's layout already in place because it looks up each button by id. Login goes straight to
 * the login form, while sync and view first check mainActivity.user.loggedIn and show a prebuilt
 * info dialog if no login happened yet. A long press on any button shows a short toast.
 * disableMainButtons and enableMainButtons post their work to a Handler created in the
 * constructor, so they can be called from other threads and the view changes run on the thread
 * that built the page.
 */
package de.alravik.smart.sqk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainPage {

    /**
     * The owning activity, through which every view lookup and every button action goes.
     */
    public MainActivity mainActivity;
    /**
     * Bound to the looper of the thread that ran the constructor; enable and disable post to it so
     * button state changes happen there.
     */
    private Handler handlerGui;
    /**
     * Created once in the constructor and shared by the sync and view buttons, so no new dialog is
     * built per click.
     */
    public AlertDialog loginAlert = null;
    // AsyncTask - erstelle ein new NW Task
    public NetworkAsyncTask netTask = new NetworkAsyncTask();

    public MainPage(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
        handlerGui = new Handler();
        // findViewById returns null if the current content view has no such id, and the next line
        // would then throw.
        Button main_btn_login = (Button) mainActivity.findViewById(R.id.main_btn_login);
        main_btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.showLoginForm();
            }
        });
        main_btn_login.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_login_info, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        });
        // alert, wenn noch kein login ausgeführt wurde
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.dlg_nologin_title);
        builder.setMessage(R.string.dlg_nologin_msg);
        builder.setIcon(R.drawable.ic_info_outline_white_24dp);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only created here; each blocked click calls show on this same instance.
        loginAlert = builder.create();

        Button main_btn_sync = (Button) mainActivity.findViewById(R.id.main_btn_sync);
        main_btn_sync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login state is read on every click, so a later login unlocks sync without
                // rebuilding this page.
                if (!mainActivity.user.loggedIn) {
                    loginAlert.show();
                } else
                    mainActivity.execDlPrepare();
            }
        });
        main_btn_sync.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_sync_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Button main_btn_view = (Button) mainActivity.findViewById(R.id.main_btn_view);
        main_btn_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mainActivity.user.loggedIn)
                    loginAlert.show();
                else
                    mainActivity.showAnalyses();
            }
        });
        main_btn_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_tasks_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Button main_btn_test = (Button) mainActivity.findViewById(R.id.main_btn_test);
        // GONE hides the button and frees its layout space, but its listeners are still attached
        // below.
        main_btn_test.setVisibility(View.GONE);
        main_btn_test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.execTest();
            }
        });
        main_btn_test.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_test_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Button main_btn_clear = (Button) mainActivity.findViewById(R.id.main_btn_clear);
        main_btn_clear.setVisibility(View.GONE);
        main_btn_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.clearDebug();
            }
        });
        main_btn_clear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows the same info text as the test button.
                Toast.makeText(mainActivity, R.string.main_test_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Only login, sync and view are changed; the hidden test and clear buttons keep their state.
     */
    public void disableMainButtons() {
        // The change runs later, in post order, so a disable followed quickly by an enable still
        // ends with the buttons enabled.
        handlerGui.post(new Runnable() {
            public void run() {
                Button main_btn_login = (Button) mainActivity.findViewById(R.id.main_btn_login);
                main_btn_login.setEnabled(false);
                Button main_btn_sync = (Button) mainActivity.findViewById(R.id.main_btn_sync);
                main_btn_sync.setEnabled(false);
                Button main_btn_view = (Button) mainActivity.findViewById(R.id.main_btn_view);
                main_btn_view.setEnabled(false);
            }
        });
    }

    public void enableMainButtons() {
        handlerGui.post(new Runnable() {
            public void run() {
                Button main_btn_login = (Button) mainActivity.findViewById(R.id.main_btn_login);
                main_btn_login.setEnabled(true);
                Button main_btn_sync = (Button) mainActivity.findViewById(R.id.main_btn_sync);
                main_btn_sync.setEnabled(true);
                Button main_btn_view = (Button) mainActivity.findViewById(R.id.main_btn_view);
                main_btn_view.setEnabled(true);
            }
        });
    }
}
