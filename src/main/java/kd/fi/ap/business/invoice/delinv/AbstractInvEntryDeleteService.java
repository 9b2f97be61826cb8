/*
 * Template for deleting invoice rows from bills. deleteInvoiceRow loads the subclass's entity,
 * using its selectors, for the bill ids in the param, then hands the loaded bills to
 * executeDelete. Subclasses supply the entity, the selectors and the deletion itself, and may use
 * the two helpers for relations and invoice deletion.
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 删除发票分录：加载单据后由子类执行删除
 */
public abstract class AbstractInvEntryDeleteService implements IInvoiceEntryDeleteService {

    /**
     * getClass() names the log after the concrete subclass.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam deleteParam) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityName(), getBillSelectors(),
                new QFilter[]{new QFilter("id", "in", deleteParam.getBill4InvoiceMap().keySet())});
        // Subclasses are not called when nothing loads.
        if (bills.length > 0) {
            executeDelete(deleteParam, bills);
        }
    }

    protected abstract void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills);

    protected abstract String getEntityName();

    protected abstract String getBillSelectors();

    /**
     * 删除发票与单据的botp关系
     *
     * @param targetEntity 目标单据
     * @param deleteParams srcBillId 发票id，tarBillId 单据id
     */
    protected void deleteBOTPRelation(String targetEntity, List<Map<String, Long>> deleteParams) {
        // Each pair is its own delete call, matching target entity, source id and target id.
        for (Map<String, Long> deleteParam : deleteParams) {
            QFilter filter = new QFilter("tarentity", "=", targetEntity);
            filter.and("srcbillid", "=", deleteParam.get("srcBillId"));
            filter.and("tarbillid", "=", deleteParam.get("tarBillId"));
            DeleteServiceHelper.delete("botp_relation", new QFilter[]{filter});
        }
    }

    /**
     * All the ids go to a single delete operation on ap_invoice with default options.
     */
    protected void invoiceExecuteDeleteOp(Long[] invoiceIds) {
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoice", invoiceIds,
                OperateOption.create());
        OperationHelper.assertResult(result);
    }
}
