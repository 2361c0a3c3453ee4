/*
 * Validates a step configuration on submit by running the step 1, 2 and 3 checks on each record.
 * Unlike save, step-2 problems here are fatal, so submit needs all three steps to pass.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 提交时校验
 */
public class CalStepCfgSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            List<String> errorMsgs1 = CalStepHelper.checkStep1(data);
            List<String> errorMsgs2 = CalStepHelper.checkStep2(data);
            List<String> errorMsgs3 = CalStepHelper.checkStep3(data);

            // All three checks run before any message is added, so a record reports the problems
            // of every step at once rather than stopping at the first failing step.
            errorMsgs1.forEach(o -> addFatalErrorMessage(dataEntity, o));
            errorMsgs2.forEach(o -> addFatalErrorMessage(dataEntity, o));
            errorMsgs3.forEach(o -> addFatalErrorMessage(dataEntity, o));
        }


    }
}
