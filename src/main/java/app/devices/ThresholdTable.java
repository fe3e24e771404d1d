package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class ThresholdTable {
    /**
     * This method builds a hash table from threshold ids to their descid and tpl
     *
     * @param network a connection to the network database
     * @param errorLog a log to record errors
     * @return a hashtable mapping threshold ids to "descid,tpl"
     */
    public static Hashtable<String,String> getThresholdDescidMap( DbSession network, ErrorLog errorLog )
    {
        // The inner join keeps only thresholds that have an adjthr row. When a threshid has
        // several rows, the last one read wins. Values look like "12,3", and a null tpl gives
        // "12,null". After a failure the rows read so far are still returned.
        Hashtable<String, String> out = new Hashtable<String, String>();
    try
        {
            String sqlquery = "select t.threshid, t.descid, adj.tpl from threshold as t, adjthr as adj WHERE t.threshid=adj.threshid";
            Statement statement = network.createStatement();
            ResultSet rs = statement.executeQuery( sqlquery );
            while ( rs.next() )
            {
                String threshid = rs.getString( 1 );
                String descid = rs.getString( 2 );
                String tpl = rs.getString( 3 );
                
                out.put( threshid, descid + "," + tpl );
            }
            rs.close();
            statement.close();
        }
        catch ( SQLException e )
        {
            errorLog.log( "ThresholdTable:getThreshid2DescidTable SQLException " + e.toString() );
        }
        return out;
    }
    
    
}
