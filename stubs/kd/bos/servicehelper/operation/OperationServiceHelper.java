// Platform stand-in: the status operations of any entity; any other operation runs the class that
// operations.properties names for the entity and key.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** A record in the wrong status fails the whole operation, and nothing is changed. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        // The status operations here only check and set billstatus, and option is ignored; the
        // platform runs them as configured operations, with their validators and plug-ins.
        String[] statuses = statusChange(operationKey);
        if (statuses == null) {
            return runPlugIn(operationKey, entityNumber, pks);
        }
        List<DynamicObject> records = DataStore.find(entityNumber,
                new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject record : records) {
            if (!statuses[0].equals(record.getString("billstatus"))) {
                return new OperationResult(false, String.format("%s %s: billstatus is %s, %s needs %s",
                        entityNumber, record.getString("billno"), record.getString("billstatus"), operationKey,
                        statuses[0]));
            }
        }
        if (statuses[1] == null) {
            DataStore.records(entityNumber).removeAll(records);
        } else {
            records.forEach(record -> record.set("billstatus", statuses[1]));
        }
        return new OperationResult(true, null);
    }

    private static String[] statusChange(String operationKey) {
        switch (operationKey) {
            case "submit":
                return new String[]{"A", "B"};
            case "audit":
                return new String[]{"B", "C"};
            case "unsubmit":
                return new String[]{"B", "A"};
            case "unaudit":
            case "nocheckunaudit":
                return new String[]{"C", "A"};
            case "delete":
                return new String[]{"A", null};
            default:
                return null;
        }
    }

    private static OperationResult runPlugIn(String operationKey, String entityNumber, Object[] pks) {
        Properties operations = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            if (in != null) {
                operations.load(in);
            }
        } catch (IOException e) {
            return new OperationResult(false, e.getMessage());
        }
        String className = operations.getProperty(entityNumber + "." + operationKey);
        if (className == null) {
            return new OperationResult(false, "no operation " + operationKey + " for " + entityNumber);
        }
        try (TXHandle tx = TX.required(entityNumber + "." + operationKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                // Only beginOperationTransaction is called, and it gets whole records; the
                // platform also calls the plug-in's other events, such as onAddValidators and
                // endOperationTransaction.
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(BusinessDataServiceHelper
                        .load(entityNumber, "", new QFilter[]{new QFilter("id", "in", pks)})));
                return new OperationResult(true, null);
            } catch (KDException e) {
                tx.markRollback();
                return new OperationResult(false, e.getMessage());
            } catch (ReflectiveOperationException e) {
                return new OperationResult(false, e.toString());
            }
        }
    }
}
