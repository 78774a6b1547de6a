package com.dortano.Impl;

/**
 * Told of each page of stored records.
 */
public interface SC_DataCallBack<T> {
    void onReceiveSucess(T data, int currentPage, int totalPage);
}
