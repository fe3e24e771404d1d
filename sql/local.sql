-- This application's own database: device statistics, MAC vendor codes, and the copies of eight
-- network tables that NetworkDatabase.copyDeviceData writes.
DROP TABLE IF EXISTS devicestats, vendormacs, descriptor, desclink, devicedesc, ifdesc, network, portdesc,
    scanrange, threshold;

-- value is the count of events of this type for the device in that minute
CREATE TABLE devicestats (descid INT NOT NULL, sampleno INT NOT NULL, type INT NOT NULL, nwid INT NOT NULL,
    value INT NOT NULL, PRIMARY KEY (descid, sampleno, type), KEY (sampleno, type));
-- code: the first three octets of a MAC as six upper-case hex digits
CREATE TABLE vendormacs (code CHAR(6) NOT NULL PRIMARY KEY, short VARCHAR(64) NOT NULL);
INSERT INTO vendormacs VALUES ('00A0C9', 'Acme'), ('001D9C', 'Globex');

CREATE TABLE descriptor (descid INT NOT NULL, networkid INT NOT NULL, desctype VARCHAR(8) NOT NULL);
CREATE TABLE desclink (parent INT NOT NULL, child INT NOT NULL, linktype INT NOT NULL);
CREATE TABLE devicedesc (deviceid INT NOT NULL, descid INT NOT NULL, name VARCHAR(255) NOT NULL, verified INT NOT NULL);
CREATE TABLE ifdesc (ifid INT NOT NULL, descid INT NOT NULL, ipaddress VARCHAR(16) NOT NULL, macaddress VARCHAR(17) NOT NULL,
    ifwaspinged INT NOT NULL);
CREATE TABLE network (nwid INT NOT NULL, networkid INT NOT NULL, name VARCHAR(255) NOT NULL);
CREATE TABLE portdesc (portid INT NOT NULL, descid INT NOT NULL, isUplinkport INT NOT NULL, portno INT NOT NULL);
CREATE TABLE scanrange (NetworkId INT NOT NULL, IpAddressFrom VARCHAR(16) NOT NULL, IpAddressTo VARCHAR(16) NOT NULL,
    TopParent VARCHAR(16) NOT NULL);
CREATE TABLE threshold (threshid INT NOT NULL, descid INT NOT NULL);
