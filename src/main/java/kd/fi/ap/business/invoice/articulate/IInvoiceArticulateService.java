package kd.fi.ap.business.invoice.articulate;

import java.util.List;

import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/**
 * 发票与应付单的匹配、取消匹配
 */
public interface IInvoiceArticulateService {

    void articulate(InvoiceArticulateContext context, List<InvoiceArticulateBillParam> invoiceParams,
                    List<InvoiceArticulateBillParam> billParams);

    void unArticulate(List<Long> recordIds);
}
