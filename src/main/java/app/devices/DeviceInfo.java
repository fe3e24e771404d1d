/*
 * Holds the facts gathered about one device as public mutable fields that loaders fill in step by
 * step; the constructors set only the identifiers, address and network. The six view values sit in
 * a zero-based array addressed by one-based view numbers, and describe builds a one-line summary
 * for log output.
 */
package app.devices;

import java.util.ArrayList;

/**
 * Everything known about one device: its pinged interface, names, views, thresholds and ports.
 */
public class DeviceInfo
{
    // view ids 3 to 8 of the deviceview table
    public static final int VIEW_1 = 3;
    public static final int VIEW_2 = 4;
    public static final int VIEW_3 = 5;
    public static final int VIEW_4 = 6;
    public static final int VIEW_5 = 7;
    public static final int VIEW_6 = 8;

    /**
     * Equals the int default of criticalThreshold, so a device that never gets
     * setCriticalThreshold already reads as this value.
     */
    public static final int DEFAULT_CRITICAL = 0;

    public int descid;
    public int interfaceDescid;
    public String name;
    public String ipAddress;
    public String macAddress;
    public String netmask;
    public int networkId;
    public boolean unreachable;
    public boolean verified;
    public boolean autoConnect;
    public boolean wireless;
    public String location;
    public String thumbnailName;
    public int threshIdTpl5;
    public int threshIdTpl7;
    /**
     * Created empty for every device, so loaders can add ports without a null check.
     */
    public ArrayList<PortInfo> ports = new ArrayList<PortInfo>();
    public boolean hasUplinkPort;
    public int parentPortDescid;
    public int parentPortThreshId;
    public int uplinkPortThreshId;
    public boolean behindWireless;
    public boolean redboxVerified;
    public String[] views = new String[6];   // view values 1 to 6
    public String vendor;
    public int criticalThreshold;

    public DeviceInfo(int descid, int interfaceDescid, String name, String ipAddress, int networkId) {
        this.descid = descid;
        this.interfaceDescid = interfaceDescid;
        this.name = name;
        this.ipAddress = ipAddress;
        this.networkId = networkId;
    }

    /**
     * Overload for interface rows: it passes no name to the main constructor, then adds MAC and
     * netmask; the ids come last here, unlike the first constructor.
     */
    public DeviceInfo(String ipAddress, String macAddress, String netmask, int networkId, int interfaceDescid, int descid) {
        this(descid, interfaceDescid, null, ipAddress, networkId);
        this.macAddress = macAddress;
        this.netmask = netmask;
    }

    public void setName(String name) { this.name = name; }

    /**
     * view runs 1 to 6 and is shifted to the zero-based array, so setViewValue(5, v) writes
     * views[4]; 0 or 7 throws ArrayIndexOutOfBoundsException.
     */
    public void setViewValue(int view, String value) { views[view - 1] = value; }

    public void setVendor(String vendor) { this.vendor = vendor; }

    public void setCriticalThreshold(int value) { this.criticalThreshold = value; }

    /**
     * Leaves out address, location, views and thumbnail; a null name or vendor prints as the text
     * null.
     */
    public String describe() {
        return "descid " + descid + ", if " + interfaceDescid + ", name " + name + ", mac " + macAddress
                + ", vendor " + vendor + ", nw " + networkId + ", tpl5 " + threshIdTpl5 + ", tpl7 " + threshIdTpl7
                + ", ports " + ports.size() + ", uplink " + hasUplinkPort + ", parent port " + parentPortDescid
                + ", unreachable " + unreachable;
    }
}
