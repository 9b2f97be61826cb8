/*
 * One side of a match request, an invoice or an AP bill depending on which list it is passed in;
 * setters chain, and toString feeds the articulate log.
 */
package kd.fi.ap.business.pojo;

/**
 * 参与匹配的单据（发票或应付单）
 */
public class InvoiceArticulateBillParam {

    /**
     * Invoice id or AP bill id.
     */
    private Long billId;

    /**
     * 相同id的单据相互匹配
     */
    private Long accurateArticulateId;

    public Long getBillId() {
        return billId;
    }

    public InvoiceArticulateBillParam setBillId(Long billId) {
        this.billId = billId;
        return this;
    }

    public Long getAccurateArticulateId() {
        return accurateArticulateId;
    }

    public InvoiceArticulateBillParam setAccurateArticulateId(Long accurateArticulateId) {
        this.accurateArticulateId = accurateArticulateId;
        return this;
    }

    @Override
    public String toString() {
        return "InvoiceArticulateBillParam{billId=" + billId + ", accurateArticulateId=" + accurateArticulateId + '}';
    }
}
