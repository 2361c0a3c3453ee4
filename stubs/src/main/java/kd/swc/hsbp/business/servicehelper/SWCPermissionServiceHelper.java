// Stand-in for the base platform's permission service: the user has every org and no data rule.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        return new ArrayList<>();
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityName, String permItemId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return new ArrayList<>();
            }
        };
    }

    /** Base data created by that org. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }
}
