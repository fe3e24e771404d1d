package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Topology class represents Intravue's tree and descriptor tables.
 * It can be loaded from the Intravue database or from an XML document,
 * and written back out as an XML document.
 * 
 * The primary collecting data structure is a hash table of NetworkNode instances.  
 * The NetworkNode class is filled out from the Intravue descriptor and desclink 
 * tables.
 * 
 * As we ingest the desclink table, we keep a hash table of children ids for 
 * each parent id.   The hash key is the parent's descriptor id.
 * 
 */
public class Topology {
  
  /**
   * One node per descriptor id. When a child appears in several desclink rows, the last row read
   * decides the node's parent.
   */
  protected Hashtable<Integer, NetworkNode> childInfoTable;
  
  /**
   * Filled only by the database load, so after loadFromDocument it stays empty.
   */
  protected Hashtable<Integer, DeviceInfo> hostTable;
  
  /**
   * Child ids are listed in the order rows arrived: descending descid from the database, document
   * order from XML. A database-loaded descriptor without children has no key here, so get returns
   * null for it.
   */
  protected Hashtable<Integer, ArrayList> childrenTable;
  
  /**
   * For each network id, holds the id of every node whose networkId matches, not only top-level
   * devices.
   */
  protected Hashtable<Integer, ArrayList> networkTops;
  
  /**
   * Descriptor id to network id, the reverse of networkTops, filled in the same pass.
   */
  protected Hashtable<Integer, Integer> deviceNetwork;
  
  protected NetworkTable  networkTable;
  
  /**
   * Only loadFromDatabase sets this, so it is null before a database load and keeps its old value
   * across a document load.
   */
  protected ThresholdLookup tree;
  
  /**
   * Milliseconds at the end of the last load; 0 before any load.
   */
  long  loadTime = 0L;
  
  /**
   * Cache of built network documents, keyed by networkId. Each loadFromDatabase and
   * loadFromDocument replaces it with an empty map.
   */
  protected HashMap<Integer, Document> documents;
  
  boolean         debug     = false;
  
  /**
   * networkTable, documents and tree stay null until a load, so getNetworks, getNetworkCount and
   * getNetworkDocument throw NullPointerException before one.
   */
  public Topology() {
    
    childInfoTable = new Hashtable<Integer, NetworkNode>();
    hostTable = new Hashtable<Integer, DeviceInfo>();
    childrenTable = new Hashtable<Integer, ArrayList>();
    networkTops = new Hashtable<Integer, ArrayList>();
    deviceNetwork = new Hashtable<Integer, Integer>();
    
  }
  
  /**
   * Empties the five tables but not networkTable, documents or tree, which the loaders replace.
   * The child and network lists are cleared in place, so lists taken earlier from getChildrenTable
   * or getNetworkTopDevices become empty too.
   */
  public void clearAll() {
    Enumeration<Integer> e;
    e = childInfoTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      childInfoTable.remove(i);
    }
    childInfoTable.clear();
    e = hostTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      hostTable.remove(i);
    }
    hostTable.clear();
    
    e = childrenTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      childrenTable.get(i).clear();
      childrenTable.remove(i);
    }
    childrenTable.clear();

    e = networkTops.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      networkTops.get(i).clear();
      networkTops.remove(i);
    }
    networkTops.clear();
    
    e = deviceNetwork.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      deviceNetwork.remove(i);
    }
    deviceNetwork.clear();
    
    
  }

  
  public void loadFromDocument(Document doc) {
    
    clearAll();
    // The network table must exist before buildNetworkIndex reads it, and the node tables must be
    // loaded before the index groups nodes by network. Nothing here sets hostTable or tree.
    networkTable = new NetworkTable(doc);
    loadTablesFromXml(doc);
    this.documents = new HashMap<>();
    buildNetworkIndex();
    loadTime = System.currentTimeMillis();
    
    if (debug)
      System.out.println(TimeUtil.timestamp()+"  IntravueTopology Doc ctor:  \r\n" + dump());
  }
  
  
  /**
   * The primary loader using lots of JDBC calls. A database error while reading the
   * descriptors or their details is thrown as an IllegalStateException.
   * 
   * @param dbSession
   */
  public void loadFromDatabase(DbSession dbSession) {

    clearAll();

    long create_time = System.currentTimeMillis();

    // Descriptors must load first, because loadDeviceDetails only fills nodes already in
    // childInfoTable.
    loadDescriptors(dbSession);
    loadDeviceDetails(dbSession);

    networkTable = null;
    // NetworkTable prints its own SQL errors rather than throwing, so a failure there leaves a
    // short or empty network list and the load still completes.
    networkTable = new NetworkTable(dbSession);
    this.documents = new HashMap<>();
    
    buildNetworkIndex();
    // ThresholdLookup receives this instance only after the tables and index are complete.
    tree = new ThresholdLookup(this, dbSession);

    loadTime = System.currentTimeMillis();

    if (debug)
      System.out.println(TimeUtil.timestamp()+ "  DEBUG IntravueTopology ctor at " + getTimeString());
    if (debug)
      System.out.println("IntravueTopology: time to create: " + (loadTime-create_time));

  }
  
  public ThresholdLookup getTree() { return tree; }
  
  public int  getNetworkCount() { return networkTable.size(); }
  
  public String getTimeString() {
    return TimeUtil.format( loadTime );
  }
  
  public int getChildInfoCount() {
    return childInfoTable.size();
  }
  
  public int getChildrenCount() {
    return childrenTable.size();
  }
  
  public String describe() {
    return "ivTopology at "+this.getTimeString() +
        " descSize "+getChildInfoCount()+" , childsize "+getChildrenCount();
  }
  
  
  /**
   * Load the Intravue Descriptor and deskLink tables, and the pinged interface of each device
   * 
   * @param dbSession
   */
  private void loadDescriptors(DbSession dbSession) {
    
  
    try {

      // Descending child order means each parent's list in childrenTable ends in descending descid
      // order.
      String sql = "select parent, child, desctype, networkid from desclink as dl, descriptor as tor where child=tor.descid order by child DESC";
      Statement statement = dbSession.createStatement();
      ResultSet rs1 = statement.executeQuery(sql);
      while (rs1.next()) {
        Integer child = new Integer(rs1.getInt(2));
        Integer parent = new Integer(rs1.getInt(1));
        
        // Make a mapping for each unique descriptor (child), query is in "order by" descending
        NetworkNode ddi = new NetworkNode( rs1.getInt(2),  // descid
                                           rs1.getInt(1),  // parent
                                           rs1.getString(3), //type
                                           rs1.getInt(4) ); // nw
        // A child linked from several parents keeps only the node from the last row, but appears
        // in each parent's list.
        childInfoTable.put(child, ddi);
        
        // Keep lists of children-per-descriptor (parent) in order to speed later processing
        if (!childrenTable.containsKey(parent)) {
          ArrayList<Integer> children = new ArrayList<Integer>();
          children.add( child );
          childrenTable.put(parent,children);
        } else {
          ArrayList<Integer> children = childrenTable.get(parent);
          children.add(child);
        } 
        
      }
      
      rs1.close();
      
      // Only interfaces that answered a ping are taken, and only under descriptors of type 'D'.
      // When a device has several, the last row read wins in hostTable.
      ResultSet rs =
        statement.executeQuery(
            "select i.descid, d.Parent, i.ipaddress, dd.name, des.networkid from ifdesc as i, desclink as d, devicedesc as dd, descriptor as des " +
            "where des.desctype='D' and des.descid=d.parent and i.ifwaspinged=1 and i.descid=d.child and d.parent=dd.descid ");
      
      while (rs.next()) {
        Integer ifId = new Integer(rs.getInt(1));
        Integer parentId = new Integer(rs.getInt(2));
        DeviceInfo hi = new DeviceInfo( parentId.intValue(), 
                                        ifId.intValue(), 
                                        rs.getString(4), 
                                        rs.getString(3), 
                                        rs.getInt(5));
        hostTable.put(parentId, hi);
      }

      rs.close();
      statement.close();

    } catch (SQLException e) {
      System.out.println(TimeUtil.timestamp()+"  getDataFromHost:  SQLException: "+e.getMessage());
      // Wrapped so the caller of loadFromDatabase sees the failure; the tables may already be
      // partly filled.
      throw new IllegalStateException("loading the descriptors failed: " + e.getMessage(), e);
    }
  
    
  }
  
  
  /**
   * Add details about each of our descriptor records.
   * We use a lot of extra SQL queries to add fields.   Is this a bit inefficient?
   * 
   * @param dbSession
   */
  private void loadDeviceDetails(DbSession dbSession) {
    
    try {

      String sql = "select descid, name from devicedesc";
      Statement statement = dbSession.createStatement();
      ResultSet rs1 = statement.executeQuery(sql);
      while (rs1.next()) {
        Integer child = new Integer(rs1.getInt(1));
        // Names go only to descriptors already loaded; ids of 2 or less with no node are skipped
        // without a message.
        if ( childInfoTable.containsKey(child)) {
          NetworkNode ddi = childInfoTable.get(child);
          ddi.setName(rs1.getString(2));
        }
        else {
          if ( child.intValue() > 2 )
            System.out.println(TimeUtil.timestamp()+"  ERROR !! No childInfo for descid "+child);
        }
      }
      
      rs1.close();
      

      ResultSet rs2 = statement.executeQuery("select descid, ipaddress, ifwaspinged from ifdesc");
      while (rs2.next()) {
        Integer child = new Integer(rs2.getInt(1));
        
        // Only pinged interfaces get an IP here, so unpinged ones are passed over by getDeviceIp
        // and by DeviceTreeBuilder's address lookup.
        if ( rs2.getInt(3) != 1)
          continue;
        
        if ( childInfoTable.containsKey(child)) {
          NetworkNode ddi = childInfoTable.get(child);
          ddi.setIp(rs2.getString(2));
        }
        else {
          System.out.println(TimeUtil.timestamp()+"  ERROR !! No childInfo for descid "+child);
        }
      }
      
      rs2.close();


      ResultSet rs3 = statement.executeQuery("select descid, portNo, isUplinkPort from portdesc");
      while (rs3.next()) {
        Integer child = new Integer(rs3.getInt(1));

        boolean uplink = false;
        // Any nonzero isUplinkPort counts as an uplink; DeviceTreeBuilder marks a device as
        // "Switch" from this flag.
        if ( rs3.getInt(3) != 0)
          uplink = true;
        
        if ( childInfoTable.containsKey(child) ) {
          NetworkNode ddi = childInfoTable.get(child);
          ddi.setPortInfo(uplink, rs3.getInt(2));
        }
        else {
          System.out.println(TimeUtil.timestamp()+"  ERROR !! No childInfo for descid "+child);
        }
      }
      
      rs3.close();
  

      statement.close();
      
    } catch (SQLException e) {
      System.out.println(TimeUtil.timestamp()+"  getDeviceOtherInfo:  SQLException: "+e.getMessage());
      throw new IllegalStateException("loading the device details failed: " + e.getMessage(), e);
    }
    
  }
  
  /**
   * Returns the live table, not a copy, so caller changes affect this topology, and a later
   * clearAll empties what the caller holds.
   */
  public Hashtable<Integer, DeviceInfo> getHostTable() {
    return hostTable;
  }
  
  public Hashtable<Integer, NetworkNode> getChildInfoTable() {
    return childInfoTable;
  }
  
  
  public Hashtable<Integer, ArrayList> getChildrenTable() {
    return childrenTable;
  }
  
  
  /**
   * Each child id is looked up in childInfoTable, and an id with no node adds null. A parent with
   * no children gives an empty list.
   */
  public ArrayList<NetworkNode> getChildren(int parentId) {
    ArrayList<NetworkNode> kidList = new ArrayList<NetworkNode>();
    ArrayList<Integer> list = childrenTable.get(parentId);
    if ( list != null) {
      for ( int l = 0 ; l < list.size() ; l++ ) {
        Integer id = list.get(l);
        NetworkNode ci = childInfoTable.get(id);
        kidList.add(ci);
      }
    }
    return kidList;
  }
  
  
  /**
   * This is intended for top level network
   * devices (e.g. routers or switches), pick any one of the 
   * IP addresses that we find.
   */
  public String getDeviceIp(NetworkNode parent) {
    int debug = 0;
    String result = "";
    
    // Takes the first interface child with a non-empty IP in childrenTable order, which after a
    // database load is the highest descid. Returns an empty string when there are no children or
    // none qualify.
    List<Integer> children = childrenTable.get(parent.childId);
    if ( children == null )
      return result;
    if ( debug != 0)
      System.out.println("getDeviceIp for "+parent.toString()+", list size "+children.size());
    for( int i = 0 ; i < children.size() ; i++ ) {
      Integer kid = children.get(i);
      NetworkNode kidInfo = childInfoTable.get(kid);
      if ( debug != 0 )
        System.out.println("getDeviceIp child found,  "+kidInfo.toString());
      if ( kidInfo.typeCode == NetworkNode.TYPE_INTERFACE && kidInfo.ip != null && !kidInfo.ip.isEmpty() ) {
        result = kidInfo.ip;
        if ( debug != 0 )
          System.out.println("getDeviceIp child IP found,  ["+result+"]");
        break;
      }
     
    }
    return result;
  }
  
  
  
  /**
   * Lists every node, then every parent with its child ids; order follows Hashtable enumeration.
   */
  public String dump() {
    
    StringBuffer buff = new StringBuffer();
    buff.append("---- childInfoTable ------");
    buff.append("\r\n");
    Enumeration<Integer> e;
    e = childInfoTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      buff.append(childInfoTable.get(i).toString());
      buff.append("\r\n");
    }
    buff.append("---- childrensTable ------");
    buff.append("\r\n");
    
    e = childrenTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      buff.append("Parent "+i+" has ");
      List<Integer> list = childrenTable.get(i);
      for ( int l = 0 ; l < list.size() ; l++ ) {
        Integer ll = list.get(l);
        buff.append(""+ll+" ");
      }
      buff.append("\r\n");
    }
    buff.append("----------------------------");
    buff.append("\r\n");
    return buff.toString(); 
  }
  
  /**
   * Scans every node in the table, so the cost grows with the whole topology rather than the one
   * network.
   */
  public ArrayList<NetworkNode> getChildInfosByNetwork(int networkId) {
    ArrayList<NetworkNode> children = new ArrayList<NetworkNode>();
    Enumeration<Integer> e;
    e = childInfoTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      NetworkNode ci = childInfoTable.get(i);
      if ( ci.networkId == networkId) 
          children.add(ci);
    }
    return children;
  }

  
  /**
   * Same filter as getChildInfosByNetwork, but keeps each descriptor id as the key.
   */
  public Hashtable<Integer, NetworkNode> getChildInfoTableByNetwork(int networkId) {
    Hashtable<Integer, NetworkNode> children = new Hashtable<Integer, NetworkNode>();
    
    Enumeration<Integer> e;
    e = childInfoTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      NetworkNode ci = childInfoTable.get(i);
      if ( ci.networkId == networkId) {
        children.put(i, ci);
      }
    }
    
    return children;
  }
 

  /**
   * Filters on DeviceInfo.networkId, which only the database load fills.
   */
  public Hashtable<Integer, DeviceInfo> getHostTableByNetwork(int networkId) {
    Hashtable<Integer, DeviceInfo> subTable = new Hashtable<Integer, DeviceInfo>();
    Enumeration<Integer> e;
    e = hostTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      DeviceInfo hi = hostTable.get(i);
      if ( hi.networkId == networkId) 
        subTable.put(i, hi);
    }
    return subTable;
  }
  
  
  public ArrayList<NetworkInfo> getNetworks() {
    return networkTable.getNetworks();
  }
  
  
  /**
   * Returns null for an id unknown to the network table.
   */
  public NetworkInfo getNetwork(int networkId) {
    return networkTable.getNetworkInfoFromNetworkId(networkId);
  }
  
 
  /**
   * Write hash tables into an XML document.
   * Root node is "ivTopology", and its children are "descInfo", "childtable" and "networks".
   */
  public Document toDocument()  {
    
    int debug = 0;
    
    // The root holds descInfo with ci elements, childtable with p elements holding c children, and
    // networks with nwinfo elements. hostTable, tree and the network index are not written, so a
    // document load must rebuild the index and has no host data.
    Document doc = XmlUtil.parse("<ivTopology/>");

    if ( debug != 0 )
      System.out.println("descinfo " + childInfoTable.size() );
    if ( debug != 0 )
      System.out.println("childrensTable " +childrenTable.size()); 

    Element ci = doc.createElement("descInfo");
    Enumeration<Integer> e;
    e = childInfoTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      NetworkNode nni = childInfoTable.get(i);
      Element node = doc.createElement("ci");
      nni.writeXml(node);
      ci.appendChild(node);
    }
    doc.getDocumentElement().appendChild(ci);
    
    Element ct = doc.createElement("childtable");
    e = childrenTable.keys();
    while (e.hasMoreElements()) {
      Integer i = e.nextElement();
      
      Element p = doc.createElement("p");
      // Each p carries the parent id, and each c child carries one child id, kept in list order so
      // the order survives a round trip.
      p.setAttribute("id",i.toString());
      
      List<Integer> list = childrenTable.get(i);
      for ( int l = 0 ; l < list.size() ; l++ ) {
        Integer ll = list.get(l);
        Element c = doc.createElement("c");
        c.setAttribute("id", ll.toString());
        p.appendChild(c);
      }
      
      ct.appendChild(p);
    }
    doc.getDocumentElement().appendChild(ct);
    
    Element networks = doc.createElement("networks");
    ArrayList<NetworkInfo> nets = networkTable.getNetworks();
    for ( int m=0 ; m < nets.size() ; m++ ) {
      NetworkInfo ni = nets.get(m);
      Element nInfo = doc.createElement("nwinfo");
      ni.writeAttributes(nInfo);
      networks.appendChild(nInfo);

    }
    doc.getDocumentElement().appendChild(networks);
    
    
    return doc;
  }
  
  public final void loadTablesFromXml(Document doc) {
    
    // Tables are not cleared here; loadFromDocument calls clearAll first. Called alone, it merges
    // into the current tables, replacing entries with the same ids.
    if ( doc != null ) {
      
      // Get elements for each descriptor record...
      NodeList ciList = doc.getElementsByTagName("ci");
      for ( int i = 0 ; i < ciList.getLength() ; i++) {
        Element ci = (Element)ciList.item(i);
        // Each ci needs integer descid, parent, type and nw attributes, and a port node also needs
        // port. A missing one throws NumberFormatException and leaves the tables partly filled.
        Integer child = new Integer(ci.getAttribute("descid"));
        int typeCode = Integer.parseInt(ci.getAttribute("type"));
        NetworkNode nni = new NetworkNode( child.intValue(), 
                                           Integer.parseInt(ci.getAttribute("parent")),
                                           typeCode, 
                                           Integer.parseInt(ci.getAttribute("nw")));
        // Only the field of the node's type is restored: name for devices, uplink flag and port
        // for ports, ip for interfaces. isUplink counts as uplink only when it is exactly "1".
        if ( typeCode == NetworkNode.TYPE_DEVICE ) 
          nni.setName( ci.getAttribute("name"));
        else if ( typeCode == NetworkNode.TYPE_PORT ) 
          if ( ci.getAttribute("isUplink").equals("1") )
            nni.setPortInfo(true, Integer.parseInt(ci.getAttribute("port")) );
          else
            nni.setPortInfo(false, Integer.parseInt(ci.getAttribute("port")) );
        else if ( typeCode == NetworkNode.TYPE_INTERFACE )
          nni.setIp(ci.getAttribute("ip"));
        childInfoTable.put(child, nni);
      }
      
      // Load up the children table from the 'p' nodes, each node has multiple 'c' children each with an 'id'
      NodeList pList = doc.getElementsByTagName("p");
      for ( int i = 0 ; i < pList.getLength() ; i++) {
        Element p = (Element)pList.item(i);
        
        Integer parent = new Integer(p.getAttribute("id"));
        
        // Reads c elements only inside this p. A p with no c stores an empty list, whereas the
        // database load would store no entry.
        NodeList cList = p.getElementsByTagName("c");

        ArrayList<Integer>  children = new ArrayList<Integer>();
        for ( int l = 0 ; l < cList.getLength() ; l++ ) {
          Element c = (Element)cList.item(l);
          children.add( new Integer( c.getAttribute("id")));
        }
        childrenTable.put(parent, children);
      }
      
    }
    else
      System.out.println(TimeUtil.timestamp()+"  IntravueTolology:createTablesFromXml: doc is null");
  }
  
  
  private void buildNetworkIndex() {
    
    // For each network, every node is scanned, so the work is networks times nodes. Nodes whose
    // networkId matches no network in networkTable go into neither map. Each network gets an entry
    // in networkTops, possibly an empty list.
    ArrayList<NetworkInfo> nets = networkTable.getNetworks();
    for ( int m=0 ; m < nets.size() ; m++ ) {
      NetworkInfo ni = nets.get(m);
      ArrayList<Integer> devices = new ArrayList<Integer>();
      Integer i= ni.networkId;
      ArrayList<NetworkNode> nodes = getChildInfosByNetwork(i);
      for ( int n = 0; n < nodes.size() ; n++) {
        NetworkNode nn = nodes.get(n);
        devices.add(nn.childId);
        deviceNetwork.put(nn.childId,i);
      }
      networkTops.put(i, devices);
    }

  }
  
  
  public Hashtable<Integer, ArrayList> getNetworkTops() {
    return networkTops;
  }
  
  public ArrayList<Integer> getNetworkTopDevices(int networkId) {
    ArrayList<Integer> devices = new ArrayList<Integer>();
    if ( this.networkTops.containsKey(networkId) ) {
      // Hands out the stored list itself, so caller changes alter networkTops. An unknown id gives
      // a new empty list.
      devices = networkTops.get(networkId);
    }
    
    return devices;
  }
  
  /**
   * Get the whole table of networkIds, keyed by deviceId
   */
  public Hashtable<Integer, Integer> getDeviceNetworkMap() {
    // Live map, shared with buildNetworkIndex and emptied by clearAll.
    return this.deviceNetwork;
  }
  
  public int getNetworkIdOfDevice(int deviceId) {
    Integer netId = -1;
    Integer devId = new Integer(deviceId);
    // Gives -1 for a device not in the index, such as a node whose network is missing from
    // networkTable.
    if ( this.deviceNetwork.containsKey(devId) ) {
      netId = deviceNetwork.get(devId).intValue();
    }
    return netId;
  }
  
  
  /**
   * Builds the device tree document for the given network from the in-memory
   * network node info, caching one document per network id.
   * 
   * @param nwInfo
   * @return the device tree document of the network
   */
  public Document getNetworkDocument(NetworkInfo nwInfo)  {
    
    Document networkDoc = null;
    
    // The cache is emptied on every load, so a document is rebuilt after a reload. Callers share
    // the cached Document, and changes to it show up in later calls.
    Integer key = nwInfo.networkId;
    if ( this.documents.containsKey(key) ) {
      networkDoc =  documents.get(key);
    }
    else {
      // nwInfo.descId must name a loaded descriptor with an entry in childrenTable, since
      // DeviceTreeBuilder reads its node and child list to build the top element.
      DeviceTreeBuilder dtb = new DeviceTreeBuilder(this);
      // The builder appends one top element under this root and nests device elements beneath it.
      networkDoc = XmlUtil.parse("<ivnetwork-devices/>");
      dtb.build(networkDoc,  nwInfo.descId, nwInfo.name);
      documents.put(key, networkDoc);
    }
    return networkDoc;
  }
  
  
}
