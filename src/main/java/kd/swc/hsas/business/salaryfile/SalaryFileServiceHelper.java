/* Person changes made when salary files are audited. */
package kd.swc.hsas.business.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Builds person change rows only from the files passed in and reports, rather than throws, when
 * some files cannot produce one.
 */
public class SalaryFileServiceHelper {

    /** One hsas_personchange row per file with a firstbsed; the files without one fail the result. */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> files) {
        // One helper both creates the empty change rows and saves them, so all rows are written in
        // a single save call.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        List<DynamicObject> changes = new ArrayList<>(files.size());
        List<String> missing = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            Date firstBsed = file.getDate("firstbsed");
            // A file without a first accounting date gets no row but does not stop the others. For
            // example, three files with one missing date give two saved rows and success false.
            if (firstBsed == null) {
                missing.add(file.getString("number"));
                continue;
            }
            DynamicObject change = helper.generateEmptyDynamicObject();
            change.set("salaryfile", file.getLong("id"));
            change.set("person", file.getLong("person.id"));
            // source and status are the same fixed codes for every row built here.
            change.set("source", "1");
            change.set("changedate", firstBsed);
            change.set("status", "C");
            changes.add(change);
        }
        // The save is skipped when no row was built. An empty input list returns success true with
        // no message.
        if (!changes.isEmpty()) {
            helper.save(changes.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>(2);
        // success is true only when every file had a firstbsed, even if some rows were saved.
        result.put("success", missing.isEmpty());
        if (!missing.isEmpty()) {
            // The missing numbers fill the {0} slot, joined by the Chinese enumeration comma, for
            // example F1、F3.
            result.put("message", MessageFormat.format(ResManager.loadKDString("档案{0}没有首次核算日期，未生成人员变动。",
                "SalaryFileServiceHelper_0", "swc-hsas-business"), String.join("、", missing)));
        }
        return result;
    }
}
