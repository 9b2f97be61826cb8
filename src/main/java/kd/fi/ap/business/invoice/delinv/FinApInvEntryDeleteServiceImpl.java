/*
 * Deletes invoice rows from payable bills (ap_finapbill) and repairs what hangs on them: match
 * records in ap_matchrecord_verify, the bills' used amounts, the invoices, and the ap_invoice to
 * ap_finapbill relations. executeDelete runs three stages in order. The unmatch stage builds
 * per-bill FinApInvoiceRowVO working rows and collects the match record ids to cancel. The
 * write-back stage applies those rows to freshly loaded bills, adjusts differences, saves,
 * updates, unaudits or deletes invoices, and reassigns invoices. The last stage deletes and
 * rebuilds relations. The collectors share one record-id set, and the rows they flag in the map
 * from getFin4InvRowMap reach write-back. The instance field finAp4InvoiceOccupyMap carries
 * assigned amounts from collection to reassignment.
 */
package kd.fi.ap.business.invoice.delinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 应付单删除发票分录：取消匹配、回写应付单和发票、校差、重新分配发票、重建botp关系
 */
public class FinApInvEntryDeleteServiceImpl extends AbstractInvEntryDeleteService{


    /**
     * Runs the stages in a fixed order. Unmatching comes first because it decides, row by row,
     * which invoice rows count as deleted, and write-back consumes that decision. The relation
     * rebuild comes last so it reads the bills as write-back saved them. bills are the bills
     * passed in, while write-back reloads its own copies from ap_finapbill by id.
     */
    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete begin.");
        // 0. 取消匹配关系
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = executeUnInvoiceMatch(deleteParam, bills, deleteParam.getBill4InvoiceMap());
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete fin4InvRowMap : " + fin4InvRowMap);
        // 1.执行发票回写、应付单回写
        afterWriteBackInvAndFin(deleteParam, fin4InvRowMap);
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete afterWriteBackInvAndFin end");
        // 2.重建应付单和发票的botp关系
        constructBillBOTPRelation(deleteParam, bills);
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete constructBillBOTPRelation end.");
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete end.");
    }



    /**
     * Applies the row decisions to the bills and then to the invoices. Only bills that are keys of
     * fin4InvRowMap are loaded: bills that had invoice rows and a non-empty requested set.
     * writeBackFinApBill runs before both the early save and the difference adjustment, because
     * both work on the bills it changed.
     */
    private void afterWriteBackInvAndFin(InvEntryDeleteParam deleteParam, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap){
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin begin");

        // 加载最新的应付单
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", getFinApSelectors(deleteParam),
                new QFilter[]{new QFilter("id", "in", fin4InvRowMap.keySet())});
        // 删除分录后，校正应付单发票信息，收集需要回写票总表的信息
        Map<String, Set<Long>> invRowTypeMap = writeBackFinApBill(deleteParam, finApBills, fin4InvRowMap);

        // Hand adjustment and release-only calls stop after saving the bills. They get no
        // difference adjustment, no invoice write-back and no reassignment, and the save goes
        // straight through SaveServiceHelper whatever isSave or isBillClose say.
        if (isHandAdjustDiff(deleteParam.getOperateKey()) || deleteParam.isOnlyReleaseAmt()) {
            // 如果是：分录全部释放已用金额、手动触发校差，不需要处理后续操作，直接保存应付单
            SaveServiceHelper.save(finApBills);
            return;
        }

        // 执行校差
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete executeAdjustDiff begin.");
        // unaudit and unsubmit only roll back the previous adjustment (ROLLBACK). Every other
        // operation rolls back and then adjusts again (ROLLBACKTHENADJUST); for example, operate
        // key deleteinventry takes ROLLBACKTHENADJUST.
        InvoiceAdjustEnum invoiceAdjustEnum = isAutoAntiAssign(deleteParam.getOperateKey()) ?
                InvoiceAdjustEnum.ROLLBACK : InvoiceAdjustEnum.ROLLBACKTHENADJUST;
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(invoiceAdjustEnum);
        invoiceAdjustParam.setOperateKey(deleteParam.getOperateKey());
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // The adjustment works on the in-memory bills before saveFinApBill, so whatever it sets on
        // them is part of the save that follows.
        adjustDiffService.executeAdjustDiff(finApBills, invoiceAdjustParam);
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete executeAdjustDiff end.");

        // 保存应付单
        saveFinApBill(deleteParam, finApBills);

        // 回写发票，执行发票的反审核、删除
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap = getReturnMap(fin4InvRowMap);
        // Invoice write-back follows the bill save. Its ap_finapbill queries for collaborative
        // invoices therefore see the rows as saved in this pass, when isSave allowed a save.
        writeBackInvoice(deleteParam, finApBills, billNeedRelease4InvoiceMap, invRowTypeMap);

        // 收集需要重新分配发票的应付单，进行重新分配的操作
        List<Long> needAgainAssignApBillIds = getNeedAgainAssignFinApIds(deleteParam, finApBills, billNeedRelease4InvoiceMap);
        // The occupy map is cleared only inside this branch. When no bill needs reassignment, its
        // entries stay on this instance.
        if (!needAgainAssignApBillIds.isEmpty()) {
            logger.info("FinApInvEntryDeleteServiceImpl executeDelete assignInvoiceService begin.");
            AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
            Set<String> needAutoOccupySrcTypes = new HashSet<>(2);
            needAutoOccupySrcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
            // finAp4InvoiceOccupyMap is non-empty only when getRecordIdsByNoNeedDeleteInvRow
            // recorded assigned-invoice rows. Only then is the assigned-invoice source type added
            // for automatic occupation, together with the amounts to occupy first.
            if (!finAp4InvoiceOccupyMap.isEmpty()) {
                // 需要优先占用上次删除的分配发票
                needAutoOccupySrcTypes.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
            }
            // Relations are not created by the assignment (setCreateBOTP(false)). executeDelete
            // rebuilds relations for all bills afterwards in constructBillBOTPRelation.
            assignInvoiceParam.setBillIds(needAgainAssignApBillIds)
                    .setAutoAssign(true)
                    .setNeedAutoOccupySrcTypes(needAutoOccupySrcTypes)
                    .setCreateBOTP(false)
                    .setFinAp4InvoiceOccupyMap(finAp4InvoiceOccupyMap);
            IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
            assignInvoiceService.assign(assignInvoiceParam);
            // 清空占用记录
            finAp4InvoiceOccupyMap.clear();
            logger.info("FinApInvEntryDeleteServiceImpl executeDelete assignInvoiceService end.");
        }
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin end");
    }


    /**
     * Builds the working rows, picks the bills that go through unmatching, collects their match
     * record ids and cancels them through the finap articulate service. The map returned is the
     * full one from getFin4InvRowMap, not the filtered one. Both share the same lists, so flags
     * set during collection show in the returned map.
     */
    private Map<Long, List<FinApInvoiceRowVO>> executeUnInvoiceMatch(InvEntryDeleteParam deleteParam, DynamicObject[] bills, Map<Long, Set<Long>> bill4InvoiceMap){
        logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch begin.");
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = getFin4InvRowMap(bills, bill4InvoiceMap, deleteParam.getOperateKey());
        // 收集需要取消匹配的应付单
        Map<Long, List<FinApInvoiceRowVO>> needUnArticulateFin4InvRowMap = new HashMap<>(8);
        // Operate key delete skips every bill, so no record is unmatched and only the requested
        // deletions stay flagged. A staged bill (billstatus A) under deleteinventry is skipped the
        // same way.
        for (DynamicObject bill : bills){
            // 1.删除操作、暂存单据删除发票分录，不取消匹配
            if("delete".equals(deleteParam.getOperateKey()) || ("deleteinventry".equals(deleteParam.getOperateKey()) && "A".equals(bill.getString("billstatus")))){
                continue;
            }
            // A bill that had no invoice rows or no rows to delete maps to an empty list here, and
            // the collector then checks it only for bill-to-bill matches.
            long billId = bill.getLong("id");
            needUnArticulateFin4InvRowMap.put(billId, fin4InvRowMap.getOrDefault(billId, new ArrayList<>(0)));
        }
        // 2.获取待删除发票行的匹配关系，将匹配关系传入取消匹配接口
        List<Long> needUnArticulateRecordIds = getNeedUnArticulateRecordIds(deleteParam, bills, needUnArticulateFin4InvRowMap);
        logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch needUnArticulateRecordIds : " + needUnArticulateRecordIds);
        // 3.执行取消匹配操作
        if (!needUnArticulateRecordIds.isEmpty()) {
            IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.unArticulate(needUnArticulateRecordIds);
            logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch end.");
        }
        return fin4InvRowMap;
    }


    /**
     * 收集需要取消的匹配记录ID：应付单和发票、应付单和应付单、发票和发票
     * @param deleteParam
     * @param bills
     * @param fin4InvRowMap
     * @return
     */
    private List<Long> getNeedUnArticulateRecordIds(InvEntryDeleteParam deleteParam, DynamicObject[] bills, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap){


        // Every collector adds to this one set, so a record found by several passes is cancelled
        // once. The collectors also skip records already in it.
        Set<Long> needUnArticulateRecordIds = new HashSet<>(64);

        /** 收集基础数据 **/

        // 待删除发票行的发票ID
        Set<Long> allNeedReleaseAmtInvoiceIds = new HashSet<>(8);

        // 可能存在应付单自匹配的应付单ID
        List<Long> maybeWriteOffFinApIds = new ArrayList<>(8);

        // A bill mapped to an empty list has no working rows, so only its bill-to-bill records are
        // looked up. For every other bill, the invoices of its flagged rows form the starting set.
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet: fin4InvRowMap.entrySet()){
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            if(ObjectUtils.isEmpty(invoiceRowVOS)){
                maybeWriteOffFinApIds.add(entrySet.getKey());
                continue;
            }
            for (FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                if(invoiceRowVO.isDeleteRow()){
                    allNeedReleaseAmtInvoiceIds.add(invoiceRowVO.getInvId());
                }
            }
        }
        // Every match-record query in this class is limited to the organisations of the incoming
        // bills.
        Set<Long> orgIds = Arrays.stream(bills).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());

        // 应付单自匹配记录ID
        needUnArticulateRecordIds.addAll(getFinApSelfArticulate(maybeWriteOffFinApIds, orgIds));

        // Returning here skips the zero-sum pass, the bill self-match pass and the undeleted-row
        // pass. With no flagged row, only the bill-to-bill records of row-less bills are
        // unmatched.
        if(allNeedReleaseAmtInvoiceIds.isEmpty()){
            // 没有待删除的发票行
            return new ArrayList<>(needUnArticulateRecordIds);
        }

        /** 匹配关系有三种（发票和发票、发票和应付、应付和应付） **/

        // 收集待删除发票与应付单的匹配记录ID
        getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnArticulateRecordIds);
        // 收集发票自关联匹配记录ID
        getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnArticulateRecordIds);

        // 剩余已用金额合计为0的发票
        Set<Long> restReleaseAmtInvoiceIds = new HashSet<>(8);
        // 筛选出金额可能刚好为0的发票，这也需要删除对应的匹配关系
        for(Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet: fin4InvRowMap.entrySet()){
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            // Sums iUseAmt over rows that stay and have a non-zero amount. For example, rows A
            // (flagged), B 100 and C -100 give a total of 0, so B and C are flagged and their
            // invoices go through both collectors again. With only zero-amount rows the total
            // stays null and nothing is flagged.
            BigDecimal restInvUseAmt = null;
            Set<Long> restInvoiceIds = new HashSet<>(8);
            for (FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                // 只累计未删除且已用金额不为0的发票行
                if(invoiceRowVO.isDeleteRow() || BigDecimal.ZERO.compareTo(invoiceRowVO.getiUseAmt()) == 0){
                    continue;
                }
                restInvUseAmt = (restInvUseAmt == null) ? invoiceRowVO.getiUseAmt() : restInvUseAmt.add(invoiceRowVO.getiUseAmt());
                restInvoiceIds.add(invoiceRowVO.getInvId());
            }
            // 剩余的已用发票金额刚好为0
            if(restInvUseAmt != null && restInvUseAmt.compareTo(BigDecimal.ZERO) == 0){

                for(FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                    // 只把参与累计的发票行设置为待删除
                    if(restInvoiceIds.contains(invoiceRowVO.getInvId())){
                        restReleaseAmtInvoiceIds.add(invoiceRowVO.getInvId());
                        invoiceRowVO.setDeleteRow(true);
                    }
                }
            }
        }

        if(!restReleaseAmtInvoiceIds.isEmpty()){
            // The second pass starts only from the newly flagged invoices. It shares
            // needUnArticulateRecordIds, so records found by the first pass are skipped inside the
            // collectors.
            getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, restReleaseAmtInvoiceIds, needUnArticulateRecordIds);
            getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, restReleaseAmtInvoiceIds, needUnArticulateRecordIds);
        }

        // 处理应付单自匹配、发票自匹配的记录
        processBillSelfRecordIds(orgIds, fin4InvRowMap, needUnArticulateRecordIds);
        // Release-only calls keep the undeleted collected and assigned rows matched. All other
        // calls unmatch them too, and that pass also fills finAp4InvoiceOccupyMap for the later
        // reassignment.
        if(!deleteParam.isOnlyReleaseAmt()){
            // 未删除的票收集、分配发票行，也需要取消匹配
            needUnArticulateRecordIds.addAll(getRecordIdsByNoNeedDeleteInvRow(deleteParam, bills, fin4InvRowMap));
        }
        return new ArrayList<>(needUnArticulateRecordIds);
    }

    /**
     * Finds FINAP_FINAP_TYPE records in the given organisations where any of the bills is on
     * either side. The same filter object goes into both queries, each time joined with the
     * main-side or assistant-side id condition. The union is de-duplicated, so a record naming the
     * bill on both sides counts once. An empty list returns an empty set without querying.
     */
    private Set<Long> getFinApSelfArticulate (List<Long> maybeWriteOffFinApIds, Set<Long> orgIds){
        Set<Long> needUnArticulateRecordIds = new HashSet<>(8);
        if(!maybeWriteOffFinApIds.isEmpty()){
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("writeofftypeid", "=", IInvoiceArticulateService.FINAP_FINAP_TYPE));
            DataSet asMainRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_mian", "ap_matchrecord_verify",
                    "id", new QFilter[]{filter, new QFilter("entry.billid", "in", maybeWriteOffFinApIds) }, "");
            DataSet asAssRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_ass", "ap_matchrecord_verify",
                    "id", new QFilter[]{filter, new QFilter("entry.assbillid", "in", maybeWriteOffFinApIds) }, "");
            DataSet recordDataSet = asMainRecordDataSet.union(asAssRecordDataSet).distinct();
            for(Row row : recordDataSet){
                needUnArticulateRecordIds.add(row.getLong("id"));
            }
            recordDataSet.close();
        }
        return needUnArticulateRecordIds;
    }


    /**
     * Works in two steps. First, INVOICE_FINAP_TYPE records whose main side is a released invoice
     * and whose assistant side is one of the map's bills are cancelled when that bill has a
     * flagged row for that invoice, and their wfseq is remembered. Second, invoice-to-invoice
     * records in those wfseq values are cancelled. The counterpart invoice's row on the same bill
     * gives back that record's amount.
     */
    private void getRecordIdsByInvoiceArticulateFin(Set<Long> orgIds, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap,
                                                    Set<Long> allNeedReleaseAmtInvoiceIds, Set<Long> needUnArticulateRecordIds){
        String selectors = "id,wfseq,entry.billtype,entry.billid,entry.assbilltype,entry.assbillid,entry.matchamt,entry.assmatchamt";
        // 发票和应付匹配关系
        QFilter filter = new QFilter("entry.billid", "in", allNeedReleaseAmtInvoiceIds);
        filter.and(new QFilter("entry.assbillid", "in", fin4InvRowMap.keySet()));
        filter.and(new QFilter("writeofftypeid", "=", IInvoiceArticulateService.INVOICE_FINAP_TYPE));
        filter.and(new QFilter("org", "in", orgIds));
        DataSet invMatchFinRecords = QueryServiceHelper.queryDataSet("query_finap_match", "ap_matchrecord_verify",
                selectors, new QFilter[]{filter}, "");
        // With no invoice-to-bill record there is no wfseq to follow, so the invoice-to-invoice
        // step is skipped as well.
        if(!invMatchFinRecords.hasNext()){
            invMatchFinRecords.close();
            return;
        }
        // 应付单ID + "_" + 发票ID ==> wfSeq
        Map<String, String> wfSeq4InvoiceMap = new HashMap<>(8);
        for (Row record : invMatchFinRecords){
            Long recordId = record.getLong("id");
            if(needUnArticulateRecordIds.contains(recordId)){
                // 当前匹配关系已处理
                continue;
            }
            String wfSeq = record.getString("wfseq");
            Long invoiceId = record.getLong("entry.billid");
            Long finApBillId = record.getLong("entry.assbillid");
            List<FinApInvoiceRowVO> invoiceRowVOS = fin4InvRowMap.get(finApBillId);
            if(ObjectUtils.isEmpty(invoiceRowVOS)){
                // 当前应付单没有发票行数据
                continue;
            }
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                // getInvId() returns a long and invoiceId is a Long, so == compares the values
                // after unboxing.
                if (invoiceRowVO.isDeleteRow() && invoiceRowVO.getInvId() == invoiceId) {
                    String key = finApBillId + "_" + invoiceId;
                    wfSeq4InvoiceMap.put(key, wfSeq);
                    // 待删除发票行与应付单的匹配关系需要取消
                    needUnArticulateRecordIds.add(recordId);
                }
            }
        }
        invMatchFinRecords.close();

        // 同一wfSeq下的发票和发票匹配记录
        QFilter filter11 = new QFilter("wfseq", "in", wfSeq4InvoiceMap.values());
        filter11.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        filter11.and(new QFilter("org", "in", orgIds));
        filter11.and(QFilter.of("entry.billid != entry.assbillid"));
        DataSet sameSeqRecordDataSet = QueryServiceHelper.queryDataSet("query_same_seq", "ap_matchrecord_verify",
                selectors, new QFilter[]{filter11}, "");
        if(sameSeqRecordDataSet.hasNext()){
            // 获取数据
            Map<String, Map<Long, List<Map<Long, Long>>>> sameSeqInvSelf4RecordIdMap = new HashMap<>(8);
            // Keyed "recordId_invoiceId". Holds matchamt for the main invoice of a record and
            // assmatchamt for its assistant invoice, so each side gives back its own share.
            Map<String, BigDecimal> invRecord4MatchAmtMap = new HashMap<>(16);
            for (Row record : sameSeqRecordDataSet){
                Long recordId = record.getLong("id");
                if(needUnArticulateRecordIds.contains(recordId)){
                    // 当前匹配关系已处理
                    continue;
                }
                String wfSeq = record.getString("wfseq");
                Long mainInvId = record.getLong("entry.billid");
                BigDecimal mainMatchAmt = record.getBigDecimal("entry.matchamt");
                Long asstInvId = record.getLong("entry.assbillid");
                BigDecimal asstMatchAmt = record.getBigDecimal("entry.assmatchamt");

                Map<Long, List<Map<Long, Long>>> invSelf4RecordIdMap = sameSeqInvSelf4RecordIdMap.getOrDefault(wfSeq, new HashMap<>(8));
                List<Map<Long, Long>> asstInvoice4RecordMaps = invSelf4RecordIdMap.getOrDefault(mainInvId, new ArrayList<>(8));
                Map<Long, Long> asstInvoice4RecordMap = new HashMap<>(4);
                asstInvoice4RecordMap.put(asstInvId, recordId);
                asstInvoice4RecordMaps.add(asstInvoice4RecordMap);
                invSelf4RecordIdMap.put(mainInvId, asstInvoice4RecordMaps);

                List<Map<Long, Long>> mainInvoice4RecordMaps = invSelf4RecordIdMap.getOrDefault(asstInvId, new ArrayList<>(8));
                Map<Long, Long> mainInvoice4RecordMap = new HashMap<>(4);
                mainInvoice4RecordMap.put(mainInvId, recordId);
                mainInvoice4RecordMaps.add(mainInvoice4RecordMap);

                invSelf4RecordIdMap.put(asstInvId, mainInvoice4RecordMaps);
                sameSeqInvSelf4RecordIdMap.put(wfSeq, invSelf4RecordIdMap);

                invRecord4MatchAmtMap.put(recordId + "_" + mainInvId, mainMatchAmt);
                invRecord4MatchAmtMap.put(recordId +"_" + asstInvId, asstMatchAmt);
            }

            // 遍历待删除发票行，取消其同wfSeq的发票和发票匹配，并扣减另一发票行的已用金额
            for(Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet: fin4InvRowMap.entrySet()){
                Long finApBillId = entrySet.getKey();
                List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
                // Indexes the bill's working rows by invoice id, so the counterpart invoice's row
                // on the same bill can be found.
                Map<Long, FinApInvoiceRowVO> invoiceRowVOMap = invoiceRowVOS.stream().collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
                for (FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                    if(!invoiceRowVO.isDeleteRow()){
                        continue;
                    }
                    String wfSeq = wfSeq4InvoiceMap.get(finApBillId + "_" + invoiceRowVO.getInvId());
                    if (ObjectUtils.isEmpty(wfSeq)){
                        continue;
                    }
                    Map<Long, List<Map<Long, Long>>> invSelf4RecordIdMap = sameSeqInvSelf4RecordIdMap.get(wfSeq);
                    if (invSelf4RecordIdMap == null || ObjectUtils.isEmpty(invSelf4RecordIdMap) || invSelf4RecordIdMap.get(invoiceRowVO.getInvId()) == null){
                        continue;
                    }
                    List<Map<Long, Long>> otherInvoice4RecordMaps = invSelf4RecordIdMap.get(invoiceRowVO.getInvId());
                    for (Map<Long, Long> otherInvoice4RecordMap : otherInvoice4RecordMaps){
                        for (Map.Entry<Long, Long> entrySet1: otherInvoice4RecordMap.entrySet()){
                            Long otherInvId = entrySet1.getKey();
                            Long recordId = entrySet1.getValue();
                            // Every record that ties the flagged invoice to another invoice in
                            // that wfseq is cancelled, whether or not the counterpart invoice is a
                            // row of this bill.
                            needUnArticulateRecordIds.add(recordId);
                            FinApInvoiceRowVO otherInvoiceRow = invoiceRowVOMap.get(otherInvId);
                            // 设置走释放金额，而非将另外发票行直接设置为删除
                            if(otherInvoiceRow != null && !otherInvoiceRow.isDeleteRow()){
                                // The counterpart gives back the amount this record assigned to
                                // it. Example: the row used 300 and the record's share is 100, so
                                // 200 is kept with releaseAmt set. With 100 used, it reaches 0 and
                                // is flagged instead, which later makes writeBackFinApBill zero or
                                // remove it.
                                BigDecimal matchAmt = invRecord4MatchAmtMap.get(recordId + "_" + otherInvId);
                                BigDecimal newIUseAmt = otherInvoiceRow.getiUseAmt().subtract(matchAmt);
                                if(BigDecimal.ZERO.compareTo(newIUseAmt) == 0){
                                    // 直接删除的条件
                                    otherInvoiceRow.setDeleteRow(true);
                                    continue;
                                }
                                otherInvoiceRow.setiUseAmt(newIUseAmt).setReleaseAmt(true);
                            }
                        }
                    }
                }
            }
        }
        sameSeqRecordDataSet.close();
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceMatchFin needUnArticulateRecordIds : " + needUnArticulateRecordIds);
    }

    /**
     * Starts from invoice-to-invoice records with a released invoice on either side, groups them
     * by wfseq, then reads the invoice-to-bill records in those wfseq values. For each flagged row
     * it cancels the invoice-to-invoice records whose counterpart is also a row of the same bill,
     * and reduces or flags that counterpart row. It also cancels this bill's invoice-to-bill
     * records for the flagged invoice in each such wfseq.
     */
    private void getRecordIdsByInvoiceSelf(Set<Long> orgIds, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap,
                                           Set<Long> allNeedReleaseAmtInvoiceIds, Set<Long> needUnArticulateRecordIds){
        String selectors = "id,wfseq,entry.billtype,entry.billid,entry.assbilltype,entry.assbillid,entry.matchamt,entry.assmatchamt";
        // 发票和发票匹配关系
        // 当前发票作为辅方的记录
        QFilter filter = new QFilter("entry.assbillid", "in", allNeedReleaseAmtInvoiceIds);
        filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        filter.and(QFilter.of("entry.billid != entry.assbillid"));
        filter.and(new QFilter("org", "in", orgIds));
        DataSet invMainSelfRecords = QueryServiceHelper.queryDataSet("query_invself_match", "ap_matchrecord_verify",
                selectors, new QFilter[]{filter}, "");


        // 当前发票作为主方的记录
        QFilter filter11 = new QFilter("entry.billid", "in", allNeedReleaseAmtInvoiceIds);
        filter11.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        filter11.and(QFilter.of("entry.billid != entry.assbillid"));
        filter11.and(new QFilter("org", "in", orgIds));
        DataSet invAsstSelfRecords = QueryServiceHelper.queryDataSet("query_invself_match", "ap_matchrecord_verify",
                selectors, new QFilter[]{filter11}, "");
        // De-duplicated because a record with released invoices on both sides comes back from both
        // queries.
        DataSet invoiceSelfMatchRecordDataSet = invMainSelfRecords.union(invAsstSelfRecords).distinct();
        if(!invoiceSelfMatchRecordDataSet.hasNext()){
            invoiceSelfMatchRecordDataSet.close();
            return;
        }
        // wfSeq ==> {发票ID ==> [{另一发票ID ==> 记录ID}]}
        Map<String, Map<Long, List<Map<Long, Long>>>> sameWfSeqInvSelfMatch4RecordIdMap = new HashMap<>(8);
        // 待释放发票ID ==> wfSeq集合
        Map<Long, Set<String>> inv4WfSeqMap = new HashMap<>(16);
        // Keyed "recordId_invoiceId". Holds the invoice's share of the record: matchamt when it is
        // the main side, assmatchamt when it is the assistant.
        Map<String, BigDecimal> invoice4RecordAmtMap = new HashMap<>(16);

        for (Row record : invoiceSelfMatchRecordDataSet){
            String wfSeq = record.getString("wfseq");
            Long recordId = record.getLong("id");
            if(needUnArticulateRecordIds.contains(recordId)){
                // 当前匹配关系已处理
                continue;
            }
            Long mainBillId = record.getLong("entry.billid");
            BigDecimal mainMatchAmt = record.getBigDecimal("entry.matchamt");
            Long assBillId = record.getLong("entry.assbillid");
            BigDecimal asstMatchAmt = record.getBigDecimal("entry.assmatchamt");
            Map<Long, List<Map<Long, Long>>> invoiceSelfMatch4RecordIdMap = sameWfSeqInvSelfMatch4RecordIdMap.getOrDefault(wfSeq, new HashMap<>(16));

            List<Map<Long, Long>> asst4RecordIdMaps = invoiceSelfMatch4RecordIdMap.getOrDefault(mainBillId, new ArrayList<>(8));
            Map<Long, Long> asst4RecordIdMap = new HashMap<>(2);
            asst4RecordIdMap.put(assBillId, recordId);
            asst4RecordIdMaps.add(asst4RecordIdMap);
            invoiceSelfMatch4RecordIdMap.put(mainBillId, asst4RecordIdMaps);

            List<Map<Long, Long>> main4RecordIdMaps = invoiceSelfMatch4RecordIdMap.getOrDefault(assBillId, new ArrayList<>(8));
            Map<Long, Long> main4RecordIdMap = new HashMap<>(2);
            main4RecordIdMap.put(mainBillId, recordId);
            main4RecordIdMaps.add(main4RecordIdMap);
            invoiceSelfMatch4RecordIdMap.put(assBillId, main4RecordIdMaps);

            sameWfSeqInvSelfMatch4RecordIdMap.put(wfSeq, invoiceSelfMatch4RecordIdMap);

            if(allNeedReleaseAmtInvoiceIds.contains(mainBillId)){
                // 记录待释放发票所在的wfSeq
                Set<String> wfSeqs = inv4WfSeqMap.getOrDefault(mainBillId, new HashSet<>(4));
                wfSeqs.add(wfSeq);
                inv4WfSeqMap.put(mainBillId, wfSeqs);
            }
            if(allNeedReleaseAmtInvoiceIds.contains(assBillId)){
                // 记录待释放发票所在的wfSeq
                Set<String> wfSeqs = inv4WfSeqMap.getOrDefault(assBillId, new HashSet<>(4));
                wfSeqs.add(wfSeq);
                inv4WfSeqMap.put(assBillId, wfSeqs);
            }
            invoice4RecordAmtMap.put(recordId +"_" + mainBillId, mainMatchAmt);
            invoice4RecordAmtMap.put(recordId + "_" + assBillId, asstMatchAmt);
        }
        invoiceSelfMatchRecordDataSet.close();


        // 查询同wfSeq，发票和应付之间的匹配关系
        QFilter filter21 = new QFilter("wfseq", "in", sameWfSeqInvSelfMatch4RecordIdMap.keySet());
        filter21.and(new QFilter("writeofftypeid", "=", IInvoiceArticulateService.INVOICE_FINAP_TYPE));
        filter21.and(new QFilter("org", "in", orgIds));
        DataSet invoiceMatchFinApDataSet = QueryServiceHelper.queryDataSet("query_invoice_match_finap",
                "ap_matchrecord_verify", selectors, new QFilter[]{filter21}, "");
        // Maps the bill id (assistant side) to wfseq to a list of {invoice id -> record id}. A
        // flagged row can then find its own invoice-to-bill records within one wfseq.
        Map<Long, Map<String, List<Map<Long, Long>>>> finAp4SameSeqInvRecordIdMap = new HashMap<>(8);
        for (Row record : invoiceMatchFinApDataSet){
            Long recordId = record.getLong("id");
            if(needUnArticulateRecordIds.contains(recordId)){
                // 当前匹配关系已处理
                continue;
            }
            String wfSeq = record.getString("wfseq");
            Long invoiceId = record.getLong("entry.billid");
            Long finApBillId = record.getLong("entry.assbillid");
            Map<String, List<Map<Long, Long>>> sameSeq4InvRecordIdMap = finAp4SameSeqInvRecordIdMap.getOrDefault(finApBillId, new HashMap<>(8));
            List<Map<Long, Long>> invRecordIdMaps = sameSeq4InvRecordIdMap.getOrDefault(wfSeq, new ArrayList<>(8));
            Map<Long, Long> invRecordIdMap = new HashMap<>(2);
            invRecordIdMap.put(invoiceId, recordId);
            invRecordIdMaps.add(invRecordIdMap);
            sameSeq4InvRecordIdMap.put(wfSeq, invRecordIdMaps);
            finAp4SameSeqInvRecordIdMap.put(finApBillId, sameSeq4InvRecordIdMap);
        }
        invoiceMatchFinApDataSet.close();

        for(Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()){
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            Map<Long, FinApInvoiceRowVO> invoiceRowVOMap = invoiceRowVOS.stream().collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
            Map<String, List<Map<Long, Long>>> sameSeq4InvRecordIdMap = finAp4SameSeqInvRecordIdMap.get(finApBillId);
            for (FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                if(!invoiceRowVO.isDeleteRow()){
                    continue;
                }
                // 找到发票所在的wfSeq
                Set<String> wfSeqs = inv4WfSeqMap.get(invoiceRowVO.getInvId());
                if(ObjectUtils.isEmpty(wfSeqs)){
                    // 没有发票和发票匹配
                    continue;
                }
                for (String wfSeq: wfSeqs){
                    Map<Long, List<Map<Long, Long>>> invoiceSelfMatch4RecordIdMap = sameWfSeqInvSelfMatch4RecordIdMap.get(wfSeq);
                    if(ObjectUtils.isEmpty(invoiceSelfMatch4RecordIdMap)){
                        // 没有发票和发票匹配
                        continue;
                    }
                    List<Map<Long, Long>> otherInv4RecordIdMaps = invoiceSelfMatch4RecordIdMap.get(invoiceRowVO.getInvId());
                    if(otherInv4RecordIdMaps == null || ObjectUtils.isEmpty(otherInv4RecordIdMaps)){
                        // 没有发票和发票匹配
                        continue;
                    }
                    for (Map<Long, Long> otherInv4RecordIdMap: otherInv4RecordIdMaps){
                        for (Map.Entry<Long, Long> entrySet1 : otherInv4RecordIdMap.entrySet()){
                            Long otherInvId = entrySet1.getKey();
                            Long recordId = entrySet1.getValue();
                            FinApInvoiceRowVO otherInvoiceRowVo = invoiceRowVOMap.get(otherInvId);
                            // Unlike getRecordIdsByInvoiceArticulateFin, a record is not collected
                            // here when its counterpart invoice is not a row of this bill.
                            if(otherInvoiceRowVo == null){
                                continue;
                            }
                            BigDecimal matchAmt = invoice4RecordAmtMap.get(recordId + "_" + otherInvId);
                            // A counterpart that is already flagged keeps its flag, and only the
                            // record is collected. Otherwise it gives back this record's share:
                            // 500 used minus 200 leaves 300 with releaseAmt set, and 200 minus 200
                            // flags the row.
                            if(!otherInvoiceRowVo.isDeleteRow()){
                                BigDecimal newIUseAmt = otherInvoiceRowVo.getiUseAmt().subtract(matchAmt);
                                if(BigDecimal.ZERO.compareTo(newIUseAmt) == 0){
                                    otherInvoiceRowVo.setDeleteRow(true);
                                }else{
                                    otherInvoiceRowVo.setiUseAmt(newIUseAmt).setReleaseAmt(true);
                                }
                            }
                            needUnArticulateRecordIds.add(recordId);
                        }
                    }
                    // Only this bill's invoice-to-bill records in this wfseq are cancelled, and
                    // only those for the flagged invoice itself.
                    if (ObjectUtils.isEmpty(sameSeq4InvRecordIdMap) || ObjectUtils.isEmpty(sameSeq4InvRecordIdMap.get(wfSeq))){
                        continue;
                    }
                    List<Map<Long, Long>> invRecordIdMaps = sameSeq4InvRecordIdMap.get(wfSeq);
                    if(ObjectUtils.isEmpty(invRecordIdMaps)){
                        continue;
                    }

                    for (Map<Long, Long> invRecordIdMap : invRecordIdMaps){
                        if(!ObjectUtils.isEmpty(invRecordIdMap.get(invoiceRowVO.getInvId()))){
                            Long recordId = invRecordIdMap.get(invoiceRowVO.getInvId());
                            needUnArticulateRecordIds.add(recordId);
                        }
                    }
                }
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelfMatch needUnArticulateRecordIds : " + needUnArticulateRecordIds);
    }

    /**
     * Gathers, across all bills in the map, the invoices of flagged rows and the bills left with
     * no unflagged row, then hands each set to its collector. A bill mapped to an empty list
     * counts as left empty, so its bill-to-bill records are checked here too.
     */
    private void processBillSelfRecordIds(Set<Long> orgIds, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap, Set<Long> needUnMatchRecordIds){
        Set<Long> releaseInvIds = new HashSet<>(16);
        Set<Long> invEmptyFinApIds = new HashSet<>(16);
        for(Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()){
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            // 统计未删除的发票行数
            int remainSize = 0;
            for (FinApInvoiceRowVO invoiceRowVO: invoiceRowVOS){
                if(invoiceRowVO.isDeleteRow()){
                    releaseInvIds.add(invoiceRowVO.getInvId());
                    continue;
                }
                remainSize++;
            }
            if (remainSize == 0){
                invEmptyFinApIds.add(finApBillId);
            }
        }
        // 处理发票行全部删除的应付单自匹配记录
        getRecordIdsByEmptyFinApSelfMatch(orgIds, invEmptyFinApIds, needUnMatchRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl processBillSelfMatchRecordIds needUnMatchRecordIds1 : " + needUnMatchRecordIds);
        // 处理待释放发票的匹配记录
        getRecordIdsByEmptyInvoiceSelfMatch(orgIds, releaseInvIds, needUnMatchRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl processBillSelfMatchRecordIds needUnMatchRecordIds2 : " + needUnMatchRecordIds);
    }

    /**
     * For bills left without invoice rows, cancels the FINAP_FINAP_TYPE records that pair such a
     * bill with itself. For the other bills linked to them, it decides by looking at all of that
     * other bill's records. A record between an emptied bill and another bill is cancelled only
     * through that second check.
     */
    private void getRecordIdsByEmptyFinApSelfMatch(Set<Long> orgIds, Set<Long> invEmptyFinApIds, Set<Long> needUnMatchRecordIds){
        if(invEmptyFinApIds.isEmpty()){
            return;
        }
        String selectors = "id,writeofftypeid,entry.billid,entry.assbillid";
        QFilter filter = new QFilter("entry.billid", "in", invEmptyFinApIds);
        filter.and(new QFilter("writeofftypeid", "=", IInvoiceArticulateService.FINAP_FINAP_TYPE));
        filter.and(new QFilter("org", "in", orgIds));
        DataSet finMainSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_finap_match", "ap_matchrecord_verify",
                selectors, new QFilter[]{filter},"");

        QFilter filter11 = new QFilter("entry.assbillid", "in", invEmptyFinApIds);
        filter11.and(new QFilter("writeofftypeid", "=", IInvoiceArticulateService.FINAP_FINAP_TYPE));
        filter11.and(new QFilter("org", "in", orgIds));
        DataSet finAsstSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_finap_match",
                "ap_matchrecord_verify", selectors, new QFilter[]{filter11}, "");
        // 应付单和应付单自关联数据，收集完整匹配关系
        DataSet finSelfRecordDataSet = finMainSelfRecordDataSet.union(finAsstSelfRecordDataSet).distinct();
        if(!finSelfRecordDataSet.hasNext()){
            finSelfRecordDataSet.close();
            return;
        }
        // 与发票行全部删除的应付单匹配的其他应付单
        Set<Long> otherFinApIds = new HashSet<>(8);
        for (Row record : finSelfRecordDataSet){
            long recordId = record.getLong("id");
            if (needUnMatchRecordIds.contains(recordId)){
                // 已处理的记录跳过
                continue;
            }
            long mainBillId = record.getLong("entry.billid");
            long asstBillId = record.getLong("entry.assbillid");
            if(mainBillId == asstBillId){
                // 应付单与自身的匹配记录直接取消
                needUnMatchRecordIds.add(recordId);
                continue;
            }
            // Both sides are checked. Two emptied bills matched with each other therefore put each
            // other into otherFinApIds.
            if(invEmptyFinApIds.contains(mainBillId)){
                otherFinApIds.add(asstBillId);
            }
            if(invEmptyFinApIds.contains(asstBillId)){
                otherFinApIds.add(mainBillId);
            }
        }
        finSelfRecordDataSet.close();
        // 查询其他应付单各自的匹配关系，只有一种匹配类型时才取消
        if(!otherFinApIds.isEmpty()){
            // 查询其他应付单的全部匹配记录
            DataSet otherFinMainSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_finapself_match", "ap_matchrecord_verify",
                    selectors, new QFilter[]{new QFilter("entry.billid", "in", otherFinApIds), new QFilter("org", "in", orgIds)},"");

            DataSet otherFinAsstSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_finapself_match",
                    "ap_matchrecord_verify", selectors, new QFilter[]{new QFilter("entry.assbillid", "in", otherFinApIds),
                            new QFilter("org", "in", orgIds)}, "");
            // These two queries have no type filter, so the other bills' records of every
            // write-off type are read, and the type count decides below.
            DataSet otherFinRecordDataSet = otherFinMainSelfRecordDataSet.union(otherFinAsstSelfRecordDataSet).distinct();
            if(otherFinRecordDataSet.hasNext()){

                // 结构：单据ID ==> {writeOffTypeId --> {对方单据ID --> [recordIds]}}
                Map<Long, Map<Long, Map<Long, List<Long>>>> otherFinMatchType4RecordIdMap = new HashMap<>(8);
                for (Row record : otherFinRecordDataSet){
                    Long recordId = record.getLong("id");
                    if (needUnMatchRecordIds.contains(recordId)){
                        continue;
                    }
                    Long writeOffTypeId = record.getLong("writeofftypeid");
                    Long mainBillId = record.getLong("entry.billid");
                    Long assBillId = record.getLong("entry.assbillid");

                    // Main-side entries are kept only for FINAP_FINAP_TYPE records, while every
                    // record is kept under its assistant-side document. A bill on the assistant
                    // side of an invoice-to-bill record therefore shows a second type.
                    if(IInvoiceArticulateService.FINAP_FINAP_TYPE == writeOffTypeId){
                        Map<Long, Map<Long, List<Long>>> mainType4RecordMap = otherFinMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(4));
                        Map<Long, List<Long>> asstBill4RecordMap = mainType4RecordMap.getOrDefault(writeOffTypeId, new HashMap<>(2));
                        List<Long> recordIds = asstBill4RecordMap.getOrDefault(assBillId,  new ArrayList<>(8));
                        recordIds.add(recordId);
                        asstBill4RecordMap.put(assBillId, recordIds);
                        mainType4RecordMap.put(writeOffTypeId, asstBill4RecordMap);
                        otherFinMatchType4RecordIdMap.put(mainBillId, mainType4RecordMap);
                    }
                    Map<Long, Map<Long, List<Long>>> asstType4RecordMap = otherFinMatchType4RecordIdMap.getOrDefault(assBillId, new HashMap<>(4));
                    Map<Long, List<Long>> mainBill4RecordMap = asstType4RecordMap.getOrDefault(writeOffTypeId, new HashMap<>(2));
                    List<Long> recordIds = mainBill4RecordMap.getOrDefault(mainBillId,  new ArrayList<>(8));
                    recordIds.add(recordId);
                    mainBill4RecordMap.put(mainBillId, recordIds);
                    asstType4RecordMap.put(writeOffTypeId, mainBill4RecordMap);
                    otherFinMatchType4RecordIdMap.put(assBillId, asstType4RecordMap);
                }
                // 检查其他应付单的匹配关系
                for (Long otherFinApId : otherFinApIds){
                    Map<Long, Map<Long, List<Long>>> sameType4RecordIdMap = otherFinMatchType4RecordIdMap.get(otherFinApId);
                    // Example: bill B whose remaining records are all FINAP_FINAP_TYPE has one
                    // type and goes on to the check below. If B is also the assistant of an
                    // invoice-to-bill record it has two types, and none of its records are
                    // cancelled. No entry means all its records were already collected.
                    if(ObjectUtils.isEmpty(sameType4RecordIdMap) || sameType4RecordIdMap.size() > 1){
                        // 存在多种匹配类型，不取消
                        continue;
                    }
                    for (Map.Entry<Long, Map<Long, List<Long>>> entrySet: sameType4RecordIdMap.entrySet()){
                        Long writeOffTypeId = entrySet.getKey();
                        if(IInvoiceArticulateService.INVOICE_FINAP_TYPE == writeOffTypeId){
                            // 跳过发票和应付单的匹配类型
                            continue;
                        }
                        Map<Long, List<Long>> otherFinAp4RecordIdMap = entrySet.getValue();
                        for (Map.Entry<Long, List<Long>> entrySet1 : otherFinAp4RecordIdMap.entrySet()){
                            Long finApBillId = entrySet1.getKey();
                            if(invEmptyFinApIds.contains(finApBillId) || otherFinApId.equals(finApBillId)){
                                // 只取消与发票行全部删除的应付单或自身的匹配记录
                                needUnMatchRecordIds.addAll(entrySet1.getValue());
                            }
                        }
                    }
                }
            }
            otherFinRecordDataSet.close();
        }
    }

    /**
     * Cancels a released invoice's records of one write-off type, excluding invoice-to-bill, only
     * when each counterpart has a single type and is matched only with the released invoice or
     * itself. The type map is built in two rounds: the released invoices' records first, then all
     * records of their counterparts. A counterpart's full set of types is thus known before the
     * check.
     */
    private void getRecordIdsByEmptyInvoiceSelfMatch(Set<Long> orgIds, Set<Long> invoiceIds, Set<Long> needUnMatchRecordIds) {
        if(invoiceIds.isEmpty()){
            return;
        }
        String selectors = "id,writeofftypeid,entry.billid,entry.assbillid";
        QFilter filter = new QFilter("entry.billid", "in", invoiceIds);
        filter.and(new QFilter("org", "in", orgIds));
        DataSet invMainSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_invself_match",
                "ap_matchrecord_verify", selectors, new QFilter[]{filter}, "");

        QFilter filter11 = new QFilter("entry.assbillid", "in", invoiceIds);
        filter11.and(new QFilter("org", "in", orgIds));
        DataSet invAsstSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_invself_match",
                "ap_matchrecord_verify", selectors, new QFilter[]{filter11}, "");

        DataSet invSelfRecordDataSet = invMainSelfRecordDataSet.union(invAsstSelfRecordDataSet).distinct();
        // Maps document id to write-off type id to {counterpart id -> record id}, filled for both
        // sides of each record. A second record for the same pair and type replaces the first in
        // the inner map.
        Map<Long, Map<Long, Map<Long, Long>>> invoiceMatchType4RecordIdMap = new HashMap<>(8);
        for (Row record : invSelfRecordDataSet){
            long recordId = record.getLong("id");
            long writeOffTypeId = record.getLong("writeofftypeid");
            if(needUnMatchRecordIds.contains(recordId) || IInvoiceArticulateService.INVOICE_FINAP_TYPE == writeOffTypeId){
                // 跳过已处理的记录和发票与应付单的匹配
                continue;
            }
            long mainBillId = record.getLong("entry.billid");
            long asstBillId = record.getLong("entry.assbillid");

            Map<Long, Map<Long, Long>> mainInvSameType4RecordIdMap = invoiceMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(2));
            Map<Long, Long> asstInv4RecordMap = mainInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
            asstInv4RecordMap.put(asstBillId, recordId);
            mainInvSameType4RecordIdMap.put(writeOffTypeId, asstInv4RecordMap);
            invoiceMatchType4RecordIdMap.put(mainBillId, mainInvSameType4RecordIdMap);

            Map<Long, Map<Long, Long>> asstInvSameType4RecordIdMap = invoiceMatchType4RecordIdMap.getOrDefault(asstBillId, new HashMap<>(2));
            Map<Long, Long> mainInv4RecordMap = asstInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
            mainInv4RecordMap.put(mainBillId, recordId);
            asstInvSameType4RecordIdMap.put(writeOffTypeId, mainInv4RecordMap);
            invoiceMatchType4RecordIdMap.put(asstBillId, asstInvSameType4RecordIdMap);

        }
        invSelfRecordDataSet.close();
        if(invoiceMatchType4RecordIdMap.isEmpty()){
            return;
        }
        // The counterparts are all ids reached from the released invoices, minus the released
        // invoices themselves. A released invoice that is also a counterpart is not queried again.
        Set<Long> otherInvIds = new HashSet<>(invoiceMatchType4RecordIdMap.keySet());
        // 再查询一次对方单据的全部匹配记录
        otherInvIds.removeIf(invoiceIds::contains);
        if(!otherInvIds.isEmpty()) {
            DataSet otherInvMainSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_inv_match",
                    "ap_matchrecord_verify", selectors, new QFilter[]{new QFilter("entry.billid", "in", otherInvIds), new QFilter("org", "in", orgIds)}, "");

            DataSet otherInvAsstSelfRecordDataSet = QueryServiceHelper.queryDataSet("query_inv_match",
                    "ap_matchrecord_verify", selectors, new QFilter[]{new QFilter("entry.assbillid", "in", otherInvIds),
                            new QFilter("org", "in", orgIds)}, "");
            DataSet otherInvRecordDataSet = otherInvMainSelfRecordDataSet.union(otherInvAsstSelfRecordDataSet).distinct();

            // This round keeps records of every type, including invoice-to-bill ones. A
            // counterpart that is also matched to a bill therefore shows two types and blocks
            // cancellation.
            for (Row record : otherInvRecordDataSet) {
                long recordId = record.getLong("id");
                if (needUnMatchRecordIds.contains(recordId)) {
                    continue;
                }
                long writeOffTypeId = record.getLong("writeofftypeid");
                long mainBillId = record.getLong("entry.billid");
                long asstBillId = record.getLong("entry.assbillid");

                Map<Long, Map<Long, Long>> mainInvSameType4RecordIdMap = invoiceMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(2));
                Map<Long, Long> asstInv4RecordMap = mainInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
                asstInv4RecordMap.put(asstBillId, recordId);
                mainInvSameType4RecordIdMap.put(writeOffTypeId, asstInv4RecordMap);
                invoiceMatchType4RecordIdMap.put(mainBillId, mainInvSameType4RecordIdMap);

                Map<Long, Map<Long, Long>> asstInvSameType4RecordIdMap = invoiceMatchType4RecordIdMap.getOrDefault(asstBillId, new HashMap<>(2));
                Map<Long, Long> mainInv4RecordMap = asstInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
                mainInv4RecordMap.put(mainBillId, recordId);
                asstInvSameType4RecordIdMap.put(writeOffTypeId, mainInv4RecordMap);
                invoiceMatchType4RecordIdMap.put(asstBillId, asstInvSameType4RecordIdMap);
            }
            otherInvRecordDataSet.close();
        }
        // 对方单据只有一种匹配类型，且只与待释放发票或自身匹配时，才取消匹配记录
        for(Long releaseInvId : invoiceIds) {
            Map<Long, Map<Long, Long>> writeOff4RecordMap = invoiceMatchType4RecordIdMap.get(releaseInvId);
            if (ObjectUtils.isEmpty(writeOff4RecordMap)) {
                // 没有匹配关系，跳过
                continue;
            }

            // The flag is decided per write-off type of the released invoice. Example: released R
            // is matched with X in one type, and X's only type links it to R alone or to itself,
            // so X's and R's records of that type are cancelled. If X also links to Y, or has a
            // second type, the flag turns false and R's records of that type stay.
            for (Map.Entry<Long, Map<Long, Long>> entrySet : writeOff4RecordMap.entrySet()) {
                Map<Long, Long> releaseBill4RecordIdMap = entrySet.getValue();
                boolean isCanDeleteRecord = true;
                for (Map.Entry<Long, Long> entrySet1 : releaseBill4RecordIdMap.entrySet()) {
                    Long otherBillId = entrySet1.getKey();
                    Map<Long, Map<Long, Long>> otherBillWriteOff4RecordMap = invoiceMatchType4RecordIdMap.get(otherBillId);
                    if (otherBillWriteOff4RecordMap.size() > 1) {
                        isCanDeleteRecord = false;
                        continue;
                    }
                    for (Map.Entry<Long, Map<Long, Long>> entrySet2 : otherBillWriteOff4RecordMap.entrySet()) {
                        Map<Long, Long> releaseBillId4RecordMap = entrySet2.getValue();
                        for (Map.Entry<Long, Long> entrySet3 : releaseBillId4RecordMap.entrySet()) {
                            Long releaseBillId = entrySet3.getKey();
                            if (!releaseBillId.equals(releaseInvId) && !releaseBillId.equals(otherBillId)) {
                                isCanDeleteRecord = false;
                                break;
                            }
                        }
                        if (isCanDeleteRecord) {
                            needUnMatchRecordIds.addAll(releaseBillId4RecordMap.values());
                        }
                    }
                }
                if (isCanDeleteRecord) {
                    needUnMatchRecordIds.addAll(releaseBill4RecordIdMap.values());
                }
            }
        }
    }



    /**
     * Handles rows that stay on the bill but come from invoice collection, or from invoice
     * assignment under deleteinventry. Each gets a fresh working row, flagged and releasing its
     * current amount, and both collectors run on those copies only. The copies are new objects, so
     * nothing the collectors change on them reaches the caller's rows; only record ids come back.
     */
    private Set<Long> getRecordIdsByNoNeedDeleteInvRow(InvEntryDeleteParam deleteParam, DynamicObject[] bills,
                                                       Map<Long, List<FinApInvoiceRowVO>> oldFin4InvRowMap){

        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = new HashMap<>(8);
        // 未删除行中需要释放金额的发票ID
        Set<Long> allNeedReleaseAmtInvoiceIds = new HashSet<>(8);
        // 组织ID
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill: bills){
            // The map holds only bills that go through unmatching; its rows show which invoices
            // are already released, and a bill outside it has no rows to unmatch here.
            List<FinApInvoiceRowVO> invoiceRowVOS = oldFin4InvRowMap.getOrDefault(bill.getLong("id"), new ArrayList<>(0));
            Map<Long, FinApInvoiceRowVO> finApInvoiceRowVOMap = new HashMap<>(8);
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS){
                finApInvoiceRowVOMap.put(invoiceRowVO.getInvId(), invoiceRowVO);
            }
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            List<FinApInvoiceRowVO> finApInvoiceRowVOs = new ArrayList<>(8);
            // 分配发票的原占用金额
            Map<Long, BigDecimal> assignInvoice4AmtMap = new HashMap<>(8);
            for (DynamicObject invRow : invEntry){
                long invId = invRow.getLong("invid");
                String iSrcType = invRow.getString("i_srctype");
                FinApInvoiceRowVO oldFinApInvoiceRowVO = finApInvoiceRowVOMap.get(invId);
                // Rows already flagged, and invoices without a working row, are left to the
                // earlier passes.
                if(oldFinApInvoiceRowVO == null || oldFinApInvoiceRowVO.isDeleteRow()){
                    continue;
                }
                // Rows of other source types stay matched, and so do assigned rows under any
                // operation except deleteinventry; for example, an ASSIGNINVOICE row under unaudit
                // is skipped.
                if(!InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        && !(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) && "deleteinventry".equals(deleteParam.getOperateKey()))){
                    continue;
                }
                FinApInvoiceRowVO finApInvoiceRowVO = new FinApInvoiceRowVO();
                finApInvoiceRowVO.setInvId(invId).setReleaseAmt(true)
                        .setDeleteRow(true).setiUseAmt(oldFinApInvoiceRowVO.getiUseAmt());

                finApInvoiceRowVOs.add(finApInvoiceRowVO);
                allNeedReleaseAmtInvoiceIds.add(invId);

                if(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)){
                    // 记录占用金额，重新分配时优先占用
                    assignInvoice4AmtMap.put(invId, oldFinApInvoiceRowVO.getiUseAmt());
                }
            }
            if(!finApInvoiceRowVOs.isEmpty()){
                fin4InvRowMap.put(bill.getLong("id"), finApInvoiceRowVOs);
            }
            // Organisation ids are taken from every bill passed in, including bills that got no
            // copied row.
            orgIds.add(bill.getLong("org.id"));
            if(!assignInvoice4AmtMap.isEmpty()){
                // Each bill with assigned rows gets an entry mapping invoice id to the amount
                // those rows used before. afterWriteBackInvAndFin passes it on to reassignment.
                finAp4InvoiceOccupyMap.put(bill.getLong("id"), assignInvoice4AmtMap);
            }
        }

        if (fin4InvRowMap.isEmpty()){
            return new HashSet<>(2);
        }

        Set<Long> needUnMatchRecordIds = new HashSet<>(64);
        getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnMatchRecordIds);
        getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnMatchRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByNoNeedDeleteInvRow needUnMatchRecordIds : " + needUnMatchRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByNoNeedDeleteInvRow fin4InvRowMap : " + fin4InvRowMap);
        return needUnMatchRecordIds;
    }

    /**
     * Maps bill id to {invoice id -> previously used amount} for the assigned-invoice rows
     * released by getRecordIdsByNoNeedDeleteInvRow. afterWriteBackInvAndFin reads it and clears it
     * only after a reassignment has run, so this instance carries it between the collect and
     * reassign stages.
     */
    private final Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap = new HashMap<>(8);

    /**
     * Turns each bill's invoice rows into working rows and flags those whose invoice id is in the
     * bill's requested set. Bills with no invoice rows, or with a missing or empty requested set,
     * get no entry. Every row of a kept bill appears, flagged or not, so later passes can also
     * reduce or flag rows that were not requested.
     */
    private Map<Long, List<FinApInvoiceRowVO>> getFin4InvRowMap(DynamicObject[] bills, Map<Long, Set<Long>> bill4InvoiceMap, String operateKey){
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = new HashMap<>(8);
        for (DynamicObject bill : bills){
            long billId = bill.getLong("id");
            Set<Long> deleteRowInvIds = bill4InvoiceMap.get(billId);
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            if(invEntry.isEmpty() || ObjectUtils.isEmpty(deleteRowInvIds)){
                continue;
            }
            List<FinApInvoiceRowVO> invoiceRowVOS = new ArrayList<>(8);
            // Staged bills (billstatus A) under deleteinventry get rows without amounts: iUseAmt
            // stays at its zero default and releaseAmt stays false. executeUnInvoiceMatch also
            // skips these bills.
            if ("deleteinventry".equals(operateKey) && "A".equals(bill.getString("billstatus"))){
                for (DynamicObject invRow : invEntry){
                    long invId = invRow.getLong("invid");
                    FinApInvoiceRowVO invoiceRowVO = new FinApInvoiceRowVO();
                    invoiceRowVO.setInvId(invId).setDeleteRow(deleteRowInvIds.contains(invId));
                    invoiceRowVOS.add(invoiceRowVO);
                }
            }else{
                for (DynamicObject invRow : invEntry){
                    long invId = invRow.getLong("invid");
                    BigDecimal iUsedAmt = invRow.getBigDecimal("i_usedamt");
                    FinApInvoiceRowVO invoiceRowVO = new FinApInvoiceRowVO();
                    invoiceRowVO.setInvId(invId).setiUseAmt(iUsedAmt);
                    // A requested row is flagged and marked releasing. Unrequested rows keep
                    // releaseAmt false and their current i_usedamt, which the zero-sum and
                    // counterpart steps may change later.
                    if (deleteRowInvIds.contains(invId)) {
                        invoiceRowVO.setDeleteRow(true).setReleaseAmt(true);
                    }
                    invoiceRowVOS.add(invoiceRowVO);
                }
            }
            fin4InvRowMap.put(billId, invoiceRowVOS);
        }
        return fin4InvRowMap;
    }

    /**
     *
     * @param deleteParam
     * @param finApBills 待保存的应付单
     */
    private void saveFinApBill(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills) {
        // When isSave is false this method saves nothing. The bills keep the changes made by
        // writeBackFinApBill and the adjustment only in memory, while invoice write-back still
        // runs afterwards.
        if(!deleteParam.isSave()){
            return;
        }
        if(deleteParam.isBillClose()){
            SaveServiceHelper.save(finApBills);
        }else {
            InvoiceHelper.saveFinAndWriteBack(finApBills);
        }
    }

    /**
     *
     * @param deleteParam
     * @param finApBills 待保存的应付单
     * @param fin4InvRowMap 应付单发票行详细数据
     * @return 按来源类型分组的待删除发票行发票ID
     */
    private Map<String, Set<Long>> writeBackFinApBill(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap){
        // 按来源类型分类，依次回写票总表数据
        Map<String, Set<Long>> invRowTypeMap = new HashMap<>(8);
        // Each loaded bill's working rows are indexed by invoice id, then invEntry is handled in
        // one pass where the first matching case wins. The cases, in order: a flagged row; a
        // released row of another source type; a collected row; an assigned row under
        // deleteinventry. Any other row is left as it is.
        for (DynamicObject finApBill : finApBills){
            Long finApBillId = finApBill.getLong("id");
            Map<Long, FinApInvoiceRowVO> finApInvoiceRowVOMap
                    = fin4InvRowMap.get(finApBillId).stream().collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");

            Iterator<DynamicObject> iterator = invEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject invRow = iterator.next();
                long invId = invRow.getLong("invid");
                String iSrcType = invRow.getString("i_srctype");
                FinApInvoiceRowVO finApInvoiceRowVO = finApInvoiceRowVOMap.get(invId);
                // Flagged rows are recorded under their source type for writeBackInvoice, whether
                // the row is then removed or only zeroed.
                if (finApInvoiceRowVO.isDeleteRow()){
                    Set<Long> invoiceIds = invRowTypeMap.getOrDefault(iSrcType, new HashSet<>(8));
                    invoiceIds.add(invId);
                    invRowTypeMap.put(iSrcType, invoiceIds);
                    // 删除行
                    if(deleteParam.isDeleteInvRow()){
                        // Removal goes through the iterator because the loop is walking invEntry
                        // at that moment.
                        iterator.remove();
                        continue;
                    }
                    invRow.set("i_usedamt", BigDecimal.ZERO);
                }else if(!finApInvoiceRowVO.isDeleteRow() && finApInvoiceRowVO.isReleaseAmt()
                        && !InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType) && !InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)){
                    // 扣减操作
                    invRow.set("i_usedamt", finApInvoiceRowVO.getiUseAmt());
                }else if(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)){
                    // 票收集发票已取消匹配，将金额设置为0
                    invRow.set("i_usedamt", BigDecimal.ZERO);
                }else if(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        && "deleteinventry".equals(deleteParam.getOperateKey())){
                    // 删除分录操作，分配发票金额重设为0，后续重新分配
                    invRow.set("i_usedamt", BigDecimal.ZERO);
                }
            }

            /*给纸票属性赋值*/
            long number = invEntry.stream().filter(t->"0".equals(t.getString("i_invoicetypef7.is_ele_invoice"))).count();
            // Recomputed after removals, so removed rows no longer count. The flag is true when
            // any remaining row's invoice type has is_ele_invoice "0".
            finApBill.set("haspaperticket", (number > 0 )?Boolean.TRUE:Boolean.FALSE);
        }
        return invRowTypeMap;
    }



    /**
     * Deletes the invoice-to-bill relations for every invoice row of the bills as passed in. It
     * then reads the bills back from the database and saves relations for the invoice rows they
     * still hold. Staged bills (billstatus A) lose their relations and get none back.
     */
    private void constructBillBOTPRelation(InvEntryDeleteParam deleteParam, DynamicObject[] bills){
        // 删除应付单与发票的botp关系，再按非暂存应付单的最新发票分录重建
        if(ObjectUtils.isEmpty(bills) || deleteParam.isNotDeleteBOTP()){
            return;
        }
        List<Map<String, Long>> deleteBotpParamList = new ArrayList<>(8);
        Set<Long> finApBillIds = new HashSet<>(16);
        for (DynamicObject bill : bills){
            Long finApBillId = bill.getLong("id");
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry){
                Long invId = invRow.getLong("invid");
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invId);
                paramMap.put("tarBillId", finApBillId);
                deleteBotpParamList.add(paramMap);
            }
            finApBillIds.add(finApBillId);
        }

        // 查询应付单最新保存后的数据
        QFilter filter = new QFilter("id", "in", finApBillIds);
        // Reading the database instead of bills picks up the rows as write-back saved them; for
        // example, rows removed and saved there no longer appear.
        filter.and("billstatus", "!=", "A");
        DataSet finApBillDataSet = QueryServiceHelper.queryDataSet("query_latest_finap", "ap_finapbill",
                "id,inventry.i_usedamt,inventry.invid", new QFilter[]{filter}, "");
        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);

        for (Row finApRow: finApBillDataSet){
            Long finApBillId = finApRow.getLong("id");
            // 跳过没有发票分录的数据
            Long invId = finApRow.getLong("inventry.invid");
            if(invId != 0L){
                List<Long> tempInvoiceIds = needSaveBotpMap.getOrDefault(finApBillId, new ArrayList<>(8));
                tempInvoiceIds.add(invId);
                needSaveBotpMap.put(finApBillId, tempInvoiceIds);
            }
        }
        finApBillDataSet.close();

        // The delete runs before the save, so the rebuilt relations are not caught by it. Bills
        // with no remaining invoice row only get the delete.
        deleteBOTPRelation("ap_finapbill", deleteBotpParamList);
        if(!needSaveBotpMap.isEmpty()){
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            for(Map.Entry<Long, List<Long>> entrySet: needSaveBotpMap.entrySet()){
                billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
            }
        }
    }

    /**
     * A bill is picked once, at its first remaining row that was not released and comes from
     * invoice collection, or from invoice assignment under deleteinventry. Staged bills are never
     * picked. Released rows are skipped by invoice id, so a flagged row that was zeroed but kept
     * does not count.
     */
    private List<Long> getNeedAgainAssignFinApIds(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills, Map<Long, Set<Long>> billNeedRelease4InvoiceMap) {
        List<Long> needAgainAssignApBillIds = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills){
            // 暂存的单据不重新分配
            if("A".equals(finApBill.getString("billstatus"))){
                continue;
            }
            // 存在未释放的票收集发票行或分配发票行（删除分录操作）时，需要重新分配
            Set<Long> releaseInvIds = billNeedRelease4InvoiceMap.get(finApBill.getLong("id"));
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry){
                String iSrcType = invRow.getString("i_srctype");
                if(!ObjectUtils.isEmpty(releaseInvIds) && releaseInvIds.contains(invRow.getLong("invid"))){
                    continue;
                }

                if(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        || (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        && "deleteinventry".equals(deleteParam.getOperateKey()))){
                    needAgainAssignApBillIds.add(finApBill.getLong("id"));
                    break;
                }
            }
        }
        return needAgainAssignApBillIds;
    }

    /**
     * Loads only the invoices of flagged rows and sorts them by source type into three lists: save
     * with field changes, unaudit, and delete. Saves run first, then the unaudit of audited
     * invoices, then the delete of those still present.
     */
    private void writeBackInvoice(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills,
                                  Map<Long, Set<Long>> billNeedRelease4InvoiceMap, Map<String, Set<Long>> invRowTypeMap){
        if(invRowTypeMap.isEmpty()){
            return;
        }
        Set<Long> allInvoiceIds = new HashSet<>(32);
        invRowTypeMap.values().forEach(allInvoiceIds::addAll);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", getInvoiceSelectors(),
                new QFilter[]{new QFilter("id", "in", allInvoiceIds)});
        Map<Long, DynamicObject> invoiceMap =
                Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        Set<Long> orgIds = invoiceMap.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).
                collect(Collectors.toSet());

        Set<Long> needUnAuditInvoiceIds = new HashSet<>(16);
        Set<Long> needUnDeleteInvoiceIds = new HashSet<>(16);
        List<DynamicObject> needSaveInvoices = new ArrayList<>(16);
        List<String> extendRowType = InvoiceHelper.getExtendSrcTypes();

        for(Map.Entry<String, Set<Long>> entrySet : invRowTypeMap.entrySet()){
            String iSrcType = entrySet.getKey();
            Set<Long> invoiceIds = entrySet.getValue();
            // Collaborative invoices under unaudit or unsubmit: an invoice still used by another
            // non-staged bill in the same organisations is not unaudited. Removing it from
            // invoiceIds also changes the set held in invRowTypeMap.
            if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(iSrcType)){
                if(isAutoAntiAssign(deleteParam.getOperateKey())){
                    // 反审核、撤销提交
                    QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
                    filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
                    filter.and(new QFilter("org", "in", orgIds));
                    filter.and(new QFilter("billstatus", "!=", "A"));
                    // 查询是否有其他应付单引用了该协同发票
                    DynamicObjectCollection coordinateApBills = QueryServiceHelper.query("ap_finapbill",
                            "id,billstatus,inventry.invid", new QFilter[]{filter});
                    for (DynamicObject coordinateApBill : coordinateApBills){
                        // 协同发票被其他应付单引用，不进行发票反审核
                        invoiceIds.remove(coordinateApBill.getLong("inventry.invid"));
                    }
                    needUnAuditInvoiceIds.addAll(invoiceIds);
                }else {
                    // Under other operations, an invoice still referenced by a bill row of this
                    // source type, in any bill status, keeps its fields. The others have isreffin
                    // and businesssource cleared and are saved.
                    QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
                    filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
                    filter.and(new QFilter("org", "in", orgIds));

                    DataSet invoiceDataSet =
                            QueryServiceHelper.queryDataSet("queryapbyinv", "ap_finapbill",
                                    "id,inventry.invid", new QFilter[]{filter},"id");
                    Set<Long> noProcessCoorInvIds = new HashSet<>(8);
                    for (Row row : invoiceDataSet){
                        // 仍被应付单引用的协同发票不处理
                        noProcessCoorInvIds.add(row.getLong("inventry.invid"));
                    }
                    invoiceDataSet.close();

                    // 未被应付单引用的发票，修改isreffin和businesssource
                    for (Long invoiceId : invoiceIds){
                        if (!noProcessCoorInvIds.contains(invoiceId)){
                            DynamicObject deleteRowForInv = invoiceMap.get(invoiceId);
                            if(deleteRowForInv == null){
                                continue;
                            }
                            deleteRowForInv.set("isreffin", false);
                            deleteRowForInv.set("businesssource", " ");
                            needSaveInvoices.add(deleteRowForInv);
                        }
                    }
                }

            } else if(InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)){
                // Invoices of these two assignment source types are saved with no field change
                // here apart from the resync marking below. Ids that did not load are skipped.
                for (Long invoiceId : invoiceIds){
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if(invoice == null){
                        continue;
                    }
                    needSaveInvoices.add(invoice);
                }
            } else if(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)){
                for (Long invoiceId : invoiceIds){
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if(invoice == null){
                        continue;
                    }
                    needSaveInvoices.add(invoice);
                }
            }else if(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType) || extendRowType.contains(iSrcType)){
                // Collected invoices and the extension source types from
                // InvoiceHelper.getExtendSrcTypes: when the bill is closed they are detached and
                // saved. Otherwise they are unaudited, and also deleted unless the operation is
                // unaudit or unsubmit.
                for (Long invoiceId : invoiceIds){
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if(deleteParam.isBillClose()){
                        invoice.set("isreffin", false);
                        invoice.set("businesssource", " ");
                        needSaveInvoices.add(invoice);
                    }else{
                        needUnAuditInvoiceIds.add(invoiceId);
                        // 非反审核、撤销提交时，还需要删除发票
                        if(!isAutoAntiAssign(deleteParam.getOperateKey())){
                            needUnDeleteInvoiceIds.add(invoiceId);
                        }
                    }
                }
            }
            else if(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(iSrcType)){
                // Supplier-collaboration invoices are always unaudited, and deleted only under the
                // delete operation.
                needUnAuditInvoiceIds.addAll(invoiceIds);
                if("delete".equals(deleteParam.getOperateKey())){
                    needUnDeleteInvoiceIds.addAll(invoiceIds);
                }
            }
        }

        // 有流水号的发票需要重新同步
        for (DynamicObject invoice : needSaveInvoices){
            // Only invoices in the save list are marked for resync, and only when they carry a
            // serial number.
            String serialNo = invoice.getString("serialno");
            if(!ObjectUtils.isEmpty(serialNo)){
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }

        // Holds only the flagged collected invoices, so the written-off case below adds nothing
        // for other source types.
        Set<Long> invoiceCollectInvIds = invRowTypeMap.get(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        for (DynamicObject finApBill : finApBills) {
            // 反审核、撤销提交已冲销的应付单时，释放的票收集发票需要反审核并删除
            if (!isAutoAntiAssign(deleteParam.getOperateKey()) || !finApBill.getBoolean("iswrittenoff")) {
                continue;
            }
            Set<Long> deleteInvoiceIds = billNeedRelease4InvoiceMap.get(finApBill.getLong("id"));
            if(ObjectUtils.isEmpty(deleteInvoiceIds)){
                continue;
            }
            for (Long deleteInvoiceId : deleteInvoiceIds) {
                if (!ObjectUtils.isEmpty(invoiceCollectInvIds) && invoiceCollectInvIds.contains(deleteInvoiceId)) {
                    needUnAuditInvoiceIds.add(deleteInvoiceId);
                    needUnDeleteInvoiceIds.add(deleteInvoiceId);
                }
            }
        }
        if(!needSaveInvoices.isEmpty()){
            SaveServiceHelper.save(needSaveInvoices.toArray(new DynamicObject[0]));
        }

        if(!needUnAuditInvoiceIds.isEmpty()){
            // Unaudit uses the nocheckunaudit operation and only touches invoices whose billstatus
            // is C. Its result is asserted before the delete step starts.
            QFilter filter = new QFilter("id", "in", needUnAuditInvoiceIds);
            filter.and(new QFilter("billstatus", "=", "C"));
            // 票上状态为已审核
            DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_inv_status", "ap_invoice", "id",
                    new QFilter[]{filter}, "");
            List<Long> invoiceIds = new ArrayList<>(16);
            for (Row invoiceRow : invoiceDataSet){
                invoiceIds.add(invoiceRow.getLong("id"));
            }
            invoiceDataSet.close();
            if(!invoiceIds.isEmpty()){
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationResult unAuditResult = OperationServiceHelper.executeOperate(
                        "nocheckunaudit", "ap_invoice", invoiceIds.toArray(new Long[0]), option);
                OperationHelper.assertResult(unAuditResult);
            }
        }

        if(!needUnDeleteInvoiceIds.isEmpty()){
            // 只删除仍存在的发票
            DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_exist_inv",
                    "ap_invoice", "id", new QFilter[]{new QFilter("id", "in", needUnDeleteInvoiceIds)}, "");
            List<Long> invoiceIds = new ArrayList<>(16);
            for (Row invoiceRow : invoiceDataSet){
                invoiceIds.add(invoiceRow.getLong("id"));
            }
            invoiceDataSet.close();
            if(!invoiceIds.isEmpty()){
                invoiceExecuteDeleteOp(invoiceIds.toArray(new Long[0]));
            }
        }
    }


    /**
     * unaudit and unsubmit choose ROLLBACK. They keep collected invoices from deletion except on
     * written-off bills, and they keep a collaborative invoice audited while another bill still
     * references it.
     */
    private boolean isAutoAntiAssign(String operateKey){
        return "unaudit".equals(operateKey) || "unsubmit".equals(operateKey);
    }

    /**
     * Only operate key invdiffadjust qualifies. It makes afterWriteBackInvAndFin save early and
     * getFinApSelectors leave out the adjustment fields.
     */
    private boolean isHandAdjustDiff(String operateKey){
        return "invdiffadjust".equals(operateKey);
    }


    /**
     * The selector string is joined from a HashSet, so field order varies and repeated keys
     * collapse. The plan-split and invoice-adjustment fields are added only when adjustment can
     * run.
     */
    private String getFinApSelectors(InvEntryDeleteParam deleteParam){
        Set<String> fieldKeys = new HashSet<>(64);
        fieldKeys.add("billstatus");
        fieldKeys.add("invid");
        fieldKeys.add("i_srctype");
        fieldKeys.add("i_usedamt");
        fieldKeys.add("i_invoicetypef7");
        fieldKeys.add("haspaperticket");
        if(!isHandAdjustDiff(deleteParam.getOperateKey())){
            // 执行校差字段
            Set<String> properties =  PlanSplitSchemeServiceHelper.getNeedProperties(false);
            fieldKeys.addAll(properties);
            Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
            fieldKeys.addAll(invoiceAdjustSelectors);
        }
        return String.join(",", fieldKeys);
    }



    /**
     * Every bill in fin4InvRowMap gets an entry, which is empty when no row ended up flagged. The
     * values reflect the flags set during collection.
     */
    private Map<Long, Set<Long>> getReturnMap(Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap){
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap = new HashMap<>(16);
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet: fin4InvRowMap.entrySet()){
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            Set<Long> deleteInvoiceIds =
                    invoiceRowVOS.stream().filter(FinApInvoiceRowVO::isDeleteRow).map(FinApInvoiceRowVO::getInvId).collect(Collectors.toSet());
            billNeedRelease4InvoiceMap.put(finApBillId, deleteInvoiceIds);
        }
        return billNeedRelease4InvoiceMap;
    }


    /**
     * org feeds the organisation filter used for collaborative invoices; the other fields are the
     * ones writeBackInvoice sets or reads.
     */
    private String getInvoiceSelectors(){
        return "org,isreffin,businesssource,synstatus,changesynstatustime,serialno";
    }

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getBillSelectors() {
        // Lists the ap_finapbill fields that the bill-level steps here read, such as org,
        // billstatus, the invoice rows' invid, i_srctype and i_usedamt, and iswrittenoff.
        return "org,i_srctype,invid,billstatus,i_invoicetypef7,haspaperticket,i_usedamt,i_srctype,iswrittenoff";
    }


    /**
     * Working copy of one invoice row on a bill. It holds the invoice id and whether the row is
     * released completely (isDeleteRow) or only partly (isReleaseAmt with a reduced iUseAmt).
     * Setters return this so calls can be chained.
     */
    private static class FinApInvoiceRowVO {

        private long invId;

        /**
         * Set for requested rows and for rows the collectors flag. writeBackFinApBill zeroes or
         * removes such rows and reports their invoices to writeBackInvoice.
         */
        private boolean isDeleteRow = false;

        /**
         * Marks a row that stays but whose amount changed. writeBackFinApBill writes iUseAmt back
         * only for such rows outside the collected and assigned source types.
         */
        private boolean isReleaseAmt = false;

        /**
         * Starts at zero, so rows of staged bills under deleteinventry, which never get an amount,
         * carry 0.
         */
        private BigDecimal iUseAmt = BigDecimal.ZERO;

        public long getInvId() {
            return invId;
        }

        public FinApInvoiceRowVO setInvId(long invId) {
            this.invId = invId;
            return this;
        }

        public boolean isDeleteRow() {
            return isDeleteRow;
        }

        public FinApInvoiceRowVO setDeleteRow(boolean deleteRow) {
            isDeleteRow = deleteRow;
            return this;
        }

        public boolean isReleaseAmt() {
            return isReleaseAmt;
        }

        public FinApInvoiceRowVO setReleaseAmt(boolean releaseAmt) {
            isReleaseAmt = releaseAmt;
            return this;
        }

        public BigDecimal getiUseAmt() {
            return iUseAmt;
        }

        public FinApInvoiceRowVO setiUseAmt(BigDecimal iUseAmt) {
            this.iUseAmt = iUseAmt;
            return this;
        }

        @Override
        public String toString() {
            return "FinApInvoiceRowVO{" +
                    "invId=" + invId +
                    ", isDeleteRow=" + isDeleteRow +
                    ", isReleaseAmt=" + isReleaseAmt +
                    ", iUseAmt=" + iUseAmt +
                    '}';
        }
    }
}
