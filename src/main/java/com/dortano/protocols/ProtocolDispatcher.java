package com.dortano.protocols;

import com.dortano.comm.ProtobufCommand;
import com.dortano.comm.ReceiveCommand;
import com.dortano.config.DeviceConfig;

/** Picks the byte parser of a protocol: 0x53 0x4E frames for WL_1, the 0xFE 0x01 framing otherwise. */
public class ProtocolDispatcher {
    public interface ByteParser {
        void feedByte(byte b);
    }

    /** Makes this the protocol that incoming bytes are parsed with. */
    public static void setProtocol(ProtocolVersion version) {
        DeviceConfig.protocolVersion = version;
    }

    public static ByteParser forVersion(ProtocolVersion version) {
        if (version == ProtocolVersion.WL_1) {
            return new ByteParser() {
                @Override
                public void feedByte(byte b) {
                    ReceiveCommand.feedByte(b);
                }
            };
        }
        return new ByteParser() {
            @Override
            public void feedByte(byte b) {
                ProtobufCommand.feedByte(b);
            }
        };
    }
}
