/*
 * Maps the devices of a network to threshold ids, using lookup tables loaded once instead of
 * per-device queries. The constructor loads three descid-to-threshid maps from the database.
 * getNetworkThreshids builds, per network, a map from threshid to device ip by checking those maps
 * for each device element of the network document, then caches it by network id. Nothing reloads
 * the maps afterwards, so an existing instance does not see later database changes.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ThresholdLookup {
	Topology topology = null;
	/**
	 * Device descid to threshid for thresholds with tpl 5, filled once by the constructor.
	 */
	HashMap<Integer, Integer> snmpThreshids = null;
	/**
	 * Device descid to threshid for thresholds with tpl 7, filled once by the constructor.
	 */
	HashMap<Integer, Integer> pingThreshids = null;
	/**
	 * Switch descid to the threshid of one of its uplink ports, as read by queryUplinkThreshids.
	 */
	HashMap<Integer, Integer> switchUplinkThreshids = null;
	
	HashMap<Integer,String> deviceIps = null;
	HashMap<Integer,String> deviceNames = null;
	
	/**
	 * Network id to the threshid-to-ip map built for it by getNetworkThreshids.
	 */
	HashMap<Integer,HashMap<Integer,String>> networkCache = null;
	HashMap<Integer,HashMap<Integer,String>> pingNetworkCache = null;


	public ThresholdLookup(Topology topology, DbSession dbSession) {
		this.topology = topology;
		snmpThreshids = queryThreshids(dbSession,topology,5);
		switchUplinkThreshids = queryUplinkThreshids(dbSession,topology);
		pingThreshids = queryThreshids(dbSession,topology,7);
		networkCache = new HashMap<Integer,HashMap<Integer,String>>();
		pingNetworkCache = new HashMap<Integer,HashMap<Integer,String>>();
	}
	
	/*
	 * Returns the threshid-to-IP map of the network, built once and then
	 * cached by network id.
	 */
	public HashMap<Integer,String> getNetworkThreshids(int tpl, NetworkInfo networkInfo){
		Integer networkId = networkInfo.networkId;
		HashMap<Integer, String> cachedThrIds = null;
		// The key is the network id only; tpl is not part of it.
		if (networkCache.containsKey(networkId)){
			cachedThrIds = networkCache.get(networkId);
		}
		else {
			cachedThrIds = buildNetworkThreshids(tpl,networkInfo);
			networkCache.put(networkId, cachedThrIds);
		}
				
		return cachedThrIds;
	}

	/*
	 * Approach: for each device find the threshid. I determine the device's threshid
	 * using the snmpThreshids map. If it's not there, check if it is a child of a device that
	 * is. If not, give up.
	 */
	private HashMap<Integer, String> buildNetworkThreshids(int tpl, NetworkInfo networkInfo){
		HashMap<Integer,String> returnMap = new HashMap<Integer,String>();
		
		boolean debug = false;
		
		if (debug) System.out.println("Found network "+networkInfo.name+", top descid = "+networkInfo.descId + " top parent "+networkInfo.topParent);
		// The document comes prebuilt from the topology rather than from a DeviceTreeBuilder.
		Document networkXMLDoc = topology.getNetworkDocument(networkInfo);
		

		
		if (networkXMLDoc == null){
			System.out.println("getNetworkBwThreshidsAndIps:  xmlTreeDoc is null");
			return returnMap;
		}

		NodeList nl = networkXMLDoc.getElementsByTagName("error");
		if (nl.getLength() > 0) {
			Element el = (Element)nl.item(0);
			System.out.println("getNetworkBwThreshidsAndIps: Error getting HostStatusInfo: " +
					el.getAttribute("error"));    
			return returnMap;
		}

		/* devices */
		NodeList devNodes = networkXMLDoc.getElementsByTagName("device");
		for (int i = 0; i < devNodes.getLength(); i++) {
			Element el = (Element)devNodes.item(i);
			int descid = (new Integer(el.getAttribute("descid"))).intValue();
			String ip = el.getAttribute("ip");
			String type = el.getAttribute("type");
			int deviceThreshid = 0;
			// Switches are resolved only through their uplink threshid and never fall back to the
			// snmp or parent lookup; type is compared without regard to case.
			if (type.toUpperCase().equals("SWITCH")){
				Integer uplinkThreshid = switchUplinkThreshids.get(descid);
				deviceThreshid = uplinkThreshid != null ? uplinkThreshid.intValue() : 0;
				if (deviceThreshid == 0) System.out.println("getNetworkBwThreshidsAndIps: Error no thresid for Switch " +ip+" descid "+descid);
			}
			else {
				if (snmpThreshids.containsKey(descid)){
					deviceThreshid=snmpThreshids.get(descid);
					System.out.println("Found threshid for a device with snmp "+ip);
				}
				else {
					/* See if this device's parent has a threshid */
					if (deviceThreshid == 0){
						Hashtable<Integer, NetworkNode> childInfo = topology.getChildInfoTable();

						// Only the direct parent is tried; a grandparent's threshid is not looked
						// up.
						if (childInfo.containsKey(descid)){
							NetworkNode ci = childInfo.get(descid);
							Integer parent = ci.parentId;

							if (snmpThreshids.containsKey(parent)){
								deviceThreshid = snmpThreshids.get(parent);
							}
						}
						else {
							System.out.println(TimeUtil.timestamp()+"  "+"ERROR !! No childInfo for descid "+descid);
						}
					}
					if (deviceThreshid == 0 && ip != null)System.out.println("getNetworkBwThreshidsAndIps: Error no thresid for Device " +ip+" descid "+descid);
				}
			}
			// Unresolved devices are stored under key 0, so they all share one entry holding the
			// ip of the last such device. Likewise, two devices with the same threshid keep only
			// the later ip. Example: devices resolving to 12, 0 and 0 give two entries, 12 and 0.
			returnMap.put(new Integer(deviceThreshid), ip);
		}

		return returnMap;
	}

	/**
	 * Reads every threshold row joined with adjthr for the given tpl into a descid-to-threshid
	 * map; if a descid has several rows, the last one read wins. An SQLException is logged and
	 * whatever was read so far is returned.
	 */
	private HashMap<Integer, Integer> queryThreshids(DbSession dbSession, Topology topology, int tpl){
		HashMap<Integer, Integer> returnMap = new HashMap<Integer, Integer>();
		String query = "select t.descid, t.threshid " +
		"from threshold as t, adjthr as a " +
		"where t.ThreshId=a.threshid and a.tpl= "+tpl;

		try {
			Statement stmt = dbSession.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				returnMap.put(Integer.valueOf(rs.getString(1)), Integer.valueOf(rs.getString(2)));
			}
			rs.close();
			stmt.close();
		} catch (SQLException ex) {
			System.out.println(TimeUtil.timestamp()+"  "+"getThreshids:  SQLException: " + ex.getMessage());
		}
		return returnMap;
	}

	/**
	 * Maps each desclink parent to the threshid of its child port flagged IsUplinkPort=1, so a
	 * switch with several uplink ports keeps the threshid of the last row read. Errors are handled
	 * as in queryThreshids.
	 */
	private HashMap<Integer, Integer> queryUplinkThreshids(DbSession dbSession, Topology topology){
		HashMap<Integer, Integer> returnMap = new HashMap<Integer, Integer>();
		String query = "select d.parent, t.ThreshId from desclink as d, portdesc as p, threshold as t " +
		"where d.child=p.DescId and p.IsUplinkPort=1 and t.DescId=d.child ";

		try {
			Statement stmt = dbSession.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				returnMap.put(Integer.valueOf(rs.getString(1)), Integer.valueOf(rs.getString(2)));
			}
			rs.close();
			stmt.close();
		} catch (SQLException ex) {
			System.out.println(TimeUtil.timestamp()+"  "+"getThreshidsForSwitchUplinks:  SQLException: " + ex.getMessage());
		}
		return returnMap;
	}

}
