/*
 * Wires the three stick download buttons to MainActivity's execDl_1, execDl_2 and execDl_dc and
 * moves progress values from any thread onto the download progress bar. The Handler is bound to
 * the thread that builds the form, so construction has to happen on the GUI thread after the
 * layout with these views is set.
 */
package de.alravik.smart.sqk;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.concurrent.Semaphore;

public class StickDlForm {
    public MainActivity mainActivity = null;
    public ProgressBar dlBar;
    private int result = 0;
    private Semaphore semaphore;
    private Handler handlerGui = null;

    public StickDlForm(MainActivity _mainActivity) {
        super();
        mainActivity = _mainActivity;

        // buttons
        Button buttonDlStick1 = (Button) mainActivity.findViewById(R.id.stick_dl_btn_1);
        buttonDlStick1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mainActivity.execDl_1();
            }
        });

        Button buttonDlStick2 = (Button) mainActivity.findViewById(R.id.stick_dl_btn_2);
        buttonDlStick2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mainActivity.execDl_2();
            }
        });

        Button buttonDlStickDc = (Button) mainActivity.findViewById(R.id.stick_dl_btn_dc);
        buttonDlStickDc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mainActivity.execDl_dc();
            }
        });

        // handler for posting progress updates to the GUI thread
        handlerGui = new Handler();
        // One permit: displayProgress holds it until its posted update has run, so a second value
        // cannot overwrite result before the first is shown. displayProgress must therefore not be
        // called on the GUI thread itself, where a second call would wait for a release only that
        // thread can run.
        semaphore = new Semaphore(1);
        dlBar = (ProgressBar) mainActivity.findViewById(R.id.progressBarDl);

    }

    public void setMainActivity(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
    }


    public void displayProgress(int progress) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The posted runnable reads result later, which is why it is written only while the permit
        // is held.
        result = progress;
        handlerGui.post(new Runnable() {
            public void run() {
                displayProgressDirect(result);
                semaphore.release();
            }
        });
    }

    private void displayProgressDirect(int progress) {
        dlBar.setProgress(progress);
    }
}
