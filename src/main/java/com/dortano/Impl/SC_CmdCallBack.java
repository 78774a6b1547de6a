package com.dortano.Impl;

/**
 * Told the meter's answer to a command: 1 done, 0 refused.
 */
public interface SC_CmdCallBack {
    void onCmdFeedback(int result);
}
