/*
 * Reads from and copies data within a network database through DbSession, and returns fallback
 * values instead of throwing. getDatabaseSignatureFromHost uses the lowest event id to build the
 * text "id , occurred , description". buildSignatureKey and getFirstTimestampFromSignature2 later
 * split that text on commas and take the second part as the timestamp. validateDescCounts checks
 * that three detail tables together hold as many rows as descriptor, and copyDeviceData replaces
 * eight tables in one session with rows read from another, inside a transaction. Each method that
 * runs a query catches SQLException and prints it, so callers get -1, 0, "", null, false or an
 * "error" status rather than an exception.
 */
package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * All members are static and keep no state between calls; each call works only on the DbSession it
 * is given.
 */
public class NetworkDatabase {

    /**
     * fetch an event from the network database and return it as an Event
     *
     * @param eventId
     * @return
     */
    public static NetworkEvent getEvent(DbSession network, long eventId) {
        // Stays null when no row has this id or when the query throws, so every caller must check
        // for null before using the result.
        NetworkEvent event = null;
        try {
            Statement statement = network.createStatement();
            ResultSet rs = statement.executeQuery("SELECT * FROM event WHERE eventid=" + eventId);
            if (rs.next()) {
                // The seven columns are passed in constructor order, and the "class" column fills
                // eventClass.
                event = new NetworkEvent(
                        rs.getInt("EventId"),
                        rs.getInt("Descid"),
                        rs.getTimestamp("occurred"),
                        rs.getString("ipAddress"),
                        rs.getString("description"),
                        rs.getInt("type"),
                        rs.getInt("class")
                        );
            } else {
                System.out.println("IvDatabase:getEvent No event for eventid " + eventId + " returning null ");
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getEvent SQLException for eventid " + eventId + " >> " + e.toString());
        }
        return event;
    }

    
    public static int getFirstEventId(DbSession network) {
        // An aggregate query without GROUP BY returns one row even on an empty table, so rs.next()
        // is true there and getInt turns the SQL NULL into 0. The -1 therefore only comes back
        // when the query throws.
        int firstId = -1;
        try {
            Statement statement = network.createStatement();
            ResultSet rs = statement.executeQuery("SELECT MIN(eventId) FROM event");
            if (rs.next()) {
                firstId = rs.getInt(1);
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getEvent getFirstEventId " + e.toString());
        }
        return firstId;
    }
    public static int getLastEventId(DbSession network) {
        // Same rule as getFirstEventId: an empty event table gives 0, and only a failed query
        // leaves -1.
        int lastId = -1;
        try {
            Statement statement = network.createStatement();
            ResultSet rs = statement.executeQuery("SELECT MAX(eventId) FROM event");
            if (rs.next()) {
                lastId = rs.getInt(1);
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getEvent getLastEventId " + e.toString());
        }
        return lastId;
    }

    
    
    
    public static String getMacFromIp(DbSession network, String ip_address) {
        // Stays "" when no interface has this address or on any exception. When several rows share
        // the address, only the first one returned is used.
        String mac = "";
        try {
            // The address is bound as a parameter rather than pasted into the SQL text, so quotes
            // in it need no escaping.
            PreparedStatement pstatement = network.prepareStatement("SELECT macaddress FROM ifdesc WHERE ipaddress=?");
            pstatement.setString(1, ip_address);
            ResultSet pResults = pstatement.executeQuery();

            if (pResults.next()) {
                mac = pResults.getString(1);
            } else {
                System.out.println("IvDatabase:getMacFromIp failed to get mac for ip [" + ip_address + "].");
            }
            pstatement.close();
            pResults.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getMacFromIp SQLException " + e.toString());
        } catch (Exception e) {
            System.out.println("IvDatabase:getMacFromIp Exception " + e.toString());
        }
        return mac;
    }

    /**
     * Build a signature string from the first event in the database.
     * this is a timestamp, and an event description.
     * the format is
     * event-id1, date/time, description 
     * @return
     */
    public static String getDatabaseSignatureFromHost(DbSession dbSession) {
        // Result looks like "5 , <occurred> , <description>". buildSignatureKey and
        // getFirstTimestampFromSignature2 split this text on commas; the description, which may
        // hold commas itself, comes last.
        String retVal = "";
        try  {
            // On an empty table this id is 0, and on a failed query it is -1. The lookup below
            // then finds no row unless an event has that id, and the result stays "".
            long eventId = getFirstEventId(dbSession);
            Statement statement = dbSession.createStatement();
            ResultSet rs = statement.executeQuery("SELECT occurred, description FROM event WHERE eventid=" + eventId);
            if (rs.next()) {
                // The occurred column is read with getString, so the timestamp text is whatever
                // the driver produces. getFirstTimestampFromSignature2 must later be able to parse
                // it with TimeUtil.parseTimestamp.
                retVal = "" + eventId + " , " + rs.getString(1) + " , " +  rs.getString(2);
            } else {
                System.out.println("IvDatabase:getDatabaseSignatureFromHost failed to get signature for database.  ?? no eventid = " + eventId);
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getDatabaseSignatureFromHost SQLException " + e.toString());
        }
        return retVal;
    }

        /**
         * validate that the count of the ifdesc, portdesc and devicedesc tables add
         * up to the count in the descriptor table
         *
         * @return status ("ok", "bad" or "error"), descriptor count and sum of the other counts
         */
        public static String[] validateDescCounts(DbSession dbSession) {
        // Slot 0 holds the status, slot 1 the descriptor row count and slot 2 the sum of the three
        // detail-table counts, all as strings.
        String[] retval = new String[3];

        // Each count stays 0 if its query returns no row, which then only shows up as a mismatch
        // in the comparison below.
        long ifdescTableCount = 0;
        long portdescTableCount = 0;
        long devicedescTableCount = 0;
        long descriptorTableCount = 0;

        try  {
            // One Statement is reused for all four count queries, and each ResultSet is closed
            // before the next query runs.
            Statement statement = dbSession.createStatement();

            ResultSet rs = statement.executeQuery("SELECT count(*) FROM ifdesc");
            if (rs.next()) {
                ifdescTableCount = rs.getLong(1);
            } else {
                System.out.println("IvDatabase:validateDescCoounts failed to get ifdesc count ");
            }
            rs.close();

            rs = statement.executeQuery("SELECT count(*) FROM portdesc");
            if (rs.next()) {
                portdescTableCount = rs.getLong(1);
            } else {
                System.out.println("IvDatabase:validateDescCoounts failed to get portdesc count ");
            }
            rs.close();

            rs = statement.executeQuery("SELECT count(*) FROM devicedesc");
            if (rs.next()) {
                devicedescTableCount = rs.getLong(1);
            } else {
                System.out.println("IvDatabase:validateDescCoounts failed to get devicedesc count ");
            }
            rs.close();

            rs = statement.executeQuery("SELECT count(*) FROM descriptor");
            if (rs.next()) {
                descriptorTableCount = rs.getLong(1);
            } else {
                System.out.println("IvDatabase:validateDescCoounts failed to get descriptor count ");
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getCurrentDatabaseSignature SQLException " + e.toString());
            // Any failure in one of the four queries abandons them all. Slots 1 and 2 then carry
            // "-1" so the caller cannot mistake them for real counts.
            retval[0] = "error";
            retval[1] = "-1";
            retval[2] = "-1";
            return retval;
        }
        // Example: ifdesc 10, portdesc 4 and devicedesc 6 give 20. A descriptor count of 20 yields
        // {"ok","20","20"}, and 21 yields {"bad","21","20"}.
        long countOfTables = ifdescTableCount + portdescTableCount + devicedescTableCount;
        retval[1] = "" + descriptorTableCount;
        retval[2] = "" + countOfTables;

        if (countOfTables == descriptorTableCount) {
            retval[0] = "ok";
        } else {
            retval[0] = "bad";
        }
        return retval;
    }

    public static String buildSignatureKey(String hostPort, String signature) {
        // The signature needs at least one comma. The "" that getDatabaseSignatureFromHost returns
        // on failure splits into a single part, so parts[1] throws ArrayIndexOutOfBoundsException.
        String[] parts = signature.split(",");
        String timestamp = parts[1].trim();
        // Example: hostPort "box:99" with timestamp "10-11 12:13:14.0" gives "box:99 10-11
        // 12:13:14.0", which becomes "box_99_10_11_12_13_14_0" once dots, colons, dashes and
        // spaces are all replaced by underscores.
        return (hostPort + " " + timestamp).replace(".", "_").replace(":", "_").replace("-", "_").replace(" ", "_");
    }
    

    
   public static Timestamp getFirstTimestampFromSignature2(String sig) throws Exception {
       // Local switch that is kept at 0. A non-zero value prints the raw signature and the
       // extracted timestamp.
       int debugLevel = 0;
       // Requires a non-null signature of at least 10 characters with at least three
       // comma-separated parts; otherwise an Exception is thrown. Commas after the second belong
       // to the description, the third part.
       if (sig == null || sig.length() < 10) {
           throw new Exception("invalid signature passed to getFirstTimestampFromSignature()");
       }
       if (debugLevel != 0) System.out.println("Sig >" + sig);
       // Example: "7 , t , a, b" splits into "7 ", " t " and " a, b", so the description keeps its
       // comma.
       String[] parts = sig.split(",", 3);
       if (parts.length != 3) {
           throw new Exception("invalid signature passed to getFirstTimestampFromSignature(), parts size " + parts.length);
       }
       // Only the surrounding spaces that getDatabaseSignatureFromHost puts around each comma are
       // trimmed. The remaining text goes to TimeUtil.parseTimestamp unchanged.
       String ts = parts[1].trim();
       if (debugLevel != 0) System.out.println("Timestamp >" + ts);
       return TimeUtil.parseTimestamp(ts);
   }

    // escape a value for use inside a single-quoted sql string literal
    private static String escapeSql(String value) {
        // A null passes through unchanged. In copyDeviceData, StringBuffer.append(null) then
        // writes the four letters null between the quotes, so a SQL NULL arrives in the target as
        // that text.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and each single quote becomes two, so the value cannot close the
        // surrounding quotes. Example: a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Replaces the contents of eight tables in toSession with the rows read from fromSession. All
     * deletes run before any insert, and each table is refilled by one multi-row INSERT; an empty
     * source table leaves its target empty. The steps form one transaction: on SQLException the
     * error is printed, the remaining steps are skipped and the deletes are rolled back.
     */
    public static void copyDeviceData(DbSession toSession, DbSession fromSession) {
        // Local switch that is kept at 0. A non-zero value prints, for each table, the rows read
        // and the rows the insert reports.
        int debugLevel = 0;
        try {
            Statement fromStatement = fromSession.createStatement();
            Statement toStatement = toSession.createStatement();
            // START TRANSACTION and the COMMIT at the end are sent as plain statements on
            // toStatement, and they bracket every delete and insert made on toSession.
            toStatement.executeUpdate("START TRANSACTION");

            int inCount = 0;
            int upCount = 0;
            // All eight tables are emptied before any rows are read from the source, so the target
            // never holds a mix of old and new rows.
            toStatement.executeUpdate("DELETE FROM desclink");
            toStatement.executeUpdate("DELETE FROM descriptor");
            toStatement.executeUpdate("DELETE FROM devicedesc");
            toStatement.executeUpdate("DELETE FROM ifdesc");
            toStatement.executeUpdate("DELETE FROM network");
            toStatement.executeUpdate("DELETE FROM portdesc");
            toStatement.executeUpdate("DELETE FROM scanrange");
            toStatement.executeUpdate("DELETE FROM threshold");

            // SELECT * is read by position, and the INSERT below names no columns. Both desclink
            // tables must therefore have the same three integer columns in the same order.
            ResultSet fromResultSet = fromStatement.executeQuery("SELECT * FROM desclink");
            // One buffer is reused for every table, and setLength(0) clears it before each new
            // INSERT is built.
            StringBuffer update = new StringBuffer();
            update.append("INSERT INTO desclink VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                update.append("(" + fromResultSet.getInt(1) + "," + fromResultSet.getInt(2) + "," + fromResultSet.getInt(3) + "),");
            }
            fromResultSet.close();
            // Example: two rows build "INSERT INTO desclink VALUES (1,2,3),(4,5,6)," and this
            // drops the final comma. With no rows it drops the space after VALUES instead, and the
            // inCount guard below keeps that text from running.
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            // upCount holds the row count that executeUpdate reports and is only used by the debug
            // print.
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost desclink inCount = " + inCount + ", upCount = " + upCount);

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT descid, networkid, desctype FROM descriptor");
            update.setLength(0);
            update.append("INSERT INTO descriptor VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                // Integer columns are appended bare, while text columns are wrapped in single
                // quotes after passing through escapeSql.
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append(",'").append(escapeSql(fromResultSet.getString(3))).append("'),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost descriptor inCount = " + inCount + ", upCount = " + upCount);

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT deviceid, descid, name, verified FROM devicedesc");
            update.setLength(0);
            update.append("INSERT INTO devicedesc VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append(",'").append(escapeSql(fromResultSet.getString(3))).append("',").append(fromResultSet.getInt(4)).append("),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost devicedesc inCount = " + inCount + ", upCount = " + upCount);

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT ifid, descid, ipaddress, macaddress, ifwaspinged FROM ifdesc");
            update.setLength(0);
            update.append("INSERT INTO ifdesc VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                // The ip and mac addresses are both quoted text, while the last column,
                // ifwaspinged, is appended as an integer.
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append(",'").append(escapeSql(fromResultSet.getString(3))).append("','").append(escapeSql(fromResultSet.getString(4))).append("',").append(fromResultSet.getInt(5)).append("),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost ifdesc inCount = " + inCount + ", upCount = " + upCount + " update > " +  update.toString());

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT nwid, networkid, name FROM network");
            update.setLength(0);
            // Unlike most tables here, network and scanrange list their columns, so any other
            // column in those target tables gets its default value.
            update.append("INSERT INTO network (nwid, networkid, name) VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append(",'").append(escapeSql(fromResultSet.getString(3))).append("'),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost network inCount = " + inCount + ", upCount = " + upCount + " update > " +  update.toString());

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT portid, descid, isUplinkport, portno FROM portdesc");
            update.setLength(0);
            update.append("INSERT INTO portdesc VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append(",").append(fromResultSet.getInt(3)).append(",").append(fromResultSet.getInt(4)).append("),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost portdesc inCount = " + inCount + ", upCount = " + upCount);

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT NetworkId, IpAddressFrom, IpAddressTo, TopParent FROM scanrange");
            update.setLength(0);
            update.append("INSERT INTO scanrange (NetworkId, IpAddressFrom, IpAddressTo, TopParent ) VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                // Only NetworkId is appended as a number. The two address bounds and TopParent are
                // read as strings and quoted.
                update.append("(").append(fromResultSet.getInt(1)).append(",'").append(escapeSql(fromResultSet.getString(2))).append("','").append(escapeSql(fromResultSet.getString(3))).append("','").append(escapeSql(fromResultSet.getString(4))).append("'),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost scanrange inCount = " + inCount + ", upCount = " + upCount);

            inCount = 0;
            upCount = 0;
            fromResultSet = fromStatement.executeQuery("SELECT threshid, descid FROM threshold");
            update.setLength(0);
            update.append("INSERT INTO threshold VALUES ");
            while (fromResultSet.next()) {
                inCount++;
                update.append("(").append(fromResultSet.getInt(1)).append(",").append(fromResultSet.getInt(2)).append("),");
            }
            fromResultSet.close();
            update.deleteCharAt(update.length() - 1); // remove trailing ','
            if (inCount > 0) upCount = toStatement.executeUpdate(update.toString());
            if (debugLevel != 0) System.out.println("getDeviceDataFromHost threshold inCount = " + inCount + ", upCount = " + upCount);

            // Reached only when every delete and insert above has succeeded, so the new contents
            // become visible together.
            toStatement.executeUpdate("COMMIT");
            toStatement.close();
            fromStatement.close();
        } catch (SQLException e) {
            System.out.println("IvDatabase:getDeviceDataFromHost SQLException " + e.toString());
            try {
                // The ROLLBACK is sent through a new prepared statement on toSession. If it fails,
                // that failure is only printed, and the method still returns normally.
                toSession.prepareStatement("ROLLBACK").execute();
            } catch (SQLException rollbackError) {
                System.out.println("IvDatabase:getDeviceDataFromHost ROLLBACK failed " + rollbackError.toString());
            }
        }
    }    

    public static int getVersionNumber(DbSession dbSession) {
        // Stays 0 when row 19 is missing or on other errors, and becomes -1 when the strings
        // table does not exist.
        int retVal = 0;
        try {
            Statement statement = dbSession.createStatement();
            // getInt converts the stored text of row 19. If that conversion throws, the
            // SQLException is printed and retVal stays 0.
            ResultSet rs = statement.executeQuery("SELECT string from strings where rowindex=19");
            if (rs.next()) {
                retVal  = rs.getInt(1);
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            if (e.getErrorCode() == 1146) { // the table does not exist
                retVal = -1;
            } else {
                System.out.println("IvDatabase:getVersionNumber SQLException " + e.toString());
            }
        }
        return retVal;
    }
    /**
     * Returns true only when a table named zzmarker exists and holds a row with dummy=1. Every
     * other outcome, including errors, gives false.
     */
    public static boolean isDatabaseValid(DbSession network) { 
        ResultSet rs = null;
        boolean retval = false;
        try {
            Statement statement = network.createStatement();
            
            // Checking the table list first means a missing marker table normally gives an empty
            // result rather than an exception.
            rs = statement.executeQuery("show tables like 'zzmarker' ");
            if (rs.next()) {
                rs.close();
                rs = statement.executeQuery("select dummy from zzmarker where dummy=1 ");
                if (rs.next()) {
                    retval = true;
                }             
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
           // Only this exact missing-table message is silenced. Every other SQLException text is
           // printed, and the result stays false either way.
           if (e.toString().equals("Table 'intravue.zzmarker' doesn't exist")) {
           } else
                System.out.println("IvDatabase:isDatabaseValid SQLException " + e.toString() );
        }
        return retval;
    }
    
    /**
     * Same two-step probe as isDatabaseValid but against the aamarker table, so this result can
     * differ from isDatabaseValid on the same database.
     */
    public static boolean isDatabaseOnline(DbSession network ) {
        ResultSet rs = null;
        boolean retval = false;
        try {
            Statement statement = network.createStatement();
            // An empty result here skips the second query and leaves retval false.
            rs = statement.executeQuery("show tables like 'aamarker' ");
            if (rs.next()) {
               rs.close();
                rs = statement.executeQuery("select dummy from aamarker where dummy=1 ");
                if (rs.next()) {
                    retval = true;
                }             
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
           if (e.toString().equals("Table 'intravue.aamarker' doesn't exist")) {
           } else
                System.out.println("IvDatabase:isDatabaseOnline SQLException " + e.toString() );
        }
        return retval;
    }
}
