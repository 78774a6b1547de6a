package com.dortano.exception;

/** Thrown by initSDK when the app's manifest lacks the SN_BluetoothLeService entry or its keys. */
public class SdkInitException extends RuntimeException {
    public SdkInitException() {
        super("SN_BluetoothLeService with AccessKey and SecretKey meta-data must be declared in the manifest");
    }
}
