/*
 * Links an intercompany invoice to payable bills, or unlinks it, according to the invoice status
 * in an incoming parameter map. coordinationInvoice is the entry point and runs one of two paths
 * inside a required transaction named "ap_invoice_coordination", marking it for rollback and
 * rethrowing on any exception. On the normal path the invoice is downloaded from the invoice cloud
 * and saved. It is then traced through the integration platform's invoice, relation and
 * original-bill tables to receivable bills and on to their linked payables, and copied into those
 * payables as coordinated invoice rows. The invoice is then submitted, audited and auto-assigned,
 * and articulate pairs each payable with its adjustment bill. On the void or red-flush path the
 * invoice's coordinated rows are deleted from qualifying payables. Both paths lock the invoice id
 * before reloading it, and creators of bills that cannot be handled automatically get
 * message-center notices.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 内部往来业务协同发票处理：正常发票协同关联应付单，作废/红冲发票删除应付单的协同发票分录
 */
public class CoordinationInvoiceService {

    private static final Log logger = LogFactory.getLog(CoordinationInvoiceService.class);

    /**
     * Compared by String equality with the "invoicestatus" entry of the incoming map, and again
     * with the saved invoice's own status after download. Only this value leads to the issuing
     * path that attaches the invoice to payables.
     */
    private static final String RIGHT_STATUS = "0";

    /**
     * This value and REDROCK_STATUS both send the request to writeOffInv, which removes
     * coordinated invoice rows from payables instead of adding them.
     */
    private static final String CANCEL_STATUS = "6";

    private static final String REDROCK_STATUS = "3";

    /**
     * 协同发票：正常发票协同关联应付单，作废/红冲发票协同删除应付单发票明细行。
     */
    public void coordinationInvoice(Map<String, Object> coordinateParam) {

        // An empty parameter map ends the call before any transaction is opened or anything is
        // logged.
        if (ObjectUtils.isEmpty(coordinateParam)) {
            return;
        }

        logger.info("CoordinationInvoiceService coordinationInvoice begin, coordinateParam is :" + coordinateParam);

        // Every query, save, lock and operation in either path runs under this required
        // transaction, so the row writes, invoice saves and assign operations stand or fall
        // together.
        try (TXHandle tx = TX.required("ap_invoice_coordination")) {
            try {
                Object invoiceStatus = coordinateParam.get("invoicestatus");
                logger.info("CoordinationInvoiceService coordinationInvoice invoiceStatus is : " + invoiceStatus);
                // The status is matched with String.equals, so a non-String value such as an
                // Integer, a null, or any other status string falls through both branches. In that
                // case the transaction is opened and closed with no work done.
                if (RIGHT_STATUS.equals(invoiceStatus)) {
                    // 正常：协同生成发票
                    issueInvoice(coordinateParam);
                } else if (CANCEL_STATUS.equals(invoiceStatus) || REDROCK_STATUS.equals(invoiceStatus)) {
                    // 作废、红冲，协同删除发票关联
                    writeOffInv(coordinateParam);
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing keeps earlier work in the same transaction
                // from committing. That work includes the downloaded invoice and rows already
                // added to payables when a later assign or audit step fails.
                tx.markRollback();
                throw e;
            }
        }

        logger.info("CoordinationInvoiceService coordinationInvoice end. ");
    }

    /**
     * 协同关联发票后，对应付单的协同调整单进行联查。
     *
     * @param apBillIds 财务应付单id
     */
    public void articulate(List<Long> apBillIds) {
        // Public so that coordination can call it with the payable ids that have just received the
        // invoice. An empty id list, or no adjustment bill that qualifies, makes the call a no-op.
        logger.info("CoordinationInvoiceService articulate begin. ");
        if (ObjectUtils.isEmpty(apBillIds)) {
            return;
        }
        logger.info("CoordinationInvoiceService articulate apBillIds is" + apBillIds);
        // Keys are original payable ids and values are the adjustment bill created from each one.
        // Only adjustment bills passing the filters in getFinAp4AdjustBillMap appear here.
        Map<Long, Long> finAp4AdjustBillMap = getFinAp4AdjustBillMap(apBillIds);
        logger.info("CoordinationInvoiceService articulate finAp4AdjustBillMap is" + finAp4AdjustBillMap);
        if (ObjectUtils.isEmpty(finAp4AdjustBillMap)) {
            return;
        }
        adjustBillArticulate(finAp4AdjustBillMap);
        logger.info("CoordinationInvoiceService articulate end. ");
    }

    /**
     * Issuing path. It does nothing unless the org's ap_023 payable parameter is on and the
     * invoicecloud.invoicecloudxh setting is enabled. It downloads and saves the invoice, then
     * hands the invoice's serial number to coordination. A failed download sends a warning to the
     * related payable creators and then throws KDBizException.
     */
    private void issueInvoice(Map<String, Object> coordinateParam) {
        logger.info("CoordinationInvoiceService coordinateInv begin. ");
        // The cast needs "orgid" to hold a Long; any other numeric type raises ClassCastException
        // before the parameter is read.
        Long orgId = (Long) coordinateParam.get("orgid");
        boolean isCoordinate = SystemParameterHelper.getAPBooleanParam(orgId, "ap_023");
        logger.info("CoordinationInvoiceService coordinateInv isCoordinate is : " + isCoordinate);
        // 应付参数ap_023未启用时不处理
        if (!isCoordinate) {
            return;
        }
        // 是否下载发票
        String invoiceCloudXh = ErStdConfig.get("invoicecloud.invoicecloudxh");
        logger.info("CoordinationInvoiceService issueInvoice invoicecloud.invoicecloudxh is : " + invoiceCloudXh);
        // The check is exact and case-sensitive, so a missing setting, "TRUE" or "yes" all end the
        // path without downloading.
        if (!"true".equals(invoiceCloudXh)) {
            return;
        }

        // 1、下载发票
        DynamicObject invoice = downloadInvoiceAndSave(coordinateParam);
        // Null means the cloud returned no invoice data or the resolver generated no invoice.
        // Creators of the related payables are warned first; the exception then aborts the
        // transaction through coordinationInvoice's catch.
        if (invoice == null) {
            downloadInvoiceSendMessage(coordinateParam);
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(coordinateParam.get("invoiceno"),
                    coordinateParam.get("invoicecode"));
            // 进项票池不存在以下发票，自动收票失败。
            throw new KDBizException(String.format(
                    ResManager.loadKDString("进项票池不存在以下发票，自动收票失败。%1$s。", "CoordinationInvoiceService_10",
                            "fi-ap-business", new Object[0]),
                    invoiceCodeAndNoMessage));
        }
        // 正常
        if (!RIGHT_STATUS.equals(invoice.getString("invoicestatus"))) {
            // The saved invoice's own status is checked again because it comes from the cloud
            // download and may differ from the notified status. Any value other than RIGHT_STATUS
            // ends the path quietly, with the saved invoice left in the transaction.
            return;
        }
        // The serial number, not the code and number, is the key coordination uses to find, lock
        // and reload this invoice.
        String serialNo = invoice.getString("serialno");
        logger.info("CoordinationInvoiceService coordinateInv right status serialNo is : " + serialNo);
        // 2、协同生成
        coordination(coordinateParam, serialNo);

        logger.info("CoordinationInvoiceService coordinateInv end. ");
    }

    /**
     * Void/red-flush path. It finds the invoice by code and number, locks its id, reloads it and
     * refreshes its status. It then deletes this invoice's coordinated rows from the payables
     * chosen by getNeedProcessFinApBills. An invoice that cannot be found ends the path without
     * error.
     */
    private void writeOffInv(Map<String, Object> coordinateParam) {
        logger.info("CoordinationInvoiceService writeOffInv begin. ");
        String invoiceCode = (String) coordinateParam.get("invoicecode");
        String invoiceNo = (String) coordinateParam.get("invoiceno");
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and("invoiceno", "=", invoiceNo);
        // Only the id is fetched here, for locking. The full record is loaded again after the lock
        // is registered, so the fields read later reflect the state once the lock is held.
        DynamicObject lockInvoice = QueryServiceHelper.queryOne("ap_invoice", "id", new QFilter[]{filter});
        if (lockInvoice == null) {
            return;
        }

        Set<Long> invoiceIds = new HashSet<>(2);
        invoiceIds.add(lockInvoice.getLong("id"));

        // Registers the invoice id under the "ap_invoice_coordination_red" control key within the
        // current transaction before the invoice is reloaded. Two write-off requests for the same
        // invoice therefore cannot interleave their reads and deletes.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_coordination_red", invoiceIds, false);

        // 1、加锁后加载发票
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ap_invoice",
                "org,id,invoicestatus,isreffin,businesssource,invoicecode,invoiceno",
                new QFilter[]{new QFilter("id", "=", lockInvoice.getLong("id"))});
        // The reload can miss if the invoice was removed between the id lookup and the lock; the
        // path then stops quietly.
        if (invoice == null) {
            return;
        }

        // InvoiceHelper refreshes the status of this one invoice by id before any payable is
        // examined.
        InvoiceHelper.updateInvoiceStatus(new Long[]{invoice.getLong("id")});

        // 2、获取协同发票生成的应付单
        List<DynamicObject> finApBills = getNeedProcessFinApBills(invoice);
        logger.info("CoordinationInvoiceService writeOffInv finApBills size is : " + finApBills.size());
        // An empty list does not mean nobody was told: getNeedProcessFinApBills messages the
        // creators of every matched payable, including those whose status keeps them out of the
        // returned list.
        if (finApBills.isEmpty()) {
            return;
        }

        // 3、构造参数，删除发票分录
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);

        // Builds payable id → invoice ids to delete. A row is chosen only when it points to this
        // invoice and has the coordinated source type, so a manually linked row for the same
        // invoice stays. Each set therefore holds at most this one invoice id.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Set<Long> coorInvoiceIds = new HashSet<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (invoice.getLong("id") == invId
                        && InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    coorInvoiceIds.add(invId);
                }
            }
            // Payables with no matching row are left out, so the delete service never receives an
            // empty set for a bill.
            if (!coorInvoiceIds.isEmpty()) {
                bill4InvoiceMap.put(finApBill.getLong("id"), coorInvoiceIds);
            }
        }

        logger.info("CoordinationInvoiceService writeOffInv bill4InvoiceMap is : " + bill4InvoiceMap);
        if (!bill4InvoiceMap.isEmpty()) {
            // The delete service obtained from ArApServiceAPIFactory receives the whole map in one
            // call and removes the listed invoice rows from each payable.
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(bill4InvoiceMap);
            IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
        }
        logger.info("CoordinationInvoiceService writeOffInv end. ");

    }

    /**
     * 协同调整单联查应付单。
     *
     * @param finAp4AdjustBillMap key 财务应付单id，value 调整单id
     */
    private void adjustBillArticulate(Map<Long, Long> finAp4AdjustBillMap) {
        // Handles each original payable and its adjustment bill. Same-sign pairs copy the
        // coordinated invoice onto the adjustment bill and run assign on it. Opposite-sign pairs
        // are articulated precisely against each other with a shared id.
        logger.info("CoordinationInvoiceService adjustBillArticulate begin. ");
        // Original payables and adjustment bills are loaded together in one query, because the
        // loop needs both sides' amounts and invoice rows.
        List<Long> allFinApBillIds = new ArrayList<>(32);
        allFinApBillIds.addAll(finAp4AdjustBillMap.keySet());
        allFinApBillIds.addAll(finAp4AdjustBillMap.values());
        // The invoice-row fields are selected because finApInvEntrySetValue appends a full row to
        // same-sign adjustment bills, which are then saved with these loaded objects.
        String selectors = "id,pricetaxtotal,i_srctype,invid,i_billno,i_invoicetypef7,i_invoicetype,i_invoicecode,i_invoiceno,i_invoicedate,"
                + "i_pricetaxtotal,i_taxrate,i_tax,i_amount,i_asstactname,i_buyername,i_istaxdeduction,i_remark,i_issupplement,"
                + "i_serialno,i_canuseamt,i_currency";
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
                new QFilter[]{new QFilter("id", "in", allFinApBillIds)});
        Map<Long, DynamicObject> finApBillMap = Arrays.stream(finApBills)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
        // Invoices are found from the coordinated rows of all loaded bills, adjustment bills
        // included, and keyed by invoice id.
        Map<Long, DynamicObject> invoiceMap = getCoordinateInvoiceMap(finApBills);

        List<InvoiceArticulateBillParam> finApParams = new ArrayList<>(32);

        // One global id is generated per loaded bill, which covers every pair: each pair uses at
        // most one. For example, 3 pairs load 6 bills and generate 6 ids, of which at most 3 are
        // consumed, in loop order.
        long[] accurateIds = DB.genGlobalLongIds(finApBills.length);
        int i = 0;

        List<DynamicObject> needAutoAssignBills = new ArrayList<>(8);
        List<Long> needAutoAssignBillIds = new ArrayList<>(8);

        for (Map.Entry<Long, Long> entrySet : finAp4AdjustBillMap.entrySet()) {
            Long finApBillId = entrySet.getKey();
            Long adjustBillId = entrySet.getValue();
            DynamicObject finApBill = finApBillMap.get(finApBillId);
            DynamicObject adjustBill = finApBillMap.get(adjustBillId);
            // Only the first coordinated row of the original payable is used. With none, invId
            // stays 0, and the pair is skipped whenever the invoice lookup returns null.
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            long invId = 0L;
            for (DynamicObject invRow : invEntry) {
                if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()
                        .equals(invRow.getString("i_srctype"))) {
                    invId = invRow.getLong("invid");
                    break;
                }
            }
            // A pair is also skipped when the referenced invoice did not load. No accurate id is
            // consumed for it, so the ids used stay consecutive.
            DynamicObject invoice = invoiceMap.get(invId);
            if (invoice == null) {
                continue;
            }
            // Both bills of an opposite-sign pair get this same id, so precise articulation links
            // exactly these two bills and nothing else.
            long accurateId = accurateIds[i++];

            // 原单与调整单金额方向相同时，将发票写入调整单并自动匹配；方向相反时，两单精确联查。
            if (finApBill.getBigDecimal("pricetaxtotal")
                    .signum() == adjustBill.getBigDecimal("pricetaxtotal").signum()) {
                // 同向
                finApInvEntrySetValue(adjustBill, invoice, invoice.getBigDecimal("pricetaxtotal"));
                // Same sign, e.g. original 1000 and adjustment 200, both positive. The adjustment
                // bill receives its own coordinated row whose usable amount is the invoice's full
                // price-tax total, and is queued for save and assign.
                needAutoAssignBills.add(adjustBill);
                needAutoAssignBillIds.add(adjustBillId);
            } else {
                // 反向
                InvoiceArticulateBillParam blueFinApParam = new InvoiceArticulateBillParam();
                // Opposite sign, e.g. original 1000 and adjustment -1000. No row is written; the
                // two bills are queued as a pair sharing one accurate articulate id.
                blueFinApParam.setBillId(finApBillId).setAccurateArticulateId(accurateId);
                finApParams.add(blueFinApParam);

                InvoiceArticulateBillParam redFinApParam = new InvoiceArticulateBillParam();
                redFinApParam.setBillId(adjustBillId).setAccurateArticulateId(accurateId);
                finApParams.add(redFinApParam);
            }

        }
        logger.info("CoordinationInvoiceService adjustBillArticulate needAutoAssignBillIds is  : "
                + needAutoAssignBillIds);
        if (!needAutoAssignBills.isEmpty()) {
            // The adjustment bills are saved before assign so the new invoice rows are stored when
            // the operation runs. assertResult turns a failed assign into an exception.
            SaveServiceHelper.save(needAutoAssignBills.toArray(new DynamicObject[0]));

            //自动匹配生单、核销
            OperateOption assignOption = OperateOption.create();
            // The assign operation gets an empty "invPks" variable here, the same option
            // executeBillOperate passes for payables.
            assignOption.setVariableValue("invPks", "");
            OperationResult assignResult = OperationServiceHelper.executeOperate("assign", "ap_finapbill",
                    needAutoAssignBillIds.toArray(new Long[0]), assignOption);
            OperationHelper.assertResult(assignResult);
        }

        logger.info("CoordinationInvoiceService adjustBillArticulate finApParams is  :  " + finApParams);
        if (!finApParams.isEmpty()) {
            InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
            // Precise articulation is switched on so that the service matches bills by their
            // shared accurate id. The invoice list passed alongside the bill parameters is empty.
            articulateContext.setAccurateArticulate(true).setFilerOnlyApArticulate(false);
            IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.articulate(articulateContext, new ArrayList<>(2), finApParams);
        }
        logger.info("CoordinationInvoiceService adjustBillArticulate end. ");
    }

    /**
     * Picks adjustment bills generated from the given payables that have billstatus "C" and a
     * nonzero price-tax total. They must also have the coordinated-adjustment source type, an
     * ap_finapbill source, and a price-tax total equal to the uninvoiced amount, so none of their
     * amount has been invoiced yet.
     */
    private Map<Long, Long> getFinAp4AdjustBillMap(List<Long> apBillIds) {
        QFilter filter = new QFilter("sourcebillid", "in", apBillIds);
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("pricetaxtotal", "!=", BigDecimal.ZERO));
        filter.and(new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
        filter.and(QFilter.of("pricetaxtotal = uninvoicedamt"));

        DynamicObjectCollection adjustBills = QueryServiceHelper.query("ap_finapbill", "id,sourcebillid",
                new QFilter[]{filter});
        Map<Long, Long> finAp4AdjustBillMap = new HashMap<>(16);
        // Keyed by source payable id. If one payable has several qualifying adjustment bills, the
        // one read last overwrites the others, so each payable is paired with one adjustment bill
        // at most.
        for (DynamicObject adjustBill : adjustBills) {
            finAp4AdjustBillMap.put(adjustBill.getLong("sourcebillid"), adjustBill.getLong("id"));
        }

        return finAp4AdjustBillMap;
    }

    /**
     * Collects the invoice id of every coordinated row across all given bills and loads those
     * invoices in one query. Repeated ids in the list are harmless for the "in" filter, and the
     * resulting map has one entry per loaded invoice.
     */
    private Map<Long, DynamicObject> getCoordinateInvoiceMap(DynamicObject[] finApBills) {
        List<Long> invoiceIds = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()
                        .equals(invRow.getString("i_srctype"))) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        // These are the invoice fields finApInvEntrySetValue copies into a new row. Tax rate comes
        // from InvoiceCollectHelper.calculateTaxRate working on this loaded invoice.
        String selectors = "billno,invoicetype,invoicetypef7,invoicecode,invoiceno,issuedate,pricetaxtotal,"
                + "tax,taxrate,amount,invoicetype,asstactname,buyername,"
                + "istaxdeduction,remark,serialno,currency";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors,
                new QFilter[]{new QFilter("id", "in", invoiceIds)});

        return Arrays.stream(invoices).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }

    /**
     * Finds payables in the invoice's org that hold a coordinated row for this invoice, leaving
     * out adjustment bills themselves. Payables that still have an adjustment bill not yet written
     * off are skipped entirely. Every other match has its creator notified, but only those with
     * billstatus "A" are returned for row deletion.
     */
    private List<DynamicObject> getNeedProcessFinApBills(DynamicObject invoice) {
        QFilter filter1 = new QFilter("org", "=", invoice.getLong("org.id"));
        filter1.and("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        filter1.and("inventry.invid", "=", invoice.getLong("id"));
        // 排除调整单
        filter1.and("billsrctype", "<>", BillSrcTypeEnum.COORDINATEADJUST.getValue());
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "sourcebilltype,billstatus,invid,i_srctype,creator,billno", new QFilter[]{filter1});

        List<Long> finApBillIds = Arrays.stream(finApBills).map(bill -> bill.getLong("id")).collect(Collectors.toList());

        // 排除存在 hadwrittenoff 为否的协同调整单的应付单
        QFilter filter21 = new QFilter("sourcebillid", "in", finApBillIds);
        // Adjustment bills with hadwrittenoff false mark their source payables as ones to leave
        // alone. Those payables are neither notified nor returned.
        filter21.and("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue());
        filter21.and("hadwrittenoff", "=", Boolean.FALSE);
        DynamicObjectCollection apAdjustBills = QueryServiceHelper.query("ap_finapbill", "sourcebillid",
                new QFilter[]{filter21});
        // Source ids are gathered into a Set so the membership test in the loop below takes
        // constant time per payable.
        Set<Long> noNeedProcessFinApBillIds = apAdjustBills.stream()
                .map(bill -> bill.getLong("sourcebillid"))
                .collect(Collectors.toSet());

        List<DynamicObject> needProcessFinApBills = new ArrayList<>(8);
        Set<Long> userIds = new HashSet<>(8);
        List<String> billNos = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills) {
            if (!noNeedProcessFinApBillIds.contains(finApBill.getLong("id"))) {
                // Only payables with billstatus "A" have their rows deleted. Payables in any other
                // status keep the row, but their creators still get the reminder to check whether
                // a replacement invoice is needed.
                if ("A".equals(finApBill.getString("billstatus"))) {
                    needProcessFinApBills.add(finApBill);
                }
                // Creator ids go into a Set, so a user who created several affected payables gets
                // one message listing all of their bill numbers.
                userIds.add(finApBill.getLong("creator.id"));
                billNos.add(finApBill.getString("billno"));
            }
        }
        // Bill numbers are joined with commas, e.g. AP-1 and AP-2 appear as "AP-1,AP-2". The
        // invoice is described by number and code via getInvoiceCodeAndNoMessage.
        if (!userIds.isEmpty()) {
            String title = ResManager.loadKDString("内部往来业务发票红冲/作废提醒", "CoordinationInvoiceService_8",
                    "fi-ap-business", new Object[0]);
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(invoice.getString("invoiceno"),
                    invoice.getString("invoicecode"));
            // 您好。内部往来业务财务应付单%1$s关联的发票（%2$s）已被红冲（或作废）。请关注财务应付单是否需要补票。
            String content = String.format(
                    ResManager.loadKDString(
                            "您好。内部往来业务财务应付单%1$s关联的发票（%2$s）已被红冲（或作废）。请关注财务应付单是否需要补票。",
                            "CoordinationInvoiceService_9", "fi-ap-business", new Object[0]),
                    String.join(",", billNos), invoiceCodeAndNoMessage);
            // Sent as one message-center notice to every collected user before the returned bills
            // are processed.
            sendMCMessage(title, content, new ArrayList<>(userIds));
        }
        return needProcessFinApBills;
    }

    /**
     * Locks the invoice found by serial number and reloads it with the fields needed for row
     * copying and core-bill write-back. It then traces receivable bills with their invoiced
     * amounts, re-keys the amounts by payable, writes back payables and the invoice, and finally
     * runs articulate on the payables that got an amount.
     */
    private void coordination(Map<String, Object> coordinateParam, String serialNo) {
        logger.info("CoordinationInvoiceService coordination begin");

        // Only the id is read, for locking; the full invoice is loaded by getInvoice after the
        // lock is registered. A missing invoice ends coordination quietly.
        DynamicObject lockInvoice = QueryServiceHelper.queryOne("ap_invoice", "id",
                new QFilter[]{new QFilter("serialno", "=", serialNo)});
        if (lockInvoice == null) {
            return;
        }

        Set<Long> invoiceIds = new HashSet<>(2);
        invoiceIds.add(lockInvoice.getLong("id"));

        // Uses the separate "ap_invoice_coordination_right" control key, so concurrent issue
        // requests for the same invoice are serialised within the transaction.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_coordination_right", invoiceIds, false);

        // 加锁后加载发票
        DynamicObject invoice = getInvoice(serialNo);

        // 1、根据发票反查应收单构造成map
        Tuple<Map<Long, List<Map<String, Object>>>, Map<Long, BigDecimal>> tuple = constructCoordinationMap(invoice);
        logger.info("CoordinationInvoiceService coordination tuple is : " + tuple);
        // Null comes only from constructCoordinationMap when the integration platform has no
        // invoice with this code and number. Nothing is linked in that case.
        if (tuple == null) {
            return;
        }
        Map<Long, List<Map<String, Object>>> invoiceEntryCoreInfoMap = tuple.item1;
        // item2 maps receivable bill id to the summed amount plus tax traced to it. item1 maps
        // invoice row id to core-bill info for writeBackInvoice.
        Map<Long, BigDecimal> finAr4ApInvoiceAmtMap = tuple.item2;
        // 2、构造成：应收单--应付单
        Map<Long, BigDecimal> finAp4InvoiceAmtMap = getFinAp4InvoiceAmtMap(finAr4ApInvoiceAmtMap, invoice);
        logger.info("CoordinationInvoiceService coordination finAp4InvoiceAmtMap is : " + finAp4InvoiceAmtMap);
        // 3、回写应付单和发票
        writeBackFinApAndInvoice(finAp4InvoiceAmtMap, invoiceEntryCoreInfoMap, invoice, coordinateParam);

        // 4、发票变更后的联查操作
        articulate(new ArrayList<>(finAp4InvoiceAmtMap.keySet()));
        logger.info("CoordinationInvoiceService coordination end");
    }

    /**
     * Order matters here. Payables are written and saved first, which decides which ones need
     * assign and whether the invoice needs audit. The invoice rows then get core-bill data. Only
     * after that are the invoice submitted and audited and the payables assigned.
     */
    private void writeBackFinApAndInvoice(Map<Long, BigDecimal> finAp4InvoiceAmtMap,
                                          Map<Long, List<Map<String, Object>>> invoiceEntryCoreInfoMap, DynamicObject invoice, Map<String, Object> coordinateParam) {

        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice begin");
        // 1、回写应付单
        Tuple<List<Long>, Boolean> tuple = writeBackFinApAndSendMessage(finAp4InvoiceAmtMap, invoice, coordinateParam);
        // The tuple is null when no payable amount was found or no payable loaded;
        // executeBillOperate then does nothing and the invoice stays unsubmitted.
        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice needAssignFinApIds is : " + tuple);
        // 2、回写发票
        writeBackInvoice(invoiceEntryCoreInfoMap, invoice);
        // 3、提交审核发票并自动匹配应付单
        executeBillOperate(tuple, invoice.getLong("id"));
        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice end");
    }

    /**
     * Re-keys receivable amounts to payables in two passes. First it looks for payables in the
     * invoice's org generated from the receivable, with relationpay true. Receivables still
     * unmatched are then followed back to their own source payable, which must have billstatus
     * "C". Each payable found gets its receivable's amount.
     */
    private Map<Long, BigDecimal> getFinAp4InvoiceAmtMap(Map<Long, BigDecimal> finAr4ApInvoiceAmtMap, DynamicObject invoice) {
        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap begin ");
        Map<Long, BigDecimal> finAp4InvoiceAmtMap = new HashMap<>(8);
        // 1、查找由应收单协同生成的应付单
        long orgId = invoice.getLong("org.id");
        // A copy of the key set, so removing matched receivables below does not change
        // finAr4ApInvoiceAmtMap.
        List<Long> finArBillIds = new ArrayList<>(finAr4ApInvoiceAmtMap.keySet());
        QFilter filter = new QFilter("sourcebillid", "in", finArBillIds);
        filter.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("quer_coor_finap", "ap_finapbill", "id,sourcebillid",
                new QFilter[]{filter}, "");
        for (Row finApRow : finApDataSet) {
            Long finArBillId = finApRow.getLong("sourcebillid");
            BigDecimal canUseAmt = finAr4ApInvoiceAmtMap.get(finArBillId);
            if (canUseAmt != null) {
                // finArBillId is a Long, so List.remove(Object) removes by value, not by index. A
                // receivable with two generated payables is removed once, and both payables still
                // receive its amount.
                finArBillIds.remove(finArBillId);
                finAp4InvoiceAmtMap.put(finApRow.getLong("id"), canUseAmt);
            }
        }
        finApDataSet.close();
        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap finArBillIds is : " + finArBillIds);
        // Example: receivables R1 with 500 and R2 with 300. If only R1 has a generated payable P1,
        // the map holds P1→500 and R2 continues to the second pass.
        if (finArBillIds.isEmpty()) {
            return finAp4InvoiceAmtMap;
        }

        // 2、从应收单回找其来源应付单
        QFilter filter11 = new QFilter("id", "in", finArBillIds);
        // Second pass: only receivables with relationpay true whose source type is ap_finapbill
        // can lead back to a payable. This lookup has no org filter.
        filter11.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter11.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
        DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill", "id,sourcebillid",
                new QFilter[]{filter11}, "");
        Map<Long, Long> finAp4FinArIdMap = new HashMap<>(8);
        for (Row finArRow : finArDataSet) {
            // sourcebillid is read as a String and parsed. Empty values are skipped; a non-numeric
            // value would throw NumberFormatException and abort the transaction.
            String sourceBillId = finArRow.getString("sourcebillid");
            if (!ObjectUtils.isEmpty(sourceBillId)) {
                // Keyed by payable id, so if two receivables share one source payable, the
                // receivable read last decides which amount that payable gets.
                finAp4FinArIdMap.put(Long.parseLong(sourceBillId), finArRow.getLong("id"));
            }
        }
        finArDataSet.close();

        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap finAp4FinArIdMap is : " + finAp4FinArIdMap);

        if (finAp4FinArIdMap.isEmpty()) {
            return finAp4InvoiceAmtMap;
        }
        // Only source payables with billstatus "C" receive an amount. A payable in any other
        // status is left out of the result without notice.
        QFilter filter21 = new QFilter("id", "in", finAp4FinArIdMap.keySet());
        filter21.and(new QFilter("billstatus", "=", "C"));
        DataSet finApDataSet1 = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id",
                new QFilter[]{filter21}, "");
        for (Row finApRow : finApDataSet1) {
            Long finApBillId = finApRow.getLong("id");
            Long finArBillId = finAp4FinArIdMap.get(finApBillId);
            if (finArBillId == null) {
                continue;
            }
            BigDecimal canUseAmt = finAr4ApInvoiceAmtMap.get(finArBillId);
            if (canUseAmt == null) {
                continue;
            }
            finAp4InvoiceAmtMap.put(finApBillId, canUseAmt);
        }
        finApDataSet1.close();

        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap end");
        return finAp4InvoiceAmtMap;
    }

    /**
     * Submits and then audits the invoice when the tuple says audit is needed, passing the number
     * of a linked payable along. Afterwards it runs assign on the payables queued for
     * auto-matching. Each operation result goes through assertResult, so any failure throws.
     */
    private void executeBillOperate(Tuple<List<Long>, Boolean> tuple, long invoiceId) {
        if (tuple == null) {
            return;
        }
        logger.info("CoordinationInvoiceService executeBillOperate begin");
        List<Long> needAssignFinApIds = tuple.item1;
        Boolean isNeedAudit = tuple.item2;
        // Both operations get isreffin "true" and WF "false", and the same option object is reused
        // for submit and audit.
        if (Boolean.TRUE.equals(isNeedAudit)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isreffin", "true");
            operateOption.setVariableValue("WF", "false");
            // 传入关联的财务应付单编号
            if (!ObjectUtils.isEmpty(needAssignFinApIds)) {
                // queryOne returns a single row even when several payable ids are queued, so only
                // one payable's bill number reaches the invoice operations as finBillno.
                QFilter filter = new QFilter("id", "in", needAssignFinApIds);
                DynamicObject finApBill = QueryServiceHelper.queryOne("ap_finapbill", "id,billno",
                        new QFilter[]{filter});
                if (finApBill != null) {
                    operateOption.setVariableValue("finBillno", finApBill.getString("billno"));
                }
            }
            // Submit runs before audit on the same invoice id; if submit fails, assertResult
            // throws and audit is never attempted.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_invoice",
                    new Long[]{invoiceId}, operateOption);
            OperationHelper.assertResult(result);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_invoice",
                    new Long[]{invoiceId}, operateOption);
            OperationHelper.assertResult(auditResult);
        }
        // Assign runs whether or not the invoice was audited, as long as payables were queued.
        // Payables with billstatus "A" are never queued.
        if (!ObjectUtils.isEmpty(needAssignFinApIds)) {
            OperateOption assignOption = OperateOption.create();
            assignOption.setVariableValue("invPks", "");
            OperationResult assignResult = OperationServiceHelper.executeOperate("assign", "ap_finapbill",
                    needAssignFinApIds.toArray(new Long[0]), assignOption);
            OperationHelper.assertResult(assignResult);
        }

        logger.info("CoordinationInvoiceService executeBillOperate end");
    }

    // 回写应付单发票分录，返回需自动匹配的应付单id及发票是否需要审核
    private Tuple<List<Long>, Boolean> writeBackFinApAndSendMessage(Map<Long, BigDecimal> finAp4InvoiceAmtMap,
                                                                    DynamicObject invoice, Map<String, Object> coordinateParam) {
        logger.info("CoordinationInvoiceService writeBackFinApAndSendMessage begin");
        // Null here, and null when no payable loads, both tell executeBillOperate to skip every
        // operation.
        if (ObjectUtils.isEmpty(finAp4InvoiceAmtMap)) {
            return null;
        }

        // Invoice-row fields are loaded with the payable so finApInvEntrySetValue can append a
        // complete row. billstatus, sourcebilltype, currency and creator drive the checks and
        // messages below.
        String selectors =
                "id,billstatus,sourcebillid,asstact,inventry.invid,inventry.i_usedamt,inventry.i_billno,inventry.i_invoicetype,inventry.i_invoicetypef7,"
                        + "inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_invoicedate,inventry.i_pricetaxtotal,inventry.i_taxrate,inventry.i_tax,"
                        + "inventry.i_amount,inventry.i_asstactname,inventry.i_buyername,inventry.i_istaxdeduction,inventry.i_remark,inventry.i_srctype,"
                        + "inventry.i_issupplement,inventry.i_serialno,inventry.i_canuseamt,inventry.i_currency,inventry.i_invoicestatus,org,invoicebiztype,"
                        + "istaxdeduction,iswrittenoff,ispremium,istanspay,e_amountbase,taxrate,e_farmproducts,e_pricetaxtotalbase,deductiblerate,basecurrency,curdeductibleamt,intercostamt,"
                        + "sourcebilltype,creator,uninvoicedamt,pricetaxtotal,billno,asstacttype,currency";
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
                new QFilter[]{new QFilter("id", "in", finAp4InvoiceAmtMap.keySet())});
        if (ObjectUtils.isEmpty(finApBills)) {
            return null;
        }

        Set<Long> failInvUserIds = new HashSet<>(8);
        Set<String> failInvApBillNos = new HashSet<>(8);

        List<Long> needAssignFinApIds = new ArrayList<>(8);

        String invoiceBillNo = invoice.getString("billno");

        // Every payable is checked, and a failure only skips that payable. Failed bills are
        // collected for one reminder instead of aborting the whole coordination.
        for (DynamicObject finApBill : finApBills) {
            // 判断应付是否合法
            long creatorId = finApBill.getLong("creator.id");
            String billStatus = finApBill.getString("billstatus");
            String billNo = finApBill.getString("billno");
            boolean isArCoorAp = "ar_finarbill".equals(finApBill.getString("sourcebilltype"));
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Fails a payable that already has any row of another source type. A payable with no
            // rows, or with only coordinated rows, passes. For example, 3 rows of which 2 are
            // coordinated gives count 2 ≠ size 3, so the creator is notified and no row is added.
            if (!invEntry.isEmpty() && invEntry.stream()
                    .filter(invRow -> InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()
                            .equals(invRow.getString("i_srctype")))
                    .count() != invEntry.size()) {
                failInvUserIds.add(creatorId);
                failInvApBillNos.add(billNo);
            } else if (finApBill.getLong("currency.id") != invoice.getLong("currency.id")) {
                failInvUserIds.add(creatorId);
                failInvApBillNos.add(billNo);
            } else {
                // The status rule depends on direction. A payable generated from a receivable must
                // not have billstatus "C"; a payable that was the receivable's source must have
                // "C". A failing bill is still saved below, unchanged.
                if (isArCoorAp) {
                    if ("C".equals(billStatus)) {
                        failInvUserIds.add(creatorId);
                        failInvApBillNos.add(billNo);
                        continue;
                    }
                } else {
                    if (!"C".equals(billStatus)) {
                        failInvUserIds.add(creatorId);
                        failInvApBillNos.add(billNo);
                        continue;
                    }
                }

                // A bill with no amount in the map gets no row. Otherwise the new row's usable
                // amount is the amount traced to its receivable.
                BigDecimal canUseAmt = finAp4InvoiceAmtMap.get(finApBill.getLong("id"));
                if (canUseAmt != null) {
                    finApInvEntrySetValue(finApBill, invoice, canUseAmt);
                    // The invoice takes supplier and counterparty type from the payable, only in
                    // memory here. With several payables, the one processed last leaves its values
                    // on the invoice.
                    invoice.set("receivablessupp", finApBill.getDynamicObject("asstact"));
                    invoice.set("asstacttype", finApBill.getString("asstacttype"));
                    invoice.set("isreffin", Boolean.TRUE);
                    invoice.set("businesssource", "ap_finapbill");

                    // 进行自动匹配、生单、核销的应付单
                    if (!"A".equals(billStatus)) {
                        // A payable with billstatus "A" receives the row but is never queued for
                        // assign.
                        needAssignFinApIds.add(finApBill.getLong("id"));
                    }
                }

            }

        }

        // With several payables, audit is needed when any has billstatus "C" or "B". With one
        // payable, a receivable-generated bill needs audit only in "B", and any other source
        // always does. Statuses are read from the loaded bills, including failed ones.
        Boolean isNeedAudit = Boolean.FALSE;
        if (finApBills.length > 1) {
            Set<String> billStatusSet = Arrays.stream(finApBills)
                    .map(bill -> bill.getString("billstatus"))
                    .collect(Collectors.toSet());
            if (billStatusSet.contains("C")
                    || billStatusSet.contains("B")) {
                isNeedAudit = Boolean.TRUE;
            }
        } else {
            // Example: a single ar_finarbill-sourced payable in "A" leaves isNeedAudit false, so
            // the invoice is neither submitted nor audited, and that payable is not assigned
            // either.
            if ("ar_finarbill".equals(finApBills[0].getString("sourcebilltype"))) {
                if ("B".equals(finApBills[0].getString("billstatus"))) {
                    isNeedAudit = Boolean.TRUE;
                }
            } else {
                isNeedAudit = Boolean.TRUE;
            }

        }

        // InvoiceHelper's tax-deduction update runs over every loaded payable, failed ones
        // included, before the save.
        InvoiceHelper.updateFinTaxDeductionLogic(finApBills, false);

        // All loaded payables are saved together, including those that failed a check and got no
        // new row.
        SaveServiceHelper.save(finApBills);

        //提醒消息
        sendMessageByInvFail(failInvUserIds, failInvApBillNos, invoiceBillNo);

        logger.info("CoordinationInvoiceService writeBackFinApAndSendMessage end");

        // needAssignFinApIds may be empty while isNeedAudit is true, in which case only submit and
        // audit run.
        return Tuple.create(needAssignFinApIds, isNeedAudit);
    }

    /**
     * Copies core bill type, number and entry sequence from traced receivable entries onto the
     * matching invoice rows, then saves the invoice once. Rows with no traced data keep their
     * values, and an empty map skips the save entirely.
     */
    private void writeBackInvoice(Map<Long, List<Map<String, Object>>> invoiceEntryCoreInfoMap,
                                  DynamicObject invoice) {
        if (ObjectUtils.isEmpty(invoiceEntryCoreInfoMap)) {
            return;
        }
        logger.info("CoordinationInvoiceService updateInvoices begin");

        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");

        // 写入核心单据信息
        for (DynamicObject invRow : entry) {
            // Looked up by invoice row id, as built at the end of constructCoordinationMap.
            List<Map<String, Object>> coreInfoMaps = invoiceEntryCoreInfoMap.get(invRow.getLong("id"));
            if (ObjectUtils.isEmpty(coreInfoMaps)) {
                continue;
            }

            // Only the first core-info map is used even when an invoice row traces to several
            // receivable entries.
            Map<String, Object> coreInfoMap = coreInfoMaps.get(0);

            Object eCoreBillType = coreInfoMap.get("e_corebilltype");
            Object eCoreBillNo = coreInfoMap.get("e_corebillno");
            Object eCoreBillEntrySeq = coreInfoMap.get("e_corebillentryseq");
            // An empty core bill type keeps the row's existing type, while number and entry
            // sequence are always overwritten, even with null.
            if (!ObjectUtils.isEmpty(eCoreBillType)) {
                invRow.set("corebilltype", eCoreBillType);
            }
            invRow.set("corebillno", eCoreBillNo);
            invRow.set("corebillentryseq", eCoreBillEntrySeq);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        logger.info("CoordinationInvoiceService updateInvoices end");
    }

    // 返回：key 发票分录ID，value 核心单据分录行信息map；以及应收单ID对应的本次开票金额
    private Tuple<Map<Long, List<Map<String, Object>>>, Map<Long, BigDecimal>> constructCoordinationMap(DynamicObject invoice) {
        // Traces the invoice through the integration platform. Each invoice item is linked to
        // original bill entries, those entries are linked by BOTP to receivable entries, and
        // receivables with relationpay true supply core-bill data and the summed amount plus tax
        // per receivable bill.
        logger.info("CoordinationInvoiceService constructCoordinationMap begin");

        // Matches the platform invoice by the saved invoice's code and number; each result row is
        // one invoice item with its id and sequence.
        QFilter filter = new QFilter("invoicecode", "=", invoice.getString("invoicecode"));
        filter.and(new QFilter("invoiceno", "=", invoice.getString("invoiceno")));

        // 1、根据发票找到集成平台的发票明细ID
        DynamicObjectCollection simVatInvoices = QueryServiceHelper.query("sim_vatinvoice",
                "id,invoicecode,invoiceno,items.id,items.seq", new QFilter[]{filter});

        // No platform invoice means nothing can be traced, signalled to coordination by returning
        // null.
        if (simVatInvoices.isEmpty()) {
            return null;
        }

        // 集成平台发票明细id与序号
        Map<Long, Integer> vatInvEntryId4SeqMap = new HashMap<>(16);
        // The item sequence is kept because it is later matched to each invoice row's
        // e_inventryseq.
        for (DynamicObject simVatInvoice : simVatInvoices) {
            long itemId = simVatInvoice.getLong("items.id");
            vatInvEntryId4SeqMap.put(itemId, simVatInvoice.getInt("items.seq"));
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap vatInvEntryId4SeqMap is :" + vatInvEntryId4SeqMap);

        // 2、发票分录ID找原始单据分录和应收单分录
        DynamicObjectCollection vatInvRelations = QueryServiceHelper.query("sim_bill_inv_relation",
                "tdetailid,sdetailid,sbillid,amount,tax",
                new QFilter[]{new QFilter("tdetailid", "in", vatInvEntryId4SeqMap.keySet())});

        List<Long> simOriginalBillIds = new ArrayList<>(16);
        // key 发票分录ID，value 集成平台单据分录list
        Map<Long, List<Long>> vatInvEntry4SimOriginalEntryMap = new HashMap<>(16);
        Map<Long, BigDecimal> originalEntry4TotalInvAmtMap = new HashMap<>(16);
        // Each relation row links one invoice item to one original bill entry and carries the
        // amount and tax invoiced for that link.
        for (DynamicObject vatInvRelation : vatInvRelations) {
            long originalBillId = vatInvRelation.getLong("sbillid");
            long originalEntryId = vatInvRelation.getLong("sdetailid");
            simOriginalBillIds.add(originalBillId);

            long vatInvEntryId = vatInvRelation.getLong("tdetailid");
            // getOrDefault with put creates the list the first time an item is seen and appends to
            // the same list afterwards.
            List<Long> originalEntryIds = vatInvEntry4SimOriginalEntryMap.getOrDefault(vatInvEntryId,
                    new ArrayList<>(8));
            originalEntryIds.add(originalEntryId);
            vatInvEntry4SimOriginalEntryMap.put(vatInvEntryId, originalEntryIds);

            // 同一原始单据分录可能关联多条发票明细，累计每条分录的开票金额
            BigDecimal invAmount = vatInvRelation.getBigDecimal("amount").add(vatInvRelation.getBigDecimal("tax"));

            // Amounts are summed per original entry. For example, entry E1 linked to two items
            // with 100 plus 13 tax and 50 plus 6.5 tax totals 169.5.
            BigDecimal totalInvAmount = originalEntry4TotalInvAmtMap.getOrDefault(originalEntryId, BigDecimal.ZERO);
            totalInvAmount = totalInvAmount.add(invAmount);
            originalEntry4TotalInvAmtMap.put(originalEntryId, totalInvAmount);
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap vatInvEntry4SimOriginalEntryMap is :" + vatInvEntry4SimOriginalEntryMap);
        logger.info("CoordinationInvoiceService constructCoordinationMap originalEntry4TotalInvAmtMap is :" + originalEntry4TotalInvAmtMap);

        // Finds, through BOTP link data, the ar_finarbill row tied to each original bill entry,
        // keyed by original entry id, with the receivable's bill and entry ids.
        Map<Long, BFRowId> simOriginalEntry4ArBFRowIdMap = BOTPHelper.loadNearSrcBFRowIdMap("sim_original_bill",
                "sim_original_bill_item", simOriginalBillIds.toArray(new Long[0]),
                originalEntry4TotalInvAmtMap.keySet().toArray(new Long[0]), "ar_finarbill");

        Map<Long, Long> simOriginalEntry4ArEntryMap = new HashMap<>(32);
        Set<Long> allFinArBillIds = new HashSet<>(32);
        for (Map.Entry<Long, BFRowId> entrySet : simOriginalEntry4ArBFRowIdMap.entrySet()) {
            Long simOriginalEntryId = entrySet.getKey();
            BFRowId finArBfRowId = entrySet.getValue();
            simOriginalEntry4ArEntryMap.put(simOriginalEntryId, finArBfRowId.getEntryId());
            allFinArBillIds.add(finArBfRowId.getBillId());
        }
        // Only receivable entries on bills with relationpay true are returned, so original entries
        // linked to other receivables drop out of both results.
        QFilter filter11 = new QFilter("entry.id", "in", simOriginalEntry4ArEntryMap.values());
        filter11.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter11.and(new QFilter("id", "in", allFinArBillIds));
        String selectors = "id,entry.id,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq";
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", selectors,
                new QFilter[]{filter11});

        Map<Long, Map<String, Object>> finArCoreInfoMap = new HashMap<>(32);
        Map<Long, Long> finArEntry4BillIdMap = new HashMap<>(32);

        // Each query row is one receivable entry, so both maps are keyed by receivable entry id.
        for (DynamicObject finArBill : finArBills) {
            finArEntry4BillIdMap.put(finArBill.getLong("entry.id"), finArBill.getLong("id"));

            // 原始核心单据信息
            String coreBillType = finArBill.getString("entry.e_corebilltype");
            String coreBillNo = finArBill.getString("entry.e_corebillno");
            int coreBillEntrySeq = finArBill.getInt("entry.e_corebillentryseq");
            Map<String, Object> coreInfoMap = new HashMap<>(4);
            coreInfoMap.put("e_corebilltype", coreBillType);
            coreInfoMap.put("e_corebillno", coreBillNo);
            coreInfoMap.put("e_corebillentryseq", coreBillEntrySeq);
            finArCoreInfoMap.put(finArBill.getLong("entry.id"), coreInfoMap);
        }

        Map<Long, List<Map<String, Object>>> invoiceEntryCoreInfoMap = new HashMap<>(8);
        Map<Integer, List<Map<String, Object>>> simVatSeq4CoreInfoMap = new HashMap<>(8);
        // Groups core info by platform item sequence. An item linked to several original entries
        // yields several maps in its list, and items with no qualifying receivable entry are
        // skipped.
        for (Map.Entry<Long, Integer> entrySet : vatInvEntryId4SeqMap.entrySet()) {
            Long itemId = entrySet.getKey();
            Integer simVatSeq = entrySet.getValue();
            List<Long> tempSimOriginalEntryIds = vatInvEntry4SimOriginalEntryMap.get(itemId);
            if (ObjectUtils.isEmpty(tempSimOriginalEntryIds)) {
                continue;
            }
            for (Long tempSimOriginalEntryId : tempSimOriginalEntryIds) {
                Long finArEntryId = simOriginalEntry4ArEntryMap.get(tempSimOriginalEntryId);
                if (ObjectUtils.isEmpty(finArEntryId)) {
                    continue;
                }
                Map<String, Object> coreInfoMap = finArCoreInfoMap.get(finArEntryId);
                if (ObjectUtils.isEmpty(coreInfoMap)) {
                    continue;
                }
                List<Map<String, Object>> coreInfoMaps = simVatSeq4CoreInfoMap.getOrDefault(simVatSeq,
                        new ArrayList<>(8));
                coreInfoMaps.add(coreInfoMap);
                simVatSeq4CoreInfoMap.put(simVatSeq, coreInfoMaps);
            }
        }
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");

        // Invoice rows whose e_inventryseq equals a platform item sequence get that item's core
        // info, keyed by invoice row id; other rows are not included.
        for (DynamicObject invRow : entry) {
            int eInvEntrySeq = invRow.getInt("e_inventryseq");
            List<Map<String, Object>> coreInfoMaps = simVatSeq4CoreInfoMap.get(eInvEntrySeq);
            if (ObjectUtils.isEmpty(coreInfoMaps)) {
                continue;
            }
            invoiceEntryCoreInfoMap.put(invRow.getLong("id"), coreInfoMaps);
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap invoiceEntryCoreInfoMap is :" + invoiceEntryCoreInfoMap);

        // Sums original-entry totals per receivable bill, skipping entries without a traced amount
        // or a relationpay receivable. For example, two entries of bill R1 with 169.5 and 30.5
        // give R1→200.
        Map<Long, BigDecimal> finAr4ApInvoiceAmtMap = new HashMap<>(8);
        for (Map.Entry<Long, Long> entrySet : simOriginalEntry4ArEntryMap.entrySet()) {
            Long simOriginalEntryId = entrySet.getKey();
            Long finArEntryId = entrySet.getValue();
            BigDecimal simOriginalEntryTotalInvAmt = originalEntry4TotalInvAmtMap.get(simOriginalEntryId);
            if (simOriginalEntryTotalInvAmt == null) {
                continue;
            }
            Long finArBillId = finArEntry4BillIdMap.get(finArEntryId);
            if (finArBillId == null) {
                continue;
            }
            BigDecimal finArTotalInvAmt = finAr4ApInvoiceAmtMap.getOrDefault(finArBillId, BigDecimal.ZERO);
            finArTotalInvAmt = finArTotalInvAmt.add(simOriginalEntryTotalInvAmt);
            finAr4ApInvoiceAmtMap.put(finArBillId, finArTotalInvAmt);
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap finAr4ApInvoiceAmtMap is :" + finAr4ApInvoiceAmtMap);
        logger.info("CoordinationInvoiceService constructCoordinationMap end");

        return Tuple.create(invoiceEntryCoreInfoMap, finAr4ApInvoiceAmtMap);
    }

    /**
     * Appends a new coordinated invoice row to the bill, copying invoice fields, with canUseAmt as
     * the usable amount. Only the in-memory bill changes, so callers must save it.
     */
    private void finApInvEntrySetValue(DynamicObject finApBill, DynamicObject invoice, BigDecimal canUseAmt) {
        DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
        DynamicObject invRow = invEntry.addNew();
        invRow.set("invid", invoice.getLong("id"));
        // 单据编号
        invRow.set("i_billno", invoice.getString("billno"));
        // 发票类型
        invRow.set("i_invoicetype", invoice.getString("invoicetype"));
        // 发票类型（新）
        invRow.set("i_invoicetypef7", invoice.get("invoicetypef7"));
        // 发票代码
        invRow.set("i_invoicecode", invoice.getString("invoicecode"));
        // 发票号码
        invRow.set("i_invoiceno", invoice.getString("invoiceno"));
        // 开票时间
        invRow.set("i_invoicedate", invoice.getDate("issuedate"));
        //价税合计
        invRow.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        // 税率
        invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        // 税额
        invRow.set("i_tax", invoice.getBigDecimal("tax"));
        // 金额
        invRow.set("i_amount", invoice.getBigDecimal("amount"));
        // For PLANE and PAYLETTER invoice types the row amount is recalculated as price-tax total
        // minus tax, replacing the amount just set, e.g. 113 − 13 = 100.
        String invoiceType = invoice.getString("invoicetype");
        if ("PLANE"
                .equals(invoiceType) || "PAYLETTER"
                .equals(invoiceType)) {
            invRow.set("i_amount",
                    invoice.getBigDecimal("pricetaxtotal")
                            .subtract(invoice.getBigDecimal("tax")));
        }
        // 往来户名称
        invRow.set("i_asstactname",
                invoice.getString("asstactname"));
        // 购买方名称
        invRow.set("i_buyername", invoice.getString("buyername"));
        // 是否抵扣
        invRow.set("i_istaxdeduction",
                invoice.getBoolean("istaxdeduction"));
        // 备注
        invRow.set("i_remark", invoice.getString("remark"));
        // 来源类型
        invRow.set("i_srctype", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        // 是否补票
        invRow.set("i_issupplement", "0");
        // 发票流水号
        invRow.set("i_serialno", invoice.getString("serialno"));
        // 可用金额
        invRow.set("i_canuseamt", canUseAmt);
        // 币别
        invRow.set("i_currency", invoice.getDynamicObject("currency"));
    }

    /**
     * Loads the invoice by serial number with the fields that finApInvEntrySetValue copies, the
     * supplier fields set during write-back, and the entry fields e_inventryseq and corebill* that
     * writeBackInvoice matches and updates.
     */
    private DynamicObject getInvoice(String serialNo) {
        String selectors =
                "invoicecode,invoiceno,e_inventryseq,billno,invoicetype,invoicetypef7,issuedate,pricetaxtotal,"
                        + "taxrate,tax,amount,asstactname,buyername,"
                        + "istaxdeduction,remark,serialno,currency,receivablessupp,isreffin,businesssource,org,corebilltype,corebillno,corebillentryseq";
        return BusinessDataServiceHelper.loadSingle("ap_invoice", selectors,
                new QFilter[]{new QFilter("serialno", "=", serialNo)});
    }

    /**
     * Reads the buyer tax number from the org's invoice-cloud config and adds it to the caller's
     * map as "buyerTaxNo". It downloads by number into invoiceVOs, then turns them into invoices
     * with the cloud resolve service. Only the first generated invoice is returned, or null if
     * none.
     */
    private DynamicObject downloadInvoiceAndSave(Map<String, Object> invoiceParam) {
        // Unboxing throws NullPointerException when "orgid" is absent, before any download is
        // attempted.
        long orgId = (Long) invoiceParam.get("orgid");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
        String buyerTaxNo = config.getTaxRegnum();
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        // This changes the caller's map, so the buyer tax number stays in coordinateParam for
        // later steps and for the log line in coordinationInvoice.
        invoiceParam.put("buyerTaxNo", buyerTaxNo);
        APIHelper.invDownloadByNo(invoiceParam, invoiceVOs);
        if (invoiceVOs.isEmpty()) {
            return null;
        }

        Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(
                ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());

        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        resolveParam.setOrgId(orgId).setBizType((String) invoiceParam.get("biztype"));

        List<DynamicObject> invoices = resolveService.genInvoice(resolveParam, invoiceVOs);

        // Null here leads issueInvoice to warn creators and throw, so a download that yields VOs
        // but no invoice is treated as a failed download.
        return ObjectUtils.isEmpty(invoices) ? null : invoices.get(0);
    }

    /**
     * Sends one reminder listing every failed payable number and the invoice bill number, followed
     * by the two automatic-linking conditions on separate lines. No failures means no message.
     */
    private void sendMessageByInvFail(Set<Long> failInvUserIds, Set<String> failInvApBillNos, String invoiceBillNo) {
        logger.info("CoordinationInvoiceService sendMessageByInvFail failInvUserIds is : " + failInvUserIds);
        if (failInvUserIds.isEmpty()) {
            return;
        }

        String title = ResManager.loadKDString("内部往来业务发票关联应付失败提醒。", "CoordinationInvoiceService_1",
                "fi-ap-business", new Object[0]);
        // failInvApBillNos is a HashSet, so the bill numbers are joined in no fixed order and each
        // number appears once.
        String content = String.format(ResManager.loadKDString(
                "您好。内部往来业务财务应付单%1$s，所关联的财务应收单已全额开票并生成收票单%2$s，由于财务应付单不满足自动关联发票条件，请及时关注并手工关联。应付自动关联发票条件：",
                "CoordinationInvoiceService_2", "fi-ap-business", new Object[0]), String.join(",", failInvApBillNos),
                invoiceBillNo) + "\n" + ResManager.loadKDString(
                "应收协同生成应付：财务应付单单据状态=暂存或已提交 并且 财务应付单未关联发票；", "CoordinationInvoiceService_3",
                "fi-ap-business", new Object[0]) + "\n" + ResManager.loadKDString(
                "应付协同生成应收：财务应付单未关联发票。", "CoordinationInvoiceService_4",
                "fi-ap-business", new Object[0]);
        sendMCMessage(title, content, new ArrayList<>(failInvUserIds));
    }

    /**
     * Traces the notified code and number through the integration platform to receivables and
     * splits them by direction. It collects the creators of the related payables and warns them
     * that the invoice was not found in the pool; when no creator is found, nothing is sent.
     */
    private void downloadInvoiceSendMessage(Map<String, Object> coordinateParam) {
        Object invoiceNo = coordinateParam.get("invoiceno");
        Object invoiceCode = coordinateParam.get("invoicecode");
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and(new QFilter("invoiceno", "=", invoiceNo));

        // 1、根据发票找到集成平台的发票明细ID
        DynamicObjectCollection simVatInvoices = QueryServiceHelper.query("sim_vatinvoice", "items.id",
                new QFilter[]{filter});

        List<Long> itemIds = new ArrayList<>(16);
        for (DynamicObject simVatInvoice : simVatInvoices) {
            itemIds.add(simVatInvoice.getLong("items.id"));
        }

        // 2、集成平台的单据之间的关联关系
        DynamicObjectCollection vatInvRelations = QueryServiceHelper.query("sim_bill_inv_relation",
                "tdetailid,sdetailid,sbillid", new QFilter[]{new QFilter("tdetailid", "in", itemIds)});

        List<Long> simOriginalBillIds = new ArrayList<>(16);

        List<Long> simOriginalEntryIds = new ArrayList<>(16);

        for (DynamicObject vatInvRelation : vatInvRelations) {
            long originalBillId = vatInvRelation.getLong("sbillid");
            long originalEntryId = vatInvRelation.getLong("sdetailid");
            simOriginalBillIds.add(originalBillId);

            simOriginalEntryIds.add(originalEntryId);

        }
        // Unlike constructCoordinationMap, only receivable bill ids are needed here, grouped per
        // original bill, so every list is flattened into one id list.
        Map<Long, List<Long>> simOriginal4ArBillMap = BOTPNewHelper.loadNearSourceBillIds("sim_original_bill",
                "sim_original_bill_item", simOriginalBillIds.toArray(new Long[0]),
                simOriginalEntryIds.toArray(new Long[0]), "ar_finarbill");

        List<Long> allFinArBillIds = new ArrayList<>(16);

        for (Map.Entry<Long, List<Long>> entrySet : simOriginal4ArBillMap.entrySet()) {
            allFinArBillIds.addAll(entrySet.getValue());
        }

        DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill",
                "id,sourcebillid,sourcebilltype", new QFilter[]{new QFilter("id", "in", allFinArBillIds)}, "");

        // 应付协同生成应收：应收单的来源应付单
        List<Long> apArCoorApIds = new ArrayList<>(8);
        // 应收协同生成应付：由应收单协同生成应付单的应收单
        List<Long> arApCoorArIds = new ArrayList<>(8);

        // A List, so a creator found by both lookups, or on several payables, appears more than
        // once in the recipients.
        List<Long> userIds = new ArrayList<>(8);

        // A receivable sourced from a payable points back to it through sourcebillid, which is
        // parsed from a String. Any other source type is treated as a receivable whose generated
        // payables are found by their sourcebillid.
        for (Row arRow : finArDataSet) {
            if ("ap_finapbill".equals(arRow.getString("sourcebilltype"))) {
                apArCoorApIds.add(Long.parseLong(arRow.getString("sourcebillid")));
            } else {
                arApCoorArIds.add(arRow.getLong("id"));
            }
        }
        finArDataSet.close();

        // 应收协同生成应付
        if (!arApCoorArIds.isEmpty()) {
            // Payables generated from the receivables; their creators are warned.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "creator",
                    new QFilter[]{new QFilter("sourcebillid", "in", arApCoorArIds)}, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
            }
            finApDataSet.close();
        }

        // 应付协同生成应收
        if (!apArCoorApIds.isEmpty()) {
            // Source payables of the receivables; their creators are warned as well.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "creator",
                    new QFilter[]{new QFilter("id", "in", apArCoorApIds)}, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
            }
            finApDataSet.close();
        }

        // The warning reuses the "not in the input invoice pool" text that issueInvoice also puts
        // into the exception it throws next.
        if (!userIds.isEmpty()) {
            String title = ResManager.loadKDString("内部往来业务发票发票下载失败提醒", "CoordinationInvoiceService_11",
                    "fi-ap-business", new Object[0]);
            // 进项票池不存在以下发票，自动收票失败。%1$s。
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(invoiceNo, invoiceCode);
            String content = String.format(
                    ResManager.loadKDString("进项票池不存在以下发票，自动收票失败。%1$s。",
                            "CoordinationInvoiceService_10",
                            "fi-ap-business", new Object[0]),
                    invoiceCodeAndNoMessage);
            sendMCMessage(title, content, new ArrayList<>(userIds));
        }
    }

    /**
     * Builds one message-center notice for all given users, with a fixed sender name and tag and
     * app id and source "ap", and sends it in a single batch call.
     */
    private void sendMCMessage(String title, String content, List<Long> userIds) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");// 消息地址类型 消息（默认值） 待办 已办
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderName(ResManager.loadKDString("财务云", "CoordinationInvoiceService_5",
                "fi-ap-business", new Object[0]));
        messageInfo.setTag(ResManager.loadKDString("必读", "CoordinationInvoiceService_0",
                "fi-ap-business", new Object[0]));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        messageInfo.setNestAppid("ap");
        messageInfo.setSource("ap");

        // The result map is only logged and not checked, so nothing here reacts to a failed send.
        Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(messageInfo));
        logger.info("CoordinationInvoiceService sendMCMessage result : " + result);
    }

    /**
     * Picks the text by which values are present: code only, number only, or otherwise both. When
     * both are empty the combined form is used with those empty values.
     */
    private String getInvoiceCodeAndNoMessage(Object invoiceNo, Object invoiceCode) {
        String invoiceCodeAndNoMessage = null;
        // ObjectUtils.isEmpty decides presence, so an empty string counts as missing.
        if (ObjectUtils.isEmpty(invoiceNo) && !ObjectUtils.isEmpty(invoiceCode)) {
            // 发票代码：%1$s
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString(
                    "发票代码：%1$s", "CoordinationInvoiceService_12", "fi-ap-business", new Object[0]), invoiceCode);
        } else if (!ObjectUtils.isEmpty(invoiceNo) && ObjectUtils.isEmpty(invoiceCode)) {
            // 发票号码：%1$s
            invoiceCodeAndNoMessage = String.format(
                    ResManager.loadKDString("发票号码：%1$s", "CoordinationInvoiceService_13",
                            "fi-ap-business", new Object[0]), invoiceNo);
        } else {
            // 发票号码：%1$s，发票代码：%2$s
            invoiceCodeAndNoMessage = String.format(
                    ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s",
                            "CoordinationInvoiceService_14", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
        }
        return invoiceCodeAndNoMessage;
    }
}
