package com.dortano.protocols;

/**
 * The meter protocols: WL_1 speaks 0x53 0x4E frames over BLE; WL_WEIXIN (classic) and
 * WL_WEIXIN_BLE wrap them in the 0xFE 0x01 framing; TRIVIDIA_BLE speaks the Bluetooth Glucose
 * Profile. Each maker's meters carry its address prefix, which picks the protocol.
 */
public enum ProtocolVersion {
    WL_1(true),
    WL_WEIXIN(false, "00:15:83", "20:13:"),
    WL_WEIXIN_BLE(true, "88:1B:99", "C4:BE:84"),
    TRIVIDIA_BLE(true, "C8:FD:19", "E0:7D:EA");

    private final boolean ble;
    private final String[] prefixes;

    ProtocolVersion(boolean ble, String... prefixes) {
        this.ble = ble;
        this.prefixes = prefixes;
    }

    /** The protocol of the meter at this address; a prefix no maker owns is taken as WL_WEIXIN. */
    public static ProtocolVersion parseMacAddress(String address) {
        String upper = address == null ? "" : address.toUpperCase();
        for (ProtocolVersion v : values()) {
            for (String prefix : v.prefixes) {
                if (upper.startsWith(prefix)) {
                    return v;
                }
            }
        }
        return WL_WEIXIN;
    }

    /** Whether the meter at this address is reached over BLE: WL_WEIXIN meters are classic. */
    public static boolean paserDeviceType(ProtocolVersion version, String address) {
        return version.ble;
    }
}
