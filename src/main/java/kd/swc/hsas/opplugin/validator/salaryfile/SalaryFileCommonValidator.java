/* Audit of salary files: only submitted files may be audited. */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案审核通用校验器
 */
public class SalaryFileCommonValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            String status = dataEntity.getDataEntity().getString("status");
            // The constant's code is compared first, so a null status simply fails. Every status
            // other than submitted, the audited one included, gets the error.
            if (!BizDataRecordAuditStateEnum.SUBMIT.getCode().equals(status)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("只有已提交的档案才能审核。", "SalaryFileCommonValidator_0", "swc-hsas-opplugin"));
            }
        }
    }
}
