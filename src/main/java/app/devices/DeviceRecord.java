/*
 * Converts five database strings into a typed device record. The numeric fields are parsed with
 * Integer and throw NumberFormatException on non-numeric text. isPinged is false only for "0".
 */
package app.devices;

public class DeviceRecord
{
    int descId;
    String ipAddress;
    int  parentId;
    boolean isPinged;
    int pingTime;

    public DeviceRecord(String descid, String ip, String parentid, String isPinged, String pingtime) {
        super();
        this.descId = new Integer(descid);
        this.ipAddress = ip;
        this.parentId = new Integer(parentid);
        if (isPinged.equals("0")) this.isPinged = false; else this.isPinged = true;
        this.pingTime = new Integer(pingtime);
    }
}
