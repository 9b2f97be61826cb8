// Platform stand-in: stores copies; new records and entry rows get ids first.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DataStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            giveIds(object);
            List<DynamicObject> records = DataStore.records(object.getEntityName());
            int index = 0;
            while (index < records.size() && records.get(index).getLong("id") != object.getLong("id")) {
                index++;
            }
            if (index < records.size()) {
                records.set(index, object.copy());
            } else {
                records.add(object.copy());
            }
        }
        return dataEntities;
    }

    private static void giveIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", DB.genGlobalLongIds(1)[0]);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
