package com.dortano.Impl;

/**
 * Told of a reading, of the meter's status (1, 2 meter states; 3 result read; 4, 5 shut down), and of records the meter pushes.
 */
public interface SC_CurrentDataCallBack<T> {
    void onReceiveSucess(T data);

    void onStatusChange(int status);

    void onReceiveSyncData(T data);
}
