// Replacement of the shared AR/AP module: the invoice cloud, answered from the pool entity
// invoicecloud_pool of the store.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public final class APIHelper {

    private APIHelper() {
    }

    /** Adds a VO for each pool invoice of the buyer's tax number with the invoice number and code. */
    public static void invDownloadByNo(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        QFilter filter = new QFilter("buyertaxno", "=", param.get("buyerTaxNo"));
        filter.and("invoiceno", "=", param.get("invoiceno"));
        filter.and("invoicecode", "=", param.get("invoicecode"));
        for (DynamicObject pooled : BusinessDataServiceHelper.load("invoicecloud_pool", "", new QFilter[]{filter})) {
            InvoiceVO vo = new InvoiceVO();
            vo.setInvoiceCode(pooled.getString("invoicecode"));
            vo.setInvoiceNo(pooled.getString("invoiceno"));
            vo.setSerialNo(pooled.getString("serialno"));
            vo.setInvoiceStatus(pooled.getString("invoicestatus"));
            vo.setInvoiceType(pooled.getString("invoicetype"));
            vo.setIssueDate(pooled.getDate("issuedate"));
            vo.setAmount(pooled.getBigDecimal("amount"));
            vo.setTax(pooled.getBigDecimal("tax"));
            vo.setTaxRate(pooled.getBigDecimal("taxrate"));
            vo.setTotalAmount(pooled.getBigDecimal("pricetaxtotal"));
            vo.setSalerName(pooled.getString("salername"));
            vo.setBuyerName(pooled.getString("buyername"));
            vo.setCurrency(pooled.getString("currency"));
            vo.setRemark(pooled.getString("remark"));
            for (DynamicObject item : pooled.getDynamicObjectCollection("items")) {
                vo.getItems().add(new InvoiceVO.Item(item.getInt("seq"), item.getString("goodsname"),
                        item.getBigDecimal("amount"), item.getBigDecimal("tax")));
            }
            invoiceVOs.add(vo);
        }
    }
}
