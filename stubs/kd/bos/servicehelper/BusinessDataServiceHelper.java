// Platform stand-in: loads copies of whole stored records.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** Whole records are loaded, whatever the selectors name. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // The platform fills only the properties that selectProperties names.
        return DataStore.find(entityName, filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "", new QFilter[]{new QFilter("id", "=", pk)});
    }
}
