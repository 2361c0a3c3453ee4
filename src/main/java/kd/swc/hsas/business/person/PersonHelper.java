/* Bulk field updates of persons and other entities. */
package kd.swc.hsas.business.person;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PersonHelper {

    /** Sets field = value on the rows of each entity whose ids are given, and updates them. */
    public static void personListOperation(Map<String, List<Long>> entityToIds, String field, String value) {
        for (Map.Entry<String, List<Long>> entry : entityToIds.entrySet()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] rows = helper.query("id," + field, new QFilter[] {new QFilter("id", "in", entry.getValue())});
            for (DynamicObject row : rows) {
                row.set(field, value);
            }
            helper.update(rows);
        }
    }
}
