/*
 * Gives AP bills' invoice rows a used amount out of what each bill still has uninvoiced, saves the
 * bills, then matches each bill with every invoice it was given. Amounts come first from the
 * caller's preferred occupy map, else from the row's i_canuseamt. They are capped at what the bill
 * has left. The pairs found go to the articulate service and, when requested, are linked as
 * invoice-to-bill relations.
 */
package kd.fi.ap.business.invoice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BillRelationBuilder;

/**
 * 应付单自动分配发票：给发票行占用金额，匹配发票与应付单
 */
public class FinApAssignInvoiceServiceImpl implements IAssignInvoiceService {

    private static final Log logger = LogFactory.getLog(FinApAssignInvoiceServiceImpl.class);

    /**
     * A row without a used amount, of a source type in needAutoOccupySrcTypes (any type when none
     * are given), takes the amount it occupied before, else i_canuseamt, up to what the bill has
     * left uninvoiced.
     */
    @Override
    public void assign(AssignInvoiceParam param) {
        logger.info("FinApAssignInvoiceServiceImpl assign billIds : " + param.getBillIds());
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "pricetaxtotal,uninvoicedamt,invid,i_srctype,i_usedamt,i_canuseamt",
                new QFilter[]{new QFilter("id", "in", param.getBillIds())});
        Set<String> srcTypes = param.getNeedAutoOccupySrcTypes();
        Map<Long, Map<Long, BigDecimal>> occupyMap = param.getFinAp4InvoiceOccupyMap() == null
                ? Collections.emptyMap() : param.getFinAp4InvoiceOccupyMap();
        // key 应付单id，value 本次分配的发票id
        Map<Long, List<Long>> finAp4AssignInvoiceMap = new LinkedHashMap<>(8);
        for (DynamicObject finApBill : finApBills) {
            long finApBillId = finApBill.getLong("id");
            // restAmt is pricetaxtotal less the used amounts already on all rows, taken before
            // this call changes any.
            BigDecimal restAmt = finApBill.getBigDecimal("pricetaxtotal");
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                restAmt = restAmt.subtract(invRow.getBigDecimal("i_usedamt"));
            }
            Map<Long, BigDecimal> invoice4OccupyAmtMap = occupyMap.getOrDefault(finApBillId, Collections.emptyMap());
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                // Rows that already have a used amount are left as they are.
                if (invRow.getBigDecimal("i_usedamt").signum() != 0
                        || (!ObjectUtils.isEmpty(srcTypes) && !srcTypes.contains(invRow.getString("i_srctype")))) {
                    continue;
                }
                long invId = invRow.getLong("invid");
                // The preferred amount is looked up by bill id, then by invoice id; a bill or
                // invoice absent from the map falls back to i_canuseamt.
                BigDecimal usedAmt = invoice4OccupyAmtMap.getOrDefault(invId, invRow.getBigDecimal("i_canuseamt"));
                // Example: pricetaxtotal 100 with 30 already used leaves 70. A row offering 50
                // takes 50, leaving 20; the next row offering 40 is cut to 20; any later row is
                // cut to 0 and skipped. A cut amount takes restAmt's sign.
                if (usedAmt.abs().compareTo(restAmt.abs()) > 0) {
                    usedAmt = restAmt;
                }
                if (usedAmt.signum() == 0) {
                    continue;
                }
                invRow.set("i_usedamt", usedAmt);
                restAmt = restAmt.subtract(usedAmt);
                finAp4AssignInvoiceMap.computeIfAbsent(finApBillId, key -> new ArrayList<>(4)).add(invId);
            }
        }
        // The bills are saved before the early return, so they are saved even when no row got an
        // amount.
        InvoiceHelper.saveFinAndWriteBack(finApBills);
        logger.info("FinApAssignInvoiceServiceImpl assign finAp4AssignInvoiceMap : " + finAp4AssignInvoiceMap);
        if (finAp4AssignInvoiceMap.isEmpty()) {
            return;
        }

        // 发票与应付单精确匹配
        List<InvoiceArticulateBillParam> invoiceParams = new ArrayList<>(8);
        List<InvoiceArticulateBillParam> billParams = new ArrayList<>(8);
        for (Map.Entry<Long, List<Long>> entrySet : finAp4AssignInvoiceMap.entrySet()) {
            for (Long invId : entrySet.getValue()) {
                // Every bill-invoice pair gets its own fresh accurate id, so each group reaching
                // articulate has one invoice and one bill and becomes an invoice-to-bill record.
                long accurateId = DB.genGlobalLongIds(1)[0];
                invoiceParams.add(new InvoiceArticulateBillParam().setBillId(invId).setAccurateArticulateId(accurateId));
                billParams.add(new InvoiceArticulateBillParam().setBillId(entrySet.getKey())
                        .setAccurateArticulateId(accurateId));
            }
        }
        IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
        articulateService.articulate(new InvoiceArticulateContext().setAccurateArticulate(true), invoiceParams,
                billParams);

        // Relations are saved per bill, from the invoices it was given to that bill, and only
        // after articulation.
        if (param.isCreateBOTP()) {
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            for (Map.Entry<Long, List<Long>> entrySet : finAp4AssignInvoiceMap.entrySet()) {
                billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
            }
        }
    }
}
