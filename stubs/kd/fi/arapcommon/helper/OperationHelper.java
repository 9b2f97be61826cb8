// Replacement of the shared AR/AP module: turns a failed operation into an exception.
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public final class OperationHelper {

    private OperationHelper() {
    }

    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
