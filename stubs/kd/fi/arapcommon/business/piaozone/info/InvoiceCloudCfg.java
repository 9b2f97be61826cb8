// Replacement of the shared AR/AP module: an org's invoice-cloud settings.
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {

    private final String taxRegnum;

    public InvoiceCloudCfg(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }
}
