// Replacement of the shared AR/AP module: the AP bill fields that the payment plan split reads.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class PlanSplitSchemeServiceHelper {

    private PlanSplitSchemeServiceHelper() {
    }

    public static Set<String> getNeedProperties(boolean isAr) {
        return new HashSet<>(Arrays.asList("pricetaxtotal", "duedate", "planentity"));
    }
}
