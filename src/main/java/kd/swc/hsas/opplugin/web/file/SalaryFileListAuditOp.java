/*
 * Audits salary files. Network, common and certificate validators run first. Inside the
 * transaction, the files' persons get status C, person changes are generated, certificate data is
 * recalculated per person, and each file's first calculation date is passed to the retro service.
 * A failure message from the person-change step is kept in the option variable
 * showGenPersonChangeTip. afterExecuteOperationTransaction later appends it to the success text,
 * so the two methods share that variable and must run in that order.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

import org.apache.commons.collections.MapUtils;

/**
 * 审核规则
 */
public class SalaryFileListAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // firstbsed must be loaded because endOperationTransaction maps each file id to it.
        fieldKeys.add("bsled");
        // 档案中的首次核算时间
        fieldKeys.add("firstbsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 网络校验
        args.addValidator(new SWCNetworkControlValidator());
        // 通用校验
        args.addValidator(new SalaryFileCommonValidator());
        // 证件校验
        args.addValidator(new PersonCertValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        Map<String, List<Long>> multiEntityPkIds = SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(args);
        // The status update is skipped when no ids are returned, but the remaining steps still
        // run.
        if (!multiEntityPkIds.isEmpty()) {
            // 更新人员状态
            PersonHelper.personListOperation(multiEntityPkIds, "status", "C");
        }
        // 生成人员变动
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(selectedRows));
        // A null result is treated as no error, and only an explicit failure stores its message.
        if (null != result && !MapUtils.getBoolean(result, "success")) {
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
        }
        // 按人员计算证件信息
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);

        // Example: files 1 and 2 with first calculation dates D1 and D2 give {1=D1, 2=D2}, which
        // is handed to checkAndSetSalaryFileRetroDate; files without one are left out.
        Map<Long, Date> fileFirstBsedMap = Arrays.stream(selectedRows)
                .filter(row -> row.getDate("firstbsed") != null)
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getDate("firstbsed")));
        RetroCalService retroCalService = new RetroCalService();
        retroCalService.checkAndSetSalaryFileRetroDate(fileFirstBsedMap);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The message is reset to the fixed success text first, so any earlier message is
        // replaced.
        String preMsg = ResManager.loadKDString("审核成功。", "SalaryFileList_22", "swc-hsas-formplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
        String showGenPersonChangeTip = this.getOption().getVariableValue("showGenPersonChangeTip", null);
        if (null != showGenPersonChangeTip) {
            String message = this.getOperationResult().getMessage();
            // The tip is appended directly after the success text with no separator.
            this.getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
        this.getOperationResult().setShowMessage(true);
    }
}
