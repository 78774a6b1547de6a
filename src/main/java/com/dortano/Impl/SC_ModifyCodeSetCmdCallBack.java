package com.dortano.Impl;

/**
 * Told the correction code the meter now holds.
 */
public interface SC_ModifyCodeSetCmdCallBack {
    void onModifyCodeCmdFeedback(byte code);
}
