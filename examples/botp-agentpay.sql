-- A daily reimbursement bill (er_dailyreimbursebill 500, receipt row 501 of 60.00, unpaid) and the
-- agent pay bill that paid it (cas_agentpaybill 800, row 801 of 60.00), linked in the BOTP tracker.
-- Write the payment back with AgentpayBillSyncServiceImpl.
DELETE FROM t_bd_currency WHERE fid = 1;
INSERT INTO t_bd_currency (fid, fnumber, fsign, famtprecision) VALUES (1, 'CNY', '¥', 2);
DELETE FROM t_er_dailyreimbursebill WHERE fid = 500;
INSERT INTO t_er_dailyreimbursebill (fid, fbillno, fbillstatus, fcurrencyid, fapplierid, fencashamount, fpayedamount, fnotpayamount)
  VALUES (500, 'RC-0500', 'E', 1, 10, 60, 0, 60);
DELETE FROM t_er_dailyreimaccentry WHERE fid = 500;
INSERT INTO t_er_dailyreimaccentry (fentryid, fid, fseq, freceiveamount, forireceiveamount, faccapproveamount, faccapprovecurramount,
  foriaccnotpayamount, faccnotpayamount, faccexchangerate, faccquotetype, fbuildedamount, fbillstatusfield)
  VALUES (501, 500, 1, 60, 60, 60, 60, 60, 60, 1, '0', 60, 'E');
DELETE FROM t_er_dailyreimcaspay WHERE fid = 500;
DELETE FROM t_cas_agentpaybill WHERE fid = 800;
INSERT INTO t_cas_agentpaybill (fid, fbillno, fsourcebilltype, fpaytime, fcurrency, fexchangerate, fisdiffcur)
  VALUES (800, 'DF-0800', 'er_dailyreimbursebill', '2024-03-01 10:00:00', 1, 1, '0');
DELETE FROM t_cas_agentpaybillentry WHERE fid = 800;
INSERT INTO t_cas_agentpaybillentry (fentryid, fid, fseq, fe_amount, fe_localamt, fe_issuccess, fsourcebillid, fsourceentryid, fe_isrefund)
  VALUES (801, 800, 1, 60, 60, '1', 500, 501, '0');
DELETE FROM t_meta_entityinfo WHERE fentitykey IN ('cas_agentpaybill', 'er_dailyreimbursebill');
INSERT INTO t_meta_entityinfo (fentitykey, ftableid) VALUES ('cas_agentpaybill', 7001), ('er_dailyreimbursebill', 7002);
DELETE FROM t_botp_billtracker WHERE fttableid = 7001 AND ftbillid = 800;
INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) VALUES (8001, 7002, 500, 7001, 800);
DELETE FROM t_er_caswriteback WHERE ftargetbillid = 800;
