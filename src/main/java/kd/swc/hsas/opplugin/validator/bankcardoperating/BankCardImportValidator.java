/*
 * Checks imported personal bank card rows and attaches a fatal error message to each row that
 * breaks a rule. validate runs four checks in a fixed order: field length limits, a digits-only
 * format check with duplicates inside the import, access to a current salary file, and duplicates
 * against cards already stored. The second check fills the instance collections of employee ids,
 * and the later checks read them. Employees are mapped to persons through current employee
 * records, so duplicates are judged per person, and the same number under two different persons is
 * not an error. Each check logs how long it took.
 */
package kd.swc.hsas.opplugin.validator.bankcardoperating;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class BankCardImportValidator extends SWCDataBaseValidator {

    /**
     * Entity holding existing personal bank cards; bankCardRepeatValidate queries it to find
     * numbers already on file.
     */
    private static final String KEY_HRPI_PERBANKCARD = "hrpi_perbankcard";

    private static final String KEY_BANK_CARD_NUM = "bankcardnum";

    private static final String KEY_ACCOUNT_NAME = "accountname";

    private static final String KEY_DESCRIPTION = "description";

    /**
     * Path to the employee id on an import row and on a salary file record; the same key is used
     * for both.
     */
    private static final String KEY_EMPLOYEE_ID = "employee.id";

    private static final String KEY_IS_DELETE = "isdelete";


    private static final String KEY_SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";

    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_0 = "BankCardImportValidator_0";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_1 = "BankCardImportValidator_1";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_2 = "BankCardImportValidator_2";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_3 = "BankCardImportValidator_3";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_4 = "BankCardImportValidator_4";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_5 = "BankCardImportValidator_5";

    private static Log LOGGER = LogFactory.getLog(BankCardImportValidator.class);

    /**
     * 存取导入数据的员工id
     */
    private Set<Long> employeeIdSet = new HashSet<>(16);

    /**
     * 存取员工和导入数据的对应关系
     */
    private Map<Long, Set<ExtendedDataEntity>> employeeEntitySetMap = new HashMap<>(16);

    /**
     * 存取导入数据银行卡号对应的人员id集合，用以区分同一人员下的卡号是否重复
     */
    private Map<String, Set<Long>> exBankCardNumEmployeeSetMap = new HashMap<>(16);

    private static final String KEY_BANK_CARD_IMPORT_PERM_ID = "2=R54LBNB728";

    /**
     * Each message is loaded once per validator instance. replaceAll turns a literal backslash-n
     * in the loaded text into a real line break, so several messages on one row print on separate
     * lines.
     */
    private String bankNumOverLengthMsg= ResManager.loadKDString("“银行账号”字段输入长度超出限定范围，最大长度为50。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_3,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");
    private String bankNameOverLengthMsg= ResManager.loadKDString("“账户名”字段输入长度超出限定范围，最大长度为50。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_4,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");
    private String remarkOverLengthMsg= ResManager.loadKDString("“备注”字段输入长度超出限定范围，最大长度为255。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_5,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");

    private String bankNumFormatErrorMsg= ResManager.loadKDString("“银行账号”字段格式不正确。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_1,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");
    private String bankNumExistMsg= ResManager.loadKDString("银行卡号已存在，请重新填写。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_2,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");
    private String notRelateFileMsg= ResManager.loadKDString("您没有关联的人员薪资档案的权限，或该员工无可用的薪资档案，无法导入该人员的银行卡。\n",KEY_BANK_CARD_IMPORT_VALIDATOR_0,KEY_SWC_HSAS_OPPLUGIN,new Object[0]).replaceAll("\\\\n","\n");

    /**
     * The order matters: bankCardNumFormatValidator fills employeeIdSet, which salaryFileValidate
     * and bankCardRepeatValidate read. Calling either of those first would query with an empty id
     * set. A fatal error does not stop the later checks, so one row can collect several messages.
     */
    @Override
    public void validate() {
        long begin = System.currentTimeMillis();
        lengthOutOfLimitValidator();
        LOGGER.info("lengthOutOfLimitValidator  cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        bankCardNumFormatValidator();
        LOGGER.info("bankCardNumFormatValidator  cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        salaryFileValidate();
        LOGGER.info("salaryFileValidate  cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        bankCardRepeatValidate();
        LOGGER.info("bankCardRepeatValidate  cost :{}", System.currentTimeMillis() - begin);
    }

    /**
     * 长度超出限制校验，包含 银行账号、账户名的长度和备注栏的长度
     */
    private void lengthOutOfLimitValidator() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A null field counts as length 0 and never fails. The limits are inclusive: a
            // 50-character account number passes and a 51-character one fails.
            int bankCardNumLength = 0,accountNameLength = 0, descriptionLength = 0;
            if (dataEntity.getString(KEY_BANK_CARD_NUM) != null) {
                bankCardNumLength = dataEntity.getString(KEY_BANK_CARD_NUM).length();
            }
            if (dataEntity.getString(KEY_ACCOUNT_NAME) != null) {
                accountNameLength = dataEntity.getString(KEY_ACCOUNT_NAME).length();
            }
            if (dataEntity.getString(KEY_DESCRIPTION) != null) {
                descriptionLength = dataEntity.getString(KEY_DESCRIPTION).length();
            }

            // Each limit is checked on its own, so a row over two limits gets two messages.
            if (bankCardNumLength > 50) {
                LOGGER.error("Length Out Of Limit Error");
                LOGGER.error("bankCardNumLength:{}", bankCardNumLength);
                this.addFatalErrorMessage(extendedDataEntity, bankNumOverLengthMsg);
            }
            if (accountNameLength > 50) {
                LOGGER.error("Length Out Of Limit Error");
                LOGGER.error("accountNameLength：{}", accountNameLength);
                this.addFatalErrorMessage(extendedDataEntity, bankNameOverLengthMsg);
            }
            if (descriptionLength > 255) {
                LOGGER.error("Length Out Of Limit Error");
                LOGGER.error("descriptionLength:{}", descriptionLength);
                this.addFatalErrorMessage(extendedDataEntity, remarkOverLengthMsg);
            }


        }


    }

    /**
     * 校验银行账号格式是否正确 以及银行账号是否再导入数据中存在重复
     */
    private void bankCardNumFormatValidator() {
        // The first pass collects every employee id before any lookup, so getEmployeePersonMap
        // runs one query for the whole import instead of one per row.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long employeeId = dataEntity.getLong(KEY_EMPLOYEE_ID);
            employeeIdSet.add(employeeId);
            if (!employeeEntitySetMap.containsKey(employeeId)) {
                HashSet<ExtendedDataEntity> extendedDataSet = new HashSet<>(16);
                extendedDataSet.add(extendedDataEntity);
                employeeEntitySetMap.put(employeeId, extendedDataSet);
            } else {
                employeeEntitySetMap.get(employeeId).add(extendedDataEntity);
            }
        }

        Map<Long, Long> employeePersonMap = getEmployeePersonMap(employeeIdSet);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long employeeId = dataEntity.getLong(KEY_EMPLOYEE_ID);
            // Employees without a current employee record fall back to person 0, so all such rows
            // are compared with one another as if they were one person.
            Long personId = employeePersonMap.getOrDefault(employeeId, 0L);
            String bankCardNum = dataEntity.getString(KEY_BANK_CARD_NUM);
            // A blank card number skips both the format check and the duplicate check, here and in
            // bankCardRepeatValidate.
            if (!SWCStringUtils.isEmpty(bankCardNum)) {

                String regx = "[0-9]+";
                //校验银行卡号数字格式是否正确
                if (!bankCardNum.matches(regx)) {
                    LOGGER.error("Bank Card Num Format Error");
                    this.addFatalErrorMessage(extendedDataEntity, bankNumFormatErrorMsg);
                }
                Set<Long> personSet = null;
                //校验导入文件中是否存在该人员下的银行卡号重复
                if (!exBankCardNumEmployeeSetMap.containsKey(bankCardNum)) {
                    personSet = new HashSet<>(16);
                    exBankCardNumEmployeeSetMap.put(bankCardNum, personSet);
                } else {
                    personSet = exBankCardNumEmployeeSetMap.get(bankCardNum);
                }
                if (personSet.contains(personId)) {
                    bankCardRepeatMessage(extendedDataEntity);
                } else {
                    personSet.add(personId);
                }
            }
        }
    }

    /**
     * Maps each employee id to its person id, reading only the current version of each employee
     * through the history filter. Ids with no current record are left out of the map, and callers
     * then treat them as person 0.
     */
    private Map<Long, Long> getEmployeePersonMap(Set<Long> employeeIdSet) {
        Map<Long, Long> employeePersonMap = new HashMap<>(16);
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hrpi_employee");
        QFilter employeeFilter = new QFilter("id", "in", employeeIdSet);
        employeeFilter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] employeeResults = employeeHelper.query("id,person.id", new QFilter[]{employeeFilter});
        for (DynamicObject employeeResult : employeeResults) {
            Long employeeId = employeeResult.getLong("id");
            Long personId = employeeResult.getLong("person.id");
            employeePersonMap.put(employeeId, personId);
        }

        return employeePersonMap;
    }

    /**
     * Used by both the in-import and the against-stored duplicate checks, so both report the same
     * message.
     */
    private void bankCardRepeatMessage(ExtendedDataEntity extendedDataEntity) {
        LOGGER.error("Bank Card Repeat");
        this.addFatalErrorMessage(extendedDataEntity, bankNumExistMsg);
    }

    /**
     * 校验是是否存在无关联人员薪资档案的权限的数据
     */
    private void salaryFileValidate() {
        // A row passes only if its employee has a current-version salary file that the user may
        // see under the data rules. A null filter list leaves the found set empty, so every row is
        // flagged.
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X"
                , "hsas_salaryfile", KEY_BANK_CARD_IMPORT_PERM_ID);
        Set<Long> employeeIdFileSet = new HashSet<>(16);
        if (resultFilter != null) {
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_salaryfile", KEY_BANK_CARD_IMPORT_PERM_ID);
            // Without permission for all orgs, the files are further limited to the orgs the user
            // holds permission in.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                resultFilter.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }
            SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter salaryFileFilter = new QFilter(KEY_EMPLOYEE_ID, "in", employeeIdSet);
            salaryFileFilter.and(new QFilter("iscurrentversion", "=", "1"));
            resultFilter.add(salaryFileFilter);
            // Only the employee id is read, so the result reduces to the set of employees with at
            // least one visible current file.
            DynamicObject[] salaryFileResults = salaryFileHelper.query(KEY_EMPLOYEE_ID, resultFilter.toArray(new QFilter[0]));
            for (DynamicObject salaryFileResult : salaryFileResults) {
                Long employeeId = salaryFileResult.getLong(KEY_EMPLOYEE_ID);
                employeeIdFileSet.add(employeeId);
            }
        }

        // Every row whose employee id is not in the found set gets the error, including several
        // rows of the same employee.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long employeeId = dataEntity.getDataEntity().getLong(KEY_EMPLOYEE_ID);
            if(!employeeIdFileSet.contains(employeeId)){
                this.addFatalErrorMessage(dataEntity, notRelateFileMsg);
            }
        }
    }


    /**
     * 校验导入文件中的数据在原数据中是否有重复
     */
    private void bankCardRepeatValidate() {
        SWCDataServiceHelper perBankCardHelper = new SWCDataServiceHelper(KEY_HRPI_PERBANKCARD);
        // The employee-to-person map is queried again because the map built in
        // bankCardNumFormatValidator was a local variable there.
        Map<Long, Long> employeePersonMap = getEmployeePersonMap(employeeIdSet);
        // Existing cards count only if they are not deleted, are the current version, and belong
        // to one of the imported persons.
        QFilter perBankCardFilter = new QFilter(KEY_IS_DELETE, "=", "0");
        perBankCardFilter.and(BaseDataHisHelper.getHisCurrFilter());
        perBankCardFilter.and(new QFilter("person.id", "in", employeePersonMap.values()));

        DynamicObject[] perBankCardResults = perBankCardHelper.query(KEY_BANK_CARD_NUM + ",person.id", new QFilter[]{perBankCardFilter});
        Map<Long, Set<String>> personCardNumMap = new HashMap<>(16);
        for (DynamicObject perBankCardResult : perBankCardResults) {
            String bankCardNum = perBankCardResult.getString(KEY_BANK_CARD_NUM);
            Long personId = perBankCardResult.getLong("person.id");
            // getOrDefault followed by put gathers all card numbers per person. A new set is
            // created only for a person's first card.
            Set<String> perBankCardNum = personCardNumMap.getOrDefault(personId, new HashSet<>(16));
            perBankCardNum.add(bankCardNum);
            personCardNumMap.put(personId, perBankCardNum);
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bankCardNumImport = dataEntity.getString(KEY_BANK_CARD_NUM);
            if (!SWCStringUtils.isEmpty(bankCardNumImport)) {
                Long personId = employeePersonMap.getOrDefault(dataEntity.getLong(KEY_EMPLOYEE_ID), 0L);
                // The match is exact string equality within one person. If person 100 already
                // holds "6222", an import of "6222" for any employee mapped to person 100 is
                // flagged, but an import of "6222" for a different person is not.
                Set<String> perBankCardNum = personCardNumMap.getOrDefault(personId, new HashSet<>(16));
                if (perBankCardNum.contains(bankCardNumImport)) {
                    bankCardRepeatMessage(extendedDataEntity);
                }
            }
        }
    }



}
