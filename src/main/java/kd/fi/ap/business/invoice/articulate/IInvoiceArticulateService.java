/*
 * Contract for creating and removing match records; the two constants are the writeofftypeid
 * values that the implementation stores and filters on.
 */
package kd.fi.ap.business.invoice.articulate;

import java.util.List;

import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/**
 * 发票与应付单的匹配、取消匹配
 */
public interface IInvoiceArticulateService {

    /**
     * 应付单和应付单
     */
    long FINAP_FINAP_TYPE = 1893666267970144256L;

    /**
     * 发票和应付单
     */
    long INVOICE_FINAP_TYPE = 1893667005572058112L;

    void articulate(InvoiceArticulateContext context, List<InvoiceArticulateBillParam> invoiceParams,
                    List<InvoiceArticulateBillParam> billParams);

    /**
     * Takes match record ids.
     */
    void unArticulate(List<Long> recordIds);
}
