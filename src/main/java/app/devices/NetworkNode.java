/*
 * Represents one descriptor and its parent link. It is built either from a database row, whose
 * desctype text is mapped to an int type code, or directly from a code. Setters fill in the
 * type-specific details afterwards. writeXml emits only the attributes that belong to the node's
 * type, so a device never gets port or ip attributes and a port never gets a name.
 */
package app.devices;

import org.w3c.dom.Element;

/**
 * One descriptor of the topology: a device, a port, an interface or any other descriptor, with the
 * parent it hangs under in desclink.
 */
public class NetworkNode
{
    public static final int TYPE_OTHER     = 0;
    public static final int TYPE_DEVICE    = 1;
    public static final int TYPE_PORT      = 2;
    public static final int TYPE_INTERFACE = 3;

    public int childId;      // descid
    public int parentId;
    public int typeCode;
    public int networkId;
    public String name;
    public String ip;
    public int port;
    public boolean uplink;

    /**
     * From a database row: desctype "D" is a device, "Port" a port and "I" an interface.
     */
    public NetworkNode(int descid, int parent, String desctype, int networkid) {
        this(descid, parent, typeCodeOf(desctype), networkid);
    }

    public NetworkNode(int descid, int parent, int typeCode, int networkid) {
        this.childId = descid;
        this.parentId = parent;
        this.typeCode = typeCode;
        this.networkId = networkid;
    }

    /**
     * Matching is exact and case-sensitive, so null or unknown text, for example "port" in lower
     * case, becomes TYPE_OTHER.
     */
    private static int typeCodeOf(String desctype) {
        if ("D".equals(desctype)) return TYPE_DEVICE;
        if ("Port".equals(desctype)) return TYPE_PORT;
        if ("I".equals(desctype)) return TYPE_INTERFACE;
        return TYPE_OTHER;
    }

    public void setName(String name) { this.name = name; }

    public void setIp(String ip) { this.ip = ip; }

    public void setPortInfo(boolean uplink, int port) {
        this.uplink = uplink;
        this.port = port;
    }

    /**
     * Writes the attributes that Topology.loadTablesFromXml reads back.
     */
    public void writeXml(Element e) {
        e.setAttribute("descid", "" + childId);
        e.setAttribute("parent", "" + parentId);
        e.setAttribute("type", "" + typeCode);
        e.setAttribute("nw", "" + networkId);
        // Every node gets the four common attributes. A device name and an interface IP are added
        // only when set. A port always gets isUplink as 1 or 0 and port, which stays 0 until
        // setPortInfo runs. TYPE_OTHER nodes get nothing more.
        if (typeCode == TYPE_DEVICE && name != null) {
            e.setAttribute("name", name);
        } else if (typeCode == TYPE_PORT) {
            e.setAttribute("isUplink", uplink ? "1" : "0");
            e.setAttribute("port", "" + port);
        } else if (typeCode == TYPE_INTERFACE && ip != null) {
            e.setAttribute("ip", ip);
        }
    }

    @Override
    public String toString() {
        return "descid " + childId + ", parent " + parentId + ", type " + typeCode + ", nw " + networkId
                + ", name " + name + ", ip " + ip + ", port " + port + ", uplink " + uplink;
    }
}
