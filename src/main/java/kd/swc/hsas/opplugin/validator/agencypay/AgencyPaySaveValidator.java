/*
 * Validates agency pay bills before save. Each bill must have between 1 and 10,000 entry rows.
 * When the iswriteback option is on, every row's pay detail must also still be eligible for this
 * bill. Eligibility comes from one hsas_paydetail query per bill, using a filter built by
 * AgencyPayHelper, and rows whose detail id is not returned are flagged.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单保存校验（格式校验 非业务校验）
 */
public class    AgencyPaySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // A missing iswriteback variable defaults to "true", so the eligibility check runs unless
        // a caller passes a value that does not parse as true.
        String isWriteBackStr = variables.getOrDefault("iswriteback", "true");
        boolean isWriteBack = Boolean.parseBoolean(isWriteBackStr);

        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();

            // 代发分录校验
            DynamicObjectCollection ents = data.getDynamicObjectCollection("entryentity");
            if (ents == null || ents.isEmpty()) {
                String content = ResManager.loadKDString("代发分录不能为空。", "AgencyPaySaveValidator_0", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, content);
                // continue stops the remaining checks for this bill, so an empty bill gets exactly
                // one error.
                continue;
            }

            // 代发分录行数校验
            if (ents.size() > 10000) {
                String content = ResManager.loadKDString("保存失败，代发单分录行超过限额10,000。", "AgencyPaySaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, content);
                continue;
            }

            if (!isWriteBack) {
                continue;
            }
            // 按钮回写调用，校验重新计算后新增的明细是否符合添加条件
            Set<Long> detailIds = new HashSet<>(ents.size());
            for (DynamicObject ent : ents) {
                detailIds.add(ent.getLong("paydetail.id"));
            }

            long billId = data.getLong("id");
            // 代发分录条件过滤
            DynamicObjectCollection payrollgrpmul = data.getDynamicObjectCollection("payrollgrpmul");
            // A missing payroll group collection is treated as empty so the stream below has
            // something to read.
            if (payrollgrpmul == null) {
                payrollgrpmul = new DynamicObjectCollection();
            }
            List<Long> payrollGroupIds = payrollgrpmul.stream()
                    .map(billData -> billData.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            long orgId = data.getLong("org.id");
            // The filter is built from this bill's id, the detail ids on its rows, the selected
            // payroll group ids and the org.
            QFilter filter = AgencyPayHelper.getQFilter(billId, detailIds, payrollGroupIds, orgId);

            // 增加已关联本代发单的明细过滤条件
            QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
            // Details already linked to this bill through agencypaybill.id also count as eligible.
            // Rows saved earlier are therefore not flagged just because they no longer match the
            // add conditions.
            filter.or(billIdFilter);

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObjectCollection detailDys = helper.queryOriginalCollection("id", filter.toArray());
            Set<Long> enableDetailIds = new HashSet<>(detailDys.size());
            for (DynamicObject detailDy : detailDys) {
                enableDetailIds.add(detailDy.getLong("id"));
            }

            // Row numbers in messages are 1-based, so the third entry row is reported as row 3.
            // index advances for every row, whether it passes or not.
            int index = 1;
            for (DynamicObject ent : ents) {
                if (!enableDetailIds.contains(ent.getLong("paydetail.id"))) {
                    String content = String.format(Locale.ROOT, ResManager.loadKDString("代发分录第%s行：数据发生变化，不符合添加条件，请确认调整。",
                            "AgencyPaySaveValidator_1", "swc-hsas-opplugin", new Object[0]), index);
                    // Each failing row adds its own message, so one bill can collect several.
                    addErrorMessage(entity, content);
                }
                index++;
            }

        }
    }
}
