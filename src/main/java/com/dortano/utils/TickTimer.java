package com.dortano.utils;

import com.dortano.handler.DeviceEventHandler;

/**
 * Runs on its own thread and sends its message id each tick: every 200 ms for 32768, every second
 * for the others. getTicks counts the ticks since the last reset.
 */
public class TickTimer implements Runnable {
    private final int msgId;
    private final long period;
    private volatile int ticks;
    private volatile boolean running = true;

    public TickTimer(int msgId) {
        this.msgId = msgId;
        this.period = msgId == 32768 ? 200 : 1000;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            if (running) {
                tick();
            }
        }
    }

    /** One tick: counted, then sent. */
    public void tick() {
        ticks++;
        DeviceEventHandler.sendMessage(msgId);
    }

    public int getTicks() {
        return ticks;
    }

    public void reset(int value) {
        ticks = value;
    }

    public void stop() {
        running = false;
    }
}
