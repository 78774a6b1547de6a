package com.dortano.comm;

/** Where ProtobufCommand's parser stands in a 0xFE 0x01 frame. */
public enum ProtobufState
{
    SYN_FE, SYN_VR, LEN, CMDID, NSEQ, PBODY
}
