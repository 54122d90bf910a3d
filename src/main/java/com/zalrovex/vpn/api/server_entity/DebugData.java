/*
 * Holds the state of one connection for debugging: which modes were on (antiprism, smart), whether
 * the ping and request checks were done, the location and IP, a type string, and two send flags,
 * in process and sent. Every field but the start time has a plain getter and setter; the start
 * time is taken once when the object is built and cannot be changed afterwards.
 */
package com.zalrovex.vpn.api.server_entity;

public class DebugData {
    /**
     * Values meant for type; setType accepts any string, so nothing limits type to these three.
     */
    public static final String DISCONNECTED_TYPE = "DISCONNECTED";
    public static final String LOCATION_NOT_DEFINED = "not_defined";
    public static final String LONG_CONNECTION_TYPE = "LONG_CONNECTION";

    /**
     * LOCATION_NOT_DEFINED until setLocation is called.
     */
    private String location = LOCATION_NOT_DEFINED;
    private boolean antiprism;
    private boolean smart;
    private boolean get_ping;
    private boolean get_request;
    private boolean sent;
    private boolean sendInProcess;
    private String type;
    private String ip;

    /**
     * Wall-clock milliseconds at construction; elapsed time is System.currentTimeMillis() minus
     * this, e.g. a read 90000 ms later gives 90 s.
     */
    private final long startConnectionTime = System.currentTimeMillis();

    public boolean isGet_request() {
        return get_request;
    }

    public void setGet_request(boolean is_get_request) {
        this.get_request = is_get_request;
    }

    public boolean isGet_ping() {
        return get_ping;
    }

    public void setGet_ping(boolean is_get_ping) {
        this.get_ping = is_get_ping;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public boolean isAntiprism() {
        return antiprism;
    }

    public void setAntiprism(boolean antiprism) {
        this.antiprism = antiprism;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getStartConnectionTime() {
        return startConnectionTime;
    }

    public boolean isSendInProcess() {
        return sendInProcess;
    }

    public void setSendInProcess(boolean sendInProcess) {
        this.sendInProcess = sendInProcess;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isSent() {
        return sent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
