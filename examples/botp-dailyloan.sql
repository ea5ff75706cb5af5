-- A daily loan bill (er_dailyloanbill 100) waiting for payment: one receipt row (101) of 100.00,
-- nothing paid yet; currency CNY (1), applier user 10. Pay it with CasPayBillSynServiceImpl.
DELETE FROM t_bd_currency WHERE fid = 1;
INSERT INTO t_bd_currency (fid, fnumber, fsign, famtprecision) VALUES (1, 'CNY', '¥', 2);
DELETE FROM t_er_dailyloanbill WHERE fid = 100;
INSERT INTO t_er_dailyloanbill (fid, fbillno, fbillstatus, fcurrencyid, fapplierid, fencashamount, fnotpayamount)
  VALUES (100, 'JK-0001', 'E', 1, 10, 100, 100);
DELETE FROM t_er_dailyloanaccentry WHERE fid = 100;
INSERT INTO t_er_dailyloanaccentry (fentryid, fid, fseq, freceiveamount, forireceiveamount, faccapproveamount,
  faccapprovecurramount, foriaccnotpayamount, faccnotpayamount, faccexchangerate, faccquotetype, fbuildedamount, fbillstatusfield)
  VALUES (101, 100, 1, 100, 100, 100, 100, 100, 100, 1, '0', 100, 'E');
DELETE FROM t_er_dailyloancaspay WHERE fid = 100;
DELETE FROM t_er_caswriteback WHERE ftargetbillid = 900;
