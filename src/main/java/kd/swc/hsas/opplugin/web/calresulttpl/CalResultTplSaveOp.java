/*
 * Inside the save transaction, each template flagged as default clears the isdefault flag on the
 * records the helper returns for its payroll groups and its own id, then writes those records back
 * through the same helper. Templates with no payroll groups, or whose flag is not "1", are
 * skipped.
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪结果模板保存后置处理
 */
public class CalResultTplSaveOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The transaction step reads both fields, so they are requested here.
		e.getFieldKeys().add("payrollgroups");
		e.getFieldKeys().add("isdefault");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] checkedDyObjs = e.getDataEntities();

		for (DynamicObject calResultTplObj : checkedDyObjs) {

			Long calResultTplId = calResultTplObj.getLong("id");

			CalResultTplServiceHelper helper = new CalResultTplServiceHelper();

			DynamicObjectCollection payRollGroups = calResultTplObj
					.getDynamicObjectCollection("payrollgroups");

			// 与其他核算组维度匹配后 如果当前核算组下已存在算薪模板 那么当前保存的数据要更新同核算组的默认值
			if (payRollGroups == null || payRollGroups.size() == 0) {
				continue;
			}
			String isDefault = calResultTplObj.getString("isdefault");

			// Only the string "1" counts as default, and null or any other value skips the reset.
			// Example: a template with id 5 and groups 10 and 20 gives the list [10, 20] and the
			// id 5 for the lookup.
			if (SWCStringUtils.equals("1", isDefault)) {
				// 删除当前核算组与其他算薪关联的默认值
				List<Long> payRollGroupIds = payRollGroups.stream()
						.map(o -> o.getLong("fbasedataid_id"))
						.collect(Collectors.toList());
				DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds,
						calResultTplId);
				for (DynamicObject dataObj : defaultInfo) {
					dataObj.set("isdefault", null);
				}
				helper.updateCalResultDefaultInfo(defaultInfo);
			}
		}
	}
}
