/*
 * Checks the values of numeric non-recurring business data rows, and offers the same
 * number-and-range check to AttBizDataValidator. validate picks the field holding the value text
 * from the operation's isImport and isListOp variables. Rows whose item data type is neither 1010
 * nor 1020 are skipped, and the rest go to checkNumberValue. That method parses the text and
 * compares it with the item's optional bounds. Messages are added to the validator passed in, so
 * the shared check reports under whichever validator calls it.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/** Checks the numeric values of non-recurring business data on save and submit. */
public class NonRecurBizDataValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // NonRecurBizDataSaveOp rebuilds datavalue from decimalvalue only when isImport and isListOp
        // are both "false"; otherwise it parses datavalue.
        boolean rebuild = "false".equals(getOption().getVariableValue("isImport"))
                && "false".equals(getOption().getVariableValue("isListOp"));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            long dataTypeId = bizItem == null ? 0L : bizItem.getLong("datatype.id");
            // A row without a bizitem gets type 0 and is not checked.
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                checkNumberValue(this, dataEntity, bizItem, data.getString(rebuild ? "decimalvalue" : "datavalue"));
            }
        }
    }

    // The value text of a numeric item must be a number within the item's range; out of range is
    // fatal when ctrlstrategy is "1", else a warning.
    public static void checkNumberValue(AbstractValidator validator, ExtendedDataEntity dataEntity,
            DynamicObject item, String text) {
        String itemName = item.getString("name");
        BigDecimal value;
        try {
            // Null text becomes the empty string, which BigDecimal rejects. A missing value
            // therefore reports "must be numeric" and returns before any range check.
            value = new BigDecimal(text == null ? "" : text);
        } catch (NumberFormatException e) {
            validator.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("业务项目“{0}”的值必须是数值。",
                    "NonRecurBizDataValidator_0", "swc-hsas-opplugin"), itemName), ErrorLevel.FatalError);
            return;
        }
        // Only ctrlstrategy "1" makes a range break fatal; any other value, null included, gives a
        // warning.
        ErrorLevel level = "1".equals(item.getString("ctrlstrategy")) ? ErrorLevel.FatalError : ErrorLevel.Warning;
        // isminvalnull true means there is no lower bound. compareTo ignores scale, so 5 and 5.00
        // are equal. For example, -5 against minvalue 0 yields the "less than minimum" message.
        if (!item.getBoolean("isminvalnull") && value.compareTo(item.getBigDecimal("minvalue")) < 0) {
            validator.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("业务项目“{0}”的值{1}小于最小值{2}。",
                    "NonRecurBizDataValidator_1", "swc-hsas-opplugin"), itemName, value.toPlainString(),
                    item.getBigDecimal("minvalue").toPlainString()), level);
        }
        // The upper check runs independently of the lower one, so one value can receive both
        // messages. For example, 150 against maxvalue 100 with ctrlstrategy "1" is fatal.
        if (!item.getBoolean("ismaxvalnull") && value.compareTo(item.getBigDecimal("maxvalue")) > 0) {
            validator.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("业务项目“{0}”的值{1}大于最大值{2}。",
                    "NonRecurBizDataValidator_2", "swc-hsas-opplugin"), itemName, value.toPlainString(),
                    item.getBigDecimal("maxvalue").toPlainString()), level);
        }
    }
}
