/*
 * Prepares non-recurring business data during save and submit, before the transaction writes it.
 * For each entity it defaults the data source and rebuilds or rescales datavalue according to the
 * business item's data type id. It also copies org, payroll region, payroll group, admin org and
 * employee group from the salary file. Afterwards bsed is passed through
 * SWCDateTimeUtils.formatDateToDate with the yyyy-MM-dd pattern, and other operation keys only log
 * timing.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class NonRecurBizDataSaveOp extends SWCDataBaseOp {

    public static final Log log = LogFactory.getLog(NonRecurBizDataSaveOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        // Loads the business item, the salary file organisation fields copied in doSaveBizData,
        // and currency.amtprecision, which becomes the scale for data type 1020.
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("bizitem.isminvalnull");
        event.getFieldKeys().add("bizitem.ismaxvalnull");
        event.getFieldKeys().add("bizitem.ctrlstrategy");
        event.getFieldKeys().add("salaryfile.person");
        event.getFieldKeys().add("salaryfile.org");
        event.getFieldKeys().add("salaryfile.payrollregion");
        event.getFieldKeys().add("salaryfile.payrollgroup");
        event.getFieldKeys().add("salaryfile.adminorg");
        event.getFieldKeys().add("salaryfile.empgroup");
        event.getFieldKeys().add("calperiodtype");

        event.getFieldKeys().add("calperiod");
        event.getFieldKeys().add("bsed");
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("datavalue");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("decimalvalue");
        event.getFieldKeys().add("datevalue");
        event.getFieldKeys().add("currency");
        event.getFieldKeys().add("currency.amtprecision");
        event.getFieldKeys().add("auditstatus");

        event.getFieldKeys().add("org");
        event.getFieldKeys().add("payrollregion");
        event.getFieldKeys().add("payrollgroup");
        event.getFieldKeys().add("adminorg");
        event.getFieldKeys().add("empgroup");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs event) {
        log.info("start validate nonrecurbizdata,time:{}", System.currentTimeMillis());
        // The measured time covers only adding the two validators, not running them.
        long startTime = System.currentTimeMillis();
        event.addValidator(new NonRecurBizDataValidator());
        event.addValidator(new BizDataValidator());
        log.info("NonRecurBizDataSaveOp validate total use time:{}", System.currentTimeMillis() - startTime);
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs event) {
        long startTime = System.currentTimeMillis();
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        // Only save and submit change the entities; any other key just logs the elapsed time.
        switch (operationKey) {
            case "save":
            case "submit":
                log.info("start save nonrecurbizdata,time:{}", System.currentTimeMillis());
                doSaveBizData(dataEntities);
                // bsed is formatted on the entities that doSaveBizData prepared in place.
                formateDate(dataEntities);
                break;
            default:
                break;
        }
        log.info("NonRecurBizDataSaveOp execute total use time:{}", System.currentTimeMillis() - startTime);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs event) {
        log.info("after execute nonrecurbizdata,time:{}", System.currentTimeMillis());
    }

    private void formateDate(final DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date bsed = dynamicObject.getDate("bsed");
            if (bsed != null) {
                try {
                    bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
                } catch (ParseException e) {
                    log.info("NonrecurbizDataSaveOp bsed formate error!");
                }
                dynamicObject.set("bsed", bsed);
            }
        }
    }

    // 保存非周期性业务数据
    private void doSaveBizData(final DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");// 业务项目
            // An empty data source, or "1", ends up as "1"; any other value is kept.
            if ("1".equals(data.getString("datasources"))
                || SWCStringUtils.isEmpty(data.getString("datasources"))) {
                data.set("datasources", "1");
            }
            String isImport = null;
            // The options are read inside the loop, but every entity gets the same isImport and
            // isListOp values.
            Map<String, String> variables = this.getOption().getVariables();
            if (this.getOption().containsVariable("isImport")) {
                isImport = variables.get("isImport");
            }

            String isListOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                isListOp = variables.get("isListOp");
            }

            setSaveData(data, bizItem, isImport, isListOp);

            // 从薪资档案同步组织信息
            data.set("org", data.get("salaryfile.org"));
            // Together with org above, these fields always mirror the salary file after save,
            // replacing any values the entity held.
            data.set("payrollregion", data.get("salaryfile.payrollregion"));
            data.set("payrollgroup", data.get("salaryfile.payrollgroup"));
            data.set("adminorg", data.get("salaryfile.adminorg"));
            data.set("empgroup", data.get("salaryfile.empgroup"));
        }
    }

    private void setSaveData(DynamicObject data, DynamicObject bizItem, String isImport, String isListOp) {
        // 数值
        String value = null;
        long dataTypeId = bizItem.getLong("datatype.id");
        // The else branch runs only when both isImport and isListOp are the string "false". If
        // either is absent or holds any other value, the first branch runs; for example, isImport
        // "false" with no isListOp still takes the first branch.
        if (null == isImport || !StringUtils.equals(isImport, Boolean.FALSE.toString()) || null == isListOp
            || !StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            // This branch parses and rescales the existing datavalue text; data types other than
            // 1010 and 1020 keep datavalue as it is.
            if ((1010L == dataTypeId)
                || (1020L == dataTypeId)) {
                BigDecimal importValue = new BigDecimal(data.getString("datavalue"));
                Object scalelimit = bizItem.get("scalelimit");
                // Scale defaults to 10, is replaced by scalelimit when that is set, and for 1020
                // always by the currency's amtprecision. For example, datavalue 1.005 with
                // amtprecision 2 becomes 1.01 under HALF_UP.
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (1020L == dataTypeId) {
                    scale = data.getInt("currency.amtprecision");
                }
                data.set("datavalue",
                    importValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        } else {
            // 文本
            if (1030L == dataTypeId) {
                // This branch rebuilds datavalue from the typed fields: 1030 keeps datavalue, 1050
                // formats datevalue as yyyy-MM-dd, and 1010 or 1020 take decimalvalue.
                value = data.getString("datavalue");
                // 日期
            } else if (1050L == dataTypeId) {
                value = SWCDateTimeUtils.format(data.getDate("datevalue"), "yyyy-MM-dd");
                // 金额或者数值
            } else if ((1010L == dataTypeId)
                || (1020L == dataTypeId)) {
                value = data.getBigDecimal("decimalvalue").toPlainString();
                Object scalelimit = bizItem.get("scalelimit");
                // For 1020 the currency's amtprecision takes the place of scalelimit before the
                // emptiness check, and 10 stays the fallback scale.
                if (1020L == dataTypeId) {
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                value = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            // For any other data type id, value is still null here, so datavalue is set to null.
            data.set("datavalue", value);
        }
    }
}
