package kd.swc.hsas.opplugin.validator.attbizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/** Checks the numeric input of attendance business data on save and submit. */
public class AttBizDataValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // AttBizDataSummarySaveOp converts inputtextvalue of an import row and inputdecimalvalue of a
        // manual row (isListOp "false"); other rows keep their values.
        boolean isImport = getOption().containsVariable("importtype");
        if (!isImport && !"false".equals(getOption().getVariableValue("isListOp"))) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            long dataTypeId = attBizItem == null ? 0L : attBizItem.getLong("datatype.id");
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                NonRecurBizDataValidator.checkNumberValue(this, dataEntity, attBizItem,
                        data.getString(isImport ? "inputtextvalue" : "inputdecimalvalue"));
            }
        }
    }
}
