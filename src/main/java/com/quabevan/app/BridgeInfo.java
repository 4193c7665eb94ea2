package com.quabevan.app;

/**
 * A host found by the UDP discovery (NetworkScanner): its address and the ModelType it replied
 * with (1 is another phone acting as extender). The bridge mode (2 Wi-Fi, 3 with Xtender) comes
 * from the bridge's StationInfo.json and stays 0 while the bridge does not answer over HTTP.
 */
public class BridgeInfo {

    private String ip;
    private int modelType;
    private int systemRole;
    /**
     * 0 until a poll reaches the bridge over HTTP.
     */
    private int bridgeMode;

    /**
     * The service passes 0 for systemRole.
     */
    public BridgeInfo(String ip, int modelType, int systemRole) {
        this.ip = ip;
        this.modelType = modelType;
        this.systemRole = systemRole;
    }

    public String getIp() {
        return ip;
    }

    public int getModelType() {
        return modelType;
    }

    public int getSystemRole() {
        return systemRole;
    }

    public int getBridgeMode() {
        return bridgeMode;
    }

    /**
     * getMode and getStatus return the same bridgeMode as getBridgeMode.
     */
    public int getMode() {
        return bridgeMode;
    }

    /** 2 or 3 once the bridge answers on the home network (its bridge mode), else 0. */
    public int getStatus() {
        return bridgeMode;
    }

    /**
     * Set by the service's poll: the station's BridgeMode (2 if absent), or 0 when the bridge does
     * not answer.
     */
    void setBridgeMode(int bridgeMode) {
        this.bridgeMode = bridgeMode;
    }
}
