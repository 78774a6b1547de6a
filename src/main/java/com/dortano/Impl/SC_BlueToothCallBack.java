package com.dortano.Impl;

/**
 * Told how a connect ended: 16 connected, 17 failed.
 */
public interface SC_BlueToothCallBack {
    void onConnectFeedBack(int feedback);
}
