/*
 * Shared helpers for AP bills and their invoices. They recompute a bill's uninvoiced amount and
 * deductible tax from its invoice rows, read the configured extra invoice-collect source types,
 * and list the bill fields the adjustment (校差) reads and writes. They also refresh invoice
 * statuses from the invoice cloud. The writing helpers update every record in memory first and
 * then save the whole array in one call; the deduction helper skips that save when isSave is
 * false.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 应付单与发票的公共处理
 */
public class InvoiceHelper {

    /**
     * Sets uninvoicedamt to pricetaxtotal less the used amounts of the invoice rows, then saves.
     */
    public static void saveFinAndWriteBack(DynamicObject[] finApBills) {
        for (DynamicObject finApBill : finApBills) {
            // Example: pricetaxtotal 1000 with rows using 600 and 400 gives uninvoicedamt 0; with
            // only the 400 row left it gives 600.
            BigDecimal usedAmt = BigDecimal.ZERO;
            // A bill with no invoice rows sums to zero, so its whole pricetaxtotal counts as
            // uninvoiced; a row with a negative used amount raises it.
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                usedAmt = usedAmt.add(invRow.getBigDecimal("i_usedamt"));
            }
            finApBill.set("uninvoicedamt", finApBill.getBigDecimal("pricetaxtotal").subtract(usedAmt));
        }
        // One batch save for all bills, done only after every amount has been set.
        SaveServiceHelper.save(finApBills);
    }

    /**
     * 扩展的票收集来源类型，配置 ap.invoice.extendsrctypes（逗号分隔），未配置时为空
     */
    public static List<String> getExtendSrcTypes() {
        String extendSrcTypes = ErStdConfig.get("ap.invoice.extendsrctypes");
        // A missing or empty setting gives a new, growable empty list.
        if (ObjectUtils.isEmpty(extendSrcTypes)) {
            return new ArrayList<>(2);
        }
        // Values are split on commas exactly as written, with no trimming, so "a, b" yields "a"
        // and " b"; Arrays.asList gives a fixed-size list, so adding to it throws.
        return Arrays.asList(extendSrcTypes.split(","));
    }

    /**
     * 校差读写的应付单字段
     */
    public static Set<String> getInvoiceAdjustSelectors() {
        // A new mutable set on every call, so a caller may add to it without affecting other
        // callers.
        return new HashSet<>(Arrays.asList("pricetaxtotal", "amount", "tax", "invtaxdiff", "i_usedamt",
                "i_pricetaxtotal", "i_tax"));
    }

    /**
     * Sets each invoice's status to the one the invoice cloud gives now, found with the tax number
     * of the invoice's org; an invoice the cloud lacks keeps its status.
     */
    public static void updateInvoiceStatus(Long[] invoiceIds) {
        // Only org, status, code and number are loaded; ids with no record are simply absent from
        // the loop.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "org,invoicestatus,invoicecode,invoiceno",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            // The org is loaded for each invoice to reach its invoice-cloud config, whose tax
            // registration number is sent as the buyer tax number.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(invoice.getLong("org.id"), "bos_org");
            Map<String, Object> param = new HashMap<>(4);
            param.put("buyerTaxNo", KingdeeInvoiceCloudConfig.getConfig(org).getTaxRegnum());
            param.put("invoiceno", invoice.getString("invoiceno"));
            param.put("invoicecode", invoice.getString("invoicecode"));
            List<InvoiceVO> invoiceVOs = new ArrayList<>(1);
            // Results come back through the list passed in; an empty list leaves the status
            // unchanged, and only the first entry is used.
            APIHelper.invDownloadByNo(param, invoiceVOs);
            if (!invoiceVOs.isEmpty()) {
                invoice.set("invoicestatus", invoiceVOs.get(0).getInvoiceStatus());
            }
        }
        // Every loaded invoice is saved, including those whose status did not change.
        SaveServiceHelper.save(invoices);
    }

    /**
     * Sets curdeductibleamt to the tax of the tax-deductible invoice rows; saves only when isSave.
     */
    public static void updateFinTaxDeductionLogic(DynamicObject[] finApBills, boolean isSave) {
        for (DynamicObject finApBill : finApBills) {
            // Starts from zero on each bill, so a bill without flagged rows gets 0, replacing any
            // earlier value.
            BigDecimal deductibleAmt = BigDecimal.ZERO;
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                // Only flagged rows count: rows with tax 69 (flagged) and 52 (not flagged) give
                // 69.
                if (invRow.getBoolean("i_istaxdeduction")) {
                    deductibleAmt = deductibleAmt.add(invRow.getBigDecimal("i_tax"));
                }
            }
            finApBill.set("curdeductibleamt", deductibleAmt);
        }
        // With isSave false the caller must save, or the new amounts stay in memory only.
        if (isSave) {
            SaveServiceHelper.save(finApBills);
        }
    }
}
