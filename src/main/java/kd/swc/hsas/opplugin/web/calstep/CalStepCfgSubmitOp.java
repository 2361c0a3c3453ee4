/*
 * Lists the header fields and the cfgtreeent and stepdefpageent entry fields that the submit
 * operation loads, then attaches CalStepCfgSubmitValidator. Requesting them here makes those
 * values present on the entities it checks.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgSubmitValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalStepCfgSubmitOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("number");
        // Entry fields use the entry.field form, and the entry key itself is listed too so that
        // its rows are loaded.
        e.getFieldKeys().add("cfgtreeent");
        e.getFieldKeys().add("cfgtreeent.pid");
        e.getFieldKeys().add("cfgtreeent.id");
        e.getFieldKeys().add("cfgtreeent.stepname");
        e.getFieldKeys().add("cfgtreeent.substepname");
        e.getFieldKeys().add("cfgtreeent.entity");
        e.getFieldKeys().add("cfgtreeent.iscalpersonfilter");
        e.getFieldKeys().add("cfgtreeent.calpersontarget");
        e.getFieldKeys().add("cfgtreeent.calpersonfield");
        e.getFieldKeys().add("cfgtreeent.istaskfilter");
        e.getFieldKeys().add("cfgtreeent.tasktarget");
        e.getFieldKeys().add("cfgtreeent.taskfield");
        e.getFieldKeys().add("cfgtreeent.isperiodfilter");
        e.getFieldKeys().add("cfgtreeent.periodstartfield");
        e.getFieldKeys().add("cfgtreeent.periodendfield");
        e.getFieldKeys().add("cfgtreeent.periodtarget");
        e.getFieldKeys().add("cfgtreeent.filtercondition");
        // Removing a key here leaves that value unloaded for CalStepCfgSubmitValidator, so any
        // field it reads must stay in this list.
        e.getFieldKeys().add("stepdefpageent");
        e.getFieldKeys().add("stepdefpageent.caltaskstatus");
        e.getFieldKeys().add("stepdefpageent.stepentid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgSubmitValidator());
    }
}
