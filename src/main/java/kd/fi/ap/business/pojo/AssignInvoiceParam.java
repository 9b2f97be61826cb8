/*
 * Carries the inputs of assign; each setter returns this, so a param can be built in one chained
 * expression.
 */
package kd.fi.ap.business.pojo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应付单分配发票参数
 */
public class AssignInvoiceParam {

    /**
     * Ids of the AP bills that assign loads.
     */
    private List<Long> billIds;

    private boolean autoAssign;

    /**
     * 可自动占用的发票行来源类型，为空时不限
     */
    private Set<String> needAutoOccupySrcTypes;

    /**
     * When true, assign saves invoice-to-bill relations for the pairs it assigned.
     */
    private boolean createBOTP;

    /**
     * key 应付单id，value 发票id ==> 优先占用的金额
     */
    private Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap;

    public List<Long> getBillIds() {
        return billIds;
    }

    public AssignInvoiceParam setBillIds(List<Long> billIds) {
        this.billIds = billIds;
        return this;
    }

    public AssignInvoiceParam setAutoAssign(boolean autoAssign) {
        this.autoAssign = autoAssign;
        return this;
    }

    public Set<String> getNeedAutoOccupySrcTypes() {
        return needAutoOccupySrcTypes;
    }

    public AssignInvoiceParam setNeedAutoOccupySrcTypes(Set<String> needAutoOccupySrcTypes) {
        this.needAutoOccupySrcTypes = needAutoOccupySrcTypes;
        return this;
    }

    public boolean isCreateBOTP() {
        return createBOTP;
    }

    public AssignInvoiceParam setCreateBOTP(boolean createBOTP) {
        this.createBOTP = createBOTP;
        return this;
    }

    /**
     * assign treats a null map as empty.
     */
    public Map<Long, Map<Long, BigDecimal>> getFinAp4InvoiceOccupyMap() {
        return finAp4InvoiceOccupyMap;
    }

    public AssignInvoiceParam setFinAp4InvoiceOccupyMap(Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap) {
        this.finAp4InvoiceOccupyMap = finAp4InvoiceOccupyMap;
        return this;
    }
}
