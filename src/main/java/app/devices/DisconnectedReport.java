/*
 * Lists disconnected devices by staging two temporary tables on the caller's session. The
 * disconnected table holds the parent id, IP and name for each pinged interface. The lastevents
 * table holds, per descid, the latest class-103 "disconnected" event and the days since it. The
 * two are joined on parent, sorted by gap and filtered by deviceIds unless includeAll is set.
 * getDisconnectedReport renders the rows as text and getDisconnectedDevices returns them as
 * objects. An SQLException in either method is printed to standard output, and whatever was built
 * so far is returned.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DisconnectedReport
{
    /**
     * For "csv" or "html" the result is a header line plus one comma-separated line per row. For
     * "xml" it is one self-closing device element per row. Any other format gives an empty string.
     * deviceIds is consulted only when includeAll is false.
     */
    public static String getDisconnectedReport(DbSession connection, ArrayList<Integer> deviceIds, String format, Boolean includeAll)
    {
        StringBuilder report = new StringBuilder();
        // Every line, header included, ends with CRLF.
        String newline = "\r\n";
        StringBuilder deviceXml = new StringBuilder();
        try {
            // The header goes in before any SQL runs, so a failure later returns the header alone.
            if (format.equals("csv") || format.equals("html")) report.append("IP Address, Name, Time Disconnected, Disconnected Days"+newline);
            Statement statement = connection.createStatement();
            // Dropping first lets a second call on the same session work, since CREATE TEMPORARY
            // TABLE fails if the table still exists.
            statement.executeUpdate("DROP TEMPORARY TABLE IF EXISTS disconnected");
            statement.executeUpdate("DROP TEMPORARY TABLE IF EXISTS lastevents ");
            statement.executeUpdate("CREATE TEMPORARY TABLE disconnected ( parent INT(10) NOT NULL, ipaddress VARCHAR(16) NOT NULL, name VARCHAR(255) NOT NULL DEFAULT 'no name' ) ");
            statement.executeUpdate("CREATE TEMPORARY TABLE lastevents ( parent INT(10) NOT NULL, occurred datetime NOT NULL, gap INT(10), description VARCHAR(255) ) ");
            // An interface qualifies only when IfWasPinged=1 and pingtime > 0. It is mapped
            // through desclink to its parent device, whose descid and name are stored.
            statement.executeUpdate("INSERT INTO disconnected SELECT dl.parent, i.IpAddress, d.name from ifdesc as i , devicedesc as d, desclink as dl where i.IfWasPinged=1 and i.pingtime > 0 and i.descid = dl.child and dl.parent = d.descid order by i.IpAddress ");
            // gap is whole days between the latest matching event and today, e.g. last event on
            // the 3rd and today the 10th gives 7.
            statement.executeUpdate("INSERT INTO lastevents select e.DescId, max(e.occurred), TO_DAYS(now() ) - TO_DAYS( max(e.occurred)), e.description from event as e where e.class=103 and e.description like '%disconnected%' group by descid ");
            // The inner join drops devices with no such event. Ascending gap puts the most recent
            // disconnections first. A parent with several qualifying interfaces yields one row per
            // interface.
            ResultSet rs = statement.executeQuery("select d.ipaddress, d.name, e.occurred, e.gap, d.parent from disconnected as d, lastevents as e where d.parent = e.parent ORDER by e.gap ");
            while (rs.next())
            {
                String ip = rs.getString(1);
                String name = rs.getString(2);
                String time = rs.getString(3);
                String days = rs.getString(4);
                // Column 5 is the parent descid. getInt gives 0 for SQL NULL. Boxing lets contains
                // compare by value.
                Integer dev = rs.getInt(5);
                if (includeAll || deviceIds.contains(dev))
                {
                    if (format.equals("xml"))
                    {
                        // A fresh builder per row. Only ip and name go through XmlUtil.escape,
                        // while time and days are appended exactly as the driver returned them.
                        deviceXml = new StringBuilder();
                        deviceXml.append("   <device ip=\"");
                        deviceXml.append(XmlUtil.escape(ip));
                        deviceXml.append("\" name=\"");
                        deviceXml.append(XmlUtil.escape(name));
                        deviceXml.append("\" time=\"");
                        deviceXml.append(time);
                        deviceXml.append("\" days=\"");
                        deviceXml.append(days);
                        deviceXml.append("\" />"+newline);
                        report.append(deviceXml.toString());
                    } else
                    if (format.equals("csv") || format.equals("html"))
                    {
                        // Columns follow the header order, with days taken as text from the gap
                        // column.
                        report.append(ip); report.append(", ");
                        report.append(name); report.append(", ");
                        report.append(time); report.append(", ");
                        report.append(days);
                        report.append(newline);
                    }
                }
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("getDisconnected SQLException " + e.getMessage());
        }
        return report.toString();
    }

    /**
     * Runs the same staging and query as getDisconnectedReport and returns one
     * DisconnectedDeviceInfo per kept row, in gap order. It gives an empty list if the SQL fails
     * before any row is read.
     */
    public static ArrayList<DisconnectedDeviceInfo> getDisconnectedDevices(DbSession connection, ArrayList<Integer> deviceIds, Boolean includeAll)
    {
        ArrayList<DisconnectedDeviceInfo> disconnectedDeviceList = new ArrayList<DisconnectedDeviceInfo>();
        try {
            Statement statement = connection.createStatement();
            statement.executeUpdate("DROP TEMPORARY TABLE IF EXISTS disconnected");
            statement.executeUpdate("DROP TEMPORARY TABLE IF EXISTS lastevents ");
            statement.executeUpdate("CREATE TEMPORARY TABLE disconnected ( parent INT(10) NOT NULL, ipaddress VARCHAR(16) NOT NULL, name VARCHAR(255) NOT NULL DEFAULT 'no name' ) ");
            statement.executeUpdate("CREATE TEMPORARY TABLE lastevents ( parent INT(10) NOT NULL, occurred datetime NOT NULL, gap INT(10), description VARCHAR(255) ) ");
            statement.executeUpdate("INSERT INTO disconnected SELECT dl.parent, i.IpAddress, d.name from ifdesc as i , devicedesc as d, desclink as dl where i.IfWasPinged=1 and i.pingtime > 0 and i.descid = dl.child and dl.parent = d.descid order by i.IpAddress ");
            statement.executeUpdate("INSERT INTO lastevents select e.DescId, max(e.occurred), TO_DAYS(now() ) - TO_DAYS( max(e.occurred)), e.description from event as e where e.class=103 and e.description like '%disconnected%' group by descid ");
            ResultSet rs = statement.executeQuery("select d.ipaddress, d.name, e.occurred, e.gap, d.parent from disconnected as d, lastevents as e where d.parent = e.parent ORDER by e.gap ");
            while (rs.next())
            {
                // The parent id is read first, so rows that are filtered out skip the other column
                // reads.
                Integer dev = rs.getInt(5);
                if (includeAll || deviceIds.contains(dev))
                {
                    String ip = rs.getString(1);
                    String name = rs.getString(2);
                    String time = rs.getString(3);
                    // Read as int, so a NULL gap becomes 0.
                    int gap = rs.getInt(4);
                    disconnectedDeviceList.add(new DisconnectedDeviceInfo(rs.getInt(5), ip, name, time, gap));
                }
            }
            rs.close();
            statement.close();
        }
        catch (SQLException e) {
            System.out.println("getDisconnected SQLException " + e.getMessage());
        }
        return disconnectedDeviceList;
    }
}
