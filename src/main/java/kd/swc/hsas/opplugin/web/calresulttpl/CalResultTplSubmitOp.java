/*
 * Runs the same default-flag reset as the save step, but at submit time, for each entity of the
 * operation. It loads the records for the template's payroll groups and its id before it checks
 * the flag. It then clears isdefault on those records and saves them back, but
 * only when the template's flag is "1".
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪结果模板提交后置处理
 */
public class CalResultTplSubmitOp extends SWCDataBaseOp {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("resultlist");
		e.getFieldKeys().add("payrollgroups");
		e.getFieldKeys().add("isdefault");
	}

	/**
	 * Left empty, so this override adds no validators of its own.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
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

			// 删除当前核算组与其他算薪关联的默认值
			List<Long> payRollGroupIds = payRollGroups.stream()
					.map(o -> o.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
			DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, calResultTplId);

			// The lookup above runs even when this check fails, and its result is then discarded.
			if (SWCStringUtils.equals(isDefault, "1")) {
				for (DynamicObject dataObj : defaultInfo) {
					dataObj.set("isdefault", null);
				}
				helper.updateCalResultDefaultInfo(defaultInfo);
			}
		}
		return;
	}
}
