package app.devices;

import org.w3c.dom.Element;

/**
 * Each intravue top level foldder identifies a ‘network’ .  Each network includes one or
    more scan range.  
 */
public class NetworkInfo {
 
  public String name;      // A derived name
  public int    networkId; // Networkd Id (fom Intravue Table 'Network')
  public int    descId;    // Foreign key to Intravue Descriptor table
  public String topParent; // One possible address in the network (e.g. for scanning etc.)
  public int    showNumber; // A number to order when we present this info to the UI
  
  /**
   * Argument order is descId before networkId, the reverse of the field order. Both are ints, so
   * swapped arguments still compile.
   */
  public NetworkInfo(String name,  
                     int descId,
                     int networkId, 
                     String topParent, 
                     int showNumber) {
    this.name = name;
    this.networkId = networkId;
    this.descId = descId;
    this.topParent = topParent;
    this.showNumber = showNumber;
  }
  
  /**
   * The attribute names, including the lowercase "descid", are the ones NetworkTable(Document)
   * parses back. Ints are written as decimal text.
   */
  public void writeAttributes(Element ele) {
    ele.setAttribute("name", name);
    ele.setAttribute("descid", ""+descId);
    ele.setAttribute("topParent", topParent);
    ele.setAttribute("networkId", ""+networkId);
    ele.setAttribute("showNumber", ""+showNumber);
  };
  
}
