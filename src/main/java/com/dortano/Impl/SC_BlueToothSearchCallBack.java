package com.dortano.Impl;

/**
 * Told of each device a search finds.
 */
public interface SC_BlueToothSearchCallBack<T> {
    void onBlueToothSeaching(T device);
}
