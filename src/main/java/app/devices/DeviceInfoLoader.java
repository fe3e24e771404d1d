package app.devices;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class and its friends loads device information from the database into memory
 * DeviceInfoLoader provides methods that actually load the information from the database
 * DeviceInfo is a structure which contains all the information about a device that is known
 *   (in the database)
 * PortInfo is a structure that contains information about a port of a device
 *
 */
public class DeviceInfoLoader {

    /**
     *
     * @param appDbSession : a database connection used for the device queries
     * @param pkiDbSession : a database connection used for the mac vendor lookup, may be null
     * @param verbose : true - do a lot of reporting on what we are doing
     * @param log : errorLog - errors get written here
     * @return - a hashMap containing all the information in a hopefully nice, easy to process format. Key is descId, Value is DeviceInfo.
     */
    public static HashMap<Integer, DeviceInfo> loadDeviceInfo(DbSession appDbSession, DbSession pkiDbSession, boolean verbose, ErrorLog log) {

        // The key is the parent descriptor id read from column 2 (dl1.parent), not ifd.DescId. An
        // interface row whose parent is already in the map replaces the earlier entry.
        HashMap<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>(); // key is descid

        try {

            // build the basics from desclink and ...
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append("ifd.DescId, ");
            sb.append("dl1.parent, ");
            sb.append("dl1.parent, ");
            sb.append("ifd.ipaddress, ");
            sb.append("d.desctype, ");
            sb.append("d.networkid, ");
            sb.append("ifd.macAddress, ");
            sb.append("ifd.netmask, ");
            sb.append("ifd.pingtime ");
            // Inner joins mean only pinged interfaces that have a desclink parent and a descriptor
            // row for that parent are loaded.
            sb.append("from ifdesc as ifd, desclink as dl1, descriptor as d ");
            sb.append(" where ifd.IfWasPinged=1 ");
            sb.append(" and ifd.DescId = dl1.child ");
            sb.append(" and dl1.parent = d.DescId  ");

            Statement stmt1 = appDbSession.createStatement();
            Statement stmt2 = appDbSession.createStatement();
            Statement vendorStmt = null;
            if (pkiDbSession != null) {
                vendorStmt = pkiDbSession.createStatement();
            }

            // Every later query reuses stmt1, and re-executing a JDBC Statement closes its open
            // ResultSet. This result set must therefore be read to the end before the per-device
            // loop starts.
            ResultSet rs = stmt1.executeQuery(sb.toString());

            // extract the information we are looking for from the above query
            while (rs.next()) {

                // get info from the ifdesc and descriptor tables
                DeviceInfo deviceInfo = new DeviceInfo(rs.getString(4), rs.getString(7), rs.getString(8), rs.getInt(6), rs.getInt(1), rs.getInt(2));

                // a ping time of 0 marks the device as unreachable
                long pingTime = rs.getLong(9);
                // Only an exact 0 sets the flag. SQL NULL also reads as 0 through getLong.
                if (pingTime == 0) {
                    deviceInfo.unreachable = true;
                }

                // save it
                deviceMap.put(rs.getInt(2), deviceInfo);
            }

            rs.close();

            // now add additional info based on the descid
            Iterator<Integer> iter = deviceMap.keySet().iterator();
            while (iter.hasNext()) {

                // The loop only changes DeviceInfo fields and never adds or removes keys, so
                // walking keySet() stays valid.
                int descid = iter.next();
                DeviceInfo deviceInfo = deviceMap.get(descid);

                // get stuff from devicedesc
                rs = stmt1.executeQuery("SELECT name, verified, autoConnect, isWireless, location from devicedesc where descid = " + deviceInfo.descid);
                if (rs.next()) {

                    String name = rs.getString(1);
                    // A devicedesc row stored as "no name" or NULL becomes an empty name.
                    if (name == null || name.equals("no name")) {
                        name = "";
                    }
                    deviceInfo.setName(name);

                    if (rs.getInt(2) != 0) {        // verified field
                        deviceInfo.verified = true;
                    }

                    if (rs.getInt(3) != 0) {        // autoConnect
                        deviceInfo.autoConnect = true;
                    }

                    if (rs.getInt(4) != 0) {        // is wireless
                        deviceInfo.wireless = true;
                    }
                    deviceInfo.location = rs.getString(5);     // location
                }
                rs.close();

                // get the view names (view ids 3 to 8) from deviceview
                PreparedStatement pstmt = appDbSession.prepareStatement("SELECT viewid, viewname FROM deviceview as dv, devicedesc as dd where dd.descid = ? AND dd.deviceid=dv.deviceid and viewid>2 and viewid < 9");
                pstmt.setInt(1, deviceInfo.descid);
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    int viewid = rs.getInt(1);
                    String viewname = rs.getString(2);

                    if (viewid == DeviceInfo.VIEW_1) {
                        deviceInfo.setViewValue(1, viewname);
                    }
                    else if (viewid == DeviceInfo.VIEW_2) {
                        deviceInfo.setViewValue(2, viewname);
                    }
                    else if (viewid == DeviceInfo.VIEW_3) {
                        deviceInfo.setViewValue(3, viewname);
                    }
                    else if (viewid == DeviceInfo.VIEW_4) {
                        deviceInfo.setViewValue(4, viewname);
                    }
                    else if (viewid == DeviceInfo.VIEW_5) {
                        // This falls back to deviceInfo.name, which the devicedesc step above sets
                        // (with "no name" turned into ""). That step has to stay ahead of the view
                        // lookup.
                        if (viewname == null || viewname.isEmpty()) {
                            // we use device name if view 5 is not set up
                            deviceInfo.setViewValue(5, deviceInfo.name);
                        }
                        else {
                            deviceInfo.setViewValue(5, viewname);
                        }
                    }
                    else if (viewid == DeviceInfo.VIEW_6) {
                        deviceInfo.setViewValue(6, viewname);
                    }
                    else {
                        log.log("getDeviceInfo: invalid viewid = " + viewid + " ip " + deviceInfo.ipAddress + " desic " + deviceInfo.interfaceDescid);
                    }
                }

                rs.close();
                pstmt.close();

                // get thumbnail name, through the same devicedesc row as the views
                pstmt = appDbSession.prepareStatement("SELECT thumbnailname FROM deviceview AS dv, devicedesc AS dd WHERE dd.descid = ? AND dd.deviceid=dv.deviceid AND dv.viewid=1");
                pstmt.setInt(1, deviceInfo.descid);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    deviceInfo.thumbnailName = rs.getString(1);
                }
                else {
                    // With no view 1 row the thumbnail is set to an empty string, never left
                    // unset.
                    deviceInfo.thumbnailName = "";
                }
                pstmt.close();

                // determine if the device monitor and/or device status threshold id's can be found
                rs = stmt1.executeQuery("SELECT t.threshid, adj.tpl from threshold as t, adjthr as adj where descid=" + deviceInfo.interfaceDescid + " and t.threshid=adj.threshid ");
                while (rs.next()) {
                    if (rs.getInt(2) == 7) {
                        deviceInfo.threshIdTpl7 = rs.getInt(1);
                    }
                    else if (rs.getInt(2) == 5) {
                        deviceInfo.threshIdTpl5 = rs.getInt(1);
                    }
                }
                rs.close();

                // get a list of ports with their threshold ids and speeds
                StringBuilder sb2 = new StringBuilder();
                // Joining threshold drops ports that have no threshold row and repeats a port once
                // for each threshold row it has.
                sb2.append("SELECT ds.descid, pd.PortNo, pd.IsUplinkPort, t.ThreshId, pd.speed from desclink, descriptor as ds, portdesc as pd, threshold as t ");
                sb2.append(" where parent=");
                sb2.append(deviceInfo.descid);
                sb2.append(" and child=ds.descid and ds.desctype='port' ");
                sb2.append(" and pd.DescId=child ");
                sb2.append(" and t.descid=ds.descid ");
                rs = stmt1.executeQuery(sb2.toString());
                while (rs.next()) {
                    int interfaceDescid = rs.getInt(1);
                    int portNumber = rs.getInt(2);
                    int isUplinkPort = rs.getInt(3);
                    int threshId = rs.getInt(4);
                    deviceInfo.ports.add(new PortInfo(interfaceDescid, portNumber, threshId, rs.getInt(5), isUplinkPort));
                    if (isUplinkPort != 0) {
                        deviceInfo.hasUplinkPort = true;
                    }
                }
                rs.close();

                // if our parent is a port, remember it
                rs = stmt1.executeQuery("SELECT dl.parent, d.desctype  from descriptor as d, desclink as dl where dl.parent=d.DescId and dl.child=" + deviceInfo.descid);
                // Only the first parent row is checked. parentPortDescid keeps its initial value
                // when the parent is not a "Port", and the test below treats 0 as no parent port.
                if (rs.next()) {
                    if (rs.getString(2).equals("Port")) {
                        deviceInfo.parentPortDescid = rs.getInt(1);
                    }
                }
                rs.close();

                if (deviceInfo.parentPortDescid != 0) {

                    // now, for the port, get the threshid
                    rs = stmt1.executeQuery("SELECT threshid from threshold where descid=" + deviceInfo.parentPortDescid);
                    if (rs.next()) {
                        deviceInfo.parentPortThreshId = rs.getInt(1);
                    }
                    rs.close();
                }

                // get the thresh id of the uplink port
                StringBuilder uplinkPortQuery = new StringBuilder();
                uplinkPortQuery.append("SELECT t.threshid ");
                uplinkPortQuery.append("from portdesc as pd, desclink as dl, threshold as t ");
                uplinkPortQuery.append("where dl.parent = ");
                uplinkPortQuery.append(deviceInfo.descid);
                uplinkPortQuery.append(" ");
                uplinkPortQuery.append("and pd.descid = dl.child ");
                uplinkPortQuery.append("and pd.isUplinkPort=1 ");
                uplinkPortQuery.append("and t.descid=pd.descid");

                rs = stmt1.executeQuery(uplinkPortQuery.toString());
                // Only the first uplink port found supplies the threshold id.
                if (rs.next()) {
                    deviceInfo.uplinkPortThreshId = rs.getInt(1);
                }
                rs.close();

                // establish mac vendor
                if (deviceInfo.macAddress == null || deviceInfo.macAddress.isEmpty()) {
                    deviceInfo.setVendor("<no mac>");
                }
                else {
                    MacAddress mac = new MacAddress(deviceInfo.macAddress);
                    // convert to vendor
                    String code = mac.getVendorCode();
                    if (code.isEmpty()) {
                        deviceInfo.setVendor("<unknown mac>");
                    }
                    else if (vendorStmt != null) {
                        PreparedStatement vendorQuery = pkiDbSession.prepareStatement("SELECT short from vendormacs WHERE code=?");
                        vendorQuery.setString(1, code);
                        ResultSet rs2 = vendorQuery.executeQuery();
                        if (rs2.next()) {
                            deviceInfo.setVendor(rs2.getString(1));
                        }
                        else {
                            deviceInfo.setVendor("");
                        }
                        rs2.close();
                        vendorQuery.close();
                    }
                }

                // get the pki critical thresh
                rs = stmt1.executeQuery("SELECT value from properties where refname='pki' and name='critical' and  refid=" + deviceInfo.descid);
                if (rs.next()) {
                    deviceInfo.setCriticalThreshold(rs.getInt(1));
                }
                else {  // use the default
                    deviceInfo.setCriticalThreshold(DeviceInfo.DEFAULT_CRITICAL);
                }
                rs.close();

                // report
                if (verbose) {
                    log.log(deviceInfo.ipAddress + "  " + deviceInfo.describe());
                }
            }

            // a second pass, once every device's wireless flag is loaded
            for (DeviceInfo deviceInfo : deviceMap.values()) {
                // get the parent of our parent, and see if it is wireless
                if (deviceInfo.descid != 0) {

                    ResultSet rs3 = stmt2.executeQuery("select dl1.parent, dl2.Parent from desclink as dl1, desclink as dl2 where dl1.child=" + deviceInfo.descid + " and dl1.Parent=dl2.child");
                    if (rs3.next()) {
                        int grandpaId = rs3.getInt(2);
                        // The behindWireless flag is set only when the grandparent is itself a
                        // loaded device with its wireless flag true.
                        if (deviceMap.containsKey(grandpaId)) {
                            DeviceInfo grandpa = deviceMap.get(grandpaId);
                            if (grandpa.wireless) {        // parent's parent is wireless
                                deviceInfo.behindWireless = true;
                            }
                        }
                    }
                    rs3.close();
                }
            }
            stmt1.close();
            stmt2.close();
            if (vendorStmt != null) {
                vendorStmt.close();
            }


        } catch (SQLException ex) {
          log.log("getDeviceInfo SQLException: " + ex.getMessage());
          ex.printStackTrace();

        } catch (Exception ex) {
          log.log("getDeviceInfo Exception: " + ex.getMessage());
          ex.printStackTrace();
        }
        return deviceMap;
    }

    // returns 0 when descid is 0, -1 on an SQL error and 1 otherwise
    private static int getNextSwitchOfPort(DbSession evalDbSession, int descid, ErrorLog log) {
        if (descid == 0) {
            return 0;
        }
        try {
            Statement stmt = evalDbSession.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT desctype FROM descriptor WHERE descid=" + descid);
            if (rs.next()) {
                if (rs.getString(1).equals("D")) {
                    // nothing to do -- we are already to the next switch
                }
                else {
                    String select = "select";
                }
            }
        }
        catch (SQLException ex) {
            log.log("getNextSwitchOfPort SQL exception: " + ex.toString());
            ex.printStackTrace();
            return -1;
        }
        return 1;
    }

    public static void fixVerifiedFlagForRedboxes(DbSession evalDbSession, HashMap<Integer, DeviceInfo> deviceMap, ErrorLog log) {

        try {
            Statement evalStmt = evalDbSession.createStatement();
            // Selects every interface whose address contains a dash.
            ResultSet rs = evalStmt.executeQuery("SELECT descid, ipaddress FROM ifdesc where ipaddress like '%-%' ");
            while (rs.next()) {
                int redboxDescid = rs.getInt(1);
                String ip = rs.getString(2);

                // turn the dashes into dots
                String newIp = ip.replace('-', '.');

                // look up descid in database
                int realDescid = 0;
                // The dotted address is passed as a LIKE pattern without added wildcards, so it
                // matches only that address.
                PreparedStatement stmt2 = evalDbSession.prepareStatement("SELECT descid, parent FROM ifdesc, desclink where ipaddress like ? AND descid=child");
                stmt2.setString(1, newIp);
                ResultSet rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                    // Column 2 is the desclink parent, the same id loadDeviceInfo uses as its map
                    // key. Only the first matching row is used.
                    realDescid = rs2.getInt(2);

                    if (deviceMap.containsKey(realDescid)) {
                        DeviceInfo deviceInfo = deviceMap.get(realDescid);
                        deviceInfo.redboxVerified = true;
                    } else {
                        log.log("fixVerifiedFlagForRedboxesInMap: did not find a 'real' descid for redbox descid " + redboxDescid);
                    }
                }
                else {
                    log.log("fixVerifiedFlagForRedboxesInMap: did not find a descid for redbox ip " + ip);
                }
                rs2.close();
                stmt2.close();
            }

            rs.close();
            evalStmt.close();
        }
        catch (SQLException ex) {
            log.log("fixVerifiedFlagForRedboxesInMap SqlException: " + ex.toString());
        }
    }

}
