// Replacement of the shared AR/AP module: each AP invoice service and the AP class that serves it.
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    FINAPDELETEINVROW("kd.fi.ap.business.invoice.delinv.FinApInvEntryDeleteServiceImpl"),
    CLOUDJSONRESOLVE("kd.fi.ap.business.invoice.Invoice4CloudResolveService"),
    INVOICEARTICULATEFINAP("kd.fi.ap.business.invoice.articulate.FinApInvoiceArticulateServiceImpl"),
    INVOCIEADJUST("kd.fi.ap.business.invoice.InvoiceAdjustDiffService"),
    FINAPASSIGNINVOICE("kd.fi.ap.business.invoice.assign.FinApAssignInvoiceServiceImpl");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
