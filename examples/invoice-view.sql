-- Daily reimbursement bills 1001 (cost company 100, invoices S1 and S2) and 1002 (cost company 200,
-- no invoice-cloud config), share bill 2001 (company 100, no invoices, no attachments); the
-- invoice-cloud config of org 100.
delete from t_er_dailyreimbursebill where fid in (1001, 1002); delete from t_er_invoiceinfo where fid in (1001, 1002);
delete from t_er_expensesharebill where fid = 2001; delete from t_er_expensesharewait where fid = 2001; delete from t_er_kdinvoicecfg where fid = 1;
insert into t_er_dailyreimbursebill (fid, fbillno, fcostcompanyid) values (1001, 'DR-1001', 100), (1002, 'DR-1002', 200);
insert into t_er_invoiceinfo (fentryid, fid, fseq, finvoicetype, fserialno) values (11, 1001, 1, '1', 'S1'), (12, 1001, 2, '10', 'S2');
insert into t_er_expensesharebill (fid, fbillno, fsharecompanyid) values (2001, 'ES-2001', 100);
insert into t_er_kdinvoicecfg (fid, forgid, fenable, ftaxregnum, fxhenable) values (1, 100, '1', 'TAX1', '0');
