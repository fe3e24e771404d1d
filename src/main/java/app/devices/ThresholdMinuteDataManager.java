package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds per-threshid minute samples in four maps whose lists stay index-aligned with sampleNos:
 * position i of every list belongs to sampleNos.get(i). Adding or removing a sample must touch all
 * five collections together, or the positions stop lining up.
 */
public class ThresholdMinuteDataManager
{
	/**
	 * Keeps minute sample data per threshid in four maps: ping responses, ping failures, received and transmitted bandwidth.
	 * Each map is keyed by threshid, the value is a LinkedList of doubles whose positions follow the sample numbers kept in sampleNos.
	 * Missing values are stored as -1.0.
	 * This class does not persist the sample data to the database itself.
	 * */
	boolean debugEnabled=false;
	
	boolean timingEnabled=false;
	
	int maxSamples;
	int lastTmdmSample=0;
	
	private LinkedList<Integer> sampleNos;
	
	private HashMap<Integer,LinkedList> pingMap;
	private HashMap<Integer,LinkedList> failMap;
	private HashMap<Integer,LinkedList> recvMap;
	private HashMap<Integer,LinkedList> xmitMap;
	
	private DeviceStatisticsManager dataStore;
	
	public ThresholdMinuteDataManager(int maxSamples,int mapSize)
	{
		this.maxSamples=maxSamples;
		
		sampleNos=new LinkedList<Integer>();
			
		// Sized so that mapSize entries fit under HashMap's default 0.75 load factor without a
		// rehash, e.g. 300 gives 400.
		int initialCapacity = ((mapSize * 4)/3);
		pingMap = new HashMap<Integer,LinkedList>(initialCapacity);
		failMap = new HashMap<Integer,LinkedList>(initialCapacity);
		recvMap = new HashMap<Integer,LinkedList>(initialCapacity);
		xmitMap = new HashMap<Integer,LinkedList>(initialCapacity);
		
		dataStore = new DeviceStatisticsManager(maxSamples);
	}
	
	/**
	 * Finds the first sample of the minute range and processes events for statistics from there.
	 * @param networkSession session used for the sample query
	 * @param statsSession second session passed to the statistics manager
	 * @param latestTime the most recent sample number
	 */
	public void initialize(DbSession networkSession, DbSession statsSession, int latestTime)
	{
		// The statistics start from the first sample of the minute range, not from latestTime.
		int sampleEnd = this.getFirstMinuteSample(networkSession, latestTime);
		dataStore.processEventsForStatistics(networkSession, statsSession,sampleEnd);
	}
	
	public void fillInitialMinuteData(DbSession networkSession, DbSession statsSession, 
			Hashtable<Integer, NetworkNode> nodeTable,
			int lastSampleno, int sampleSource)
	{
		//All threshids are loaded here and filtered by the hashtables when a sample set is requested.
		PreparedStatement  samplesStatement=null;
		Statement getAllRowStatement=null;
		String getRowsQuery=null;
		try
		{
			boolean perfTest=false;
			// Statistics are reset before the lists are rebuilt. Any exception is only logged, so
			// the maps can be left partly filled.
			dataStore.resetStatistics(networkSession, statsSession);

			StringBuilder timingOutput = new StringBuilder();
			long startTime=System.currentTimeMillis();
			
			int sampleStart=this.getFirstMinuteSample(networkSession, lastSampleno);

			long endTimeSamplestart =System.currentTimeMillis();
			if (timingEnabled)		
				timingOutput.append("Time to get range "+ (endTimeSamplestart-startTime) +"\r\n");			


				// The sample range must be in sampleNos before initThreshidList runs, because each
				// list is pre-filled to sampleNos.size().
				this.lastTmdmSample=lastSampleno;
				clearAll(statsSession);
				this.addSampleRange(sampleStart, lastSampleno);
				log("fillInitialMinuteData first " + sampleStart + ", last " + lastSampleno + "  size = " + (lastSampleno-sampleStart));
			
			long endTimeFillLists =System.currentTimeMillis();
			if (timingEnabled)		
				timingOutput.append("Time to fill sampleslist "+ (endTimeFillLists-endTimeSamplestart) +"\r\n");			
			
			//============================================================
			String getEntriesQuery ="SELECT a.sampleno, a.v1, a.v2, t.tpl FROM adjthrsample as a, adjthr as t "+
					"WHERE a.threshid=? AND a.threshid=t.threshid AND a.sampleno>="+sampleStart+" AND "+
					" a.sampleno <="+lastSampleno;

			samplesStatement =networkSession.prepareStatement(getEntriesQuery);
			//============================================================
			
			//============================================================
			getRowsQuery="SELECT threshid, tpl from adjthr";
			getAllRowStatement = networkSession.createStatement();
			//================================================
			
			
			ResultSet allRows = getAllRowStatement.executeQuery(getRowsQuery);
			
			int thresholdsProcessed=0;
			int thresholdTpl;
			int bwThr =0;
			int pingThr = 0;
			
			while (allRows.next())
			{
				int thrNo = allRows.getInt(1);
				long startTimeThr=System.currentTimeMillis();
				thresholdTpl=allRows.getInt(2);

				// tpl 5 rows go to the received/transmitted maps and all other rows go to the
				// ping/failure maps. Each list is replaced with a fresh one of -1.0 values.
				if ( thresholdTpl ==5)
				{
					if (this.debugEnabled)
						log("fillInitialMinuteData initMap for BW = " + thrNo );
					
					initThreshidList(recvMap, thrNo, sampleNos.size() );
					initThreshidList(xmitMap, thrNo, sampleNos.size() );
				}
				else
				{
					if (this.debugEnabled)
						log("fillInitialMinuteData initMap for Ping = " + thrNo );
					
					initThreshidList(pingMap, thrNo, sampleNos.size() );
					initThreshidList(failMap, thrNo, sampleNos.size() );
				}
				samplesStatement.setInt(1, thrNo);
				ResultSet allSamples = samplesStatement.executeQuery();
					long startDataTime = System.currentTimeMillis();
					int pingData=0;
					int bwData =0;
					while (allSamples.next())
					{
						int tpl = allSamples.getInt(4);
						int sampleno = allSamples.getInt(1);
						
						double v1 = allSamples.getDouble(2);
						double v2 = allSamples.getDouble(3);
						if (tpl == 5)
						{
							// For bandwidth rows, received comes from v2 and transmitted from v1.
							setSampleValue(recvMap,thrNo,sampleno,v2);
							setSampleValue(xmitMap,thrNo,sampleno,v1);
							bwData++;
						}
						else
						{
							setSampleValue(pingMap,thrNo,sampleno,v1);
							// The failure value is stored before the trend check, so the check
							// sees it in the list.
							recordFailure(statsSession, nodeTable, failMap, thrNo,sampleno, v2);
							pingData++;
						}
					}
					allSamples.close();
				long endThr = System.currentTimeMillis();
				thresholdsProcessed++;
				bwThr+=bwData;
				pingThr+=pingData;

				if (timingEnabled || perfTest)
				{
					timingOutput.append("Time to get threshid " +thrNo +", query "+(startDataTime-startTimeThr)+", add data "+ (endThr-startDataTime )+"\r\n");
				}
				if (perfTest)
				{
					timingOutput.append("         Pings " + pingData+"  BW  "+ bwData+"\r\n");
				}
				
			}
			samplesStatement.close();
			allRows.close();
			getAllRowStatement.close();
			if (timingEnabled || perfTest)
			{
				timingOutput.append("Time to get complete " +thresholdsProcessed  +"  "+(System.currentTimeMillis()-startTime)+"\r\n");
			}
			if (timingEnabled || perfTest)
			{
				timingOutput.append("Total      Pings " + pingThr+"  BW  "+ bwThr+"\r\n");
			}
			if (timingEnabled || perfTest)
				System.out.print(timingOutput.toString());
		}
		catch (SQLException sqe)
		{
			log("fillInitialMinuteData:  SQLException: " +sqe.getMessage());
		}
		catch (Exception e)
		{
			log("fillInitialMinuteData:  Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	public int getFirstMinuteSample(DbSession networkSession, int lastSample)
	{
		// Falls back to lastSample when the query finds no rows, finds one row, finds no
		// consecutive pair, or throws.
		int firstMinuteSampleno = lastSample;

		// Looks at samples newer than lastSample - maxSamples and returns the first one that is directly
		// followed by the next sample number. If none is found, lastSample is returned.
		 int maxSampleno = lastSample - this.maxSamples;
		try
		{
			String getFirstRowQuery="select sampleno from adjthrsample WHERE sampleno >? group by sampleno ASC" ;
			PreparedStatement  firstStatement=networkSession.prepareStatement(getFirstRowQuery);
			firstStatement.setInt(1, maxSampleno);
			ResultSet firstOrLastTwoSamples = firstStatement.executeQuery();
			while (firstOrLastTwoSamples.next())
			{
				int tmp = firstOrLastTwoSamples.getInt(1);
				if  (firstOrLastTwoSamples.isLast())
				{
					break;
				}
				// The next row is read to compare the pair. previous() steps back so that row is
				// compared again as the first of the next pair. For samples 100, 102, 103: 100/102
				// differ by 2, then 102/103 differ by 1, so 102 is returned.
				firstOrLastTwoSamples.next();
				if ( ( firstOrLastTwoSamples.getInt(1)-tmp) == 1)
				{
					firstMinuteSampleno = tmp;
					break;
				}
				else
					firstOrLastTwoSamples.previous();
			}
			
			
			firstOrLastTwoSamples.close();
			firstStatement.close();
		}
		catch (SQLException sqe)
		{
			log("getFirstMinuteSample:  SQLException: " +sqe.getMessage());
		}
		return firstMinuteSampleno;
	}
	
	/**
	 * 
	 * @param firstSampleno the first sample number to add
	 * @param lastSample   the last sample number to add, inclusive
	 */
	private void addSampleRange(int firstSampleno,int lastSample)
	{
		// Both ends are inclusive, so 941..1000 adds 60 numbers.
		for ( int sampno=firstSampleno;sampno<=lastSample;sampno++)
		{
			sampleNos.add(sampno);
		}
	}
	
	/**
	 * 
	 * @param hash  The map to be loaded
	 * @param key   The threshid
	 * @param fillSize  The number of default values (-1.0) to put in the list
	 */
	private void initThreshidList(HashMap<Integer,LinkedList> hash,int key,int fillSize)
	{
		// Every list starts with fillSize entries of -1.0, which marks a missing value, so
		// positions match sampleNos from the start.
		LinkedList<Double> list = new LinkedList<Double>();	
		for (int i=0;i<fillSize;i++)
			list.add(-1.0);
		hash.put(key, list);
	}
	
	public void clearAll(DbSession statsSession)
	{
		if (this.debugEnabled)
			log("clearListsAndMaps: clearing all.");

		this.sampleNos.clear();
		clearMap(pingMap);
		clearMap(failMap);
		clearMap(recvMap);
		clearMap(xmitMap);
		dataStore.clear(statsSession);
	}

	private void clearMap(HashMap<Integer,LinkedList> hash)
	{
		LinkedList aMap;
		for (Iterator<Integer>it = hash.keySet().iterator();it.hasNext();)
		{
			aMap = pingMap.get(it.next());
			if (aMap != null)
				aMap.clear();
		}
		hash.clear();
	}

	/**
	 * Adds the samples that are new in the database to the sample list and fills in their values per threshid.
	 * If two samples in a row cannot be added, the data is reinitialized from the last sample in the database.
	 * @return the last sample number held
	 * */
	public int checkForNewSamples(DbSession networkSession, DbSession statsSession, Hashtable<Integer, NetworkNode> nodeTable, int lastSampleRetrieved, int sampleSource)
	{
		int newestSample=-1;
		if (this.debugEnabled)
			log("checkForNewSamples: start. lastSampleRetrieved  " + lastSampleRetrieved);
		boolean perfTest=false;
		try
		{
			long startTime=System.currentTimeMillis();
			StringBuilder timingOutput = new StringBuilder();

			if (this.lastTmdmSample > lastSampleRetrieved)
			{
				if (this.debugEnabled)
					log("checkForNewSamples: lastTmdmSample " + this.lastTmdmSample + " > lastSampleRetrieved  "+
							lastSampleRetrieved +  ", returning");
				
				return this.lastTmdmSample;
			}
			
			int lastInIntravue=SampleQueries.getLastSampleno(networkSession,sampleSource);
			
			if (lastInIntravue <= lastTmdmSample)
			{
				if (this.debugEnabled)
					log("checkForNewSamples: lastInIntravue <= lastTmdmSample, returning ");
				return this.lastTmdmSample;
			}
			
			if ((lastInIntravue-this.lastTmdmSample)>1)
			{
				if (this.debugEnabled)
					log("checkForNewSamples: More than one minute's worth of data to be collected.  Last tmdm " + this.lastTmdmSample + ", last in db " + lastInIntravue );
			}
			//add new samples in a while loop
			for (int samplePtr=this.lastTmdmSample+1;samplePtr<=lastInIntravue;)
			{
				if (!addNextSample(samplePtr++))
				{
					//sample gap, try one more time
					log("checkForNewSamples: Failed to add a sample, " + samplePtr + ". Try one time for another.");
					if ( ! addNextSample(samplePtr++))
					{
						log("checkForNewSamples: Two samples missing, reinitializing TMDM from the last sample.");		
						fillInitialMinuteData(networkSession, statsSession,
								 nodeTable,lastInIntravue,sampleSource);
						return this.lastTmdmSample;
					} 
				}
			}
		
		// Only samples newer than those held before this call are queried. Threshids that are not
		// keys in a map are skipped by setSampleValue.
		int startToQuery =this.lastTmdmSample+1;
		//============================================================
		String getEntriesQuery ="SELECT a.sampleno, a.v1, a.v2, t.tpl FROM adjthrsample as a, adjthr as t "+
				"WHERE a.threshid=? AND a.threshid=t.threshid AND a.sampleno>="+startToQuery+" AND "+
				" a.sampleno <="+lastInIntravue;

		PreparedStatement samplesStatement =networkSession.prepareStatement(getEntriesQuery);
		//============================================================
		
		//============================================================
		String getRowsQuery="SELECT threshid from threshold";
		Statement getAllRowStatement = networkSession.createStatement();
		//================================================
		
			ResultSet allRows = getAllRowStatement.executeQuery(getRowsQuery);
			int thresholdsProcessed=0;
			int thrNo;
			int sampleNo=0,tpl=0;
			int newestSampleno = 0;
			while (allRows.next())
			{
				 thrNo = allRows.getInt(1);

				long startTimeThr=System.currentTimeMillis();
				
				samplesStatement.setInt(1, thrNo);
				ResultSet allSamples = samplesStatement.executeQuery();
				long startDataTime = System.currentTimeMillis();
				int bwData=0;
				int pingData=0;
				
				while (allSamples.next())
				{
					 tpl = allSamples.getInt(4);
					 sampleNo = allSamples.getInt(1);
					 if (sampleNo>newestSampleno)
						 newestSampleno=sampleNo;
					 double v1 = allSamples.getDouble(2);
					 double v2 = allSamples.getDouble(3);
					
					if (tpl == 5)
					{
						setSampleValue(recvMap,thrNo,sampleNo,v2);
						setSampleValue(xmitMap,thrNo,sampleNo,v1);
					}
					else
					{
						setSampleValue(pingMap,thrNo,sampleNo,v1);
						recordFailure(statsSession, nodeTable, failMap, thrNo,sampleNo, v2);
					}
				}
				allSamples.close();
				long endThr = System.currentTimeMillis();
				thresholdsProcessed++;
				
				if (timingEnabled || perfTest)
				{
					timingOutput.append("Time to get threshid " +thrNo +", query "+(startDataTime-startTimeThr)+", add data "+ (endThr-startDataTime )+"\r\n");
				}
				if (perfTest)
				{
					timingOutput.append("         Pings " + pingData+"  BW  "+ bwData+"\r\n");
				}
			}
		
			samplesStatement.close();
			allRows.close();
			getAllRowStatement.close();
			// The last sample now in the list becomes lastTmdmSample, whether or not rows came back
			// for it.
			this.lastTmdmSample=lastInIntravue;
			newestSample=newestSampleno;
			if (timingEnabled || perfTest)
			{
				timingOutput.append("Time to get complete " +thresholdsProcessed +"  "+(System.currentTimeMillis()-startTime)+"\r\n");
			}
			if (timingEnabled || perfTest)
				System.out.print(timingOutput.toString());
		}
		catch (SQLException sqe)
		{
			log("checkForNewSamples:   SQLException: " + sqe.getMessage());
		}
		catch (Exception e)
		{
			log("checkForNewSamples:   Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		return this.lastTmdmSample;
	}

	/**
	 * Adds the next sample in expected sequence and inital value to the sample list, or exits if the added sample does not equal the expected next sample
	 * @return true if the sample was added, otherwise false
	 */
	
	private boolean addNextSample(int newSample)
	{
		if (this.sampleNos.isEmpty())
		{
			log("addNextSampleToSamplelist: attempt to add a sample " + newSample + " to samplenolist when samplelist is EMPTY !!");
			return false;
		}
		if (this.sampleNos.contains(newSample))
		{
			log("addNextSampleToSamplelist: attempt to add a sample to samplenolist that already exists. ERROR!! sample = " + newSample); 
			return false;
		}
		
		int lastInList = this.sampleNos.getLast();
		if ( (lastInList != (newSample -1)) )
		{
			log("addNextSampleToSamplelist: Attempt to add sample which is NOT the next sample. last = " + lastInList +", attempt = "+ newSample );
			return false;
		}
	
		//keep the list within maxSamples
		while  ( this.sampleNos.size() >= this.maxSamples)
		{
			if (this.debugEnabled)
				log("addNextSampleToSamplelist: removing a sample set, size " + this.sampleNos.size()  + ", lastInList " + lastInList);
			removeOldestSample();
		}

		//number fine, and we have next sample in sequence
		int nextSample=lastInList+1;
		if (this.debugEnabled)
			log("addNextSampleToSamplelist: adding new sample, " +  nextSample + ", size " +  this.sampleNos.size());
		appendSampleNo(nextSample);

		return true;
	}
	
	/**
	 * Removes the oldest sample from the sample list and the oldest entry from every list in the four maps
	 */
	private void removeOldestSample()
	{
		// Drops the head of sampleNos and of every map list together, keeping the index alignment.
		this.sampleNos.remove();//remove from sample list
		removeSampleFromMap(pingMap,"ping");//remove from map
		removeSampleFromMap(failMap,"fail");//remove from map
		removeSampleFromMap(recvMap,"recv");
		removeSampleFromMap(xmitMap,"xmit");
	}
	
	private void removeSampleFromMap(HashMap<Integer,LinkedList> hash,String type)
	{
		LinkedList un;
		boolean debug=false;
		int sizeb4=0;
		
		// Removes the first (oldest) element of each list.
		for ( Iterator<Integer> it = hash.keySet().iterator();it.hasNext();)
		{
			un = hash.get(it.next());
			if (un != null)
			{
				if (debug)
					sizeb4=un.size();
				
				un.remove();
				if (debug)
					log("DEBUG removeSampleFromMap "+ type+" before " + sizeb4 +" , now " + un.size());
					
			}
		}
	}
	

	/**
	 * Appends the passed in sample number to the sample list and a default value to every list in the four maps
	 */
	
	private void appendSampleNo(int newSample)
	{
		this.sampleNos.add(newSample);
		setDefaultValuesInMap(pingMap,"ping");
		setDefaultValuesInMap(failMap,"fail");
		setDefaultValuesInMap(recvMap,"recv");
		setDefaultValuesInMap(xmitMap,"xmit");
	}
	
	
	/*
	 * append the default value -1.0 to every list in the map
	 * 
	 */
	
	private void setDefaultValuesInMap(HashMap<Integer,LinkedList> hash,String type)
	{
		Integer threshid;
		LinkedList un;
		boolean debug = false;
		int sizeb4=0;
		for ( Iterator<Integer> it = hash.keySet().iterator();it.hasNext();)
		{
			threshid = it.next();
			un = hash.get(threshid);
			if (debug)
				sizeb4=un.size();
			
			// The new slot is -1.0 until a query fills it.
			un.add(-1.0);
			if (debug)
				log("DEBUG setDefaultValuesInMap "+ type+" before " + sizeb4 +" , now " + un.size());

		}
	}
	
	/**
	 * Get samples for threshid
	 * @param threshid
	 * @param type ping, recv or xmit
	 * @return map of sample number to value for the requested threshid, empty if none available.
	 *  Missing values are returned as 0.0
	 * */
	public HashMap<Integer,Double> getSamplesForThreshid(int threshid, String type, int endingSample,int numberSamplesNeeded)
	{
		if (this.debugEnabled)
			log("getSamplesForThreshid = " +  threshid);
		HashMap<Integer,Double> returnMap = new HashMap<Integer,Double>(this.maxSamples);
			
		int samplenoIndexMax = this.sampleNos.indexOf(endingSample);

		if (samplenoIndexMax == -1)
		{
			// the requested sample may not be collected yet, so try the one before it once
			samplenoIndexMax = this.sampleNos.indexOf(endingSample-1);
			if (samplenoIndexMax == -1)
			{
				if (this.debugEnabled)
					log("getSamplesForThreshid: RETURNING WITH NULL list for threshid " + threshid + ", samplenoList does not have an entry for lastsample "+ endingSample);
				return returnMap;
			}
			else
			{
				if (this.debugEnabled)
					log("getSamplesForThreshid: requested lastSample not in list, using one less. lastSampleno " + endingSample + ".  Index for one less than max is "+ samplenoIndexMax+", size of samplenoList is " + this.sampleNos.size());
				endingSample=endingSample-1;
			}
		}
		
		// numberSamplesNeeded samples up to and including endingSample. A negative start is
		// clipped to the first held sample.
		int samplenoIndexMin = samplenoIndexMax-numberSamplesNeeded+1;
		
		if (samplenoIndexMin<0)
			samplenoIndexMin=0;
		
		if (this.debugEnabled)
			log("getSamplesForThreshid: threshid " + threshid + ", indices =  first " + samplenoIndexMin + 
					", last " + samplenoIndexMax + ", lastsample " + endingSample);
		
		LinkedList<Double> dataList = new LinkedList<Double>();
		
		if (type.equalsIgnoreCase("ping"))
		{
			if ( this.pingMap.containsKey(threshid))
				dataList = this.pingMap.get(threshid);
		}
		else if(type.equalsIgnoreCase("recv"))
		{
			if ( this.recvMap.containsKey(threshid))
				dataList = this.recvMap.get(threshid);
		}
		else if(type.equalsIgnoreCase("xmit"))
		{
			if ( this.xmitMap.containsKey(threshid))
				dataList = this.xmitMap.get(threshid);
		}	
		else
		{
			log("getSamplesForThreshid: (" +threshid +") RETURNING WITH EMPTY list, type not valid, = " + type);
			return returnMap;
		}
		
		if (dataList.isEmpty())
		{
			return returnMap;
		}

		
		int found=0;
		for ( int i=samplenoIndexMin ;i<= samplenoIndexMax ; i++)
		{
			if ( this.sampleNos.size() > i )
			{
				Integer ss;
				Double data=0.0;
				ss=this.sampleNos.get(i);
				if (dataList.size()> i)
					data=dataList.get(i);
				
				// The missing marker -1.0 is returned as 0.0, so callers cannot tell a missing
				// value from a real zero.
				if (data.doubleValue() == -1.0)
				{
					data=0.0;
				}
				returnMap.put(ss,data);
				found++;
			}
		}
		if (this.debugEnabled)
			log("getSamplesForThreshid = " +  threshid + " found " + found);
		return returnMap;
	}

	/**
	 * @param dbs
	 * @param lastSample
	 * @param node
	 */
	public boolean processAlerts(DbSession dbs,int lastSample, NetworkEvent node)
	{
		return dataStore.checkEventForNewStatistics( dbs,lastSample,node);
	}
	/**
	 * @param dbs
	 * @param descid
	 * @param lastSample
	 * @param samplesPerHr
	 * @return
	 */
	public HashMap<Integer,SampleSeries> getRangeData(DbSession dbs,int descid, int lastSample, int samplesPerHr)
	{
		// LinkedList.getFirst throws NoSuchElementException when no samples are held.
		int firstSample = this.sampleNos.getFirst();
			return dataStore.getStatsForDescid(dbs,descid, firstSample, lastSample);
	}
	
	/**
	 * 
	 * @param dbs
	 * @param nodeTable
	 * @param failures  The fail data list of the threshid
	 * @param threshid
	 * @param sampleno
	 * @param failureIndex  The index of the sample in the fail data list
	 * @param fail  The fail value of the sample
	 */
	private void checkFailureTrend(DbSession dbs,Hashtable<Integer,NetworkNode> nodeTable, LinkedList<Double> failures,int threshid,int sampleno,int failureIndex, double fail)
	{
		if (failureIndex == 0)
		{
			if (fail >0 && fail <100)
			{
				dataStore.addPingFailure(dbs,nodeTable,threshid,sampleno);
			}
		}
		else
		{
			// The neighbouring values may still be the -1.0 default, which counts as neither 0,
			// 100 nor partial.
			double preceeding = failures.get(failureIndex-1);
			if (failureIndex == 1)
			{
				if (fail > 0 && fail < 100 && preceeding > 0 && preceeding < 100 )
				{
					dataStore.addPingFailure(dbs,nodeTable,threshid,sampleno);
				}
				
			}
			else
			{
				double predoublePreceeding = failures.get(failureIndex-2);
				if (preceeding >0 && preceeding < 100)
				{
					if (predoublePreceeding == 0.0 && fail ==100)
					{
						//nothing to do
					}
					else if (predoublePreceeding == 100 && fail ==0)
					{
						//nothing to do
					}
					else//SPURIOUS
					{
						dataStore.addPingFailure(dbs,nodeTable, threshid, sampleno-1);
					}
				}
			}
		}
	}
	
	
	/**
	 * Stores the value at the position of the sample in the list of the threshid
	 * */
	
	private void setSampleValue(HashMap<Integer,LinkedList> hash,int threshid,int sampleno,double sampleValue)
	{
	
		// indexOfSample scans the list, so each call costs time proportional to the held sample
		// count.
		int lineidx=indexOfSample(sampleno);
		if (lineidx==-1)
		{
			log("??? samplenoList does not have an entry for sample (? scanner stopped for a while) " + sampleno);
			return;
		}
		if (lineidx > this.maxSamples)
		{
			log("??? index " + lineidx + " greater than maxSamples!! FIND OUT WHY AND FIX !!!!!!!!!!!!!!!!!!!! ");
			return;
		}
		if (hash.containsKey(threshid))
		{
			LinkedList<Double> dataSet = hash.get(threshid);
			dataSet.set(lineidx,sampleValue);
		}
		else
		{
			// The log for a threshid missing from the map is only written for indices below 359,
			// and only in debug mode.
			if (lineidx < 359)
			{
				if ( debugEnabled )
					log("??? map does not have an entry for sample " + sampleno + " index " + lineidx);
			}
		}
	}
	
	
	/**
	 * Stores the fail value at the position of the sample in the list of the threshid and checks the failure trend
	 * */
	private void recordFailure(DbSession dbs,Hashtable<Integer,NetworkNode> nodeTable,HashMap<Integer,LinkedList> hash,int threshid,int sampleno,double sampleValue)
	{
		// Uses the same guards as setSampleValue, then runs the trend check on the updated list.
		int lineidx=indexOfSample(sampleno);
		if (lineidx==-1)
		{
			log("??? samplenoList does not have an entry for sample (? scanner stopped for a while) " + sampleno);
			return;
		}
		if (lineidx > this.maxSamples)
		{
			log("??? index " + lineidx + " greater than maxSamples!! FIND OUT WHY AND FIX !!!!!!!!!!!!!!!!!!!! ");
			return;
		}
		if (hash.containsKey(threshid))
		{
			LinkedList<Double> dataSet = hash.get(threshid);
			dataSet.set(lineidx,sampleValue);
			checkFailureTrend(dbs,nodeTable, dataSet,threshid,sampleno,lineidx,sampleValue);
		}
		else
		{
			if (lineidx < 359)
			{
				if ( debugEnabled )
					log("??? failureMap does not have an entry for sample " + sampleno + " index " + lineidx);
			}
		}
	}

	/**
	 * Search for index of sampleno in the sample list, must search entire list
	 * @param sampleno
	 * @return count of position if found, otherwise -1
	 */
	private int indexOfSample(int sampleno)
	{
		int position=-1;
		
		if (this.sampleNos.contains(sampleno))
			position=this.sampleNos.indexOf(sampleno);
		
		return position;
	}
	
	private void log(String message)
	{
		System.out.println("ThresholdMinuteDataManager: " + message);
	}
	
	public String getMemorySummary()
	{
		//assume 4 bytes per sample number and 8 bytes per stored value
		int estim;
		StringBuilder str = new StringBuilder();
		
		int samples=0;
		samples=(this.sampleNos.size() * 4);
		str.append("Samples "+samples);
		
		estim=estimateMapBytes(pingMap);
		str.append(",  RESP "+estim);
		samples+=estim;
		estim=estimateMapBytes(failMap);
		str.append(",  FAIL "+estim);
		samples+=estim;
		estim=estimateMapBytes(recvMap);
		str.append(",  RECV "+estim);
		samples+=estim;
		estim=estimateMapBytes(xmitMap);
		samples+=estim;
		str.append(",  XMIT "+estim);
		str.append(",  TOTAL "+samples+"  "+(samples/(1024*1024))+" (MB)");
		
		return str.toString();
	}
	
	private int estimateMapBytes(HashMap<Integer,LinkedList> map)
	{
		// 8 bytes per sample, maxSamples samples per entry
		
		int samples = (map.size() * (maxSamples * 8) );
		return samples;
	}

	/**
	 * Checks whether the sample list contains the requested sample
	 * @param sampleno
	 * @return true if found
	 */
	private boolean containsSample(int sampleno)
	{
		boolean found=false;

		if (this.sampleNos.contains(sampleno))
		{
			found=true;
		}
		return found;

	}

	/* 0 for maxThreshidToPrint prints all threshids
	 * 
	 * */
	public void dump(boolean dumpLists,int maxThreshidToPrint,int maxSamplePointsToPrint)
	{

		log("ThresholdMinuteDataManager data follows (Copy to file for reference)-----------------------");
		
		log("maxSamples " + this.maxSamples + ", " + "maxThreshidsToPrint  "+ maxThreshidToPrint + ", maxSamplesToPrint "+maxSamplePointsToPrint);
		
		log("list of samples");
		int count=0;
		for (Integer number:this.sampleNos)
		{
			System.out.printf("%4d  %d\r\n",count++,number);
		}

		log("list of Ping Responses");
		Integer key;

		LinkedList<Double> aList;
		int counting=0;
		
		int printed;
		for (Iterator<Integer>it = pingMap.keySet().iterator();it.hasNext();)
		{
			key = it.next();
			log("list of samples for threshid " + key);
			aList = pingMap.get(key);
			printed=0;
			for (Iterator<Double> lis = aList.iterator();lis.hasNext();)
			{
				System.out.printf("%4d  %f \r\n",printed++,lis.next());
				if (printed > maxSamplePointsToPrint)
				{
					if (counting != 0 || !dumpLists)
						break;
				}
			}
			// A maxThreshidToPrint of 0 prints every threshid.
			if (maxThreshidToPrint !=0 && (counting++ > maxThreshidToPrint))
				break;
		}
	}

	
	/**
	 * 
	 * @param dbs
	 * @param startSampleno
	 * @param stopSampleno
	 * @param alterThrIdDescidHash
	 * @return
	 */
	public String getThresholdReport(DbSession dbs, int startSampleno, int stopSampleno, Hashtable<Integer,DeviceInfo> alterThrIdDescidHash)
	{
		return DeviceStatisticsReports.getTypeSummaryByTime(dbs, this.sampleNos.getLast(),startSampleno, stopSampleno, alterThrIdDescidHash);

	}


	/**
	 * 
	 * @param dbs
	 * @param alterInfoHash
	 * @param threshid
	 * @param lastsample
	 * @return
	 */
	public String getReport(DbSession dbs, Hashtable<Integer,DeviceInfo> alterInfoHash, int threshid,int lastsample, String startTimeDate, String endTimeDate)
	{

		int newestSample = this.sampleNos.getLast();
		
		return dataStore.getDeviceStatistics(dbs,threshid, lastsample, newestSample, alterInfoHash,startTimeDate,endTimeDate);

	}
		
		
	public void reloadFromDb(DbSession dbs)
	{
		dataStore.dropOldStatistics(dbs,this.lastTmdmSample);
	}
	
	/**
	 * Each loop appends before testing count++ > maxSamplePointsToPrint, so a limit of 3 writes 5
	 * columns.
	 */
	public String toCsv(int maxThreshidToPrint,int maxSamplePointsToPrint,HashMap<Integer,String>pingLabelHash,HashMap<Integer,String>otherLabelHash)
	{
		StringBuilder str = new StringBuilder();
		
		str.append("Type, IP, Threshid,");
		int count = 0;
		for (Integer number:this.sampleNos)
		{
			str.append(number+",");
			if (count++ > maxSamplePointsToPrint)
				break;
		}
		str.append("\r\n");
		//timestamps
		str.append(",,,");
		count = 0;
		for (Integer number:this.sampleNos)
		{
			str.append(TimeUtil.formatSampleTime(number));
			str.append(",");
			if (count++ > maxSamplePointsToPrint)
				break;
		}
		str.append("\r\n");
		
		String decimalPattern = "#.##";
		// Ping values are scaled by 0.001 and shown with two decimals, so 1234 becomes 1.23.
		// Received and transmitted values are unscaled, with three decimals.
		str.append(formatRows("PING", pingMap,pingLabelHash,.001,maxThreshidToPrint,maxSamplePointsToPrint,decimalPattern));
		decimalPattern = "#.###";
		str.append(formatRows("RECV", recvMap,otherLabelHash,1,maxThreshidToPrint,maxSamplePointsToPrint,decimalPattern));
		str.append(formatRows("XMIT", xmitMap,otherLabelHash,1,maxThreshidToPrint,maxSamplePointsToPrint,decimalPattern));
	
		return str.toString();
	}
	
	public String formatRows(String dataName,HashMap<Integer,LinkedList> datamap,HashMap<Integer,String> ipLabelHash,double conv,int maxThreshidToPrint,int maxSamplePointsToPrint,String decimalPattern)
	{
		StringBuilder str = new StringBuilder();
		DecimalFormat decimalFormat = new DecimalFormat(decimalPattern);
	
		boolean nohash = false;
		if (ipLabelHash.size() == 0)
		{
			nohash=true;
		}
		int thrno = 0;
		int printed;
		Integer key;
		for (Iterator<Integer>it = datamap.keySet().iterator();it.hasNext();)
		{
			key = it.next();
			String ip = "";
			//only rows with a label, unless there are no labels at all
			if ( ipLabelHash.containsKey(key))
			{
				ip = ipLabelHash.get(key);
			}
			else if (nohash == false)
			{
				continue;
			}
			str.append(dataName);
			str.append(",");
			str.append(ip);
			str.append(",");
			str.append(key);
			str.append(",");
			
			LinkedList<Double> aList = datamap.get(key);
			printed=0;
			for (Iterator<Double> lis = aList.iterator();lis.hasNext();)
			{
				Double num = lis.next();
				// A missing value of -1.0 becomes an empty CSV cell.
				if ( num == -1)
					str.append("");
				else
					str.append(decimalFormat.format( (num*conv)));
				
				str.append(",");
				if (printed++ > maxSamplePointsToPrint)
					{
						break;
					}
			}
			str.append("\r\n");
			if (maxThreshidToPrint !=0 && (thrno++ > maxThreshidToPrint))
				break;
		}
		
		return str.toString();
	}
	
	public int getNewestSampleno()
	{
		// Throws NoSuchElementException when no samples are held.
		return this.sampleNos.getLast();
	}
	
}
