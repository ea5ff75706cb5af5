/*
 * Recomputes stored amounts on reconciliation payment bills and their entries from the plane,
 * train, hotel, vehicle and meal checking-bill tables. The scope is bills created in the last 30
 * days that have entries with service item TICKET. The upgrade method first maps each such bill to
 * its entries, keyed by checking bill number. It then splits the bill ids into batches of five and
 * runs each batch on a pooled thread. Each thread reads the five detail tables, writes per-bill
 * totals to t_er_checkingpay and rewrites amounts and operation type on t_er_checkingpayentry. A
 * CountDownLatch holds the method until every batch has finished.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 升级明细表金额清洗
 */
public class UpgradeCheckingpaybillAmountImpl implements IUpgradeService {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(UpgradeCheckingpaybillAmountImpl.class);

    /**
     * 批量处理数
     */
    private static final int BATCH_UPDATE_COUNT = 5;

    /**
     * Upgrade hook that does the whole clean-up in one call; the four arguments are not read.
     * Failures inside a batch are only logged, so the result still reports a normal end. Only a
     * failure in pool setup, task submission or the wait returns an "error" log.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is built up front so that the early return, the error path and the normal end
        // all hand back the same object with level "warning".
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("UpgradeCheckingpaybillAmountImpl begin");
        //获取开始时间戳
        Long start = System.currentTimeMillis();
        // Shared lookup from payment bill fid to a map of checking bill number to entry id. It is
        // filled once here and only read by the worker threads afterwards.
        Map<Long, Map<String, Long>> orderMap = new HashMap<>(100);
        // Order matches the two placeholders: the first is the upper bound (now) and the second is
        // the lower bound, computed by addDayByDate with -30.
        Object[] params = new Object[]{new Date(), TripCommonUtil.addDayByDate(new Date(), -30)};
        // Holds the same ids as the keys of orderMap and is the source the batches are cut from.
        Set<Long> idSet = new HashSet<>(8);
        // Because the WHERE clause tests t2.fcreatetime, only entries whose header row exists and
        // falls inside the window come back, even though the join is written as a left join.
        DB.query(DBRoute.of("er"), "select t1.FEntryID,t2.fid,t2.fbillno,t1.fcheckingbillnum,t1.foperationtype,t1.fcheckingbillid,t1.fserviceitem "
                + "from t_er_checkingpayentry t1  "
                + "left join t_er_checkingpay t2 on t1.fid = t2.fid "
                + "  where t1.fserviceitem ='TICKET' and  t2.fcreatetime <= ?  and t2.fcreatetime >= ? ", params, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so such rows would be grouped under id
                    // 0.
                    Long id = resultSet.getLong("fid");
                    idSet.add(id);
                    Long fentryid = resultSet.getLong("fentryid");
                    String fcheckingbillnum = resultSet.getString("fcheckingbillnum");
                    // The first row seen for a bill creates its inner map, and later rows for the
                    // same bill add to it.
                    if (null == orderMap.get(id)) {
                        Map<String, Long> detailMap = new HashMap<>(8);
                        detailMap.put(fcheckingbillnum, fentryid);
                        orderMap.put(id, detailMap);
                    } else {
                        // If two entries of one bill share a checking bill number, the later row
                        // overwrites the earlier entry id. Only one of them is then updated.
                        orderMap.get(id).put(fcheckingbillnum, fentryid);
                    }
                }
                return null;
            }
        });
        // Nothing to process, so the method returns before creating a pool. The log reports the
        // elapsed time under a different message from the normal end.
        if (orderMap.isEmpty()) {
            Long end = System.currentTimeMillis();
            result.setLog("UpgradeCheckingpaybillAmountImpl split table end,cost time:" + (end - start));
            return result;
        }
        CountDownLatch countDownLatch = null;
        ThreadPool threadPool = null;
        try {
            // Ten worker threads serve all batches. The timestamp suffix gives each run's pool its
            // own name.
            threadPool = ThreadPools.newFixedThreadPool("UpgradeCheckingpaybillAmountImpl" + System.currentTimeMillis(), 10);
            // Logs how many bills qualified, which also fixes the batch count computed next.
            logger.info("UpgradeCheckingpaybillAmountImpl id.size():{}", idSet.size());
            //使用countDownLatch记录线程是否都运行完了
            int times = idSet.size() / BATCH_UPDATE_COUNT + (idSet.size() % BATCH_UPDATE_COUNT == 0 ? 0 : 1);
            // The latch starts at the batch count, which is the id count divided by five and
            // rounded up. For example, 12 ids give 12/5 = 2 plus 1 for the remainder of 2, so 3
            // batches and a latch of 3.
            countDownLatch = new CountDownLatch(times);
            // A final copy is needed because the lambda below cannot capture the reassignable
            // countDownLatch variable.
            final CountDownLatch finalCountDownLatch = countDownLatch;
            int offset = 0;
            for (int j = 0; j < times; j++) {
                // Snapshot of the running offset for this task. The lambda needs an effectively
                // final value, and offset keeps changing in the loop.
                int batchOffset = offset;
                threadPool.execute(() -> {
                    try {
                        // idSet is no longer modified once the query ends, so every task walks it
                        // in the same order. Skipping batchOffset and taking five therefore gives
                        // disjoint slices. With 12 ids the offsets 0, 5 and 10 yield 5, 5 and 2
                        // ids, so the IN lists below are never empty.
                        Set<Long> ids = idSet.stream().skip(batchOffset).limit(BATCH_UPDATE_COUNT)
                                .collect(Collectors.toSet());
                        // Collects one parameter row per matched detail record in the order of the
                        // final entry update. That order is seven amounts, the operation type,
                        // then the entry id.
                        List<Object[]> updateDetailList = new LinkedList<>();
                        // These per-type totals are local to the task, so threads never share
                        // them. Each maps a payment bill id to the sum for that type.
                        Map<Long, BigDecimal> planetotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> rplanetotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> hoteltotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> traintotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> rtraintotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> vehicletotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> mealtotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> servicetotalamount = new HashMap<>(8);
                        // The ids are numeric Longs joined into the IN list, with at most five per
                        // batch. One query per detail table is run for this batch.
                        DB.query(DBRoute.of("er"), "select fid,fpaybillid,fordernum,fticketprice,fairportprice," +
                                "ffuelprice,fendorsementamount,frefundamount,fotheramount,fservicefee,ftotalamount,fassuranceAmount " +
                                "from t_er_planecheckingbill where fpaybillid in (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {
                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fticketprice = resultSet.getBigDecimal("fticketprice");
                                    // The value read here is discarded, and only the columns
                                    // assigned above and below feed the updates.
                                    resultSet.getBigDecimal("ftotalamount");
                                    BigDecimal fairportprice = resultSet.getBigDecimal("fairportprice");
                                    BigDecimal ffuelprice = resultSet.getBigDecimal("ffuelprice");
                                    BigDecimal fendorsementamount = resultSet.getBigDecimal("fendorsementamount");
                                    BigDecimal frefundamount = resultSet.getBigDecimal("frefundamount");
                                    BigDecimal fotheramount = resultSet.getBigDecimal("fotheramount");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal fassuranceAmount = resultSet.getBigDecimal("fassuranceAmount");
                                    // Always found for rows returned here, since the IN list only
                                    // holds keys of orderMap.
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    if (orderdetailMap != null) {
                                        // Null when no entry of this bill carries the order
                                        // number. The row is still added, and its update then
                                        // targets FEntryID = NULL, which matches no entry.
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Plane rows copy all seven amount columns to the entry
                                        // and set operation type "2".
                                        Object[] objects = new Object[]{fticketprice, fairportprice, ffuelprice, fendorsementamount, frefundamount,
                                                fotheramount, fassuranceAmount, "2", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // The plane total per bill is ticket price plus fuel. For
                                    // example, ticket 500 and fuel 50 add 550 to that bill.
                                    BigDecimal planetotal = fticketprice.add(ffuelprice);
                                    planetotalamount.merge(fpaybillid, planetotal, BigDecimal::add);
                                    // The second plane total per bill is endorsement plus refund
                                    // amount.
                                    BigDecimal rplanetotal = fendorsementamount.add(frefundamount);
                                    rplanetotalamount.merge(fpaybillid, rplanetotal, BigDecimal::add);
                                    // Service fees accumulate across all five detail queries into
                                    // one map, which is written once near the end.
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });
                        // Only bills that had plane rows in this batch get fplanetotalamount
                        // rewritten. Other bills keep their stored value.
                        if (!planetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = planetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                // Each parameter row is value then id, matching the SET and WHERE
                                // placeholders of the update.
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                // One batched statement per total column, executed before the
                                // train query runs.
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set fplanetotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Same write pattern for frplanetotalamount, again limited to bills with
                        // plane rows.
                        if (!rplanetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = rplanetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set frplanetotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }

                        // Train amounts come from the _a table joined to its header, while the
                        // bill id, order number and service fee come from the header.
                        DB.query(DBRoute.of("er"), "select t2.fid,t2.fpaybillid,t2.fordernum,t2.fservicefee,t2.ftotalamount, " +
                                "t1.fticketprice,t1.frefundamount from t_er_traincheckingbill_a t1 " +
                                "LEFT JOIN t_er_traincheckingbill t2 on t1.fid = t2.fid " +
                                "where t2.fpaybillid in (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {
                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fticketprice = resultSet.getBigDecimal("fticketprice");
                                    resultSet.getBigDecimal("ftotalamount");
                                    BigDecimal frefundamount = resultSet.getBigDecimal("frefundamount");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Train rows keep only ticket price and refund amount on
                                        // the entry, set the other five amounts to zero and use
                                        // operation type "4".
                                        Object[] objects = new Object[]{fticketprice, BigDecimal.ZERO,
                                                BigDecimal.ZERO, BigDecimal.ZERO, frefundamount, BigDecimal.ZERO, BigDecimal.ZERO, "4", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // Train ticket prices and refunds are summed per bill into
                                    // separate totals.
                                    traintotalamount.merge(fpaybillid, fticketprice, BigDecimal::add);
                                    rtraintotalamount.merge(fpaybillid, frefundamount, BigDecimal::add);
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });
                        // Rewrites ftraintotalamount only for bills with train rows in this batch.
                        if (!traintotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = traintotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set ftraintotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Rewrites frtraintotalamount from the refund sums, with the same bill
                        // scope.
                        if (!rtraintotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = rtraintotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set frtraintotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Hotel rows provide only a total and a service fee.
                        DB.query(DBRoute.of("er"), "select fid,fpaybillid,fordernum,fservicefee,ftotalamount from t_er_hotelcheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {
                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Hotel entries get all seven amount columns zeroed and
                                        // operation type "1".
                                        Object[] objects = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,
                                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "1", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // The hotel total is net of the service fee. A row with total
                                    // 300 and fee 10 adds 290 to fhoteltotalamount and 10 to the
                                    // service total.
                                    hoteltotalamount.merge(fpaybillid, ftotalamount.subtract(fservicefee), BigDecimal::add);
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });
                        // Rewrites fhoteltotalamount only for bills with hotel rows in this batch.
                        if (!hoteltotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = hoteltotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set fhoteltotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Vehicle rows are handled like hotel rows: total and service fee only.
                        DB.query(DBRoute.of("er"), "select fpaybillid,fordernum,fservicefee,ftotalamount from t_er_vehiclecheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {
                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Vehicle entries get zeroed amounts and operation type
                                        // "3".
                                        Object[] objects = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,
                                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "3", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // The vehicle total is the row total minus its service fee,
                                    // summed per bill.
                                    vehicletotalamount.merge(fpaybillid, ftotalamount.subtract(fservicefee), BigDecimal::add);
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });
                        // Rewrites fvehicletotalamount only for bills with vehicle rows.
                        if (!vehicletotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = vehicletotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set fvehicletotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Meal rows follow the same total-and-fee shape as hotel and vehicle.
                        DB.query(DBRoute.of("er"), "select fpaybillid,fordernum,fservicefee,ftotalamount from t_er_mealcheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {
                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Meal entries get zeroed amounts and operation type "5".
                                        Object[] objects = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,
                                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "5", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // The meal total is the row total minus its service fee,
                                    // summed per bill.
                                    mealtotalamount.merge(fpaybillid, ftotalamount.subtract(fservicefee), BigDecimal::add);
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });
                        // Rewrites fmealtotalamount only for bills with meal rows.
                        if (!mealtotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = mealtotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set fmealtotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Written after all five queries so that it holds fees from every type.
                        // For example, plane fee 20 plus hotel fee 10 stores 30 for that bill.
                        if (!servicetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = servicetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                updateBillList.add(new Object[]{value, key});
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set fservicetotalamount = ? where  FID = ? ", updateBillList);
                            }
                        }
                        // Entry updates run last in one batch covering all five types, so each
                        // matched entry gets its amounts and operation type from its detail row.
                        if (!updateDetailList.isEmpty()) {
                            //批量更新机票税费
                            DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpayentry set fticketprice = ?, fairportprice = ?, ffuelprice = ?, "
                                            + "fendorsementamount = ?, frefundamount = ?, fotheramount = ?,fassuranceAmount = ?,foperationtype = ? "
                                            + "where  FEntryID = ? ",
                                    updateDetailList);
                        }

                    } catch (Exception e) {
                        // A failure anywhere in the batch skips this batch's remaining steps.
                        // Totals already written by earlier statements of the batch are not undone
                        // here.
                        logger.error(e.getMessage(), e);
                    }
                    // Placed after the catch so a batch whose work threw an Exception still counts
                    // down and the wait can finish.
                    finalCountDownLatch.countDown();
                });
                // Advances by the batch size so the next task starts after this task's slice.
                offset += BATCH_UPDATE_COUNT;
            }
            // Waits until every batch has counted down, so the end below follows the last update.
            countDownLatch.await();

        } catch (Exception exception) {
            // This catch only covers pool creation, task submission and the wait. Errors inside a
            // task are logged by that task. The error text is what the result reports.
            logger.error(exception.getMessage(), exception);
            // The error text replaces the progress log, and the method returns without the
            // elapsed-time message.
            result.setLog("error " + exception.getMessage());
            return result;
        } finally {
            if (threadPool != null) {
                // Runs on every path after pool creation, including the error return, so the ten
                // worker threads are released.
                threadPool.close();
            }
        }
        //获取结束时间戳
        Long end = System.currentTimeMillis();
        // Reports the total elapsed milliseconds for the run, covering the initial query, all
        // batches and the wait.
        result.setLog("UpgradeCheckingpaybillAmountImpl end,cost time:" + (end - start));
        return result;
    }
}
