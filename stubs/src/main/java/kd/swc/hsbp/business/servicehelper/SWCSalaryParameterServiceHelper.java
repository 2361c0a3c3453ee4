// Working replacement of the base platform's salary parameter service: the stored hsbp_salaryparam row as a map.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {
    public static Map<String, Object> getSalaryParam(Long cfgId) {
        DynamicObject[] rows = new SWCDataServiceHelper("hsbp_salaryparam").query("*",
                new QFilter[] {new QFilter("id", "=", cfgId)});
        return rows.length == 0 ? new HashMap<>() : new HashMap<>(rows[0].getValues());
    }
}
