package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads data from ifdesc table.
 * getIfdescList returns list.
 * getIfdescTable returns hashtable.
 */

public class IfDescTable
{
    int rowCount;

    /**
     * Returns every ifdesc row, pinged or not, in whatever order the database returns them. Errors
     * are logged, and the rows read so far are returned.
     */
    public static ArrayList<IfDescRecord> getIfdescList(DbSession con, ErrorLog errorlog)
    {
        ArrayList<IfDescRecord> list = new ArrayList<IfDescRecord>();
        String tableName = "ifdesc";
        try {
            Statement statement = con.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT descid, ipaddress, macaddress, ifwaspinged FROM ");
            sql.append(tableName);
            ResultSet rs = statement.executeQuery(sql.toString());
            while (rs.next()) {
                list.add(new IfDescRecord( rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4)));
            }
            rs.close();
            statement.close();
        }
        catch (Exception e) {
            errorlog.log("IfDescTable:getIfdescListException " + e.toString());
        }
        return list;
    }

    // Returns ifdesc table as hashtable by IP address.
    // IFDescRecord   descId, ipAddress, macAddress, ifWasPinged

    public static Hashtable<String, IfDescRecord> getIfdescTable(DbSession con, ErrorLog errorlog)
    {
        // When two rows share an IP address, the later row replaces the earlier one. A NULL
        // address makes Hashtable.put throw, which is caught below and ends the scan early.
        Hashtable<String, IfDescRecord> ifTable = new Hashtable<String, IfDescRecord>();   // key by ipaddress
        try {
            Statement statement = con.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT descid, ipaddress, macaddress, ifwaspinged FROM ifdesc");
            ResultSet rs = statement.executeQuery(sql.toString());
            while (rs.next()) {
                String ip = rs.getString(2);
                ifTable.put(ip, new IfDescRecord(rs.getInt(1), ip, rs.getString(3), rs.getInt(4)));
            }
            rs.close();
            statement.close();
        }
        catch (Exception e) {
            errorlog.log("IfDescTable:getIfdescTable Exception " + e.toString());
        }
        return ifTable;
    }

    // returns Hashtable of mac-address keyed by ipaddress
    // for all records from ifdesc where ifwaspinged=1 that have a MAC

    public static Hashtable<String, String> getMacsByIp(DbSession con, ErrorLog errorlog )
    {
        Hashtable<String,String> table = new Hashtable<String,String>();
        try {
            String sql = "SELECT ipAddress, macAddress from ifdesc WHERE ifwaspinged=1";
            Statement statement = con.createStatement();
            ResultSet rs = statement.executeQuery( sql );
            while ( rs.next() )
                if ( rs.getString(2) != null )
                    table.put( rs.getString(1), rs.getString(2) );
            rs.close();
            statement.close();
        }
        catch (SQLException e) {
            errorlog.log("MacTable:getMacsFromHostByIp Exception " + e.toString());
        }
        return table;
    }

    /**
     * This is the reverse of getMacsByIp, keyed by MAC address. Interfaces sharing a MAC keep only
     * the last IP read. As in getMacsByIp, an interface without a MAC is left out.
     */
    public static Hashtable<String, String> getIpsByMac(DbSession con, ErrorLog errorlog )
    {
        Hashtable<String, String> table = new Hashtable<String, String>();
        try {
            String sql = "SELECT ipAddress, macAddress from ifdesc WHERE ifwaspinged=1";
            Statement statement = con.createStatement();
            ResultSet rs = statement.executeQuery( sql );
            while ( rs.next() )
                if ( rs.getString(2) != null )
                    table.put( rs.getString(2), rs.getString(1) );
            rs.close();
            statement.close();
        }
        catch (SQLException e) {
            errorlog.log("MacTable:getIpsFromHostByMac Exception " + e.toString());
        }
        return table;
    }
}
