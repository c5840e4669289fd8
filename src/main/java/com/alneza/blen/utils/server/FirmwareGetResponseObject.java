/*
 * Holds one device's firmware reply: the device ID, the owner flag, and version and time strings
 * for the bridge and for one module, with toString output for logging.
 */
package com.alneza.blen.utils.server;

public class FirmwareGetResponseObject {

    public String deviceID;
    public boolean isOwner;
    public BridgeFirmware bridgeFirmware;
    public ModuleFirmware moduleFirmware;

    /**
     * These nested classes are inner, not static, so each needs an enclosing instance; the
     * constructor below creates one of each.
     */
    public class BridgeFirmware {

        public String version;
        public String time;

        @Override
        public String toString() {
            return "BridgeFirmware{" +
                    "version='" + version + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }

    public class ModuleFirmware {
        public String moduleID;
        public String name;
        public String version;
        public String time;

        @Override
        public String toString() {
            return "ModuleFirmware{" +
                    "moduleID='" + moduleID + '\'' +
                    ", name='" + name + '\'' +
                    ", version='" + version + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }

    /**
     * Both nested objects are created here, so a caller can fill their fields directly and
     * toString prints their contents.
     */
    public FirmwareGetResponseObject() {
        this.bridgeFirmware = new BridgeFirmware();
        this.moduleFirmware = new ModuleFirmware();
    }

    @Override
    public String toString() {
        return "FirmwareGetResponseObject{" +
                "deviceID='" + deviceID + '\'' +
                ", isOwner=" + isOwner +
                ", bridgeFirmware=" + bridgeFirmware +
                ", moduleFirmware=" + moduleFirmware +
                '}';
    }
}
