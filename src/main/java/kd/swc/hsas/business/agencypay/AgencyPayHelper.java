/* Rules of agency pay bills: which pay details may join a bill, and payroll group permission of bills. */
package kd.swc.hsas.business.agencypay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class AgencyPayHelper {

    /** Bill id -> true when all its payroll groups are among those the user's data rules let through. */
    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> billIds) {
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_payrollgrp", permItemId);
        Set<Long> allowedGrpIds = new HashSet<>(16);
        for (DynamicObject grp : new SWCDataServiceHelper("hsas_payrollgrp").query("id", rules.toArray(new QFilter[0]))) {
            allowedGrpIds.add(grp.getLong("id"));
        }
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_agencypaybill").query("id,payrollgrpmul.fbasedataid_id",
                new QFilter[] {new QFilter("id", "in", billIds)});
        Map<Long, Boolean> result = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean allowed = true;
            for (DynamicObject grp : bill.getDynamicObjectCollection("payrollgrpmul")) {
                allowed &= allowedGrpIds.contains(grp.getLong("fbasedataid_id"));
            }
            result.put(bill.getLong("id"), allowed);
        }
        return result;
    }

    /** Pay details that may join bill billId: unpaid or failed, not yet in another bill, not abandoned. */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, List<Long> groupIds, long orgId) {
        QFilter filter = new QFilter("id", "in", detailIds).and("org.id", "=", orgId);
        if (!groupIds.isEmpty()) {
            filter.and("payrollgroup.id", "in", groupIds);
        }
        return filter.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode())
                .and("paystate", "in", new String[] {PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYFAIL.getCode()})
                .and("abandonedstatus", "!=", Boolean.TRUE)
                .and("agencypaybill.id", "in", new Long[] {0L, billId});
    }
}
