/*
 * Plain holder for one interface row: descriptor id, IP and MAC text, and the ifWasPinged flag
 * kept as an int.
 */
package app.devices;

/**
 * One row of the ifdesc table.
 */
public class IfDescRecord
{
    public int descId;
    public String ipAddress;
    public String macAddress;
    public int ifWasPinged;

    public IfDescRecord(int descId, String ipAddress, String macAddress, int ifWasPinged) {
        this.descId = descId;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.ifWasPinged = ifWasPinged;
    }
}
