/* Card save of salary files: one current file per person and org. */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案卡片保存校验器
 */
public class CommonSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Collects the person ids of all rows, duplicates and zero ids included, so one query
        // covers the whole batch.
        List<Long> personIds = Arrays.stream(dataEntities).map(ede -> ede.getDataEntity().getLong("person.id"))
                .collect(Collectors.toList());
        // Only current-version files are fetched, through the history helper's filter.
        QFilter filter = new QFilter("person.id", "in", personIds).and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] currentFiles = new SWCDataServiceHelper("hsas_salaryfile").query("boid,number,person,org", filter.toArray());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject file = dataEntity.getDataEntity();
            // A stored current file of the same person and org clashes unless it has this row's
            // boid, so a row saving over its own current version passes. Rows of the same batch
            // are compared only with stored files, not with each other.
            for (DynamicObject other : currentFiles) {
                // 同一人员同一组织下只能有一份当前版本的档案
                if (other.getLong("person.id") == file.getLong("person.id") && other.getLong("org.id") == file.getLong("org.id")
                    && other.getLong("boid") != file.getLong("boid")) {
                    this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString(
                        "该人员在此组织下已有薪资档案（{0}），不能重复保存。", "CommonSaveValidator_0", "swc-hsas-opplugin"),
                        other.getString("number")));
                    // One message per row is enough, so the loop stops at the first clashing file.
                    break;
                }
            }
        }
    }
}
