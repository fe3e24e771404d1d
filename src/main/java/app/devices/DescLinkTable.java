/*
 * Loads the desclink table into a Hashtable that maps each child descid, as a string, to its
 * parent descid. A child listed under several parents keeps only the last row read. An
 * SQLException is logged, and the rows read so far are returned.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class DescLinkTable
{
   public static Hashtable<String, String> getChildTable (DbSession connection, ErrorLog errorlog)
   {
       Hashtable<String, String> childtable = new Hashtable<String, String>();  // key is descid   data=parent

       try {
           Statement statement = connection.createStatement();
           ResultSet rs = statement.executeQuery("SELECT parent, child FROM desclink ORDER BY child");
           while (rs.next()) childtable.put(rs.getString(2), rs.getString(1));
           rs.close();
           statement.close();
       } catch (SQLException e) {
           errorlog.log("DescLink:getChildTable SQLException " + e.toString());
       }
       return childtable;
   }
}
