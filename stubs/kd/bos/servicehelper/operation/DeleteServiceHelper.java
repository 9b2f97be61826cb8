// Platform stand-in: removes the stored records that match.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, filters);
        DataStore.records(entityName).removeAll(found);
        return found.size();
    }
}
