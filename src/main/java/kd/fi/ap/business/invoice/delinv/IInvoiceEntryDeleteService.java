/*
 * Deletes invoice rows from the bills named in the param.
 */
package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除单据的发票分录
 */
public interface IInvoiceEntryDeleteService {

    void deleteInvoiceRow(InvEntryDeleteParam deleteParam);
}
