package com.dortano.Impl;

import java.util.Date;

/**
 * Told the time the meter now holds.
 */
public interface SC_TimeSetCmdCallBack {
    void onTimeSetCmdFeedback(Date time);
}
