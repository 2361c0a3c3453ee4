/* Keeps business data in step with the org fields of its salary file. */
package kd.swc.hsas.business.bizdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Copies org, payroll region, payroll group, admin org and employee group from the current salary
 * file version onto the hsas_nonrecurbizdata and hsas_recurbizdata rows whose salaryfile boid is
 * given.
 */
public class BizDataHelper {

    private static final String[] ORG_FIELDS = {"org", "payrollregion", "payrollgroup", "adminorg", "empgroup"};

    /** Non-recurring and recurring data of these files take the org fields of the current file. */
    public void updateBizDataBySalaryFileBoId(List<Long> boids) {
        // Only versions passing the history current filter are read. If two read versions shared a
        // boid, the one read last would win in fileMap.
        QFilter fileFilter = new QFilter("boid", "in", boids).and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile")
                .query("boid,org,payrollregion,payrollgroup,adminorg,empgroup", fileFilter.toArray());
        Map<Long, DynamicObject> fileMap = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            fileMap.put(file.getLong("boid"), file);
        }
        for (String entity : new String[] {"hsas_nonrecurbizdata", "hsas_recurbizdata"}) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
            DynamicObject[] rows = helper.query("salaryfile.boid,org,payrollregion,payrollgroup,adminorg,empgroup",
                new QFilter[] {new QFilter("salaryfile.boid", "in", boids)});
            for (DynamicObject row : rows) {
                DynamicObject file = fileMap.get(row.getLong("salaryfile.boid"));
                // A row whose boid has no current file keeps its own org fields, but it is still
                // part of the update call.
                if (file == null) {
                    continue;
                }
                for (String field : ORG_FIELDS) {
                    row.set(field, file.get(field));
                }
            }
            // Each entity is queried, changed and updated in turn, so the nonrecurring rows are
            // written before the recurring rows are read.
            helper.update(rows);
        }
    }
}
