/*
 * Builds match records for AP bills, pairing either two AP bills or one invoice with one AP bill,
 * and keeps the bills' hadwrittenoff flag in step with the bill-to-bill records. articulate groups
 * both param lists by accurate id, loads the named bills once, and walks the bill groups. It saves
 * the new records and the written-off bills in two calls. unArticulate deletes records and clears
 * the flag on bills that no remaining bill-to-bill record names. Each record holds one entry row.
 */
package kd.fi.ap.business.invoice.articulate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/**
 * 应付单与发票、应付单与应付单的精确匹配，生成匹配记录
 */
public class FinApInvoiceArticulateServiceImpl implements IInvoiceArticulateService {

    private static final Log logger = LogFactory.getLog(FinApInvoiceArticulateServiceImpl.class);

    /**
     * Params that share an accurateArticulateId make one record: two AP bills, or one invoice with
     * one AP bill. Other groups are left alone.
     */
    @Override
    public void articulate(InvoiceArticulateContext context, List<InvoiceArticulateBillParam> invoiceParams,
                           List<InvoiceArticulateBillParam> billParams) {
        logger.info("FinApInvoiceArticulateServiceImpl articulate billParams : " + billParams);
        // Grouping keeps first-seen order, so records follow the order in which accurate ids first
        // appear among billParams.
        Map<Long, List<Long>> group4InvoiceIds = groupByAccurateId(invoiceParams);
        Map<Long, List<Long>> group4BillIds = groupByAccurateId(billParams);
        Set<Long> allBillIds = billParams.stream().map(InvoiceArticulateBillParam::getBillId).collect(Collectors.toSet());
        // One load covers every bill in every group; the selectors include the inventry fields
        // that the invoice branch sums.
        Map<Long, DynamicObject> billMap = Arrays.stream(BusinessDataServiceHelper.load("ap_finapbill",
                "org,pricetaxtotal,hadwrittenoff,invid,i_usedamt", new QFilter[]{new QFilter("id", "in", allBillIds)}))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));

        List<DynamicObject> records = new ArrayList<>(8);
        Set<DynamicObject> writtenOffBills = new HashSet<>(8);
        // Only bill groups are walked. An invoice group whose accurate id has no bills gives no
        // record, and other shapes, such as two invoices with one bill, are skipped.
        for (Map.Entry<Long, List<Long>> entrySet : group4BillIds.entrySet()) {
            List<Long> invoiceIds = group4InvoiceIds.getOrDefault(entrySet.getKey(), Collections.emptyList());
            List<DynamicObject> bills = entrySet.getValue().stream().map(billMap::get).collect(Collectors.toList());
            if (invoiceIds.isEmpty() && bills.size() == 2) {
                // 应付单和应付单：按金额绝对值较小者匹配，各自保留方向
                DynamicObject bill = bills.get(0);
                DynamicObject assBill = bills.get(1);
                // Example: totals of 100 and -60 give matchAmt 60, saved as 60 on the first side
                // and -60 on the second, each signed by its own total. A zero total gives a zero
                // amount on that side.
                BigDecimal matchAmt = bill.getBigDecimal("pricetaxtotal").abs()
                        .min(assBill.getBigDecimal("pricetaxtotal").abs());
                records.add(newRecord(bill, FINAP_FINAP_TYPE, "ap_finapbill", bill.getLong("id"),
                        matchAmt.multiply(BigDecimal.valueOf(bill.getBigDecimal("pricetaxtotal").signum())),
                        assBill.getLong("id"),
                        matchAmt.multiply(BigDecimal.valueOf(assBill.getBigDecimal("pricetaxtotal").signum()))));
                bill.set("hadwrittenoff", Boolean.TRUE);
                assBill.set("hadwrittenoff", Boolean.TRUE);
                // Only bill-to-bill matches set the flag, so only these bills are saved again.
                writtenOffBills.addAll(bills);
            } else if (invoiceIds.size() == 1 && bills.size() == 1) {
                // 发票和应付单：按应付单发票行的已用金额匹配
                DynamicObject bill = bills.get(0);
                long invoiceId = invoiceIds.get(0);
                // Only rows of this invoice count: rows (invid 7, 30), (7, 20) and (8, 5) give 50
                // for invoice 7, and no such row gives zero. The invoice fills the bill side of
                // the record and the AP bill the associated side, both with this amount.
                BigDecimal usedAmt = bill.getDynamicObjectCollection("inventry").stream()
                        .filter(invRow -> invRow.getLong("invid") == invoiceId)
                        .map(invRow -> invRow.getBigDecimal("i_usedamt"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                records.add(newRecord(bill, INVOICE_FINAP_TYPE, "ap_invoice", invoiceId, usedAmt,
                        bill.getLong("id"), usedAmt));
            }
        }
        // Both saves run even when nothing matched, with empty arrays.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(writtenOffBills.toArray(new DynamicObject[0]));
    }

    /**
     * Removes the records; an AP bill that no bill-to-bill record names any more is no longer
     * written off.
     */
    @Override
    public void unArticulate(List<Long> recordIds) {
        logger.info("FinApInvoiceArticulateServiceImpl unArticulate recordIds : " + recordIds);
        QFilter recordFilter = new QFilter("id", "in", recordIds);
        // Bill ids come only from bill-to-bill records, since invoice matches never set
        // hadwrittenoff.
        recordFilter.and("writeofftypeid", "=", FINAP_FINAP_TYPE);
        Set<Long> finApBillIds = new HashSet<>(8);
        for (DynamicObject record : QueryServiceHelper.query("ap_matchrecord_verify", "entry.billid,entry.assbillid",
                new QFilter[]{recordFilter})) {
            finApBillIds.add(record.getLong("entry.billid"));
            finApBillIds.add(record.getLong("entry.assbillid"));
        }
        // The read must come before the delete, because deleted records can no longer be queried.
        // The delete covers every given id, whatever its type.
        DeleteServiceHelper.delete("ap_matchrecord_verify", new QFilter[]{new QFilter("id", "in", recordIds)});
        if (finApBillIds.isEmpty()) {
            return;
        }
        // Querying after the delete leaves only the kept records. Example: deleting a record for
        // bills 1 and 2 while another still links 2 and 3 clears the flag on bill 1 only.
        QFilter remainFilter = new QFilter("writeofftypeid", "=", FINAP_FINAP_TYPE);
        Set<Long> stillWrittenOffIds = new HashSet<>(8);
        for (DynamicObject record : QueryServiceHelper.query("ap_matchrecord_verify", "entry.billid,entry.assbillid",
                new QFilter[]{remainFilter})) {
            stillWrittenOffIds.add(record.getLong("entry.billid"));
            stillWrittenOffIds.add(record.getLong("entry.assbillid"));
        }
        finApBillIds.removeAll(stillWrittenOffIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", finApBillIds)});
        for (DynamicObject bill : bills) {
            bill.set("hadwrittenoff", Boolean.FALSE);
        }
        SaveServiceHelper.save(bills);
    }

    private Map<Long, List<Long>> groupByAccurateId(List<InvoiceArticulateBillParam> params) {
        Map<Long, List<Long>> group4BillIds = new LinkedHashMap<>(8);
        for (InvoiceArticulateBillParam param : params) {
            group4BillIds.computeIfAbsent(param.getAccurateArticulateId(), key -> new ArrayList<>(2))
                    .add(param.getBillId());
        }
        return group4BillIds;
    }

    private DynamicObject newRecord(DynamicObject finApBill, long writeOffTypeId, String billType, long billId,
                                    BigDecimal matchAmt, long assBillId, BigDecimal assMatchAmt) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_matchrecord_verify");
        record.set("org", finApBill.get("org"));
        // wfseq is a new global id as text, one per record.
        record.set("wfseq", String.valueOf(DB.genGlobalLongIds(1)[0]));
        record.set("writeofftypeid", writeOffTypeId);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billtype", billType);
        row.set("billid", billId);
        // The associated side is always an AP bill; billType names what billId is.
        row.set("assbilltype", "ap_finapbill");
        row.set("assbillid", assBillId);
        row.set("matchamt", matchAmt);
        row.set("assmatchamt", assMatchAmt);
        return record;
    }
}
