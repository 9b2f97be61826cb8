// Replacement of the shared AR/AP module: the bills downstream of source bills, from the relations
// that BOTPHelper reads.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;

public final class BOTPNewHelper {

    private BOTPNewHelper() {
    }

    /** For each source bill, the ids of the nearest target-entity bills downstream of the given rows. */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String srcEntity, String srcEntryEntity,
                                                              Long[] srcBillIds, Long[] srcEntryIds,
                                                              String targetEntity) {
        Map<Long, List<Long>> billIdMap = new HashMap<>();
        for (Long srcBillId : new HashSet<>(Arrays.asList(srcBillIds))) {
            List<BFRowId> found = new ArrayList<>();
            BOTPHelper.follow(srcEntity, new Long[]{srcBillId}, srcEntryIds, targetEntity, found, new HashSet<>());
            List<Long> targetBillIds = new ArrayList<>();
            found.stream().map(BFRowId::getBillId).distinct().forEach(targetBillIds::add);
            if (!targetBillIds.isEmpty()) {
                billIdMap.put(srcBillId, targetBillIds);
            }
        }
        return billIdMap;
    }
}
