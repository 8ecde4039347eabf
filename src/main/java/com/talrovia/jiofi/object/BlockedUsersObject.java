/*
 * Holds a blocked device's name and MAC address as plain strings through getters and setters.
 */
package com.talrovia.jiofi.object;

public class BlockedUsersObject {
    private String name,MACAddress;

    public String getMACAddress() {
        return MACAddress;
    }

    public String getName() {
        return name;
    }

    public void setMACAddress(String MACAddress) {
        this.MACAddress = MACAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

}
