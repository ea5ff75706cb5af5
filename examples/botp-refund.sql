-- A daily loan bill (er_dailyloanbill 300) paid in part: receipt row 301 of 100.00 with 50.00 paid
-- by cash pay bill 910 (pay row 302). Refund the 50.00 with RefundRenoteOrCancelServiceImpl.
DELETE FROM t_bd_currency WHERE fid = 1;
INSERT INTO t_bd_currency (fid, fnumber, fsign, famtprecision) VALUES (1, 'CNY', '¥', 2);
DELETE FROM t_er_dailyloanbill WHERE fid = 300;
INSERT INTO t_er_dailyloanbill (fid, fbillno, fbillstatus, fcurrencyid, fapplierid, fencashamount, fpayamount, fbalanceamount, fnotpayamount)
  VALUES (300, 'JK-0300', 'F', 1, 10, 100, 50, 50, 50);
DELETE FROM t_er_dailyloanaccentry WHERE fid = 300;
INSERT INTO t_er_dailyloanaccentry (fentryid, fid, fseq, freceiveamount, forireceiveamount, faccapproveamount, faccapprovecurramount,
  foriaccpayedamount, faccpayedamount, foriaccnotpayamount, faccnotpayamount, faccexchangerate, faccquotetype, fbuildedamount, fbillstatusfield)
  VALUES (301, 300, 1, 100, 100, 100, 100, 50, 50, 50, 50, 1, '0', 50, 'F');
DELETE FROM t_er_dailyloancaspay WHERE fid = 300;
INSERT INTO t_er_dailyloancaspay (fentryid, fid, fseq, ftargetbillid, ftargetbillno, ftargetpayamt, ftargetlocalamount, fdpamt, fdplocalamt)
  VALUES (302, 300, 1, 910, 'FK-0910', 50, 50, 50, 50);
DELETE FROM t_er_caswriteback WHERE ftargetbillid = 910;
