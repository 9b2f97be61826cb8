/*
 * When the operation's transaction begins, this plugin gathers the ids of the bills being operated
 * on. It then hands them to the AP invoice-assignment service in one call, with automatic
 * assignment and BOTP link creation switched on.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 财务应付单自动匹配发票（assign）操作
 */
public class FinApAssignOp extends AbstractOperationServicePlugIn {

    /**
     * Runs in the hook the platform calls inside the operation's transaction, so the assignment's
     * writes share that transaction with the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // One call covers every bill of the operation; the capacity of 8 is only a size hint and
        // grows as needed.
        List<Long> billIds = new ArrayList<>(8);
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
        }
        AssignInvoiceParam param = new AssignInvoiceParam();
        param.setBillIds(billIds).setAutoAssign(true).setCreateBOTP(true);
        IAssignInvoiceService assignService = (IAssignInvoiceService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignService.assign(param);
    }
}
