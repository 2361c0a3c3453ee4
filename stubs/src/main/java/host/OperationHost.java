// Stand-in for the host platform's operation service: runs one operation on rows as the host does
// (plug-in events, validators, save) and returns its OperationResult. Its main() is the start example.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.web.calstep.CalStepCfgSubmitOp;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class OperationHost {

    /** Empties the store, the app caches, the local memory caches and the page caches. */
    public static void reset() {
        SWCDataServiceHelper.clear();
        SWCAppCache.clear();
        CacheFactory.clear();
        SessionManager.getCurrent().clear();
    }

    public static OperationResult execute(String entityName, String operationKey, DynamicObject[] rows,
            OperateOption option, Map<String, Object> operateMeta, AbstractOperationServicePlugIn plugin,
            AbstractValidator... validators) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractValidator> all = new ArrayList<>(Arrays.asList(validators));
        if (plugin != null) {
            plugin.initialize(opOption, result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
            plugin.onAddValidators(addArgs);
            all.addAll(addArgs.getValidators());
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            entities[i] = new ExtendedDataEntity(rows[i], i);
        }
        ValidateContext context = new ValidateContext(operateMeta == null ? new HashMap<>() : operateMeta);
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator validator : all) {
            validator.initialize(entities, opOption, operationKey, context);
            validator.initializeConfiguration();
            validator.validate();
            for (OperationResult.Message message : validator.getMessages()) {
                result.getValidateMessages().add(message);
                if (message.level != ErrorLevel.Warning) {
                    refused.add(message.row);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!refused.contains(i)) {
                passed.add(rows[i]);
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        if (plugin != null) {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return result;
            }
            // No database transaction is opened and no rollback is raised around the save between
            // beginOperationTransaction and endOperationTransaction. The platform runs these steps
            // inside one transaction.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
        }
        // Whether the rows are saved depends here only on whether the operation key starts with
        // "donothing". The platform instead decides this by the operation's type in its metadata.
        if (!operationKey.startsWith("donothing")) {
            new SWCDataServiceHelper(entityName).save(data);
        }
        if (plugin != null) {
            plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data));
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data));
        }
        result.setSuccess(true);
        return result;
    }

    /** Submits two calculation step setups: a complete one, and one whose step 1 lacks a name. */
    public static void main(String[] args) {
        DynamicObject good = stepConfig("CFG001", "月度核算步骤");
        DynamicObject bad = stepConfig("CFG002", null);
        OperationResult result = execute("hsas_calstepcfg", "submit", new DynamicObject[] {good, bad}, null, null,
                new CalStepCfgSubmitOp());
        System.out.println("success: " + result.isSuccess());
        for (OperationResult.Message message : result.getValidateMessages()) {
            System.out.println(message);
        }
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calstepcfg").query("*", new QFilter[0])) {
            System.out.println("saved: " + row);
        }
    }

    private static DynamicObject stepConfig(String number, String name) {
        DynamicObject config = new SWCDataServiceHelper("hsas_calstepcfg").generateEmptyDynamicObject();
        config.set("number", number);
        config.set("name", name);
        DynamicObjectCollection tree = config.getDynamicObjectCollection("cfgtreeent");
        DynamicObject step = new DynamicObject("cfgtreeent");
        step.set("id", 11L);
        step.set("pid", 0L);
        step.set("stepname", "计算");
        tree.add(step);
        DynamicObject subStep = new DynamicObject("cfgtreeent");
        subStep.set("id", 12L);
        subStep.set("pid", 11L);
        subStep.set("substepname", "薪资计算");
        subStep.set("entity", "hsas_calperson");
        tree.add(subStep);
        DynamicObject page = new DynamicObject("stepdefpageent");
        page.set("caltaskstatus", "1");
        page.set("stepentid", 12L);
        config.getDynamicObjectCollection("stepdefpageent").add(page);
        return config;
    }
}
