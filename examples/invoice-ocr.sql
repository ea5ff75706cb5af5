-- Daily reimbursement bill 1001 (cost company 100) and two OCR invoices saved for it:
-- a VAT invoice S1 (113 with 13 tax, trip 北京-上海) and an air itinerary S2.
delete from t_er_dailyreimbursebill where fid = 1001; delete from t_er_invoiceinfo where fid = 1001;
delete from t_bos_invoice where fid in (1, 2); delete from t_bos_invoicekeyvalue where fid in (1, 2); delete from t_bos_invoiceitemvalue where fid in (1, 2);
insert into t_er_dailyreimbursebill (fid, fbillno, fcostcompanyid) values (1001, 'DR-1001', 100);
insert into t_bos_invoice (fid, fbillid, finvoicetype, finvoicecode, finvoiceno, finvoicedate) values
  (1, '1001', '1', '044001', '123', '2024-03-01'), (2, '1001', '10', '', '7801', '2024-03-02');
insert into t_bos_invoicekeyvalue (fentryid, fid, fseq, finvoicekey, finvoicevalue) values
  (11, 1, 1, 'serialNo', 'S1'), (12, 1, 2, 'totalAmount', '113'), (13, 1, 3, 'taxAmount', '13'), (14, 1, 4, 'taxRate', '0.13'),
  (15, 1, 5, 'buyerName', 'B'), (16, 1, 6, 'salerName', 'S'), (17, 1, 7, 'remark', 'r'), (18, 1, 8, 'trip', '北京-上海'),
  (21, 2, 1, 'serialNo', 'S2'), (22, 2, 2, 'totalAmount', '1000'), (23, 2, 3, 'taxAmount', '50'), (24, 2, 4, 'amount', '800'),
  (25, 2, 5, 'fuelSurcharge', '50'), (26, 2, 6, 'airportConstructionFee', '50'), (27, 2, 7, 'customerName', '张三'),
  (28, 2, 8, 'placeOfDeparture', '北京'), (29, 2, 9, 'destination', '上海'), (30, 2, 10, 'flightNum', 'MU5100');
