/*
 * Builds, for one network, a map from bandwidth threshold ids (threshids) to device IP strings,
 * and fills caller-owned recv and xmit maps with bandwidth values for a threshid.
 * getNetworkBwThreshidsAndIps builds an XML device tree for the network and picks one threshid per
 * device: switches use the threshold of an uplink port, and other devices use their own threshold
 * or else their parent's. The chosen threshids are then handed to getBwForDeviceFromDb, which
 * reads the sample tables, or to getBwForDeviceFromStats, which reads a
 * ThresholdMinuteDataManager. Both fill the maps according to a results type of "sum",
 * "devicemax", "details" or "samplemax". SQL failures, and any exception in
 * getBwForDeviceFromStats, are printed to standard output and swallowed, so callers see 0
 * threshids or maps left partly filled.
 */
package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BandwidthStats {

        /**
         * Read only by getBwForDeviceFromStats, where it turns on the "No samples" messages. It is
         * package-visible and not final, so other code in the package can switch it at run time.
         */
        static boolean debug = false;

        /**
         * Returns an empty map when topology is null, when no network has the given descId, or
         * when the built document holds an error element. Keys are threshids, so when two devices
         * resolve to the same threshid the later device's IP replaces the earlier one. Every
         * device for which no threshold was found shares key 0, and only the last of them is kept.
         * sampleSource is passed through to the threshold lookups to choose the sample table.
         */
        public static HashMap<Integer, String> getNetworkBwThreshidsAndIps(Topology topology, int sampleSource, DbSession dbSession, int networkId){
                HashMap<Integer, String> threshidIpMap = new HashMap<Integer, String>();

                boolean foundNetworkById = false;
                //First we find the network descid in the topology
                if(topology != null){
                        //Get network info
                        ArrayList<NetworkInfo> networks = topology.getNetworks();
                        // Linear search by descId. The check at the bottom of the loop ends it
                        // after the first matching network, so later networks with the same descId
                        // are ignored.
                        for(int i=0; i<networks.size(); i++){
                                NetworkInfo netInfo = networks.get(i);
                                if(netInfo.descId == networkId){
                                        foundNetworkById = true;
                                        // The tree is built into a fresh document whose root is an
                                        // empty ivnetwork-devices element. Only the "error" and
                                        // "device" tags that build adds are read below.
                                        DeviceTreeBuilder builder = new DeviceTreeBuilder(topology);
                                        String baseRoot = "<ivnetwork-devices/>";
                                        Document doc = XmlUtil.parse(baseRoot);
                                        builder.build(doc, networkId, netInfo.name);
                                        if(doc != null){
                                                NodeList errorNodes = doc.getElementsByTagName("error");
                                                // Any error element means no device is read at all.
                                                // Only the "error" attribute of the first such
                                                // element is printed.
                                                if(errorNodes.getLength() > 0){
                                                        Element errorElem = (Element) errorNodes.item(0);
                                                        System.out.println("getNetworkBwThreshidsAndIps: Error getting HostStatusInfo: "+errorElem.getAttribute("error"));
                                                }else{
                                                        //Parse devices into list
                                                        NodeList deviceList = doc.getElementsByTagName("device");
                                                        // getElementsByTagName searches all descendants, so
                                                        // device elements are collected in document order at
                                                        // any depth of the tree.
                                                        for(int j = 0; j < deviceList.getLength(); j++){
                                                                Element deviceElement = (Element) deviceList.item(j);
                                                                // Both attributes must hold decimal integers. A
                                                                // missing attribute reads as an empty string, and
                                                                // new Integer then throws NumberFormatException,
                                                                // which is not caught in this method and ends the
                                                                // whole call.
                                                                int deviceDescId = (new Integer(deviceElement.getAttribute("descid"))).intValue();
                                                                int ifDescId = (new Integer(deviceElement.getAttribute("ifdescid"))).intValue();
                                                                String ipAddress = deviceElement.getAttribute("ip");
                                                                String type = deviceElement.getAttribute("type");
                                                                if(ipAddress == null){
                                                                        System.out.println("getNetworkBwThreshidsAndIps: Note: the ip for this device is null, if ALWAYS and ONLY error  follows, replace with continue:  descid " +deviceDescId );
                                                                }
                                                                int threshid = 0;
                                                                // Matching ignores case, so "switch" and "Switch"
                                                                // both match. A missing type attribute reads as ""
                                                                // and takes the non-switch branch.
                                                                if(type.toUpperCase().equals("SWITCH")){
                                                                        // Switches have no fallback. A 0 result is logged
                                                                        // and still stored below under key 0.
                                                                        threshid = getUplinkThreshid(dbSession, deviceDescId);
                                                                        if (threshid == 0) {
                                                                                System.out.println("getNetworkBwThreshidsAndIps: Error no thresid for Switch " +ipAddress +" descid "+ deviceDescId);
                                                                        }
                                                                }else{
                                                                        // First tries the device's own threshold that has
                                                                        // sample rows. If that gives 0, it tries the
                                                                        // threshold of the device's parent from desclink,
                                                                        // which may itself be 0.
                                                                        threshid = getBwThreshidForDevice(dbSession, sampleSource, deviceDescId);
                                                                        if (threshid == 0) {
                                                                                threshid  = getBwThreshidFromParentSwitchOfDevice(dbSession, sampleSource, deviceDescId);
                                                                        }
                                                                }
                                                                // Replaces any earlier entry with the same threshid,
                                                                // as described for the method.
                                                                threshidIpMap.put(threshid, ipAddress);
                                                        }
                                                }
                                        }else{
                                                System.out.println("getNetworkBwThreshidsAndIps:  doc is null");
                                        }
                                }
                                if(foundNetworkById){
                                        break;
                                }
                        }
                        if(!foundNetworkById){
                                System.out.println("getNetworkBwThreshidsAndIps: Did not find a network with a top having descid "+networkId);
                        }
                }else{
                        System.out.println("getNetworkBwThreshidsAndIps: Topology was null");

                }
                return threshidIpMap;
        }

        /**
         * HashMap iteration order is unspecified, so the printed order of pairs can change between
         * runs.
         */
        public static void printThreshidIpMap(HashMap<Integer, String> threshidIpMap){
                //Print
                System.out.println("size "+threshidIpMap.size());
                Set<Integer> threshidSet = threshidIpMap.keySet();

                for(Integer threshid : threshidSet){
                        String ipAddress = threshidIpMap.get(threshid);
                        System.out.println("threshid "+threshid +" IP "+ipAddress);
                }
        }
        /**
         * Builds the same content as printThreshidIpMap as one string with no separator between
         * parts. For example, a map {5 -> "a"} gives "size 1threshid 5 IP a".
         */
        public static String threshidIpMapToString(HashMap<Integer, String> threshidIpMap){
                StringBuilder buf = new StringBuilder();
                buf.append("size ").append(threshidIpMap.size());
                Set<Integer> threshidSet = threshidIpMap.keySet();

                for(Integer threshid : threshidSet){
                        String ipAddress = threshidIpMap.get(threshid);
                        buf.append("threshid ").append(threshid).append(" IP ").append(ipAddress);
                }
                return buf.toString();
        }

        /**
         * Joins the switch's desclink children to portdesc rows flagged IsUplinkPort=1 and to
         * threshold rows for those ports. It returns the ThreshId of the first row. With several
         * uplink ports there is no ORDER BY, so which one is returned depends on the database.
         * Returns 0 when there is no row or when an SQLException occurs.
         */
        public static int getUplinkThreshid(DbSession dbSession, int switchDescid){
                int threshid = 0;
                String query = "";
                try{
                        StringBuilder buf = new StringBuilder();
                        buf.append("select t.ThreshId from desclink as d, portdesc as p, threshold as t ");
                        buf.append("where d.parent = ").append(switchDescid).append(" ");
                        buf.append("and d.child=p.DescId ");
                        buf.append("and p.IsUplinkPort=1 ");
                        buf.append("and t.DescId=d.child ");

                        query = buf.toString();

                        //Make SQL statement
                        Statement stmt = dbSession.createStatement();
                        //Execute query
                        ResultSet rs = stmt.executeQuery(query);
                        if(rs.next()){
                                threshid = rs.getInt(1);
                        }
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        System.out.println("doesDescidHaveBandwidth:  SQLException: "+se.getMessage() );
                }
                return threshid;
        }


        /**
         * Returns the first threshid of descid that has at least one tpl 5 row with a positive
         * sampleno in the table chosen by statisticsType, or 0 if there is none. If statisticsType
         * is neither ADJTHR_SOURCE nor THR_SOURCE, no second table is named. The FROM list then
         * ends in a comma, execution throws SQLException, the exception is logged and 0 is
         * returned.
         */
        public static int getBwThreshidForDevice(DbSession dbSession, int statisticsType, int descid){
                int threshid = 0;

                String query = "";
                try{
                        StringBuilder buf = new StringBuilder();
                        buf.append("select t.threshid from threshold as t, ");

                        if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                buf.append("adjthr as a ");
                        }else if(statisticsType == SampleQueries.THR_SOURCE){
                                buf.append("thrsample as a ");
                        }

                        buf.append("where t.descid=").append(descid).append(" ");
                        buf.append("and t.ThreshId=a.threshid ");
                        buf.append("and a.tpl=5 ");
                        // A threshold with no sample rows above 0 gives no match. The 0 result is
                        // what makes the caller try the parent's threshold.
                        buf.append("and a.sampleno > 0 ");

                        query = buf.toString();

                        //Make SQL statement
                        Statement stmt = dbSession.createStatement();
                        //Execute query
                        ResultSet rs = stmt.executeQuery(query);
                        if(rs.next()){
                                threshid = rs.getInt(1);
                        }
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        System.out.println("getBwThreshidForDevice:  SQLException: "+se.getMessage() );
                }
                return threshid;
        }


        //Same as getBwThreshidForDevice, but looks up the threshid of the device's parent instead
        public static int getBwThreshidFromParentSwitchOfDevice(DbSession dbSession, int statisticsType, int descid){
                // Runs two queries on one Statement. The first takes the first parent row of
                // descid in desclink. The second looks up the parent's tpl 5 threshold in the
                // chosen table. Unlike getBwThreshidForDevice, there is no sampleno > 0 condition
                // here, so any matching row counts. Returns 0 when the device has no parent link,
                // when the parent has no such threshold, or when an SQLException occurs.
                int threshid = 0;
                try{
                        StringBuffer buf = new StringBuffer();
                        buf.append("select parent from desclink where child=").append(descid);
                        Statement stmt = dbSession.createStatement();
                        ResultSet rs = stmt.executeQuery(buf.toString());
                        if(rs.next()){
                                int parentDescid = rs.getInt(1);
                                // The parent id is already copied into a local, so the first
                                // result set can be closed before the Statement is reused for the
                                // second query.
                                rs.close();
                                buf = new StringBuffer();
                                buf.append("select t.threshid from threshold as t, ");
                                if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                        buf.append("adjthr as a ");
                                }else if(statisticsType == SampleQueries.THR_SOURCE){
                                        buf.append("thrsample as a ");
                                }
                                buf.append("where t.descid=").append(parentDescid).append(" ");
                                buf.append("and t.ThreshId=a.threshid ");
                                buf.append("and a.tpl=5 ");
                                rs = stmt.executeQuery(buf.toString());
                                if(rs.next()){
                                        threshid = rs.getInt(1);
                                }
                        }
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        System.out.println("getBwThreshidFromParentSwitchOfDevice:  SQLException: "+se.getMessage() );
                }
                return threshid;
        }


        /** Method getBwForDeviceFromDb
         *
         * Reads the bandwidth samples of a threshid from the database.
         * For "sum" and "devicemax" the result is stored under the threshid,
         * for "details" and "samplemax" under each sampleno.
         */
        public static void getBwForDeviceFromDb(DbSession dbSession, int statisticsType, HashMap<Integer, Double> recvSamples, HashMap<Integer, Double> xmitSamples, int threshid, String ipAddress, int sampleno, int sampleWindow, String resultsType ){
                // The window is half-open: rows with sampleno from sampleno - sampleWindow up to,
                // but not including, sampleno. The same bounds are used for the pre-fill, for both
                // queries, and in every mode.
                String query = "";

                try{
                        StringBuffer buf = new StringBuffer();

                        //Initialize the maps for all possible samples if the requested type is details
                        if (resultsType.equals("details")) {
                                // Only "details" pre-fills. For example, sampleno 100 and
                                // sampleWindow 5 put 0.0 under keys 95 to 99 in both maps, so
                                // minutes with no rows still show up as zero. With sampleWindow 0
                                // or less, nothing is added.
                                int startSample = sampleno - sampleWindow;
                                int endSample = sampleno;
                                for (int i=startSample; i<endSample; i++) {
                                        recvSamples.put(i, new Double(0.0));
                                        xmitSamples.put(i, new Double(0.0));
                                }
                        }

                        // The first query works on v1. For sum and devicemax it produces one
                        // aggregate row. For details and samplemax it returns one row per sample,
                        // ordered by sampleno.
                        if(resultsType.equals("sum")){
                                buf.append("select SUM( s.v1 ) from ");
                        }else if ( resultsType.equals("devicemax")) {
                                buf.append("select MAX( s.v1 ) from ");
                        }else if ( resultsType.equals("details") || resultsType.equals("samplemax") ) {
                                buf.append("select s.sampleno, s.v1, s.v2 from ");
                        }

                        if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                buf.append("adjthrsample as s ");
                        }else if(statisticsType == SampleQueries.THR_SOURCE){
                                buf.append("thrsample as s ");
                        }

                        buf.append("where s.threshid=? ");
                        buf.append("and s.sampleno >= ? ");
                        buf.append("and s.sampleno < ? ");
                        buf.append("ORDER BY s.sampleno ASC ");

                        query = buf.toString();

                        //Make SQL statement
                        PreparedStatement pstmt = dbSession.prepareStatement(query);
                        // Parameter order must match the three placeholders: threshid, then the
                        // lower bound, then the upper bound.
                        pstmt.setInt(1, threshid);
                        pstmt.setInt(2, (sampleno-sampleWindow));
                        pstmt.setInt(3, sampleno);

                        //Execute query
                        ResultSet rs = pstmt.executeQuery();
                        System.out.println(" !!!!!! WARNING THIS CODE NEEDS REVIEW, see note, ");
                        // Stores the v1 aggregate in xmitSamples under the threshid key. Any
                        // earlier value there is replaced, not added to. SUM or MAX over no rows
                        // yields SQL NULL, which JDBC getDouble reads as 0.0, so a threshid with
                        // no samples gets 0.0.
                        if( resultsType.equals("sum") || resultsType.equals("devicemax") ){
                                if(rs.next()){
                                        xmitSamples.put(threshid, rs.getDouble(1));
                                }
                        } else {
                                // details and samplemax finish inside this branch and return. sum
                                // and devicemax continue below to run a second aggregate over v2.
                                boolean done = false;
                                if (resultsType.equals("details")) {
                                        while (rs.next()) {
                                                // Column 2 (v1) goes to xmit and column 3 (v2) goes
                                                // to recv, the same pairing the aggregate modes use.
                                                // Each row overwrites the 0.0 placed there by the
                                                // pre-fill.
                                                int curSampleNo = Integer.valueOf(rs.getString(1));
                                                xmitSamples.put(curSampleNo, Double.valueOf(rs.getString(2)));
                                                recvSamples.put(curSampleNo, Double.valueOf(rs.getString(3)));
                                        }
                                        done = true;
                                } else if (resultsType.equals("samplemax")) {
                                        while (rs.next()) {
                                                int curSampleNo = rs.getInt(1);
                                                // Nothing here pre-fills for samplemax. Every
                                                // sampleno returned must already be a key in both
                                                // maps, because unboxing a missing entry throws
                                                // NullPointerException, which the SQLException
                                                // handler does not catch.
                                                double xmitValue = xmitSamples.get( new Integer(curSampleNo).intValue() );
                                                double recvValue = recvSamples.get( new Integer(curSampleNo).intValue() );
                                                double candidateXmitValue = rs.getDouble(2);
                                                double candidateRecvValue = rs.getDouble(3);
                                                // Keeps the larger of the stored and new values per
                                                // sample. For example, stored 3.0 and candidate 5.0
                                                // store 5.0, while candidate 2.0 leaves 3.0.
                                                if(candidateRecvValue > recvValue){
                                                        recvSamples.put(new Integer(curSampleNo), candidateRecvValue);
                                                }
                                                if(candidateXmitValue > xmitValue){
                                                        xmitSamples.put(new Integer(curSampleNo), candidateXmitValue);
                                                }
                                        }
                                        done = true;
                                }
                                if (done) {
                                        rs.close();
                                        pstmt.close();
                                        return;
                                }
                        }
                        rs.close();
                        pstmt.close();

                        //Get the v2 values into the recv samples
                        StringBuffer queryBuf = new StringBuffer();
                        // Only sum and devicemax get this far. The v2 aggregate goes into
                        // recvSamples under the threshid, replacing any earlier value, and reads
                        // as 0.0 when there are no rows.
                        if ( resultsType.equals("sum") ) {
                                queryBuf.append("select SUM( s.v2 ) from ");
                        } else if ( resultsType.equals("devicemax") ) {
                                queryBuf.append("select MAX( s.v2 ) from ");
                        } else {
                                // Reached for a results type that none of the branches above
                                // finished. The v2 query is then not run.
                                System.out.println("getBwForDevice:  BAD BAD unhandled type = " +resultsType);
                                return;
                        }
                        if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                queryBuf.append("adjthrsample as s ");
                        }else if(statisticsType == SampleQueries.THR_SOURCE){
                                queryBuf.append("thrsample as s ");
                        }
                        queryBuf.append("where s.threshid=? ");
                        queryBuf.append("and s.sampleno >= ? ");
                        queryBuf.append("and s.sampleno < ? ");

                        pstmt = dbSession.prepareStatement(queryBuf.toString());
                        pstmt.setInt(1, threshid);
                        pstmt.setInt(2, (sampleno-sampleWindow));
                        pstmt.setInt(3, sampleno);

                        rs = pstmt.executeQuery();
                        if(rs.next()){
                                recvSamples.put(threshid, rs.getDouble(1));
                        }
                        //Close the results
                        pstmt.close();
                        rs.close();
                }catch(SQLException se){
                        System.out.println("getBwForDevice:  SQLException: "+se.getMessage() );
                }
        }


        public static void getBwForDeviceFromStats(ThresholdMinuteDataManager thresholdData, HashMap<Integer, Double> recvSamples, HashMap<Integer, Double> xmitSamples, int threshid, String ipAddress, int startSampleno, int endSampleno, String resultsType ){
                //Skip when no threshid was found
                if(threshid < 1)
                        return;
                // The recv samples and then the xmit samples are run through the same rules. sum
                // and devicemax update a single entry keyed by threshid, so calls for several
                // threshids or windows can share the maps. details and samplemax update entries
                // keyed by sampleno, so calls for several threshids merge into per-minute values.
                // Any other results type changes nothing.
                try{
                        HashMap<Integer, Double> recvSampleMap = thresholdData.getSamplesForThreshid(threshid, "recv", startSampleno, endSampleno);
                        if(recvSampleMap.isEmpty()){
                                if (debug) System.out.println("getBwForDevice: No samples for " +threshid);
                        }else{
                                Set<Map.Entry<Integer,Double>> recvMapEntries = recvSampleMap.entrySet();
                                for( Map.Entry<Integer, Double> mapEntry : recvMapEntries){
                                        Integer sampleno = mapEntry.getKey();
                                        Double value = mapEntry.getValue();
                                        // For sum each sample is added onto any value already
                                        // stored under the threshid key, so repeated calls
                                        // accumulate: a stored 10.0 plus samples 3.0 and 4.0 gives
                                        // 17.0. devicemax keeps the largest of them.
                                        if (resultsType.equals("sum") || resultsType.equals("devicemax")) {
                                                Double recvSum = recvSamples.get(threshid);
                                                if(recvSum == null){
                                                        recvSum = new Double(0);
                                                }
                                                // devicemax starts from 0 when there is no entry.
                                                // For example, if every sample is -2.0, the stored
                                                // value is 0.0 rather than -2.0.
                                                double newSum = resultsType.equals("devicemax") ? Math.max(recvSum.doubleValue(), value.doubleValue()) : recvSum.doubleValue() + value.doubleValue();
                                                recvSamples.put(threshid, new Double(newSum));
                                        } else {
                                                if (resultsType.equals("details")) {
                                                        // Overwrites any value already stored for that
                                                        // minute, so when several threshids are merged the
                                                        // last one read wins.
                                                        recvSamples.put(sampleno, value);
                                                        continue;
                                                }
                                                if (resultsType.equals("samplemax")) {
                                                        // A missing entry counts as 0.0, so a first value is
                                                        // stored only if it is above 0. For example, a value
                                                        // of 0.0 for a new sampleno adds no key.
                                                        Double recvValue = 0.0;
                                                        if (recvSamples.containsKey(sampleno)) {
                                                                recvValue = recvSamples.get(sampleno);
                                                        }
                                                        if (value > recvValue) {
                                                                recvSamples.put(sampleno, value);
                                                        }
                                                        continue;
                                                }
                                        }
                                }
                        }
                        //Get xmit samples
                        HashMap<Integer, Double> xmitSampleMap = thresholdData.getSamplesForThreshid(threshid, "xmit", startSampleno, endSampleno);
                        if(xmitSampleMap.isEmpty()){
                                if (debug) System.out.println("getBwForDevice: No samples for " +threshid);
                        }else{
                                Set<Map.Entry<Integer,Double>> xmitMapEntries = xmitSampleMap.entrySet();
                                for( Map.Entry<Integer, Double> mapEntry : xmitMapEntries){
                                        Integer sampleno = mapEntry.getKey();
                                        Double value = mapEntry.getValue();
                                        if (resultsType.equals("sum") || resultsType.equals("devicemax")) {
                                                Double xmitSum = xmitSamples.get(threshid);
                                                if(xmitSum == null){
                                                        xmitSum = new Double(0);
                                                }
                                                // Mirrors the recv rule. For example, a stored sum
                                                // of 4.0 and samples 1.0 and 2.0 leave 7.0, while
                                                // devicemax would leave 4.0.
                                                double newSum = resultsType.equals("devicemax") ? Math.max(xmitSum.doubleValue(), value.doubleValue()) : xmitSum.doubleValue() + value.doubleValue();
                                                xmitSamples.put(threshid, new Double(newSum));
                                        } else {
                                                if(resultsType.equals("details")){
                                                        xmitSamples.put(sampleno, value);
                                                        continue;
                                                }
                                                if(resultsType.equals("samplemax")){
                                                        Double xmitValue = 0.0;
                                                        if (xmitSamples.containsKey(sampleno)) {
                                                                xmitValue = xmitSamples.get(sampleno);
                                                        }
                                                        if (value > xmitValue) {
                                                                xmitSamples.put(sampleno, value);
                                                        }
                                                        continue;
                                                }
                                        }
                                }
                        }
                }catch(Exception e){
                        // Catches any exception. Entries already written to either map before the
                        // failure stay in place.
                        System.out.println("getBwForDevice:  Exception: "+e.getMessage() );
                }
        }

        /** Method getBwMaxForSample
         *
         * Stores the maximum v2 (recv) and v1 (xmit) over all thresholds
         * for one sample, keyed by the sampleno.
         */
        public static void getBwMaxForSample(DbSession dbSession, int statisticsType, HashMap<Integer, Double> recvSamples, HashMap<Integer, Double> xmitSamples, String ipAddress, int sampleno){
                // Ignores threshid: each query takes the maximum over every threshold's row at
                // exactly this sampleno, in the table chosen by statisticsType. MAX over no rows
                // yields SQL NULL, read as 0.0, so when both queries succeed the sampleno gets a
                // 0.0 entry in both maps even if there are no samples.
                String query = "";

                try{
                        StringBuffer buf = new StringBuffer();

                        buf.append("select MAX( s.v1 ) from ");

                        if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                buf.append("adjthrsample as s ");
                        }else if(statisticsType == SampleQueries.THR_SOURCE){
                                buf.append("thrsample as s ");
                        }

                        buf.append("where s.sampleno = ? ");

                        query = buf.toString();

                        //Make SQL statement
                        PreparedStatement pstmt = dbSession.prepareStatement(query);
                        // The single placeholder is the exact sampleno. There is no window here,
                        // unlike getBwForDeviceFromDb.
                        pstmt.setInt(1, sampleno);

                        //Execute query
                        ResultSet rs = pstmt.executeQuery();
                        if(rs.next()){
                                xmitSamples.put(sampleno, new Double(rs.getDouble(1)));
                        }

                        //Close the results
                        rs.close();
                        pstmt.close();

                        //Get max of v2 into the recv samples
                        StringBuffer queryBuf = new StringBuffer();
                        // A second query for v2 rather than one query with both maxima. If it
                        // fails, the xmit entry from the first query is already stored and the
                        // recv entry is not.
                        queryBuf.append("select MAX( s.v2 ) from ");
                        if(statisticsType == SampleQueries.ADJTHR_SOURCE){
                                queryBuf.append("adjthrsample as s ");
                        }else if(statisticsType == SampleQueries.THR_SOURCE){
                                queryBuf.append("thrsample as s ");
                        }
                        queryBuf.append("where s.sampleno = ? ");

                        pstmt = dbSession.prepareStatement(queryBuf.toString());
                        pstmt.setInt(1, sampleno);

                        //Execute query
                        rs = pstmt.executeQuery();
                        if(rs.next()){
                                recvSamples.put(new Integer(sampleno), new Double(rs.getDouble(1)));
                        }

                        //Close the results
                        pstmt.close();
                        rs.close();
                }catch(SQLException se){
                        System.out.println("getBwMaxForSample:  SQLException: "+se.getMessage() );

                }
        }

}
