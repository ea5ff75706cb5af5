-- A public reimbursement bill (er_publicreimbursebill 200) paid through accounts payable: one
-- expense row (201) not yet settled, one receipt row (202) of 300.00 unpaid. Settle it with
-- ApPayableBillSynServiceImpl.
DELETE FROM t_er_pubreimbill WHERE fid = 200;
INSERT INTO t_er_pubreimbill (fid, fbillno, fbillstatus, fnotpayamount, fpayedamount) VALUES (200, 'DG-0001', 'F', 300, 0);
DELETE FROM t_er_pubreimexpdet WHERE fid = 200;
INSERT INTO t_er_pubreimexpdet (fdetailid, fid, fseq, fsettlestatus) VALUES (201, 200, 1, 'unsettled');
DELETE FROM t_er_pubreimaccinfo WHERE fid = 200;
INSERT INTO t_er_pubreimaccinfo (fentryid, fid, fseq, freceiveamount, forireceiveamount, foriaccnotpayamount, faccnotpayamount, fbillstatusfield)
  VALUES (202, 200, 1, 300, 300, 300, 300, 'F');
