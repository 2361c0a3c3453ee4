/*
 * Blocks voiding a bank offer log record unless the current request user created it and the record
 * is not already marked invalid. Each selected record is checked in that order and gets at most
 * one error message.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description 报盘日志作废操作校验
 */
public class BankOfferLogInvalidValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Turns off the automatic bill-number prefix, because each message here already starts
        // with the record number through its %s placeholder.
        this.setAddBillNoForContent(false);
    }

    @Override
    public void validate() {
        // Read once and compared as a string with each record's "creator.id" value, so both ids
        // must have the same string form to match.
        String userId = RequestContext.get().getUserId();
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            checkDataIsInvalid(extendedDataEntity, userId);
        }
    }

    /**
     * 校验数据是否能进行报盘失效操作
     */
    private void checkDataIsInvalid(ExtendedDataEntity extendedDataEntity, String userId) {
        // 获取报盘记录是否失效状态
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isFailure = dataEntity.getBoolean("isfailure");
        // 获取单据编号
        String number = dataEntity.getString("number");
        String creator = dataEntity.getString("creator.id");
        // 仅支持 当前操作人为创建人 才能操作
        if (!userId.equals(creator)) {
            String errorMsg = ResManager.loadKDString("%s: 不允许对非本人操作的报盘记录进行报盘失效。", "BankOfferLogInvalidValidator_1", "swc-hsas-opplugin");
            // 将 占位符 替换成实际 number 值
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
            this.addErrorMessage(extendedDataEntity, errorMsg);
            // Returning here means a record the user did not create gets only the ownership error,
            // even if it is also already invalid.
            return;
        }
        // 仅支持 报盘未失效 才能失效操作
        if (isFailure) {
            // Reached only for the creator's own records; a record whose isfailure flag is already
            // true cannot be voided again.
            String errorMsg = ResManager.loadKDString("%s: 报盘记录已失效，无需重复操作。", "BankOfferLogInvalidValidator_0", "swc-hsas-opplugin");
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
            this.addErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
