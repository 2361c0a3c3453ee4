/* On-hold bill helpers: person refresh from salary files and exported-offer lookup. */
package kd.swc.hsas.business.onhold.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

public class OnHoldBillHelper {

    /** Bills of these files that are neither released nor abandoned take the person of the current file. */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> boids) {
        QFilter fileFilter = new QFilter("boid", "in", boids).and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("boid,person", fileFilter.toArray());
        Map<Long, DynamicObject> fileMap = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            fileMap.put(file.getLong("boid"), file);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("salaryfile.boid", "in", boids).and("status", "not in",
            new String[] {String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), String.valueOf(OnHoldStatusEnum.ABANDON.getCode())});
        DynamicObject[] bills = helper.query("salaryfile.boid,person,status", filter.toArray());
        for (DynamicObject bill : bills) {
            DynamicObject file = fileMap.get(bill.getLong("salaryfile.boid"));
            if (file != null) {
                bill.set("person", file.get("person"));
            }
        }
        helper.update(bills);
    }

    /** Ids, as strings, of the calculation records whose pay details were exported to a bank offer. */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calTableIds) {
        return new HSASCalListService().getBankOfferExportedIds(calTableIds).stream().map(String::valueOf)
                .collect(Collectors.toSet());
    }
}
