// Replacement of the shared AR/AP module: one invoice as the invoice cloud gives it.
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvoiceVO {

    private String invoiceCode;

    private String invoiceNo;

    private String serialNo;

    private String invoiceStatus;

    private String invoiceType;

    private Date issueDate;

    private BigDecimal amount;

    private BigDecimal tax;

    private BigDecimal taxRate;

    private BigDecimal totalAmount;

    private String salerName;

    private String buyerName;

    private String currency;

    private String remark;

    private final List<Item> items = new ArrayList<>();

    /** One row of the invoice. */
    public static class Item {

        private final int seq;

        private final String goodsName;

        private final BigDecimal amount;

        private final BigDecimal tax;

        public Item(int seq, String goodsName, BigDecimal amount, BigDecimal tax) {
            this.seq = seq;
            this.goodsName = goodsName;
            this.amount = amount;
            this.tax = tax;
        }

        public int getSeq() {
            return seq;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getTax() {
            return tax;
        }
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Item> getItems() {
        return items;
    }
}
