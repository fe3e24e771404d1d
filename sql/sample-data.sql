-- A small monitored site: network 1 "Plant" and network 2 "Office".
-- Descriptor 1 is the root; 10 and 50 are the network tops.
--   10 core-switch (if 11 10.1.0.1; ports 12 uplink, 13, 14)
--      port 13 -> 40 plc-1 (if 41 10.1.0.40)
--      port 14 -> 20 hmi-1, wireless (if 21 10.1.0.9 unreachable, redbox if 22, port 23)
--                 port 23 -> 30 sensor-1 (if 31 10.1.0.10)
--   50 office-router (if 51 10.2.0.1) -> 60 printer (if 61 10.2.0.60)
-- Samples are the minutes 29935320 to 29935379 (2026-12-01 10:00 to 10:59 UTC).
INSERT INTO descriptor VALUES (1, -1, 'D'),
    (10, 1, 'D'), (11, 1, 'I'), (12, 1, 'Port'), (13, 1, 'Port'), (14, 1, 'Port'),
    (20, 1, 'D'), (21, 1, 'I'), (22, 1, 'I'), (23, 1, 'Port'), (30, 1, 'D'), (31, 1, 'I'),
    (40, 1, 'D'), (41, 1, 'I'), (50, 2, 'D'), (51, 2, 'I'), (60, 2, 'D'), (61, 2, 'I');
INSERT INTO desclink (parent, child) VALUES (1, 10), (10, 11), (10, 12), (10, 13), (10, 14), (13, 40), (40, 41),
    (14, 20), (20, 21), (20, 22), (20, 23), (23, 30), (30, 31), (1, 50), (50, 51), (50, 60), (60, 61);
INSERT INTO devicedesc VALUES (1, 1, 'root', 0, 0, 0, ''),
    (2, 10, 'core-switch', 1, 0, 0, 'Hall A'), (3, 20, 'hmi-1', 0, 0, 1, 'Line 1'),
    (4, 30, 'no name', 0, 0, 0, 'Line 2'), (5, 40, 'plc-1', 1, 1, 0, 'Line 1'),
    (6, 50, 'office-router', 1, 0, 0, 'Office'), (7, 60, 'O''Brien''s printer', 0, 0, 0, 'Office');
INSERT INTO ifdesc VALUES (1, 11, '10.1.0.1', '00:A0:C9:11:22:01', 1, '255.255.255.0', 5),
    (2, 21, '10.1.0.9', '00:1D:9C:00:00:21', 1, '255.255.255.0', 0),
    (3, 22, '10-1-0-40', '00:1D:9C:00:00:22', 0, '', 0),
    (4, 31, '10.1.0.10', '00-1D-9C-00-00-31', 1, '255.255.255.0', 7),
    (5, 41, '10.1.0.40', '00:1D:9C:00:00:41', 1, '255.255.255.0', 3),
    (6, 51, '10.2.0.1', 'AA:BB:CC:00:00:51', 1, '255.255.0.0', 4),
    (7, 61, '10.2.0.60', '', 1, '255.255.0.0', 2);
INSERT INTO portdesc VALUES (1, 12, 1, 1, 1000), (2, 13, 0, 2, 100), (3, 14, 0, 3, 100), (4, 23, 0, 1, 54);
INSERT INTO network VALUES (1, 1, 'Plant'), (2, 2, 'Office');
INSERT INTO scanrange VALUES (1, '10.1.0.1', '10.1.0.254', '10.1.0.1'), (2, '10.2.0.1', '10.2.0.254', '10.2.0.1');

-- 101-107 bandwidth (ports, devices 40 and 50, interface 51), 201-206 ping (interfaces)
INSERT INTO threshold VALUES (101, 12), (102, 13), (103, 14), (104, 23), (105, 50), (106, 40), (107, 51),
    (201, 11), (202, 41), (203, 21), (204, 31), (205, 51), (206, 61);
INSERT INTO adjthr SELECT threshid, IF(threshid < 200, 5, 7), 29935379 FROM threshold;
-- bandwidth: v1 (xmit) = (threshid-100)*100 + m, v2 (recv) = (threshid-100)*1000 + m, m = 1..60
-- ping: v1 = (threshid-200)*1000 + 10*m; v2 is the failed share in percent: 202 fails in part
-- at minute 30; 203 fails in part at minute 41, then wholly
INSERT INTO adjthrsample SELECT a.threshid, 29935319 + s.seq,
    IF(a.tpl = 5, (a.threshid - 100) * 100 + s.seq, (a.threshid - 200) * 1000 + s.seq * 10),
    CASE WHEN a.tpl = 5 THEN (a.threshid - 100) * 1000 + s.seq
         WHEN a.threshid = 202 AND s.seq = 30 THEN 50
         WHEN a.threshid = 203 AND s.seq = 41 THEN 50
         WHEN a.threshid = 203 AND s.seq > 41 THEN 100 ELSE 0 END
    FROM adjthr AS a, seq_1_to_60 AS s;
INSERT INTO thrsample SELECT s.threshid, s.sampleno, s.v1, s.v2, a.tpl FROM adjthrsample AS s, adjthr AS a
    WHERE s.threshid = a.threshid AND s.threshid IN (101, 106, 202) AND s.sampleno > 29935369;

INSERT INTO event VALUES
    (1, 40, '2026-12-01 10:05:00', '10.1.0.40', 'Device plc-1 disconnected', 1, 103),
    (2, 20, '2026-12-01 10:06:30', '10.1.0.9', 'Device hmi-1 disconnected', 1, 103),
    (3, 10, '2026-11-28 08:00:00', '10.1.0.1', 'Device core-switch disconnected', 1, 103),
    (4, 30, '2026-12-01 10:07:00', '10.1.0.10', 'Device sensor-1 connected', 1, 103),
    (5, 40, '2026-12-01 10:10:00', '10.1.0.40', 'BW Exceeded on plc-1', 2, 101),
    (6, 50, '2026-12-01 10:12:00', '10.2.0.1', 'Ping Exceeded for office-router', 2, 102),
    (7, 50, '2026-12-01 10:15:00', '10.2.0.1', 'Exceeded limit', 2, 101),
    (8, 10, '2026-12-01 10:20:00', '10.1.0.1', 'Device 00:A0:C9:11:22:01 moved to subnet 10.1.0.0', 3, 104),
    (9, 30, '2026-12-01 10:25:00', '10.1.0.10', 'IP 10.1.0.10 changed from 00:1D:9C:00:00:30 to 00:1D:9C:00:00:31', 4, 4),
    (10, 60, '2026-12-01 10:30:00', '10.2.0.60', 'printer joined network Office', 5, 6),
    (11, 11, '2026-12-01 10:35:00', '10.1.0.1', 'Link down on port 2', 6, 19),
    (12, 13, '2026-12-01 10:40:00', '10.1.0.1', 'Link up on port 2', 6, 20),
    (13, 1, '2026-11-30 09:00:00', '0.0.0.0', 'Server started', 0, 9);

-- deviceid is devicedesc.deviceid; views 3-8 are the device's view values, view 1 holds the thumbnail
INSERT INTO deviceview VALUES (5, 1, '', 'plc.png'), (5, 2, 'Overview', ''), (5, 3, 'Line 1', ''),
    (5, 4, 'Cell A', ''), (5, 5, 'PLC', ''), (5, 6, 'Rack 2', ''), (5, 7, '', ''), (5, 8, 'Critical', ''),
    (2, 7, 'Core', '');
INSERT INTO properties VALUES ('pki', 'critical', 40, 80);
INSERT INTO strings VALUES (19, '7');
INSERT INTO zzmarker VALUES (1);
INSERT INTO aamarker VALUES (1);
