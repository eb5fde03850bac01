/*
 * Millisecond one-shot timer read by polling: checkTimer returns -1 while disabled, 0 until the
 * offset has passed and 1 after. Started at 1000 with offset 500, it gives 0 at 1300 and 1 from
 * 1500 on.
 */
package de.alravik.smart.sqk;

public class Timer {

    /* attributes */
    private long startTime = 0;
    private long offset = 0;
    private boolean enabled = false;

    /* methods */
    public Timer() {
        startTime = 0;
        offset = 0;
        enabled = false;
    }

    private long getCurrentMsecTicks() {
        return System.currentTimeMillis();
    }

    public void startTimer(long offs) {
        startTime = getCurrentMsecTicks();
        enabled = true;
        offset = offs;
    }

    public void disableTimer() {
        enabled = false;
    }

    public int checkTimer() {
        int ret = 0;
        if (true == enabled) {
            if (getCurrentMsecTicks() >= startTime) {
                if (getCurrentMsecTicks() < startTime + offset) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else {
                // If the clock reads earlier than the start, the start moves to now and the call
                // returns 0.
                startTime = getCurrentMsecTicks();
            }
        } else {
            ret = -1;
        }

        return ret;

    }
}
