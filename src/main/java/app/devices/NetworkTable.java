package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * This is a lookup table from networkId to networkInfo instance
 * 
 */
public class NetworkTable {

  /**
   * Keys are NetworkInfo.networkId values. Both loaders pass the record's own networkId as the
   * key, so key and field agree for entries they add.
   */
  protected HashMap<Integer, NetworkInfo> networks = new HashMap<Integer, NetworkInfo>();
  
  /**
   * Starts empty; records arrive only through addNetwork.
   */
  public NetworkTable() { }
  
  public NetworkTable(DbSession dbSession) {
    
    // A query failure inside is only printed, so the table keeps whatever rows were stored before
    // the error and no exception reaches the caller.
    loadFromDatabase(dbSession);
    
  }
  
  public NetworkTable(Document doc) {
    networks.clear();
    // getElementsByTagName finds nwinfo elements at any depth, in document order. Each needs
    // integer descid, networkId and showNumber attributes. A missing attribute reads as an empty
    // string, and Integer.parseInt then throws NumberFormatException out of the constructor.
    NodeList list = doc.getElementsByTagName("nwinfo");
    for ( int i = 0 ; i < list.getLength() ; i++) {
      Element ni = (Element)list.item(i);
      NetworkInfo iNet = new NetworkInfo(ni.getAttribute("name"), 
                                         Integer.parseInt(ni.getAttribute("descid")),
                                         Integer.parseInt(ni.getAttribute("networkId")),
                                         ni.getAttribute("topParent"),
                                         Integer.parseInt(ni.getAttribute("showNumber")) );                                                   
      addNetwork(iNet.networkId, iNet);
    }
  }

  
  
  public int size() {
    return networks.size();
  }

  private void loadFromDatabase(DbSession dbSession) {
    
    networks.clear();
    try {
      StringBuffer sBuff = new StringBuffer();
      // Picks each descriptor directly under descriptor 1 whose networkid is not negative, with
      // its network's name, in ascending descid order.
      sBuff.append("select net.name, net.networkid, dl.child ");
      sBuff.append("from network as net, desclink as dl, descriptor as des where ");
      sBuff.append("dl.parent=1 ");
      // These are the only trees that we bother collecting.
      sBuff.append("and des.networkid>-1 ");
      sBuff.append("and net.NetworkId=des.NetworkId ");
      sBuff.append("and des.descid=dl.child ");
      sBuff.append("and dl.child=des.descid ");
      sBuff.append("order by dl.child ASC ");
  
      // A second statement is needed because running the scanrange query on statement1 would close
      // rs1 while it is still being read.
      Statement statement1 = dbSession.createStatement();
      Statement statement2 = dbSession.createStatement();
      ResultSet rs1 = statement1.executeQuery(sBuff.toString());

      // showNumber counts only networks that are kept, starting at 1. For rows of networks 5, 7
      // and 9 where 7 has no scanrange row, 5 gets 1 and 9 gets 2.
      int i=1;
      
      while (rs1.next()) {
        String name = rs1.getString(1);
        int networkid = rs1.getInt(2);
        int descid = rs1.getInt(3);
        
        ResultSet rs2 =
          statement2.executeQuery("select topparent from scanrange where networkid="
              + networkid + " " + "LIMIT 1 ");
        // A network without any scanrange row gets no entry at all.
        if (rs2.next()) {
          NetworkInfo nwInfo = new NetworkInfo(name, descid, networkid, rs2.getString(1),i++);
          // If two rows carry the same networkid, the later one replaces the earlier, but i has
          // already advanced, so the stored showNumbers skip a value.
          networks.put(networkid, nwInfo);
        }
        rs2.close();
      }
  
      rs1.close();
      statement1.close();
      statement2.close();
  
    } catch (SQLException e) {
      System.out.println(TimeUtil.timestamp()+"  getIntravueNetworksMap:  SQLException: "
          + e.getMessage());
  
    }
  }
  
  /**
   * Replaces any entry already under this id; the id is not compared with networkInfo.networkId.
   */
  public void addNetwork(int networkId, NetworkInfo networkInfo) {
    networks.put(networkId, networkInfo);
  }
  
  public ArrayList<NetworkInfo> getNetworks() {
    ArrayList<NetworkInfo> list = new ArrayList<>();
    // Order follows HashMap key iteration, which is unspecified and need not match showNumber. The
    // list is new but holds the same NetworkInfo objects as the map.
    for (Integer key : networks.keySet()) {
        list.add(networks.get(key));
    }
    return list;
    
  }
  
  protected NetworkInfo getNetworkInfoFromNetworkId(int networkId) {
    NetworkInfo nwInfo = null;
    Integer i = new Integer(networkId);
    // An unknown id prints a message and returns null, which Topology.getNetwork passes straight
    // to its caller.
    if ( networks.containsKey(i) ) {
      nwInfo = networks.get(i);
    }
    else {
      System.out.println("IntravueNetworks:getNetworkInfoFromNetworkId > request made for network id which does not exist: "+networkId);
    }
    return nwInfo;
  }
  
  
  public static ArrayList<NetworkInfo> loadNetworks(DbSession dbSession) {
    
    // Unlike loadFromDatabase, rows sharing a networkid each stay as separate entries, and order
    // is ascending descid. On SQLException the list gathered so far is returned.
    ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
    
    try {
      StringBuffer sBuff = new StringBuffer();
      sBuff.append("select net.name, net.networkid, dl.child ");
      sBuff.append("from network as net, desclink as dl, descriptor as des where ");
      sBuff.append("dl.parent=1 ");
      // These are the only trees that we bother collecting.
      sBuff.append("and des.networkid>-1 ");
      sBuff.append("and net.NetworkId=des.NetworkId ");
      sBuff.append("and des.descid=dl.child ");
      sBuff.append("and dl.child=des.descid ");
      sBuff.append("order by dl.child ASC ");
  
      Statement statement1 = dbSession.createStatement();
      Statement statement2 = dbSession.createStatement();
      ResultSet rs1 = statement1.executeQuery(sBuff.toString());

      int i=1;
      
      while (rs1.next()) {
        String name = rs1.getString(1);
        int networkid = rs1.getInt(2);
        int descid = rs1.getInt(3);
        
        ResultSet rs2 = statement2.executeQuery(
            "select topparent from scanrange where networkid="  + networkid + " " + "LIMIT 1 ");
        if (rs2.next()) {
          // Logs each kept network with its topparent value, which is labelled netid in the
          // message.
          System.out.println(TimeUtil.timestamp()+"  getIntravueNetworks:  name "+name+
              ", descid "+descid+", netid "+rs2.getString(1));
          NetworkInfo nwInfo = new NetworkInfo(name, descid, networkid, rs2.getString(1), i++);
          networks.add(nwInfo);
        }
        rs2.close();
      }
  
      rs1.close();
      statement1.close();
      statement2.close();
  
    } catch (SQLException e) {
      System.out.println(TimeUtil.timestamp()+"  getIntravueNetworks:  SQLException: "
          + e.getMessage());
  
    }
    
    return networks;

  }
  
  
  
}
