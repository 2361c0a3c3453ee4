// Stand-in for the host platform's AbstractValidator: checks the rows of one operation and collects messages per row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private ValidateContext validateContext;
    private boolean addBillNoForContent = true;
    private final List<OperationResult.Message> messages = new ArrayList<>();

    /** Called by the host before initializeConfiguration. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
            ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public void initializeConfiguration() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public List<OperationResult.Message> getMessages() {
        return messages;
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        String number = entity.getDataEntity().getString("number");
        if (addBillNoForContent && !StringUtils.isEmpty(number)) {
            message = number + "：" + message;
        }
        messages.add(new OperationResult.Message(entity.getDataEntityIndex(), level, message));
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }
}
