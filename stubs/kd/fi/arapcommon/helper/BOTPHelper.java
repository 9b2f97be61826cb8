// Replacement of the shared AR/AP module: reads the bill relations (entity botp_relation: srcentity,
// srcbillid, srcentryid -> tarentity, tarbillid, tarentryid; entry ids are 0 for a whole bill).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BOTPHelper {

    static final String RELATION = "botp_relation";

    private BOTPHelper() {
    }

    /** For each source row, the nearest row of the target entity downstream; rows without one are left out. */
    public static Map<Long, BFRowId> loadNearSrcBFRowIdMap(String srcEntity, String srcEntryEntity, Long[] srcBillIds,
                                                          Long[] srcEntryIds, String targetEntity) {
        Map<Long, BFRowId> rowIdMap = new HashMap<>();
        for (Long srcEntryId : srcEntryIds) {
            List<BFRowId> found = new ArrayList<>();
            follow(srcEntity, srcBillIds, new Long[]{srcEntryId}, targetEntity, found, new HashSet<>());
            if (!found.isEmpty()) {
                rowIdMap.put(srcEntryId, found.get(0));
            }
        }
        return rowIdMap;
    }

    /** Follows the relations out of the given rows until each path reaches the target entity. */
    static void follow(String entity, Object[] billIds, Object[] entryIds, String targetEntity, List<BFRowId> found,
                       Set<Long> seen) {
        QFilter filter = new QFilter("srcentity", "=", entity);
        filter.and("srcbillid", "in", billIds);
        filter.and("srcentryid", "in", entryIds);
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "id,tarentity,tarbillid,tarentryid",
                new QFilter[]{filter})) {
            if (!seen.add(relation.getLong("id"))) {
                continue;
            }
            if (targetEntity.equals(relation.getString("tarentity"))) {
                found.add(new BFRowId(relation.getLong("tarbillid"), relation.getLong("tarentryid")));
            } else {
                follow(relation.getString("tarentity"), new Object[]{relation.getLong("tarbillid")},
                        new Object[]{relation.getLong("tarentryid")}, targetEntity, found, seen);
            }
        }
    }
}
