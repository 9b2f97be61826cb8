/*
 * One call assigns invoice amounts to the bills the param names.
 */
package kd.fi.ap.business.invoice.assign;

import kd.fi.ap.business.pojo.AssignInvoiceParam;

/**
 * 应付单分配发票
 */
public interface IAssignInvoiceService {

    void assign(AssignInvoiceParam param);
}
