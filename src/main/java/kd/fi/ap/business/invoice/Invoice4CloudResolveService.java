/*
 * Turns downloaded invoice records into ap_invoice bills, one per record, matched on serial
 * number. For each record it reuses the saved invoice with that serialno or starts a new one,
 * overwrites the header from the record, and looks up the invoice type and currency by number.
 * Item rows are added only to an invoice that has none. Nothing is written until the end, when all
 * invoices are saved in one call and returned in input order.
 */
package kd.fi.ap.business.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * 发票云下载的发票生成收票单
 */
public class Invoice4CloudResolveService {

    /**
     * One saved invoice per VO, found again by serial number or new in status A; a new one gets
     * the VO's rows.
     */
    public List<DynamicObject> genInvoice(InvoiceResolveParam param, List<InvoiceVO> invoiceVOs) {
        // The org is loaded once and set on every invoice.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(param.getOrgId(), "bos_org");
        List<DynamicObject> invoices = new ArrayList<>(invoiceVOs.size());
        for (InvoiceVO vo : invoiceVOs) {
            // Lookups see only saved data, so two records in one call that share a new serial
            // number each get a new invoice.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ap_invoice", "",
                    new QFilter[]{new QFilter("serialno", "=", vo.getSerialNo())});
            // Only a new invoice gets a bill number and status A; a found one keeps its own.
            if (invoice == null) {
                invoice = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
                invoice.set("billno", "INV-" + vo.getSerialNo());
                invoice.set("billstatus", "A");
            }
            // A type number with no match leaves invoicetypef7 null, and istaxdeduction false
            // below.
            DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle("bd_invoicetype", "",
                    new QFilter[]{new QFilter("number", "=", vo.getInvoiceType())});
            invoice.set("org", org);
            invoice.set("biztype", param.getBizType());
            invoice.set("invoicestatus", vo.getInvoiceStatus());
            invoice.set("serialno", vo.getSerialNo());
            invoice.set("invoicecode", vo.getInvoiceCode());
            invoice.set("invoiceno", vo.getInvoiceNo());
            invoice.set("invoicetype", vo.getInvoiceType());
            invoice.set("invoicetypef7", invoiceType);
            invoice.set("issuedate", vo.getIssueDate());
            invoice.set("amount", vo.getAmount());
            invoice.set("tax", vo.getTax());
            invoice.set("taxrate", vo.getTaxRate());
            invoice.set("pricetaxtotal", vo.getTotalAmount());
            invoice.set("currency", BusinessDataServiceHelper.loadSingle("bd_currency", "",
                    new QFilter[]{new QFilter("number", "=", vo.getCurrency())}));
            invoice.set("asstactname", vo.getSalerName());
            invoice.set("buyername", vo.getBuyerName());
            invoice.set("istaxdeduction", invoiceType != null && invoiceType.getBoolean("istaxdeduction"));
            invoice.set("remark", vo.getRemark());
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            // Rows are built only when the entry is empty, so a found invoice that already has
            // rows keeps them, even if the record's items differ.
            if (entry.isEmpty()) {
                for (InvoiceVO.Item item : vo.getItems()) {
                    DynamicObject invRow = entry.addNew();
                    invRow.set("e_inventryseq", item.getSeq());
                    invRow.set("e_goodsname", item.getGoodsName());
                    invRow.set("e_amount", item.getAmount());
                    invRow.set("e_tax", item.getTax());
                }
            }
            invoices.add(invoice);
        }
        // An empty input list still loads the org and saves an empty array, then returns an empty
        // list.
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        return invoices;
    }
}
