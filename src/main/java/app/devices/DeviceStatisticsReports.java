/*
 * Builds comma-separated text reports with CRLF line ends from the devicestats table, whose rows
 * carry a device id, a sample number, a statistic type and a value. getTypeSummaryByTime queries
 * each device key it is given and sums values into fixed-width periods counting back from the
 * latest sample, using getPeriodIndex to place each sample. getDeviceSummaryByType and
 * getDetailsByDevice read rows sorted so that each device, or device and type, forms a run. They
 * sum each run into six buckets relative to latestSample, insert one row per run into the
 * session's temporary table tempstats, then read it back sorted by ip. getRawReport instead counts
 * rows per type for each run of device or sample number. Each report method logs an SQLException
 * instead of throwing it and returns the text built so far.
 */
package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

public class DeviceStatisticsReports {
	
/**
 * Shared switch for the extra logging in getDeviceSummaryByType, getDetailsByDevice and
 * getRawReport; it is static and not final, so changing it affects every later call.
 */
static boolean	debug	= false;
	
/**
 * Writes to standard output with a class prefix, for both debug traces and error messages.
 */
private static void log(String text){
	System.out.println("DeviceStatisticsReports: " + text);
}

/**
 * Returns a header line plus numPeriods rows, oldest first, each holding the summed values of
 * types 1 to 7 for one period. It issues one query per key of devices and never reads the
 * DeviceInfo values. Samples whose period index is -1 are logged and not counted.
 */
public static String getTypeSummaryByTime( 
		DbSession session,
		int lastSample, 	// last one in time range
		int numPeriods, 	// number of rows to be returned
		int howOften,  		// number of samples in each time range
		Hashtable<Integer, DeviceInfo> devices		// record for each device
){
	final boolean trace = false;
	// last considered period will end with maxSampleTime
	int minutesBack = lastSample/10;
	// Integer division rounds lastSample down to a multiple of 10, e.g. 1237 gives 1230, so period
	// edges fall on tens.
	int maxSampleTime = minutesBack*10; 
	if( trace ) log("getTypeSummaryByTime:  lastsample " + lastSample + ", maxSampleTime " + maxSampleTime );
	StringBuilder sb = new StringBuilder();

	// One row per period and one column per statistic type 1 to 7; new Java int arrays already
	// start at zero.
	int counters[][] = new int[numPeriods][7];
	for( int i=0; i < numPeriods; i++ ){
		counters[i][0] = 0;
		counters[i][1] = 0;
		counters[i][2] = 0;
		counters[i][3] = 0;
		counters[i][4] = 0;
		counters[i][5] = 0;
		counters[i][6] = 0;
	}
	
	// look up by device
	Enumeration<Integer> en = devices.keys();
	while( en.hasMoreElements() ){
		Integer key = en.nextElement();
		try{
			// Rows come back in sample order, but the sums below do not depend on that order.
			String sql = "SELECT descid, sampleno, type, value FROM devicestats "
				+ "WHERE descid="+key
				+ " ORDER BY sampleno ASC ";
			Statement st = session.createStatement();
			ResultSet rs = st.executeQuery( sql );
			while( rs.next() ){
				int sampleno = rs.getInt(2);
				// Types must lie in 1 to 7; any other value indexes outside the 7 columns and
				// throws ArrayIndexOutOfBoundsException, which the SQLException handler does not
				// catch.
				int type = rs.getInt(3) - 1; // zero based
				// Index 0 is the newest period; e.g. with maxSampleTime 1230 and howOften 10,
				// sample 1225 gives 0 and 1215 gives 1.
				int index = getPeriodIndex( maxSampleTime, sampleno, numPeriods, howOften );
				if( trace ) log("getTypeSummaryByTime:  " + "processing descid " + key 
					+ ", sample " + sampleno + ", type " + type + " = " + rs.getInt(4) );
				if( index >= 0 ){
					counters[index][type] += rs.getInt(4);
				} else {
					// Reached for samples at or before maxSampleTime - numPeriods*howOften; with
					// the values above and 3 periods, that is sample 1200 and anything older.
					log("getTypeSummaryByTime:  Could not get period for sample " + sampleno 
							+ ", last " + lastSample + " period " + numPeriods + " samples per " + howOften );
				}
			}
			rs.close();
			st.close();
		} catch( SQLException e ){
			log("getTypeSummaryByTime:  SQLException: " + e.getMessage());			
		}
	}

	// put out results
	sb.append("period,");
	// Together with the period label the header has ten comma-ended labels for the ten values per
	// row: period index, raw time, formatted time, then types 1 to 7 in counter column order.
	sb.append("time,");
	sb.append("time,");
	sb.append("fail,");
	sb.append("disc,");
	sb.append("conn,");
	sb.append("move,");
	sb.append("ping,");
	sb.append("bw,");
	sb.append("change,");
	sb.append("\r\n");

	// Rows are written oldest period first. The time for index i is maxSampleTime - howOften*i,
	// e.g. 1230, 1220, 1210 for periods of 10 samples.
	for( int i=numPeriods-1; i >= 0; i-- ){
		sb.append(i);
		sb.append(",");
		int time = maxSampleTime - (i*howOften);
		sb.append(time);
		sb.append(",");
		// The time is the upper edge of the period: index i holds samples above
		// maxSampleTime-(i+1)*howOften up to this time, and index 0 also takes any later sample.
		sb.append(TimeUtil.formatSampleTime(time));
		sb.append(",");
		sb.append(counters[i][0]);
		sb.append(",");
		sb.append(counters[i][1]);
		sb.append(",");
		sb.append(counters[i][2]);
		sb.append(",");
		sb.append(counters[i][3]);
		sb.append(",");
		sb.append(counters[i][4]);
		sb.append(",");
		sb.append(counters[i][5]);
		sb.append(",");
		sb.append(counters[i][6]);
		sb.append("\r\n");
	}

	return sb.toString();
}
/**
 * Returns the index of the period the sample falls into, counting back from maxSample, or -1.
 */
public static int getPeriodIndex( 
		int maxSample,
		int sampleTime,
		int periods,
		int howOften
) {
	int index = -1;
	// Scans from the newest period and stops at the first whose lower edge lies below sampleTime,
	// so period i is the range (maxSample-(i+1)*howOften, maxSample-i*howOften], except that
	// period 0 has no upper bound. With maxSample 1230 and howOften 10, sample 1220 gives 1 and
	// 1240 gives 0. A periods value of 0 or less always yields -1.
	for( int tmpIndex = 0; tmpIndex < periods; tmpIndex++ ){
		if( sampleTime > (maxSample - ((tmpIndex+1)*howOften)) ){
			index = tmpIndex;
			break;
		}
	}
	return index;
}
/**
 * Produces one row per device and type from every devicestats row. Each row has the value sums in
 * six buckets relative to latestSample, their total, and either the ip from devices or an unknown
 * placeholder. Output rows are sorted by the ip string, then by type.
 */
public static String getDeviceSummaryByType(
	DbSession session,	
	int latestSample,  // last possible sample
	Hashtable<Integer, DeviceInfo> devices
) {
	StringBuilder sb = new StringBuilder();
	try {
		Statement st = session.createStatement();
		// The table is dropped first because getDetailsByDevice creates a tempstats with an extra
		// name column on the same session; a temporary table lasts only for its session.
		st.executeUpdate("DROP TEMPORARY TABLE IF EXISTS tempstats ");
		st.executeUpdate("CREATE TEMPORARY TABLE tempstats ( " +
				"descid int, ip varchar(16), type int, " +
				"orderby int, " +
				"h6 int, h5 int, h4 int, h3 int, h2 int, h1 int, total int) ");
		// Parameter values stay set across executeUpdate calls, so the descid and ip set once per
		// device are reused for every type row of that device; columns 3 and 4 both receive the
		// type.
		PreparedStatement tp = session.prepareStatement ("INSERT INTO tempstats " +
				"VALUES ( ?, ?, ?,   " +
				"?, ?, ?,   " +
				"?, ?, ?,   " +
				"?, ? )");
		// The sort makes each device and type one contiguous run, which the loop relies on to
		// insert each run once when the device or type changes.
		ResultSet rs = st.executeQuery("SELECT descid, sampleno, type, value from devicestats " +
				"ORDER BY descid, type, sampleno ");
		// currentId 0 means no run is open yet, so the first row starts a run without inserting
		// anything.
		int currentId = 0; 
		int currentType = -1;
		int countH1 = 0; int countH2 = 0; int countH3 = 0; int countH4 = 0; int countH5 = 0; int countH6 = 0; 
		int i = 0;
		while( rs.next() ) {
			int descid = rs.getInt(1);
			int sample = rs.getInt(2);
			int type = rs.getInt(3);
			int value = rs.getInt(4);
			
			if( descid != currentId ){
				// we are on to a new device
				if( currentId != 0 ){ // not first time
					// write current data to temp table
					if( debug ) log("inserting on new device");
					// This insert uses parameters 1 to 4 still holding the previous run's device
					// and type, so it must run before they are overwritten below.
					tp.setInt( 5, countH6 );
					tp.setInt( 6, countH5 );
					tp.setInt( 7, countH4 );
					tp.setInt( 8, countH3 );
					tp.setInt( 9, countH2 );
					tp.setInt( 10, countH1 );
					tp.setInt( 11, countH1+countH2+countH3+countH4+countH5+countH6 );
					tp.executeUpdate();
				}
				currentId = descid;	
				tp.setInt(1, descid );
			    String ip = "unknown (" + descid + ")";
				if( devices.containsKey(descid) ){
				    DeviceInfo dci = devices.get(descid);
				    ip = dci.ipAddress;
				}
				// The ip column receives the device's ip address, or "unknown (42)" for a device
				// missing from devices, and the final ORDER BY ip sorts by that string.
				tp.setString(2, ip);
				if( debug ) log("new device " + ip + " " + descid );
				currentType = type;
				tp.setInt( 3, type );
				tp.setInt( 4, type );
				// reset group counters
				countH6 = 0; countH5 = 0; countH4 = 0; countH3 = 0; countH2 = 0; countH1 = 0;
				// accumulate current value
				if( sample < latestSample - 300 ){
					// Buckets by distance from latestSample; e.g. with 1000, below 700 goes to h6,
					// 700 to 759 to h5, 760 to 819 to h4, 820 to 879 to h3, 880 to 939 to h2, and
					// 940 or above to h1, including samples past latestSample.
					countH6 += value;
				} else if( sample < latestSample - 240 ) {
					countH5 += value;
				} else if( sample < latestSample - 180 ) {
					countH4 += value;
				} else if( sample < latestSample - 120 ) {
					countH3 += value;
				} else if( sample < latestSample - 60 ) {
					countH2 += value;
				} else {
					countH1 += value;
				}
			} else if( type != currentType  ) {
				if( debug ) log("new type ");
				// write current type+device data to temp table
				tp.setInt( 5, countH6 );
				tp.setInt( 6, countH5 );
				tp.setInt( 7, countH4 );
				tp.setInt( 8, countH3 );
				tp.setInt( 9, countH2 );
				tp.setInt( 10, countH1 );
				tp.setInt( 11, countH1+countH2+countH3+countH4+countH5+countH6 );
				tp.executeUpdate();
				if( debug ){
				    // a statement of its own, so the open devicestats rows stay readable
				    ResultSet rs2 = session.createStatement().executeQuery("SELECT count(*) from tempstats");
					if( rs2.next() ){
						log("Count of tempstats table is " + rs2.getInt(1) );
					} else {
						log("No result for Count of tempstats table ");
					}
					// Closing the statement also closes its result set, releasing the extra
					// statement created above.
					rs2.getStatement().close();
				}
				// now do next type
				currentType = type;
				tp.setInt( 3, type );
				tp.setInt( 4, type );
				// reset group accumulators 
				countH6 = 0; countH5 = 0; countH4 = 0; countH3 = 0; countH2 = 0; countH1 = 0;
				// accumulate current value
				if( sample < latestSample - 300 ){
					countH6 += value;
				} else if( sample < latestSample - 240 ) {
					countH5 += value;
				} else if( sample < latestSample - 180 ) {
					countH4 += value;
				} else if( sample < latestSample - 120 ) {
					countH3 += value;
				} else if( sample < latestSample - 60 ) {
					countH2 += value;
				} else {
					countH1 += value;
				}
			} else {
				if( debug ) log("same type ");
				// just accumulate for time frames
				if( sample < latestSample - 300 ){
					countH6 += value;
				} else if( sample < latestSample - 240 ) {
					countH5 += value;
				} else if( sample < latestSample - 180 ) {
					countH4 += value;
				} else if( sample < latestSample - 120 ) {
					countH3 += value;
				} else if( sample < latestSample - 60 ) {
					countH2 += value;
				} else {
					countH1 += value;
				}
			}
			if( debug ) log("count " + i + " counters h1 " + countH1 + " h2 " + countH2 + " h3 " + countH3 
					+ " h4 " + countH4 + " h5 " + countH5 + " h6 " + countH6 );
			i++;
			
		} // end while going through device stats
		if( debug ) log("writing last device to temp table");
		// last one gets written
		tp.setInt( 5, countH6 );
		tp.setInt( 6, countH5 );
		tp.setInt( 7, countH4 );
		tp.setInt( 8, countH3 );
		tp.setInt( 9, countH2 );
		tp.setInt( 10, countH1 );
		tp.setInt( 11, countH1+countH2+countH3+countH4+countH5+countH6 );
		if( currentId != 0 ) tp.executeUpdate(); // no rows, no device to write
		if( debug ){
		    // Reusing st is possible here because the devicestats rows are no longer read; running
		    // this query closes that result set.
		    ResultSet rs2 = st.executeQuery("SELECT count(*) from tempstats");
			if( rs2.next() ){
				log("Count of tempstats table is " + rs2.getInt(1) );
			} else {
				log("No result for Count of tempstats table ");
			}
			rs2.close();
		}
		tp.close();
		rs.close();
		// Eleven labels, matching the eleven columns written per row below.
		sb.append("id ,");
		sb.append("IP ,");
		sb.append("type ,");
		sb.append("order ,");
		sb.append("h6 ,");
		sb.append("h5 ,");
		sb.append("h4 ,");
		sb.append("h3 ,");
		sb.append("h2 ,");
		sb.append("h1 ,");
		sb.append("total ");
		sb.append("\r\n");
		// now get data for output
		ResultSet trs = st.executeQuery("SELECT * from tempstats ORDER BY ip, type ");
		i = 0;
		while( trs.next() ){
			sb.append(trs.getInt("descid"));
			sb.append(",");
			sb.append(trs.getString("ip"));
			sb.append(",");
			sb.append(trs.getInt("type"));
			sb.append(",");
			sb.append(trs.getInt("orderby"));
			sb.append(",");
			sb.append(trs.getInt("h6"));
			sb.append(",");
			sb.append(trs.getInt("h5"));
			sb.append(",");
			sb.append(trs.getInt("h4"));
			sb.append(",");
			sb.append(trs.getInt("h3"));
			sb.append(",");
			sb.append(trs.getInt("h2"));
			sb.append(",");
			sb.append(trs.getInt("h1"));
			sb.append(",");
			sb.append(trs.getInt("total"));
			sb.append("\r\n");
			if( debug ) log("tempstats count " + i );
			i++;
		}
		trs.close();
		st.close();
	} catch( SQLException e ){
		// On failure the output may be empty or stop partway, since the header is appended only
		// after tempstats is filled.
		log("getDeviceSummaryByType:  SQLException: " + e.getMessage());			
		
	}
	return sb.toString();
}
/**
 * Reports one row per device for a single statistic type, limited to rows whose nwid equals nodeid
 * unless nodeid is -1. Each row has the six bucket sums, their total, and the ip and name from
 * piTable. Rows for devices missing from piTable are logged and skipped, and an empty string is
 * returned when no row is kept.
 */
public static String getDetailsByDevice(
		DbSession session, 
		int nodeid, // sending node, -1 for global
		int type,  // statistic type
		int latestSample,  // last possible sample
		Hashtable<Integer, DeviceInfo> piTable		// for ip and name
	) {
		// scope is specific node or all, type is specific type

		final boolean trace = false;
        if( trace ) log("getDetailsByDevice, type " + type );
		
		StringBuilder sb = new StringBuilder ();
		try {
			Statement st = session.createStatement ();
			st.executeUpdate("DROP TEMPORARY TABLE IF EXISTS tempstats ");
			st.executeUpdate("CREATE TEMPORARY TABLE tempstats ( " +
					"descid int, ip varchar(16), type int, " +
					"orderby int, " +
					"h6 int, h5 int, h4 int, h3 int, h2 int, h1 int, total int, " +
					"name varchar(255)) ");
			PreparedStatement tp = session.prepareStatement ("INSERT INTO tempstats " +
					"VALUES ( ?, ?, ?,    " +
					"?, ?, ?,   " +
					"?, ?, ?,   " +
					"?, ?, ? )");

			// The type is fixed for the whole report, so columns 3 and 4 are set once and every
			// insert keeps them.
			tp.setInt(3, type);
			tp.setInt(4, type);

			// rely on sort order of descid, sampleno for getting data in order
			String sql = "";
			if( nodeid == -1 ){
				sql = "SELECT descid, sampleno, value from devicestats " +
					"WHERE type=" + type + " ORDER BY descid, sampleno ";
			} else {
				sql = "SELECT descid, sampleno, value from devicestats " +
					"WHERE type=" + type + " AND nwid=" + nodeid + " ORDER BY descid, sampleno ";
			}
			ResultSet rs = st.executeQuery( sql );
			// vars for tracking current values
			int currentDescId = 0; 
			int countH1 = 0; int countH2 = 0; int countH3 = 0; int countH4 = 0; int countH5 = 0; int countH6 = 0; 
			String ip = "";
			String name = "";
			int i = 0;
			while( rs.next() ){
				int descid = rs.getInt(1);
				DeviceInfo ci = null;
				// Skipped rows do not advance i, so when every row lacks a piTable entry nothing
				// is inserted and no header is written.
				if( !piTable.containsKey(descid) ){
					log(" No key found in piTable for id + " +descid );					
					continue;
				} else {
				    ci = piTable.get(descid);
				}
				int sample = rs.getInt(2);
				int value = rs.getInt(3);
				if( descid != currentDescId ){
					// we are on to a new device
					if( currentDescId != 0 ){ // not first time
						// write current device data to temp table
						if( debug ) log("inserting on new device");
						// Flushes the previous device while parameters 1, 2 and 12 still hold its
						// descid, ip and name.
						tp.setInt( 5, countH6 );
						tp.setInt( 6, countH5 );
						tp.setInt( 7, countH4 );
						tp.setInt( 8, countH3 );
						tp.setInt( 9, countH2 );
						tp.setInt( 10, countH1 );
						tp.setInt( 11, countH1+countH2+countH3+countH4+countH5+countH6 );
						tp.executeUpdate();
					}
					currentDescId = descid;
					tp.setInt(1, descid );
					// ci cannot be null here because rows without a piTable entry were skipped
					// above.
					ip = ci.ipAddress;
					name =ci.name;
					if( trace ) log( "CI for " + descid + "  " + ci.toString() );
					tp.setString(2, ip);
					tp.setString(12, name );
					if( debug ) log("new device " + ip + " " + descid );
					// reset device accumulators 
					countH6 = 0; countH5 = 0; countH4 = 0; countH3 = 0; countH2 = 0; countH1 = 0;
					// accumulate current value
					if( sample < latestSample - 300 ){
						countH6 += value;
					} else if( sample < latestSample - 240 ) {
						countH5 += value;
					} else if( sample < latestSample - 180 ) {
						countH4 += value;
					} else if( sample < latestSample - 120 ) {
						countH3 += value;
					} else if( sample < latestSample - 60 ) {
						countH2 += value;
					} else {
						countH1 += value;
					}
				} else {
					if( debug ) log("same type ");
					// just accumulate for time frames
					if( sample < latestSample - 300 ){
						countH6 += value;
					} else if( sample < latestSample - 240 ) {
						countH5 += value;
					} else if( sample < latestSample - 180 ) {
						countH4 += value;
					} else if( sample < latestSample - 120 ) {
						countH3 += value;
					} else if( sample < latestSample - 60 ) {
						countH2 += value;
					} else {
						countH1 += value;
					}
				}
				if( debug ) log("count " + i + " counters h1 " + countH1 + " h2 " + countH2 + " h3 " + countH3 
						+ "h4 " + countH4 + " h5 " + countH5 + " h6 " + countH6 );
				i++;
				
			} // end while going through stats
			// The final run is inserted here because the loop inserts only when the device
			// changes; i of 0 means no run was ever opened.
			if( i > 0 ){
				if( debug ) log("writing last device to temp table");
				// last one gets written
				tp.setInt( 5, countH6 );
				tp.setInt( 6, countH5 );
				tp.setInt( 7, countH4 );
				tp.setInt( 8, countH3 );
				tp.setInt( 9, countH2 );
				tp.setInt( 10, countH1 );
				tp.setInt( 11, countH1+countH2+countH3+countH4+countH5+countH6 );
				tp.executeUpdate();
				if( debug ){
				    ResultSet rs2 = st.executeQuery("SELECT count(*) from tempstats");
					if( rs2.next() ){
						log("Count of tempstats table is " + rs2.getInt(1) );
					} else {
						log("No result for Count of tempstats table ");
					}
					rs2.close();
				}
			} else {
				if( trace ) log ( "getDetailsByDevice, type " + type + ". No results, count 0 " );				
			}
			tp.close();
			rs.close();
			// now get data for output
			if( i > 0 ){
				sb.append("IP ,");
				sb.append("name ,");
				// With latestSample 1000, period 1 is labelled with the times of minutes 940 to 999
				// and period 6 with those of 640 to 699.
				sb.append( periodStart(latestSample, 6) + " " + periodEnd(latestSample, 6) +",");
				sb.append( periodStart(latestSample, 5) + " " + periodEnd(latestSample, 5) +",");
				sb.append( periodStart(latestSample, 4) + " " + periodEnd(latestSample, 4) +",");
				sb.append( periodStart(latestSample, 3) + " " + periodEnd(latestSample, 3) +",");
				sb.append( periodStart(latestSample, 2) + " " + periodEnd(latestSample, 2) +",");
				sb.append( periodStart(latestSample, 1) + " " + periodEnd(latestSample, 1) +",");
				sb.append("total ");
				sb.append("\r\n");
				// All rows share one type, so the ordering is in effect by the ip text.
				ResultSet trs = st.executeQuery("SELECT * from tempstats ORDER BY ip, type ");
				i = 0;
				while( trs.next() ){
					sb.append(trs.getString("ip"));
					sb.append(",");
					sb.append(trs.getString("name"));
					sb.append(",");
					sb.append(trs.getInt("h6"));
					sb.append(",");
					sb.append(trs.getInt("h5"));
					sb.append(",");
					sb.append(trs.getInt("h4"));
					sb.append(",");
					sb.append(trs.getInt("h3"));
					sb.append(",");
					sb.append(trs.getInt("h2"));
					sb.append(",");
					sb.append(trs.getInt("h1"));
					sb.append(",");
					sb.append(trs.getInt("total"));
					sb.append("\r\n");
					if( debug ) log("tempstats count " + i );
					i++;
				}
				trs.close();
				
			}
			st.close();
			
		} catch( SQLException e ){
			log("getDetailsByDevice:  SQLException: " + e.getMessage());
			// Besides logging, the stack trace is printed; sb may already hold part of the output.
			e.printStackTrace();
		}
		
		return sb.toString();
	}


/**
 * Writes one line per run of rows that share a device (orderBy "ip") or a sample number (orderBy
 * "time"), compared case-insensitively. Any other orderBy returns the header plus an error line,
 * and a null orderBy throws NullPointerException.
 */
public static String getRawReport( 
			DbSession session, 	
			Hashtable<Integer, DeviceInfo> piTable,
			String orderBy
		) {
	
	// order by sampleno or ip
	
	StringBuilder sb = new StringBuilder();
	sb.append("IP Address,");
	sb.append("Time ,");
	sb.append("Conn ,");
	sb.append("Disc ,");
	sb.append("BW ,");
	sb.append("Ping ,");
	sb.append("Move ,");
	sb.append("Fail ,");
	sb.append("Change");
	sb.append("\r\n");
	
	try {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT descid, sampleno, type, value FROM devicestats ");
		// determine order by for SQL
		if( orderBy.equalsIgnoreCase("ip")){
			// Sorting by descid keeps each device's rows contiguous, so a change of descid closes
			// a line, and the line's time is the device's first sampleno.
			sql.append(" ORDER BY descid, sampleno");
		} else if ( orderBy.equalsIgnoreCase("time")){
			// Here a line closes only when sampleno changes; the ip shown is that of the first
			// descid read for that sample.
			sql.append(" ORDER BY sampleno, descid");
		} else {
			sb.append("Invalid order by '"+orderBy +"' \r\n");
			return sb.toString();
		}

		if( debug ) log("DEBUG SQL > " + sql.toString() );

		Statement st = session.createStatement ();
		ResultSet rs = st.executeQuery( sql.toString() );
		
		// vars for tracking current values
		int currentDescId = 0; 
		int currentTime = 0;
		int countConn = 0; 
		int countDisc = 0; 
		int countBw = 0; 
		int countPing = 0; 
		int countMove = 0; 
		int countFail = 0; 
		int countChange = 0; 
		while( rs.next() ){
			int descid = rs.getInt(1);
			int sampleno = rs.getInt(2);
			int type = rs.getInt(3);
			int value = rs.getInt(4);
			
			boolean newValue = false;
			if( orderBy.equalsIgnoreCase("ip")){
				if( descid!=currentDescId){
					newValue = true;
				}
			} else if ( orderBy.equalsIgnoreCase("time")){
				if( sampleno!=currentTime){
					newValue = true;					
				}
			}
			
			if( newValue ){
				// currentTime 0 means no line is pending yet. A line whose descid is missing from
				// piTable is logged and dropped, but its counters are still reset below.
				if( currentTime != 0 ){
					DeviceInfo pi = null;
					if( piTable.containsKey(currentDescId) ){
					    pi = piTable.get(currentDescId);
						sb.append(pi.ipAddress);
						sb.append(",");
						sb.append(currentTime);
						sb.append(",");
						sb.append(countConn);
						sb.append(",");
						sb.append(countDisc);
						sb.append(",");
						sb.append(countBw);
						sb.append(",");
						sb.append(countPing);
						sb.append(",");
						sb.append(countMove);
						sb.append(",");
						sb.append(countFail);
						sb.append(",");
						sb.append(countChange);
						sb.append("\r\n");
					} else {
						log("ERROR: no ParentInfo in table for descid " + currentDescId);
					}
				}
				countConn = 0; countDisc = 0; countBw = 0; countPing = 0; countMove = 0; countFail = 0; countChange = 0; 
				currentTime = sampleno;
				currentDescId = descid;
			}
			
			// Counts rows per type rather than summing value.
			if( type == 3 ){
				// Type 3 feeds Conn; the branches map 2 to Disc, 6 to BW, 5 to Ping, 4 to Move, 1
				// to Fail and 7 to Change, matching the header order, and any other type is
				// ignored.
				countConn++;
			} else if( type == 2 ){
				countDisc++;
			} else if( type == 6 ){
				countBw++;
			} else if( type == 5 ){
				countPing++;
			} else if( type == 4 ){
				countMove++;
			} else if( type == 1 ){
				countFail++;
			} else if( type == 7 ){
				countChange++;
			}
			
		} // end while results from DB
		rs.close();
		st.close();

		// write last one
		if( currentTime != 0 ){
			// The last line is written here because the loop emits a line only when the next key
			// differs; unlike in the loop, a missing piTable entry is dropped without a log.
			if( piTable.containsKey(currentDescId) ){
			    DeviceInfo pi = piTable.get(currentDescId);
				sb.append(pi.ipAddress);
				sb.append(",");
				sb.append(currentTime);
				sb.append(",");
				sb.append(countConn);
				sb.append(",");
				sb.append(countDisc);
				sb.append(",");
				sb.append(countBw);
				sb.append(",");
				sb.append(countPing);
				sb.append(",");
				sb.append(countMove);
				sb.append(",");
				sb.append(countFail);
				sb.append(",");
				sb.append(countChange);
				sb.append("\r\n");
			}
		}
	} catch( SQLException e ){
		log("getRawReport:  SQLException: " + e.getMessage());
	}
	return sb.toString();
}

/**
 * Formats the first sample of a bucket period; with maxSampleNo 1000 and period 6 it formats
 * sample 640.
 */
private static String periodStart( int maxSampleNo, int period ){
	return TimeUtil.formatSampleTime((maxSampleNo-(period*60)));		
}
/**
 * Formats the last sample of the same period, 59 after its start; period 1 with 1000 gives 999.
 */
private static String periodEnd( int maxSampleNo, int period ){
	return TimeUtil.formatSampleTime((maxSampleNo-(period*60)+59));		
}
	
}
