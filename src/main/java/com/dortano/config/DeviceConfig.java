package com.dortano.config;

import com.dortano.protocols.ProtocolVersion;

/**
 * The SDK's settings: the meter protocol, the connect mode (0 by protocol, 1 and 2 BLE and
 * classic both), the cloud key pair read from the manifest, and the upload mode (0 and 3 upload
 * each reading as it arrives; the others leave readings to the upload timer).
 */
public class DeviceConfig {
    public static ProtocolVersion protocolVersion = ProtocolVersion.WL_WEIXIN;
    public static int connectMode = 0;
    public static String accessKey;
    public static String secretKey;
    public static int uploadMode = 0;
}
