/*
 * After a salary file card is saved, the boid of every saved entity is collected and used to
 * refresh both business data and on-hold data through their helpers. CommonSaveValidator runs in
 * addition to the base validators. A caller that sets the op variable to validate cancels before
 * the transaction.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.CommonSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬福利档案卡片保存后置规则
 */
public class SalaryFileCommonSaveOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The superclass validators are kept, and CommonSaveValidator is added after them.
        super.onAddValidators(e);
        e.addValidator(new CommonSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String validate = operateOption.getVariables().get("op");
        // Only an exact "validate" value cancels, so a missing variable gives null and the save
        // goes on.
        if (SWCStringUtils.equals("validate", validate)) {
            e.setCancel(true);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 按档案boid更新业务数据
        List<Long> salaryFileBoids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long salaryFileBoid = dataEntity.getLong("boid");
            salaryFileBoids.add(salaryFileBoid);
        }
        BizDataHelper helper = new BizDataHelper();
        helper.updateBizDataBySalaryFileBoId(salaryFileBoids);

        // 按档案boid更新OnHold数据
        OnHoldBillHelper.updateOnHoldDataBySalaryFileBoId(salaryFileBoids);
    }

}
