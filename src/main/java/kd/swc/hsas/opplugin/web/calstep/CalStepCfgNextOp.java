/*
 * Registers CalStepCfgNextValidator as the only check this plugin adds, so its rules decide
 * whether the operation proceeds.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgNextValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalStepCfgNextOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgNextValidator());
    }
}
