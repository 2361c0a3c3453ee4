/* Retro calculation dates of salary files. */
package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalService {

    /** A file given a date gets it as retrodate when it has none or a later one. */
    public void checkAndSetSalaryFileRetroDate(Map<Long, Date> fileIdToFirstBsed) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] files = helper.query("id,retrodate",
            new QFilter[] {new QFilter("id", "in", fileIdToFirstBsed.keySet())});
        for (DynamicObject file : files) {
            Date date = fileIdToFirstBsed.get(file.getLong("id"));
            Date retroDate = file.getDate("retrodate");
            if (date != null && (retroDate == null || retroDate.after(date))) {
                file.set("retrodate", date);
            }
        }
        helper.update(files);
    }
}
