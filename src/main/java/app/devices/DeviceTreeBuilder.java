package app.devices;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class creates an XML document representing the Intravue device/Port/Interface hierarchy.
 * It operates on an already constructed Topology instance.   
 * 
 * This class manages to:
 * <ul><li>Create one full hierarchy below a top level device, the top element carrying the network name</li>
 * <li>Add an indicator on devices that have an uplink port (type "Switch")</li>
 * <li>Record the parent port through which a device is reached</li>
 * </ul>
 * 
 */
public class DeviceTreeBuilder {
  
  Topology     topology;
  
  boolean      debug = false;
  
  public DeviceTreeBuilder(Topology topology) {
    this.topology = topology;
  }
  
  public DeviceTreeBuilder(Document networkDoc) {
    
  }
  
  /**
   * parent_port 0 means no port has been passed yet, so no parent_port attribute is written.
   * Everything below startDescid is added inside the top element.
   */
  public void build(Document networkDoc, int startDescid, String networkName)  {
    
    Element topLevelElement = addTopElement(networkDoc, networkName, startDescid);
    int parent_port = 0;
    
    addDownlinks(networkDoc, topLevelElement, startDescid, parent_port);
  }
  
  
  /**
   * The top device in a network will be treated in a special way.  A 'top' node is
   * added with attributes top-name,ip,ifdescid,name,type and, for switches, uplink.
   * 
   * @param networkDoc Network tree doc with one root node
   * @param networkName Name of the network that has this top device
   * @param startDescid Descriptor that is the top level device
   * @return Element that was created, thereby accessible for children elements
   */
  private Element addTopElement(Document networkDoc, String networkName, int startDescid) {
    
    Element top = networkDoc.createElement("top");
    networkDoc.getDocumentElement().appendChild(top);
    top.setAttribute("top-name", networkName);
    // startDescid must be present in both childInfoTable and childrenTable. findUplink and
    // getIpAndIfDescid dereference both without checks.
    NetworkNode parent = topology.childInfoTable.get(startDescid);
    NetworkNode uplink = findUplink(parent);
    String ipIf = getIpAndIfDescid(parent);
    String[] iid = ipIf.split(",");
    top.setAttribute("ip", iid[0]);
    top.setAttribute("ifdescid", iid[1]);
    top.setAttribute("name", parent.name);
    if ( uplink != null )  {
      top.setAttribute("type", "Switch");
      top.setAttribute("uplink", ""+uplink.port);
    }
    else
      top.setAttribute("type", "Device");
    return top;
  }
  
  
  private void addEntry(Element parent, int port) {
    
  }
  
  
  /**
   * Find the port child of the given descriptor that is marked as uplink.
   * Children that are not ports are ignored.   When none is found, result is null.
   */
  private NetworkNode findUplink(NetworkNode parent) {
    
    NetworkNode uplinkNode = null;
    Integer p = new Integer(parent.childId);
    // The parent must have a children list, because a null list is not checked.
    List<?> list = (List<?>) topology.childrenTable.get(p);
    // uplinkNode is reset for each non-matching child, so the result is null unless the loop
    // breaks on an uplink port. With several uplink ports, the first in list order wins.
    for( int i = 0 ; i < list.size() ; i++) {
      Integer kid = (Integer)list.get(i);
      uplinkNode = topology.childInfoTable.get(kid);
      // Ignore entries that are not directed down a port
      if ( uplinkNode.typeCode == NetworkNode.TYPE_PORT) {
        if ( uplinkNode.uplink == true)
          break;
        uplinkNode = null;
      } else {
        uplinkNode = null;
      }
      
    }
    
    return uplinkNode;
  }
  
  
  // Returns "ip,ifdescid" of the first interface child with an IP, or "NO IP,0"
  private String getIpAndIfDescid(NetworkNode parent) {
    
    String result = "NO IP,0";
    // The parent must have a children list here as well.
    List<?> list = (List<?>) topology.childrenTable.get(parent.childId);
    for( int i = 0 ; i < list.size() ; i++) {
      Integer kid = (Integer)list.get(i);
      NetworkNode kidInfo = topology.childInfoTable.get(kid);
      if ( kidInfo.typeCode == NetworkNode.TYPE_INTERFACE ) {
        if ( kidInfo.ip != null && !kidInfo.ip.isEmpty()) {
          result = kidInfo.ip + "," + kidInfo.childId;
          break;
        }
      }
    }
    
    return result;
  }
  
  
  
  /**
   * Adds a 'device' element for each device descriptor below the given parent,
   * recursing through devices, ports and other descriptors.
   * 
   * @param doc
   * @param parent
   * @param parentId
   * @param parent_port
   */
  private void addDownlinks(Document doc, Element parent, int parentId, int parent_port) {
    
    Integer p = new Integer(parentId);
    
    if ( debug )
      System.out.println("addDownlinkDevices: Handling parent "+p+", portFromParent "+parent_port );
    
    /*
     * Descriptor 1 gets no element of its own; just descend into its children.
     */
    if ( p.intValue() == 1 ) {
      
      List<?> list = (List<?>) topology.childrenTable.get(p);
      for( int i = 0 ; i < list.size() ; i++) {
        Integer kid = (Integer)list.get(i);
        addDownlinks(doc, parent, kid.intValue(), parent_port);
      }  
    }
    
    
    else {
      
      NetworkNode parentInfo = topology.childInfoTable.get(p);

      // The device element becomes the parent for everything below, so devices reached through it
      // nest inside it. parent_port is the number of the nearest port above in the descriptor
      // chain.
      if ( parentInfo.typeCode == NetworkNode.TYPE_DEVICE ) {
        
        Element device = doc.createElement("device");
        NetworkNode uplink = findUplink(parentInfo);
        String ipStr = getIpAndIfDescid(parentInfo);
        String[] iid = ipStr.split(",");
        device.setAttribute("ip", iid[0]);
        device.setAttribute("ifdescid", iid[1]);
        device.setAttribute("name", parentInfo.name);
        device.setAttribute("descid", ""+parentInfo.childId);
        if ( uplink != null )  {
          device.setAttribute("type", "Switch");
          device.setAttribute("uplink", ""+uplink.port);
        }
        else
          device.setAttribute("type", "Device");
        if ( parent_port != 0 )
          device.setAttribute("parent_port",""+parent_port);
        parent.appendChild(device);
               
        // Unlike ports and other descriptors, a device must have a children list.
        List<?> list = (List<?>) topology.childrenTable.get(p);
        for( int i = 0 ; i < list.size() ; i++) {
          Integer kid = (Integer)list.get(i);
          addDownlinks(doc, device, kid.intValue(), parent_port);
        }
        
      } 
      else {
        
        if ( parentInfo.typeCode == NetworkNode.TYPE_PORT) {
          // The int is passed by value, so this port number reaches only this descriptor's
          // descendants, not its siblings.
          parent_port = parentInfo.port;
        }
        
        List<?> list = (List<?>) topology.childrenTable.get(p);
        if ( list != null) {
          for( int i = 0 ; i < list.size() ; i++ ) {
            Integer kid = (Integer)list.get(i);
            addDownlinks(doc, parent, kid.intValue(), parent_port);
          }
        }
        
      }
    }   
  }
}
