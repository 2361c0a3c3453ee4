/*
 * Runs the step-1 configuration checks when the user moves to the next step, and adds every
 * message returned for a record as a fatal error against that record.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 点击"下一步"时校验第1步配置
 */
public class CalStepCfgNextValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Only step 1 is checked here; steps 2 and 3 are left to the save and submit
            // validators.
            List<String> errorMsgs = CalStepHelper.checkStep1(data);
            for (String errorMsg : errorMsgs) {
                addFatalErrorMessage(dataEntity, errorMsg);
            }
        }


    }
}
