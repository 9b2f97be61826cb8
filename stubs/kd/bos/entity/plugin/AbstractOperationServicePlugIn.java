// Platform stand-in: a class that the project gives an operation of an entity.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public abstract void beginOperationTransaction(BeginOperationTransactionArgs e);
}
