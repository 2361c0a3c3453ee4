/*
 * Validates a step configuration on save. Step 1 and step 3 problems are fatal errors. Step 2
 * problems are added only as warnings, and only when the current tab is 2 or 3.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 保存时校验
 */
public class CalStepCfgSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The currentTab option defaults to "2", so a caller that does not set it still gets the
        // step-2 warnings.
        String currentTab = getOption().getVariableValue("currentTab", "2");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            List<String> errorMsgs1 = CalStepHelper.checkStep1(data);
            List<String> errorMsgs3 = CalStepHelper.checkStep3(data);
            errorMsgs1.forEach(o -> addFatalErrorMessage(dataEntity, o));
            errorMsgs3.forEach(o -> addFatalErrorMessage(dataEntity, o));
            // 当前页签为第2步或第3步时，第2步的校验结果仅作提示
            if(SWCStringUtils.equals(currentTab, "2") || SWCStringUtils.equals(currentTab, "3")){
                // With any other tab value, step 2 is not checked at all, so its problems produce
                // neither errors nor warnings on save.
                List<String> warnMsgs = CalStepHelper.checkStep2(data);
                warnMsgs.forEach(o -> addWarningMessage(dataEntity, o));
            }
        }


    }
}
