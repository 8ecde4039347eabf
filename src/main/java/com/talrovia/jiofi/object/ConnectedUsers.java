/*
 * Carries one connected device's name, IP address, MAC, connection time and status as strings,
 * plus the MAC of the phone running the app, so a row can tell whether it shows the phone itself.
 * Each field is null until it is set, and the adapter calls equals on getMACAddress, so the MAC
 * must be set before binding.
 */
package com.talrovia.jiofi.object;

public class ConnectedUsers {
    private String myPhoneMacAddress;
    private String name;

    public String getConnectedTime() {
        return ConnectedTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMACAddress() {
        return MACAddress;
    }

    public String getMyPhoneMacAddress() {
        return myPhoneMacAddress;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setConnectedTime(String connectedTime) {
        this.ConnectedTime = connectedTime;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMACAddress(String MACAddress) {
        this.MACAddress = MACAddress;
    }

    public void setMyPhoneMacAddress(String myPhoneMacAddress) {
        this.myPhoneMacAddress = myPhoneMacAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String ConnectedTime, status, ipAddress, MACAddress;

}
