/* Item lookups and preset columns for salary data migration templates. */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Lookups that turn item numbers into their ids and data types, and the list of preset item
 * columns for a write task.
 */
public class MigrationTemplateHelper {

    /** Enabled items of entity with those numbers: number -> {id, dataTypeId}. */
    public static Map<String, Map<String, Object>> getItemParamMap(String numberField, List<String> numbers,
            String itemType, String entity, QFilter extraFilter, Long orgId) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        // Null or empty numbers return an empty map without a query.
        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }
        // Only items whose enable value is "1" are found.
        QFilter filter = new QFilter(numberField, "in", numbers).and("enable", "=", "1");
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        if (orgId != null) {
            // Given an org, the base data filter of entity for that org narrows the items further;
            // a null orgId adds no such limit.
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entity, orgId));
        }
        // The field list follows numberField, so "number" queries "id,number,datatype.id".
        DynamicObject[] items = new SWCDataServiceHelper(entity).query("id," + numberField + ",datatype.id",
                filter.toArray());
        for (DynamicObject item : items) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("id", item.getLong("id"));
            param.put("dataTypeId", item.getLong("datatype.id"));
            // Numbers not found are simply absent. If two found items share a number, the one read
            // last wins.
            result.put(item.getString(numberField), param);
        }
        return result;
    }

    /** Task type "0": the first 4 presets; otherwise the first 12, all 13 with several runs a period. */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType, boolean multi) {
        List<PresetItemEnum> all = Arrays.asList(PresetItemEnum.values());
        // Type "0" gives 4 presets whatever multi is; any other type gives 13 with multi and 12
        // without. The enum must declare at least 13 constants in this order, or subList throws.
        int count = SWCStringUtils.equals(writeTaskType, "0") ? 4 : (multi ? 13 : 12);
        // The copy lets callers change the list without writing through to the array view of
        // values().
        return new ArrayList<>(all.subList(0, count));
    }
}
