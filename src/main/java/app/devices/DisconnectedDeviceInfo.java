/*
 * Carries one row of the disconnected-device query: a descid, its IP and name, the time of its
 * latest disconnect event as text, and the whole days since that event. DisconnectedReport fills
 * descId with the parent descid. The fields are public and are also exposed through plain getters
 * and setters.
 */
package app.devices;

public class DisconnectedDeviceInfo
{
    public int descId;
    public String ip;
    public String name;
    public String time;
    public int gap;

    public DisconnectedDeviceInfo(int descid, String ip, String name, String time, int gap)
    { this.descId = descid; this.ip = ip; this.name = name; this.time = time; this.gap = gap; }

    public int getDescId() { return descId; }         // descid of device.  integer
    public void setDescId(int dev) { descId = dev; }  // descid of device.  integer

    public String getIp() { return ip; }            // ip address
     public void setIp(String n) { ip = n; }        // ip address

    public String getName() { return name; }        // name
    public void setName(String n) { name = n; }     // name

    public String getTime() { return time; }        // disconnected time
    public void setTime(String t) { time = t; }

    public int getGap() { return gap; }             // last disconnected days integer
    public void setGap(int days) { gap = days; }    // last disconnected days

    @Override
    public String toString() {
        // Wraps ip, name and time in single quotes but not the two ints, e.g.
        // DisconnectedDeviceInfo{descid=5, ip='x', name='sw', time='t', gap=3}.
        return "DisconnectedDeviceInfo{" + "descid=" + descId + ", ip='" + ip + '\'' + ", name='" + name + '\''
                + ", time='" + time + '\'' + ", gap=" + gap + '}'; }
}
