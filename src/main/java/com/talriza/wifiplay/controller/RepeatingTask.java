/*
 * Runs an Action on a java.util.Timer thread, once immediately and then every period milliseconds
 * at a fixed rate. start is ignored while running and stop is ignored while idle, and isRunning
 * tracks the state between them.
 */
package com.talriza.wifiplay.controller;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTask {
    private final Action action;
    private final int period;
    private Timer timer;
    private TimerTask timerTask;
    private boolean isRunning = false;
    public RepeatingTask(Action action, int period) {
        this.action = action;
        this.period = period;
    }
    public void start() {
        if (isRunning()) return;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                action.execute();
            }
        };
        // A late execution is followed by quick catch-up runs. period must be positive or
        // scheduleAtFixedRate throws IllegalArgumentException.
        timer.scheduleAtFixedRate(timerTask, 0, period);
        isRunning = true;
    }

    public void stop() {
        // Stopping cancels the task and its Timer thread. A later start builds a new Timer and a
        // new TimerTask.
        if (!isRunning()) return;
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
            isRunning = false;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public interface Action {
        void execute();
    }
}
