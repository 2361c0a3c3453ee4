/*
 * Abandons person changes made by business data. One query finds the changes of the source for all
 * given bizDataIds. Only changes whose bizdata id and cycle pair match an input map are set to
 * status F, and they are updated together.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Person changes of salary files. */
public class PersonChangeService {

    // Sets status F on the changes of that source made by each map's bizDataId in its cycle.
    public void abandonPersonChange(String source, List<Map<String, Object>> bizDataList) {
        Set<Object> bizDataIds = new HashSet<>(bizDataList.size());
        Set<String> bizDataCycles = new HashSet<>(bizDataList.size());
        for (Map<String, Object> bizData : bizDataList) {
            bizDataIds.add(bizData.get("bizDataId"));
            // bizDataId 42 with cycle 2 gives the key "42_2". Matching on the pair leaves a change
            // of data 42 in another cycle untouched, even though the query returns it.
            bizDataCycles.add(bizData.get("bizDataId") + "_" + bizData.get("cycle"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        QFilter filter = new QFilter("source", "=", source).and("bizdata.id", "in", bizDataIds);
        List<DynamicObject> changes = new ArrayList<>(bizDataList.size());
        for (DynamicObject change : helper.query("id,bizdata,cycle,status", filter.toArray())) {
            // The key is rebuilt from the change's long id and cycle string, so it matches only
            // when the input values print the same way.
            if (bizDataCycles.contains(change.getLong("bizdata.id") + "_" + change.getString("cycle"))) {
                change.set("status", "F");
                changes.add(change);
            }
        }
        // Update is called even when no change matched, then with an empty array.
        helper.update(changes.toArray(new DynamicObject[0]));
    }
}
