// Replacement of the shared AR/AP module: the invoice-cloud settings of an org record.
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public final class KingdeeInvoiceCloudConfig {

    private KingdeeInvoiceCloudConfig() {
    }

    public static InvoiceCloudCfg getConfig(DynamicObject org) {
        return new InvoiceCloudCfg(org.getString("taxregnum"));
    }
}
