-- The monitoring server's database, as this library reads it.
-- desctype: 'D' device, 'Port' port, 'I' interface. tpl: 5 bandwidth, 7 ping.
-- Sample numbers are whole minutes since the epoch.
DROP TABLE IF EXISTS descriptor, desclink, devicedesc, ifdesc, portdesc, network, scanrange, threshold,
    adjthr, adjthrsample, thrsample, event, deviceview, properties, strings, zzmarker, aamarker;

CREATE TABLE descriptor (descid INT NOT NULL PRIMARY KEY, networkid INT NOT NULL, desctype VARCHAR(8) NOT NULL);
CREATE TABLE desclink (parent INT NOT NULL, child INT NOT NULL, linktype INT NOT NULL DEFAULT 0, KEY (child));
CREATE TABLE devicedesc (deviceid INT NOT NULL PRIMARY KEY, descid INT NOT NULL, name VARCHAR(255) NOT NULL,
    verified INT NOT NULL DEFAULT 0, autoConnect INT NOT NULL DEFAULT 0, isWireless INT NOT NULL DEFAULT 0,
    location VARCHAR(255) NOT NULL DEFAULT '', KEY (descid));
CREATE TABLE ifdesc (ifid INT NOT NULL PRIMARY KEY, descid INT NOT NULL, ipaddress VARCHAR(16) NOT NULL,
    macaddress VARCHAR(17), ifwaspinged INT NOT NULL DEFAULT 0,
    netmask VARCHAR(16) NOT NULL DEFAULT '', pingtime INT NOT NULL DEFAULT 0, KEY (descid));
CREATE TABLE portdesc (portid INT NOT NULL PRIMARY KEY, descid INT NOT NULL, isUplinkPort INT NOT NULL DEFAULT 0,
    portNo INT NOT NULL, speed INT NOT NULL DEFAULT 0, KEY (descid));
CREATE TABLE network (nwid INT NOT NULL PRIMARY KEY, networkid INT NOT NULL, name VARCHAR(255) NOT NULL);
CREATE TABLE scanrange (NetworkId INT NOT NULL, IpAddressFrom VARCHAR(16) NOT NULL, IpAddressTo VARCHAR(16) NOT NULL,
    TopParent VARCHAR(16) NOT NULL);
CREATE TABLE threshold (threshid INT NOT NULL PRIMARY KEY, descid INT NOT NULL, KEY (descid));
CREATE TABLE adjthr (threshid INT NOT NULL PRIMARY KEY, tpl INT NOT NULL, sampleno INT NOT NULL DEFAULT 0);
CREATE TABLE adjthrsample (threshid INT NOT NULL, sampleno INT NOT NULL, v1 INT NOT NULL, v2 INT NOT NULL,
    PRIMARY KEY (threshid, sampleno), KEY (sampleno));
CREATE TABLE thrsample (threshid INT NOT NULL, sampleno INT NOT NULL, v1 INT NOT NULL, v2 INT NOT NULL, tpl INT NOT NULL,
    PRIMARY KEY (threshid, sampleno));
CREATE TABLE event (eventid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, descid INT NOT NULL, occurred DATETIME NOT NULL,
    ipaddress VARCHAR(16) NOT NULL, description VARCHAR(255) NOT NULL, type INT NOT NULL, class INT NOT NULL);
CREATE TABLE deviceview (deviceid INT NOT NULL, viewid INT NOT NULL, viewname VARCHAR(255) NOT NULL DEFAULT '',
    thumbnailname VARCHAR(255) NOT NULL DEFAULT '', PRIMARY KEY (deviceid, viewid));
CREATE TABLE properties (refname VARCHAR(64) NOT NULL, name VARCHAR(64) NOT NULL, refid INT NOT NULL, value INT NOT NULL);
CREATE TABLE strings (rowindex INT NOT NULL PRIMARY KEY, string VARCHAR(255) NOT NULL);
CREATE TABLE zzmarker (dummy INT NOT NULL);
CREATE TABLE aamarker (dummy INT NOT NULL);
