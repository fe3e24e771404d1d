package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;

/**
Keeps device statistics in the "devicestats" table and provides
methods for other classes to store and query them.
*/
public class DeviceStatisticsManager{

        /**
         * Filled only by loadThreshidDescids, which only resetStatistics calls. Until a reset has
         * run, addPingFailure finds no threshid.
         */
        private HashMap<Integer,Integer> threshidToDescid;

        boolean debug = false;

        /**
         * Highest sampleno passed to addPingFailure since the last reset.
         */
        int lastSampleno = 0;
        /**
         * Number of samples before the current one that dropOldStatistics keeps.
         */
        int sampleWindow;

        public DeviceStatisticsManager(int sampleWindow){
                this.sampleWindow = sampleWindow;
                threshidToDescid = new HashMap<Integer,Integer>();
        }


        /**
        Reset statistics in devicestats table

        @return boolean False always returned
        */
        public boolean resetStatistics(DbSession dbSession, DbSession eventSession){
                // Always returns false. An SQLException from the delete is only logged, and the
                // threshid map has already been reloaded by then.
                boolean ret = false;

                lastSampleno = 0;
                // Reads through dbSession, while the delete below goes through eventSession.
                loadThreshidDescids(dbSession);
                try{
                        if(debug)log("clearing devicestats");
                        Statement stmt = eventSession.createStatement();
                        stmt.executeUpdate("DELETE FROM devicestats");
                        stmt.close();
                }catch(SQLException se){
                        log("resetStatistics:  SQLException: "+se.getMessage() );
                }
                return(ret);
        }


        /**
        Load mappings of threshid to descid into memory
        */
        private void loadThreshidDescids(DbSession dbSession){
                try{
                        //Load threshid mappings
                        threshidToDescid.clear();
                        Statement stmt = dbSession.createStatement();
                        ResultSet rs = stmt.executeQuery("select threshid, descid from threshold order by threshid");
                        while(rs.next()){
                                threshidToDescid.put(rs.getInt(1), rs.getInt(2));
                        }

                        //Close results and statement
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        log("getThreshidDescids:  SQLException: "+se.getMessage() );
                }
        }


        /**
        Create the "devicestats" table and its indexes
        */
        private void createStatisticsTable(DbSession dbSession){
                // Drops any existing devicestats table, so all stored statistics are lost.
                try{
                        //Create Statement
                        Statement stmt = dbSession.createStatement();
                        String query = "DROP TABLE IF EXISTS devicestats";
                        stmt.executeUpdate(query);
                        if (debug) log("Before create devicestats table");

                        StringBuilder builder = new StringBuilder();
                        builder.append("CREATE TABLE devicestats (");
                        builder.append("descid int, ");
                        builder.append("sampleno int, ");
                        builder.append("type int, ");
                        builder.append("nwid int, ");
                        builder.append("value int, ");
                        // The primary key covers descid, sampleno and type, so each type gets its
                        // own row. The two indexes serve lookups by descid plus type and by
                        // sampleno plus type.
                        builder.append("PRIMARY KEY( descid, sampleno, type) ");
                        builder.append(")");
                        stmt.executeUpdate(builder.toString());

                        builder.setLength(0);
                        builder.append("CREATE INDEX desc_type ON devicestats ( descid, type)");
                        stmt.executeUpdate(builder.toString());

                        builder.setLength(0);
                        builder.append("CREATE INDEX sample_type ON devicestats ( sampleno, type)");
                        stmt.executeUpdate(builder.toString());
                        if (debug) log("After create devicestats table");
                        stmt.close();
                }catch(SQLException se){
                        log("createStatisticsTable:  SQLException: "+se.getMessage() );
                }
        }


        /**
        Record a ping failure for the parent of the device owning the given threshid at the specified sampleno.
        */
 public boolean addPingFailure(DbSession dbSession, Hashtable<Integer,NetworkNode> nodes, int threshid, int sampleno){
                // threshid is the key into threshidToDescid. A row is written for
                // the parent of the node owning that threshid, with type 1 and the node's
                // networkId. Always returns false.
                int type = 1;
                boolean ret = false;
                try{
                        int parentDescid = -1;
                        int parentSampleno = -1;
                        int networkId = -1;
                        // An unknown threshid is only logged, and lastSampleno is still updated
                        // below.
                        if( threshidToDescid.containsKey( threshid ) ) {
                                int actualDescid = threshidToDescid.get( threshid) ;
                                // Returns before lastSampleno is updated when the owning descid is
                                // not in nodes.
                                if( !nodes.containsKey(actualDescid) ) {
                                        log("!!!! ABORTING addPingFailure, FAILED TO GET PARENT FOR ifDescid " + actualDescid );
                                        return false;
                                }
                                NetworkNode node = nodes.get(actualDescid) ;
                                parentDescid = node.parentId;
                                networkId = node.networkId;

                                // All values are ints, so only digits are concatenated into the
                                // SQL.
                                String query = "SELECT value FROM devicestats WHERE descid="+parentDescid+" AND sampleno="+sampleno+" AND type="+type;
                                Statement stmt = dbSession.createStatement();
                                ResultSet rs = stmt.executeQuery(query);
                                if(rs.next()){
                                        log("ERROR: it is not expected that a failure would previously exist !!  parentDescid "+parentDescid +", sampleno "+sampleno +"  value "+rs.getInt("value"));
                                }else {
                                        // An existing row for this parent, sample and type is left
                                        // unchanged. Only a missing row is inserted.
                                        PreparedStatement pstmt = dbSession.prepareStatement("INSERT INTO devicestats VALUES ( ?, ?, ?, ?, 1 )");
                                        pstmt.setInt(1, parentDescid);
                                        pstmt.setInt(2, sampleno);
                                        pstmt.setInt(3, type);
                                        pstmt.setInt(4, networkId);
                                        int ucnt = pstmt.executeUpdate();
                                        if (ucnt != 1) {
                                                log("addPingFailure: failed to insert ");
                                        }
                                        pstmt.close();
                                }
                                //Close Results and Statement
                                rs.close();
                                stmt.close();
                        } else {
        log( "FAILURE !! threshToDescidMap did not contain a descid for threshid "  + threshid +".  ADD routine to update table!!! getThreshidDescids() ");
                        }
                        // Runs on every path except the missing-node return and an SQLException.
                        if(sampleno > lastSampleno){
                                lastSampleno = sampleno;
                        }
                }catch(SQLException se){
                        log("addPingFailure:  SQLException: "+se.getMessage() );
                }
                return(ret);
        }


        /**
        Clear the devicestats table of all records
        */
        public void clear(DbSession dbSession){
                // Same delete as resetStatistics, but through the given session, with errors
                // logged. With debug set, two extra COUNT queries run around it.
                try{
                        if (debug) log("BEFORE clear, count "+getCount(dbSession));
                        //Create statement to execute
                        Statement stmt = dbSession.createStatement();

                        //Construct the update to delete the old statistics
                        stmt.executeUpdate("DELETE FROM devicestats");

                        if (debug) log("AFTER  clear, count "+getCount(dbSession));
                        //Close Results and Statement
                        stmt.close();
                }catch(SQLException se){
                        log("clear:  SQLException: "+se.getMessage() );
                }
        }


        /**
        Get the number of records in the devicestats table

        @return int Count of the number of records in the table, -1 on error
        */
        public int getCount(DbSession dbSession){
                // Stays -1 when the query fails or returns no row.
                int count = -1;
                try{
                        //Create statement to execute
                        Statement stmt = dbSession.createStatement();

                        //Count the records
                        String query = "SELECT COUNT(*) FROM devicestats";
                        ResultSet rs = stmt.executeQuery(query);
                        if(rs.next()){
                                count = rs.getInt(1);
                        }

                        //Close Results and Satement
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        log("getCount:  SQLException: "+se.getMessage() );
                }
                return(count);
        }


        /**
        Drop old statistics from the devicestats table

        @param sampleno current sampleno, records older than sampleWindow samples are removed
        */
        public void dropOldStatistics(DbSession dbSession, int sampleno){
                try{
                        //Oldest sampleno to keep
                        int cutoff = sampleno - sampleWindow;

                        //Construct the update to delete the old statistics
                        Statement stmt = dbSession.createStatement();
                        // With sampleno 100 and sampleWindow 60 the cutoff is 40, so rows 40 to
                        // 100 are kept and rows below 40 are deleted.
                        stmt.executeUpdate("DELETE FROM devicestats where sampleno < "+cutoff);
                        stmt.close();
                }catch(SQLException se){
                        log("dropOldStatistics:  SQLException: "+se.getMessage() );
                }
        }


        /**
        Method processEventsForStatistics, This is the main method
        used to update statistics

        Reads the events that occurred after the start of the previous minute
        and updates the statistics for each of them.
        */
        public void processEventsForStatistics(DbSession dbSession, DbSession eventSession, int sampleno){
                // Every event whose descid is in descriptor is handed to
                // checkEventForNewStatistics in order of occurrence. Errors stop the loop and are
                // only logged.
                try{
                        // Events are read strictly after the start of minute sampleno - 1, so the
                        // previous minute and the current one are both covered.
                        Timestamp minuteStart = TimeUtil.timestampOfMinute( sampleno-1 );

                        StringBuilder builder = new StringBuilder();
                        builder.append("select e.eventid, e.descid, e.Occurred, e.ipaddress, e.Description, e.type, e.class, d.networkid ");
                        // The Timestamp is embedded through its toString form, quoted as an SQL
                        // literal.
                        builder.append("from event as e, descriptor as d WHERE e.Occurred >'");
                        builder.append(minuteStart);
                        builder.append("' AND e.descid=d.descid ORDER BY e.occurred  ");

                        //Make SQL statement
                        Statement stmt = dbSession.createStatement();
                        //Execute query
                        ResultSet rs = stmt.executeQuery(builder.toString());
                        while(rs.next()){
                                // The descriptor's networkid is passed as the value argument. It
                                // is written only when a new row is inserted.
                                Integer networkIdInt = rs.getInt(8);
                                NetworkEvent event = new NetworkEvent(rs.getInt(1),rs.getInt(2),rs.getTimestamp(3),rs.getString(4),rs.getString(5), rs.getInt(6), rs.getInt(7));
                                checkEventForNewStatistics(eventSession, networkIdInt, event);
                        }
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        log("processEventsForStatistics:  SQLException: "+se.getMessage() );
                }
        }


        /**
          Accept an event to determine if any new statistics should be introduced to satisfy the request

          @param event a single event entry being processed for statistics
          @return True if a statistics record was inserted or updated
        */
        public boolean checkEventForNewStatistics(DbSession dbSession, int value, NetworkEvent event){
                // Counts one event in devicestats under the event's descid, minute and mapped
                // type. Returns true only when a row was inserted or updated. Event classes
                // without a mapping write nothing and return false.
                boolean processed = false;
                boolean trace = false;

                if (trace) log("Checking event for stats: type "+  event.eventClass  +"  "+event.toString());

                String statisticType = "";
                int type = 0;
                //Map the event class to a statistics type
                switch (event.eventClass) {
                // The text counts anywhere in the description, at its start too. description must
                // not be null for classes 101 to 103, since this runs outside the try.
                case 101:
                        if (event.description.indexOf("Exc") >= 0) {
                                type = 5;
                                processed = true;
                        }
                        break;

                case 102:
                        if (event.description.indexOf("Exc") >= 0) {
                                type = 6;
                                processed = true;
                        }
                        break;

                case 103:
                        // "disc" anywhere in the description gives type 2. Any other class 103
                        // event gives type 3.
                        if (event.description.indexOf("disc") >= 0) {
                                type = 2;
                        } else {
                                type = 3;
                        }
                        processed = true;
                        break;

                case 104:
                        type = 4;
                        processed = true;
                        break;

                case 4:
                        type = 3;
                        processed = true;
                        break;

                case 19:
                        type = 7;
                        processed = true;
                        break;

                case 20:
                        type = 7;
                        processed = true;
                        break;

                case 6:
                        type = 3;
                        processed = true;
                        break;

                // Classes 4 and 6 share type 3 with class 103, and 19 and 20 share type 7.
                default:
                        break;
                }

                if (processed) {
                        // Whole minutes of TimeUtil.toMillis(occurred), truncated. For example,
                        // 125,000 ms gives minute 2.
                        int sampleno = (int)(TimeUtil.toMillis(event.occurred) / 60000L);
                        if (trace) log("Checking event for stats: its new, minute "+sampleno +" descid "+event.descId +"  type "+  type+",  class "+  event.eventClass);

                        PreparedStatement pstmt = null;
                        try{
                                //Look for an existing statistics value for this device
                                pstmt = dbSession.prepareStatement("SELECT value FROM devicestats WHERE descid=? AND sampleno=? AND type=?");
                                pstmt.setInt(1, event.descId);
                                pstmt.setInt(2, sampleno);
                                pstmt.setInt(3, type);

                                //Execute query to look for results
                                ResultSet rs = pstmt.executeQuery();
                                // An existing row for descid, minute and type is incremented.
                                // Otherwise a new row is inserted with count 1.
                                if(rs.next()){
                                        if (trace) log("stat exists");

                                        //We found an existing record, so just increment it by 1
                                        int newValue = rs.getInt(1) + 1;
                                        pstmt.close();

                                        pstmt = dbSession.prepareStatement("UPDATE devicestats SET value=? WHERE descid=? AND sampleno=? AND type=?");
                                        pstmt.setInt(1, newValue);
                                        pstmt.setInt(2, event.descId);
                                        pstmt.setInt(3, sampleno);
                                        pstmt.setInt(4, type);
                                        int ucnt = pstmt.executeUpdate();
                                        if (ucnt != 1) {
                                                log("checkEventForNewStatistics: failed to update ");
                                        }

                                }else{
                                        //No existing record matching our criteria, insert a new one
                                        pstmt.close();
                                        if (trace) log("stat is new");
                                        // value fills the fourth column and the literal count 1
                                        // the fifth.
                                        pstmt = dbSession.prepareStatement("INSERT INTO devicestats VALUES ( ?, ?, ?, ?, ? )");
                                        pstmt.setInt(1, event.descId);
                                        pstmt.setInt(2, sampleno);
                                        pstmt.setInt(3, type);
                                        pstmt.setInt(4, value);
                                        pstmt.setInt(5, 1);
                                        int ucnt = pstmt.executeUpdate();
                                        if (ucnt != 1) {
                                                log("checkEventForNewStatistics: failed to insert ");
                                        }
                                }
                                //Close Prepared Statement and Results
                                pstmt.close();
                                rs.close();
                                processed = true;
                                if (trace) log("Incremented "+statisticType+" by 1 for "+event.ipAddress+" at "+sampleno);
                        }catch(SQLException se){
                                log("checkEventForNewStatistics:  SQLException: "+se.getMessage() );
                                log("Prepared Statement > "+pstmt);
                                // Returns false on SQLException even when the event class matched.
                                processed = false;
                        }
                }
                return(processed);
        }


        /**
          Get the statistics of a device between two sample numbers

          @param descid Descid of the device
          @return HashMap of the statistics keyed by sampleno
        */
        public HashMap<Integer, SampleSeries> getStatsForDescid(DbSession dbSession, int descid, int lowerSampleno, int upperSampleno){
                // The lower bound is exclusive and the upper inclusive. For example, 10 and 15
                // return samples 11 to 15.
                HashMap<Integer, SampleSeries> statsMap = new HashMap<Integer, SampleSeries>();
                try{
                        String query = "SELECT sampleno, type, value FROM devicestats WHERE descid="+descid+" AND sampleno>"+lowerSampleno+" AND sampleno <="+upperSampleno;
                        Statement stmt = dbSession.createStatement();
                        ResultSet rs = stmt.executeQuery(query);
                        while(rs.next()){
                                SampleSeries series = new SampleSeries(descid, rs.getInt(1), rs.getInt(2),rs.getInt(3));
                                // Keyed by sampleno only, so when a sample has rows of several
                                // types, the last one returned replaces the others.
                                statsMap.put(rs.getInt(1),series);
                        }
                        rs.close();
                        stmt.close();
                }catch(SQLException se){
                        log("getStatsForDescid:  SQLException: "+se.getMessage() );
                }
                return(statsMap);
        }

        /**
          @param nodes Hashtable used to retrieve references to available network nodes
          @param reportType type of report desired (raw, DeviceSummaryByType, DetailsByDevice)
          @return String containing the report, empty for an unknown report type
        */
        public String getDeviceStatistics(DbSession dbSession, int descid, int startSampleno, int range, Hashtable<Integer,DeviceInfo> nodes, String reportIp, String reportType){
                // Returns an empty string for an unknown reportType. descid and startSampleno are
                // used only by DetailsByDevice, and reportIp only by raw.
                String xml = "";
                if (debug) log(" count "+getCount(dbSession));
                // "raw" is matched case-sensitively, while the other two report types ignore case.
                if(reportType.equals("raw")){
                        xml = DeviceStatisticsReports.getRawReport(dbSession, nodes, reportIp);
                } else if ( reportType.equalsIgnoreCase("DeviceSummaryByType")){
                        xml = DeviceStatisticsReports.getDeviceSummaryByType(dbSession, range, nodes);
                } else if ( reportType.equalsIgnoreCase("DetailsByDevice" ) ){
                   xml = DeviceStatisticsReports.getDetailsByDevice(dbSession, descid, startSampleno, range, nodes);
                }
                return(xml);
        }


        /**
          Internal logging of messages
        */
        private void log(String m){
                System.out.println("DeviceStatisticsManager: "+m);
        }
}
