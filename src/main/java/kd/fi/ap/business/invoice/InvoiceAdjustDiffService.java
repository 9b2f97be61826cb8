package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.vo.InvoiceAdjustParam;

/**
 * 应付单与发票的税额校差：invtaxdiff 记录上次校差调到应付单上的税额差，供下次回滚
 */
public class InvoiceAdjustDiffService {

    /**
     * Rolls back the last adjustment, then, for ROLLBACKTHENADJUST and a bill whose invoice rows'
     * used amounts cover its whole pricetaxtotal, moves the bill's tax to the invoices' tax for
     * those amounts. The bills are not saved here.
     */
    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam param) {
        for (DynamicObject finApBill : finApBills) {
            // 回滚上次校差
            adjustTax(finApBill, finApBill.getBigDecimal("invtaxdiff").negate());
            finApBill.set("invtaxdiff", BigDecimal.ZERO);
            if (param.getInvoiceAdjustEnum() == InvoiceAdjustEnum.ROLLBACK) {
                continue;
            }
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            BigDecimal usedAmt = BigDecimal.ZERO;
            BigDecimal invoiceTax = BigDecimal.ZERO;
            for (DynamicObject invRow : invEntry) {
                BigDecimal iUsedAmt = invRow.getBigDecimal("i_usedamt");
                usedAmt = usedAmt.add(iUsedAmt);
                BigDecimal iPriceTaxTotal = invRow.getBigDecimal("i_pricetaxtotal");
                if (iPriceTaxTotal.signum() != 0) {
                    // 发票按已用金额分摊的税额
                    invoiceTax = invoiceTax.add(invRow.getBigDecimal("i_tax").multiply(iUsedAmt)
                            .divide(iPriceTaxTotal, 2, RoundingMode.HALF_UP));
                }
            }
            if (invEntry.isEmpty() || usedAmt.compareTo(finApBill.getBigDecimal("pricetaxtotal")) != 0) {
                continue;
            }
            BigDecimal diff = invoiceTax.subtract(finApBill.getBigDecimal("tax"));
            adjustTax(finApBill, diff);
            finApBill.set("invtaxdiff", diff);
        }
    }

    /**
     * Moves an amount from the bill's amount to its tax, so that pricetaxtotal stays.
     */
    private void adjustTax(DynamicObject finApBill, BigDecimal diff) {
        finApBill.set("tax", finApBill.getBigDecimal("tax").add(diff));
        finApBill.set("amount", finApBill.getBigDecimal("amount").subtract(diff));
    }
}
