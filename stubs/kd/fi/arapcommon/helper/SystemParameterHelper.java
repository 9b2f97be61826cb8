// Replacement of the shared AR/AP module: AP parameters, one ap_parameter record an org.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SystemParameterHelper {

    private SystemParameterHelper() {
    }

    /** False when the org has no parameter record. */
    public static boolean getAPBooleanParam(Long orgId, String key) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle("ap_parameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return parameter != null && parameter.getBoolean(key);
    }
}
