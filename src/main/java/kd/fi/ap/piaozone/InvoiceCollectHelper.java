package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收票的公共计算
 */
public class InvoiceCollectHelper {

    /**
     * The invoice's tax rate, or, when it has none, its tax over its amount in percent.
     */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        BigDecimal taxRate = invoice.getBigDecimal("taxrate");
        BigDecimal amount = invoice.getBigDecimal("amount");
        if (taxRate.signum() != 0 || amount.signum() == 0) {
            return taxRate;
        }
        return invoice.getBigDecimal("tax").multiply(BigDecimal.valueOf(100)).divide(amount, 2, RoundingMode.HALF_UP);
    }
}
