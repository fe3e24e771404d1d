/*
 * Reports whether the device owning an interface also has an uplink port. The query looks for a
 * portdesc row with IsUplinkPort=1 whose desclink parent matches that of the given ifdesc row. An
 * SQLException is printed and the result is false.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SwitchPortChecker
{
    // returns true if the device owning this interface has an uplink port

    public static boolean isSwitchByIfdescId(DbSession connection, int ifdescid)
    {
        boolean isSwitch = false;
        StringBuilder sql = new StringBuilder();

        sql.append("  select pd.DescId, pd.IsUplinkPort from portdesc as pd, ifdesc as ifd, desclink as dl1, desclink as dl2 ");
        // ifdescid is an int, so it is appended directly into the SQL text.
        sql.append("  where ifd.descid="); sql.append(ifdescid);
        sql.append("  and ifd.descid=dl1.child  ");
        sql.append("  and pd.descid=dl2.child   ");
        sql.append("  and dl1.parent=dl2.parent ");
        sql.append("  and pd.IsUplinkPort=1     ");

        Statement statement = connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery(sql.toString());
            // One matching row is enough, and its columns are never read.
            if (rs.next())    // it is a switch port
            {
                isSwitch = true;
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            System.out.println("isIfdescidSwitch SqlException: " + e.toString());
        }
        return isSwitch;
    }

}
