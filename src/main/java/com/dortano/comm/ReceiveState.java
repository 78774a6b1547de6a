package com.dortano.comm;

/** Where ReceiveCommand's parser stands in a 0x53 0x4E frame. */
public enum ReceiveState
{
    SYN_FE, SYN_VR, LEN, PBODY, CHKSUM
}
