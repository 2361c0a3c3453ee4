/*
 * Attaches CalStepCfgSaveValidator to the operation, and this plugin adds no other validator or
 * data handling of its own.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalStepCfgSaveOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgSaveValidator());
    }
}
