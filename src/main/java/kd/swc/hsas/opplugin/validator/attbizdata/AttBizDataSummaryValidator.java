/*
 * Validates a batch of attendance summary rows in one pass. Each row's start and end dates become
 * yyyy-MM-dd text, and a fatal error is reported when the start day sorts after the end day. A
 * second fatal error is reported when the row's person, item and period key already appeared
 * earlier in the same batch. The key set lives only for one validate call, so rows saved by
 * earlier batches are not compared here.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/** Checks the attendance periods of a batch: start not after end, no row repeated. */
public class AttBizDataSummaryValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        Set<String> keys = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // Compared by day, as the save cuts both dates to the day.
            String startDate = formatDay(data.getDate("attstartdate"));
            String endDate = formatDay(data.getDate("attenddate"));
            // yyyy-MM-dd text sorts in date order, so string compareTo works. For example,
            // 2024-04-02 against 2024-04-01 gives a positive result. A missing date on either side
            // skips this check.
            if (startDate != null && endDate != null && startDate.compareTo(endDate) > 0) {
                addMessage(dataEntity, ResManager.loadKDString("考勤开始日期不能晚于考勤结束日期。",
                        "AttBizDataSummaryValidator_0", "swc-hsas-opplugin"), ErrorLevel.FatalError);
            }
            // A null date enters the key as "null", so rows of one person and item that both lack
            // a date still count as repeats. The first occurrence passes and later ones fail.
            // Times are dropped, so a 09:00 start and a midnight start on the same day clash.
            String key = data.getLong("depemp.id") + "_" + data.getLong("attbizitem.id") + "_" + startDate + "_" + endDate;
            if (!keys.add(key)) {
                addMessage(dataEntity, ResManager.loadKDString("同一人员、考勤项目和考勤期间的数据重复。",
                        "AttBizDataSummaryValidator_1", "swc-hsas-opplugin"), ErrorLevel.FatalError);
            }
        }
    }

    private static String formatDay(Date date) {
        return date == null ? null : SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}
