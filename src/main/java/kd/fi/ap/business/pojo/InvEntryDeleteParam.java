/*
 * Carries one delete request: which invoice rows to remove from which bills, the operation key and
 * five flags. Unlike the other params, its setters return nothing.
 */
package kd.fi.ap.business.pojo;

import java.util.Map;
import java.util.Set;

/**
 * 删除发票分录参数
 */
public class InvEntryDeleteParam {

    /**
     * key 单据id，value 待删除发票行的发票id
     */
    private Map<Long, Set<Long>> bill4InvoiceMap;

    private String operateKey;

    /**
     * Defaults: onlyReleaseAmt, isBillClose and notDeleteBOTP start false, while isSave and
     * isDeleteInvRow start true.
     */
    private boolean onlyReleaseAmt = false;

    private boolean isSave = true;

    private boolean isBillClose = false;

    private boolean isDeleteInvRow = true;

    private boolean notDeleteBOTP = false;

    /**
     * Its key set is the id list that AbstractInvEntryDeleteService loads, so it must be set
     * before deleteInvoiceRow.
     */
    public Map<Long, Set<Long>> getBill4InvoiceMap() {
        return bill4InvoiceMap;
    }

    public void setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
        this.bill4InvoiceMap = bill4InvoiceMap;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public boolean isOnlyReleaseAmt() {
        return onlyReleaseAmt;
    }

    public void setOnlyReleaseAmt(boolean onlyReleaseAmt) {
        this.onlyReleaseAmt = onlyReleaseAmt;
    }

    public boolean isSave() {
        return isSave;
    }

    public void setSave(boolean save) {
        isSave = save;
    }

    public boolean isBillClose() {
        return isBillClose;
    }

    public void setBillClose(boolean billClose) {
        isBillClose = billClose;
    }

    public boolean isDeleteInvRow() {
        return isDeleteInvRow;
    }

    public void setDeleteInvRow(boolean deleteInvRow) {
        isDeleteInvRow = deleteInvRow;
    }

    public boolean isNotDeleteBOTP() {
        return notDeleteBOTP;
    }

    public void setNotDeleteBOTP(boolean notDeleteBOTP) {
        this.notDeleteBOTP = notDeleteBOTP;
    }
}
