-- Daily reimbursement bills 1001 (cost company 100, invoices S1 and S2) and 1002 (cost company 200,
-- no invoice-cloud config), share bill 2001 (company 100, no invoices, no attachments); public bill 3001
-- (invoice S3), trip bill 3002 (grid, billkind 1) and checking-pay bill 3003 of company 400; the
-- invoice-cloud configs of orgs 100 and 400.
delete from t_er_dailyreimbursebill where fid in (1001, 1002); delete from t_er_invoiceinfo where fid in (1001, 1002);
delete from t_er_expensesharebill where fid = 2001; delete from t_er_expensesharewait where fid = 2001; delete from t_er_kdinvoicecfg where fid in (1, 2);
insert into t_er_dailyreimbursebill (fid, fbillno, fcostcompanyid) values (1001, 'DR-1001', 100), (1002, 'DR-1002', 200);
insert into t_er_invoiceinfo (fentryid, fid, fseq, finvoicetype, fserialno) values (11, 1001, 1, '1', 'S1'), (12, 1001, 2, '10', 'S2');
insert into t_er_expensesharebill (fid, fbillno, fsharecompanyid) values (2001, 'ES-2001', 100);
insert into t_er_kdinvoicecfg (fid, forgid, fenable, ftaxregnum, fxhenable) values (1, 100, '1', 'TAX1', '0'), (2, 400, '1', 'TAX4', '0');
delete from t_er_pubreimbill where fid = 3001; delete from t_er_pubreiminvoiceinfo where fid = 3001; delete from t_er_reimbursebill where fid = 3002; delete from t_er_checkingpay where fid = 3003;
insert into t_er_pubreimbill (fid, fbillno, fcostcompanyid) values (3001, 'PR-3001', 400); insert into t_er_pubreiminvoiceinfo (fentryid, fid, fseq, fserialno) values (31, 3001, 1, 'S3');
insert into t_er_reimbursebill (fid, fbillno, fcostcompanyid, fbillkind) values (3002, 'TR-3002', 400, '1'); insert into t_er_checkingpay (fid, fbillno, fcompany) values (3003, 'CP-3003', 400);
