// Replacement of the shared AR/AP module: writes whole-bill relations, as BOTPHelper reads them.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillRelationBuilder {

    private final String srcEntity;

    private final String tarEntity;

    public BillRelationBuilder(String srcEntity, String tarEntity) {
        this.srcEntity = srcEntity;
        this.tarEntity = tarEntity;
    }

    public void saveRelation(List<Long> srcBillIds, Long tarBillId) {
        DynamicObject[] relations = new DynamicObject[srcBillIds.size()];
        for (int i = 0; i < relations.length; i++) {
            relations[i] = BusinessDataServiceHelper.newDynamicObject(BOTPHelper.RELATION);
            relations[i].set("srcentity", srcEntity);
            relations[i].set("srcbillid", srcBillIds.get(i));
            relations[i].set("srcentryid", 0L);
            relations[i].set("tarentity", tarEntity);
            relations[i].set("tarbillid", tarBillId);
            relations[i].set("tarentryid", 0L);
        }
        SaveServiceHelper.save(relations);
    }
}
