/* Reads and writes the default flag of calculation result templates (hsas_calresulttpl). */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultTplServiceHelper {

    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");

    /** The other default templates that share one of the payroll groups. */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> groupIds, Long tplId) {
        QFilter filter = new QFilter("isdefault", "=", "1")
                .and("payrollgroups.fbasedataid_id", "in", groupIds)
                .and("id", "!=", tplId);
        return helper.query("id,isdefault,payrollgroups", filter.toArray());
    }

    public void updateCalResultDefaultInfo(DynamicObject[] tpls) {
        helper.update(tpls);
    }
}
