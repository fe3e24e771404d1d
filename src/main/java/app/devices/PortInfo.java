/*
 * Holds one port's ids and state. The up flag maps zero to down and any other value to up, and
 * selected starts false.
 */
package app.devices;

public class PortInfo
{
    public int cid;
    public int portNo;
    public int tid;
    public int ifIndex;
    public boolean isUp;
    public boolean selected = false;

    public PortInfo(int cid, int portno, int tid, int ifindex, int up) {
        this.cid = cid; this.portNo = portno; this.tid = tid; this.ifIndex = ifindex;
        if (up == 0) this.isUp = false; else this.isUp = true;
    }

    @Override
    public String toString() { return "portno " + this.portNo + ", cid " + this.cid + ", tid " + this.tid + ", isUp " + this.isUp; }
}
