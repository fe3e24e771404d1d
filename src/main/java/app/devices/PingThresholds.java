/*
 * Resolves ping threshold ids for the devices of one network and loads their recent ping samples.
 * The two lookup methods find the network whose descId equals the given top descid in the
 * topology. They build its device tree into an XML document with DeviceTreeBuilder and, for each
 * element with a usable ip, ask getPingThreshidForIfdescid for a threshid from the database. The
 * loaders take such a threshid and fill caller-supplied maps with response values, read either
 * from a sample table or from ThresholdMinuteDataManager, shaped by a type of sum, details or
 * pingmax. Database errors are logged and give empty or partial results rather than exceptions.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PingThresholds {


	
	/**
	 * Returns threshids for the top element and every device element of the matching network,
	 * skipping elements whose ip attribute is the text "null" and any whose lookup gives 0. The
	 * loop does not stop at the first match, so each network with that descId adds its ids, and
	 * duplicates are kept.
	 */
	public static ArrayList<Integer> getPingThreshids(Topology topology, int tableType, DbSession dbSession, int topdescid){
		ArrayList<Integer> threshidList = new ArrayList<Integer>();
		boolean found = false;

		if (topology != null ) {

			ArrayList<NetworkInfo> netList = topology.getNetworks();
			for (int i=0;i<netList.size();i++){
				NetworkInfo netInfo = netList.get(i);
				if (netInfo.descId == topdescid){
					found = true;
					/* fetch all the children under this one */
					DeviceTreeBuilder builder = new DeviceTreeBuilder(topology);

					// The builder fills this empty root in place, and the document is then read
					// back by tag name.
					Document xmlDoc = XmlUtil.parse("<ivnetwork-devices/>");
					builder.build(xmlDoc,topdescid,netInfo.name);
					if (xmlDoc == null) {
						log(" doc is null");
						return threshidList;
					}

					// An error element means the tree could not be built; its error attribute is
					// logged and whatever has been collected so far is returned.
					NodeList nl = xmlDoc.getElementsByTagName("error");
					if (nl.getLength() > 0) {
						Element el = (Element)nl.item(0);
						log("Error getting HostStatusInfo: " +
								el.getAttribute("error"));    
						return threshidList;
					}
					
					// Get the top node
					NodeList nodeList = xmlDoc.getElementsByTagName("top");
					if (nodeList.getLength() > 0) {
						Element topEl = (Element)nodeList.item(0);
						// A non-numeric ifdescid attribute throws NumberFormatException, which is
						// not caught in this method.
						int ifdescid = new Integer(topEl.getAttribute("ifdescid")).intValue();
						String ip = topEl.getAttribute("ip");
						if (!ip.equals("null")){
							// The top element is looked up before the devices, so its threshid, if
							// nonzero, comes first in the list.
							int threshid = getPingThreshidForIfdescid(dbSession, tableType, ifdescid);
							if (threshid != 0){
								threshidList.add(threshid);
							}
							else {
								log("Ping threshid ZERO TOP PARENT for IP= " +ip+" ifdescid="+ifdescid);
							}
						}
					}
					
					// Now iterate through the devices
					nodeList = xmlDoc.getElementsByTagName("device");

					for (int j = 0; j < nodeList.getLength(); j++) {

						Element el = (Element)nodeList.item(j);

						int ifdescid = new Integer(el.getAttribute("ifdescid")).intValue();
						String ip = el.getAttribute("ip");
						if (!ip.equals("null")){
							int threshid = getPingThreshidForIfdescid(dbSession, tableType, ifdescid);
							if (threshid != 0){
								threshidList.add(threshid);
							}
							else {
								log("Ping threshid ZERO for IP= " +ip+" ifdescid="+ifdescid);
							}
						}
					}
				}
			}		

			if (!found){
				log("Did not find a network with a top having descid "+topdescid);
			}
		}
		else {
			log("Topology was null");
		}
		return threshidList;
	}
	
	public static HashMap<Integer,String> getNetworkPingThreshids(Topology topology, 
			int tableType, DbSession dbSession,  
			int topdescid){
		// Debug switch: setting t to true logs the topology dump, the serialized tree and each
		// device.
		boolean t =false;
		HashMap<Integer,String> threshidMap = new HashMap<Integer,String>();
		boolean found = false;

		if (topology != null ) {

			if (t) log("DEBUG getNetworkPingThreshidsAndIps " + topology.dump());
			ArrayList<NetworkInfo> netList = topology.getNetworks();
			for (int i=0;i<netList.size();i++){
				NetworkInfo netInfo = netList.get(i);
				if (netInfo.descId == topdescid){
					found = true;
					
					if (t) log("getNetworkPingThreshidsAndIps Found network "+netInfo.name+", top descid = "+netInfo.descId + " top parent "+netInfo.topParent);
					/* fetch all the children under this one */
					DeviceTreeBuilder builder = new DeviceTreeBuilder(topology);

					Document devDoc = XmlUtil.parse("<ivnetwork-devices/>");
					builder.build(devDoc,topdescid,netInfo.name);
					if (devDoc == null) {
						log("getNetworkPingThreshidsAndIps doc is null");
						return threshidMap;
					}
					if (t) System.out.print(XmlUtil.serialize(devDoc));
					NodeList nl = devDoc.getElementsByTagName("error");
					if (nl.getLength() > 0) {
						Element el = (Element)nl.item(0);
						log("getNetworkPingThreshidsAndIps Error getting HostStatusInfo: " +
								el.getAttribute("error"));    
						return threshidMap;
					}
					
										
					// Now iterate through the devices
					NodeList nodeList = devDoc.getElementsByTagName("device");

					for (int j = 0; j < nodeList.getLength(); j++) {

						Element el = (Element)nodeList.item(j);

						int ifdescid = new Integer(el.getAttribute("ifdescid")).intValue();
						String ip = el.getAttribute("ip");
						if (t) log("getNetworkPingThreshidsAndIps device "+j+" Name= "+el.getAttribute("name")+
								" IP= ["+ip+"] descid "+el.getAttribute("descid")  + " ifdescid="+ifdescid );
						// Here an empty ip is skipped as well as the text "null". The result is
						// keyed by threshid, so two devices with the same threshid leave only the
						// later ip, and the top element is not read in this method.
						if (!ip.equals("null") && !ip.isEmpty()){
							int threshid = getPingThreshidForIfdescid(dbSession, tableType, ifdescid);
							if (threshid != 0){
								threshidMap.put(threshid,ip);
							}
							if (t) log("getNetworkPingThreshidsAndIps Ping threshid found for IP= " +ip+" threshid="+threshid);
							else if (t) log("getNetworkPingThreshidsAndIps Ping threshid ZERO for IP= " +ip+" ifdescid="+ifdescid );
						}
						else if (t) log("getNetworkPingThreshidsAndIps Ip null or zero for ifdescid "+ifdescid);
					}
				}
				// Unlike getPingThreshids, the scan ends at the first network whose descId
				// matches.
				if (found) {
					break;
				}
			}		

			if (!found){
				log("getNetworkPingThreshidsAndIps Did not find a network with a top having descid "+topdescid);
			}
		}
		else {
			log("getNetworkPingThreshidsAndIps Topology was null");
		}
		return threshidMap;
	}

	/**
	 * Joins threshold with adjthr or thrsample according to tableType and returns the threshid of
	 * the first row for this ifdescid with tpl 7 and a positive sampleno. It returns 0 when there
	 * is no row or the query throws, and callers treat 0 as not found.
	 */
	public static int getPingThreshidForIfdescid(DbSession dbSession, int tableType, int ifdescid){


		int threshid = 0;
		try {

			StringBuilder query = new StringBuilder();

			query.append("select t.threshid from threshold as t, " );

			if (tableType == SampleQueries.ADJTHR_SOURCE)
				query.append("adjthr as a " );
			else if (tableType == SampleQueries.THR_SOURCE)
				query.append("thrsample as a " );

			query.append("where t.descid=" );
			query.append(ifdescid);
			query.append("  and t.ThreshId=a.threshid " );
			query.append("and a.tpl=7 ");
			query.append("and a.sampleno > 0 ");



			Statement stmt = dbSession.createStatement();
			ResultSet rs = stmt.executeQuery(query.toString());
			// Only the first row is read; with several matches, which one comes first is up to the
			// database, since the query has no ORDER BY.
			if (rs.next()) {
				threshid = rs.getInt(1);
			}
			rs.close();    
			stmt.close();     	

		} catch (SQLException ex) {
			log("getPingThreshidForIfdescid:  SQLException: " + ex.getMessage());
		}


		return threshid;
	}

	/**
	 * Clears both maps, then reads samples for threshid with sampleno in the half-open window
	 * [sampleno - numSamples, sampleno) and fills returnMap by type. For sum it puts one entry
	 * keyed by threshid, and for details it maps each sampleno to its response. For pingmax it
	 * keeps the largest response per sampleno and counts, in downCountMap, rows whose third column
	 * lies strictly between 0 and 100. pollingIP appears only in debug output.
	 */
	public static void loadPingResponses(DbSession dbSession, 
			int tableType, 
			SortedMap<Integer, Double> returnMap, SortedMap<Integer, Integer> downCountMap,
			int threshid, String pollingIP, int sampleno, int numSamples, String type){

		boolean t = false;
		returnMap.clear();
		downCountMap.clear();
		if (t) log("DEBUG getPingResponsesForDevice threshid " + threshid + " ip " +
				pollingIP + " sample " + sampleno + " limit " + numSamples+ " type "+type);

		try {
			StringBuffer pingQuery = new StringBuffer();
			if (type.equals("details")){
				// Pre-fills every sample of the window with 0 so gaps in the table still show up.
				// For sampleno 100 and numSamples 3 the keys are 97, 98 and 99, and rows read
				// later overwrite them.
				int start = sampleno - numSamples;
				int end = sampleno;
				for (int s=start;s<end;s++){
					returnMap.put(new Integer(s), new Double(0));
				}
			}

			pingQuery.append(
			"select s.sampleno, s.v1, s.v2 from ");

			if (tableType == SampleQueries.ADJTHR_SOURCE)
				pingQuery.append("adjthrsample as s "); 
			else if (tableType == SampleQueries.THR_SOURCE)
				pingQuery.append("thrsample as s ");

			pingQuery.append(
			"where s.threshid="+threshid +" ");
			pingQuery.append("and s.sampleno >= "+(sampleno-numSamples) +" ");
			pingQuery.append("and s.sampleno < "+sampleno +" ");
			pingQuery.append("ORDER BY s.sampleno ASC ");

			if (t) log("     "+pingQuery.toString());
			Statement stmt = dbSession.createStatement();
			ResultSet rs = stmt.executeQuery(pingQuery.toString());


			int resultSetSize = 0;
			double sum = 0;
			while (rs.next()) {

				Integer sn = Integer.valueOf(rs.getString(1));
				// The second column is divided by 1000, so a stored 2500 becomes 2.5.
				Double resp = Double.valueOf(rs.getString(2))/1000;
				if (t) log("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX got sumtin'     "+sn.toString()+"  "+resp.toString());
				if (type.equals("sum")){
					sum += resp;
				}
				else if (type.equals("details")){
					returnMap.put(sn.intValue(),resp.doubleValue());
					if (t) log("DEBUG DET: threshid "+threshid+" sampleno "+sn + " add " +resp);
				}
				else if (type.equals("pingmax")){

					Double lastMax = returnMap.get(sn);

					if (lastMax == null){
						returnMap.put(sn.intValue(),resp);
					}
					else if (resp.compareTo(lastMax) > 0){
						if (t) log("New max for sample "+sn+" = "+resp+" , old = "+lastMax);
						returnMap.put(sn.intValue(),resp);
					}
					double pctStatus = rs.getDouble(3);

					// Only values strictly between 0 and 100 count. A value of 0 or 100 adds
					// nothing, while 50 adds one to that sample's count, starting from 0 when the
					// sample has no count yet.
					if (pctStatus > 0.0 && pctStatus < 100){
						Integer currentVal = downCountMap.get(sn);
						downCountMap.put(sn.intValue(),(currentVal == null ? 0 : currentVal.intValue())+1);
					}

				}
				else {
					// An unknown type stops at the first row, so with no rows nothing is logged,
					// and returnMap stays empty unless type is details.
					log("Invalid or unhandled type passed to getPingResponsesForDevice = "+type);
					break;
				}
				resultSetSize++;
			}

			rs.close();
			stmt.close();

			if (type.equals("sum")){
				if (t) log("The sum for this threshid "+threshid+" is "+sum);
				// The sum is stored under the threshid itself, not a sample number; with no rows
				// it is 0.0.
				returnMap.put(threshid,sum);
			}

			if(resultSetSize >=1){
				if (t) log("type "+type+" getPingResponsesForDevice:  PINGs for threshid "+threshid+" "+resultSetSize );
			}

		} catch (SQLException ex) {
			log("getPingResponsesForDevice:  SQLException: " + ex.getMessage());
		}

	}

	/**
	 * Handles type like loadPingResponses, but values come from the manager's ping samples for
	 * this threshid and no down counts are kept. returnMap is not cleared, so calls for several
	 * threshids into one map merge. pingmax keeps the largest value seen per sample across them,
	 * details overwrites, and sum adds one entry per threshid.
	 */
	public static void loadPingResponsesFromCache(ThresholdMinuteDataManager thresholdMinuteDataManager, 
			HashMap<Integer,Double> returnMap,
			int threshid, String pollingIP, int sampleno, int numSamples, String type){

		boolean t = false;


		if (t) log("DEBUG getPingResponsesForDevice threshid " + threshid + " ip " +
				pollingIP + " sample " + sampleno + " limit " + numSamples+ " type "+type);

		try {

			HashMap<Integer,Double> sampleNoMax = thresholdMinuteDataManager.getSamplesForThreshid(threshid,"ping",sampleno, numSamples);

			int resultSetSize = 0;
			double sum = 0;
			// Any exception is only logged by the broad catch below, leaving returnMap partly filled.
			for (Map.Entry<Integer,Double> pairs : sampleNoMax.entrySet()){

				Integer sn = pairs.getKey();
				Double resp = pairs.getValue()/1000;
				if (type.equals("sum")){
					sum += resp;
				}
				else if (type.equals("details")){
					returnMap.put(sn.intValue(),resp.doubleValue());
					if (t) log("DEBUG DET: threshid "+threshid+" sampleno "+sn + " add " +resp);
				}
				else if (type.equals("pingmax")){
					Double lastMax = returnMap.get(sn);
					if (lastMax == null){
						returnMap.put(sn.intValue(),resp);
					}
					else if (resp.compareTo(lastMax) > 0){
						if (t) log("New max for sample "+sn+" = "+resp+" , old = "+lastMax);
						returnMap.put(sn.intValue(),resp);
					}
				}
				else {
					log("Invalid or unhandled type passed to getPingResponsesForDevice = "+type);
					break;
				}
				resultSetSize++;
			}
			if (type.equals("sum")){
				if (t) log("The sum for this threshid "+threshid+" is "+sum);
				returnMap.put(threshid,sum);
			}

			if(resultSetSize >=1){
				if (t) log("type "+type+" getPingResponsesForDevice:  PINGs for threshid "+threshid+" "+resultSetSize );
			}
		} catch (Exception ex) {
			log("getPingResponsesForDevice:  Exception: " + ex.getMessage());
		}

	}

	/**
	 * Every message goes to standard output with a fixed prefix.
	 */
	private static void log(String s) {
		System.out.println("PingThresholdUtil: " + s);
	}
}
