// Working replacement of other apps' micro-services that the app calls: the hsbs business data code
// service and the hpdi business data service, on the in-memory store. Any other service throws.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCMServiceUtils {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    @SuppressWarnings("unchecked")
    public static <T> T invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "." + serviceName + "." + methodName;
        if ("hsbs.IHSBSBizDataCodeService.getBizDataCodes".equals(call)) {
            return (T) getBizDataCodes((String) args[0], ((Number) args[1]).intValue());
        }
        if ("hpdi.IHPDIBizDataService.updateBizData".equals(call)) {
            return (T) updateBizData((List<Map<String, Object>>) args[0]);
        }
        throw new UnsupportedOperationException("no such service: " + call);
    }

    private static List<String> getBizDataCodes(String prefix, int count) {
        String day = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(prefix + day + String.format("%06d", SEQUENCE.incrementAndGet()));
        }
        return codes;
    }

    private static Map<String, Object> updateBizData(List<Map<String, Object>> bizDataList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_bizdata");
        for (Map<String, Object> bizData : bizDataList) {
            DynamicObject[] rows = helper.query("*",
                    new QFilter[] {new QFilter("bizdatacode", "=", bizData.get("bizdatacode"))});
            DynamicObject row = rows.length > 0 ? rows[0] : helper.generateEmptyDynamicObject();
            bizData.forEach(row::set);
            helper.save(new DynamicObject[] {row});
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put("count", bizDataList.size());
        return result;
    }
}
