/*
 * Runs two single-row lookups through a DbSession statement: the highest sample number in one of
 * two sample tables, and the IP address linked to a threshold. When a query fails, the error is
 * printed and the method returns its default value.
 */
package app.devices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static utility methods for sample queries.
 * The source parameter selects adjthrsample or thrsample as the source of the data.
 */
public class SampleQueries {

	
	
	public static final int ADJTHR_SOURCE=1;  
	public static final int THR_SOURCE=2;

	
	public static int getLastSampleno(DbSession dbs, int source)
	{
		// Stays 0 if the query fails. MAX over no rows gives SQL NULL, which getInt also reads as
		// 0.
		int rtc = 0;
		try
		{
			String query="";
			if (source == ADJTHR_SOURCE)
				query="SELECT MAX(sampleno) FROM adjthrsample";
			else if (source == THR_SOURCE)
				query="SELECT MAX(sampleno) FROM thrsample";
			
			Statement stmt = dbs.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			
			if (rs.next())
			{
				rtc = rs.getInt(1);
			}
			rs.close();
			stmt.close();
			
		}
		catch (SQLException sqlE)
		{
			System.out.println("getLastSampleno:  SQLException: " +sqlE.getMessage());
		}
		return rtc;
	}
	

	
	
	public static String getIpForThreshid(DbSession dbs, int threshid)
	{
		// Returned unchanged when no row matches threshid or the query fails.
		String ip = "0.0.0.0";
		try
		{
			StringBuffer sb=new StringBuffer();
			sb.append("SELECT ipaddress from ifdesc, ");
			sb.append("threshold as t ");
			// Joins the threshold to its ifdesc row by descid. Only the first matching row is
			// read.
			sb.append("where t.threshid="+threshid+" AND t.descid=ifdesc.descid ");

			Statement stmt = dbs.createStatement();
			ResultSet rs = stmt.executeQuery(sb.toString());
			
			if (rs.next())
			{
				ip = rs.getString(1);
			}
			rs.close();
			stmt.close();
			
		}
		catch (SQLException sqlE)
		{
			System.out.println("getIpForThreshid:  SQLException: " +sqlE.getMessage());
		}
		return ip;
	}

}
