/*
 * Checks bill-level data permission for agency pay bills in one batch. All bill ids are gathered,
 * and the operation's permission item id is read from the operation metadata.
 * AgencyPayHelper.validateGrpPerm then returns a verdict per id. Each bill without a true verdict
 * gets a fatal error.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;

/**
 * 代发单按单据维度校验权限
 */
public class AgencyBillPermValidator extends AbstractValidator {

    public final Log LOGGER = LogFactory.getLog(AgencyBillPermValidator.class);

    @Override
    public void validate() {

        //跳过检验
        if (getOption().tryGetVariableValue("skipCheckDataPermission", new RefObject<>())
                && Boolean.parseBoolean(getOption().getVariableValue("skipCheckDataPermission"))) {
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        List<Long> billIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            billIds.add(bill.getLong("id"));
        }
        // String.valueOf turns a missing permission entry into the text "null" instead of failing
        // here.
        String permItemId = String.valueOf(getValidateContext().getOperateMetaMap().get("permission"));
        //根据 key 获取数据的权限信息
        Map<Long, Boolean> billGrpPermMaps = AgencyPayHelper.validateGrpPerm(permItemId, billIds);
        // A null map means no verdicts at all, so every bill passes.
        if (null == billGrpPermMaps) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            long billId = bill.getLong("id");
            // An id absent from the map counts as FALSE, so a missing verdict rejects that bill.
            if (!billGrpPermMaps.getOrDefault(billId, Boolean.FALSE)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("您仅有代发单的部分数据权限，无法操作。",
                        "AgencyBillPermValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
