/*
 * Blocks enabling accumulators whose isacccalnoorder flag is true, unless the salary parameter
 * acccalnoorder is "1", in which case every record passes unchecked. The parameter is read once
 * per validate call, before any record is looked at, so the skip decision covers the whole batch.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.constants.AccumulatorConstants;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description 累加器启用校验器
 */
public class AccumulatorEnableValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //获取薪酬福利云-核算参数
        Map<String, Object> salaryParamMap = SWCSalaryParameterServiceHelper.getSalaryParam(AccumulatorConstants.ACCCALCONTROL_CFGID);
        //运行时不校验 取值为1，直接不校验，否则校验
        if (salaryParamMap != null && !salaryParamMap.isEmpty()) {
            String accCalNoOrder = (String) salaryParamMap.get("acccalnoorder");
            // Only the exact string "1" skips the check. A null or empty parameter map, a missing
            // key or any other value falls through to the per-record loop.
            if (SWCStringUtils.isNotEmpty(accCalNoOrder) && "1".equals(accCalNoOrder)) {
                return;
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean isAccCalNoOrder = data.getBoolean("isacccalnoorder");
            // Records with the flag false pass silently, and each flagged record gets its own
            // fatal error.
            if (isAccCalNoOrder) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("启用失败，不允许启用“运行时不校验累加计算顺序”字段值为“是”的累加器，请联系管理员。", "AccumulatorEnableValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
