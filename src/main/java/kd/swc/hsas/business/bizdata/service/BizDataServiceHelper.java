/*
 * Raises hsas_retroevent rows for business data after a manual add, an abandon or a bsled update.
 * Each public entry point fixes the operation code and the date field. createRetroEvents keeps
 * only rows whose item listens to that operation and saves all their events in one call.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;

/** Retro events of business data whose item listens to the operation done on it. */
public class BizDataServiceHelper {

    public static void checkAndCreateRetroEventForAuditBizData(DynamicObject[] bizDatas) {
        createRetroEvents(bizDatas, BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode(), "bsed", null);
    }

    public static void checkAndCreateRetroEventForAbandon(DynamicObject[] bizDatas) {
        createRetroEvents(bizDatas, BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode(), "bsed", null);
    }

    // One hsas_retroevent row per row whose item listens to opType, dated the earlier of its dateField and newDate.
    static void createRetroEvents(DynamicObject[] bizDatas, String opType, String dateField, Date newDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        List<DynamicObject> events = new ArrayList<>(bizDatas.length);
        for (DynamicObject bizData : bizDatas) {
            // listenoptype is a comma list of operation codes. A null list, or an item whose
            // ischangelisten is false, skips the row.
            String listenOpType = bizData.getString("bizitem.listenoptype");
            // Codes are matched by whole element after split. A list "a,b" matches operation b but
            // not ab.
            if (!bizData.getBoolean("bizitem.ischangelisten") || listenOpType == null
                    || !Arrays.asList(listenOpType.split(",")).contains(opType)) {
                continue;
            }
            Date retroDate = bizData.getDate(dateField);
            // newDate wins when the row has no date or when newDate is earlier. The entry points
            // pass null, so they use the row's bsed unchanged.
            if (newDate != null && (retroDate == null || newDate.before(retroDate))) {
                retroDate = newDate;
            }
            // A row with no date from either source gets no event.
            if (retroDate == null) {
                continue;
            }
            DynamicObject event = helper.generateEmptyDynamicObject();
            event.set("salaryfile", bizData.getLong("salaryfile.id"));
            event.set("bizitem", bizData.getLong("bizitem.id"));
            event.set("retroreason", bizData.get("bizitem.retroreason"));
            event.set("retrodate", retroDate);
            event.set("bizdata", bizData.getLong("id"));
            event.set("optype", opType);
            events.add(event);
        }
        // No save call is made when no row qualifies.
        if (!events.isEmpty()) {
            helper.save(events.toArray(new DynamicObject[0]));
        }
    }
}
