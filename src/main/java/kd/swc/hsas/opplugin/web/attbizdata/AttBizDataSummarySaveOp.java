/*
 * Prepares attendance business-data summary rows during save and submit, before the transaction
 * runs. onPreparePropertys loads the fields that later steps read, and two validators check the
 * rows. beforeExecuteOperationTransaction fills missing identify numbers from a batch of codes
 * fetched from the hsbs service, builds the unique code and copies person from depemp. It then
 * passes the array to doSaveAttBizData and formateDate. doSaveAttBizData reads the import and
 * isListOp option variables, and setSaveData turns the raw input value into the typed value column
 * plus textvalue. Every step changes the row objects in place.
 */
package kd.swc.hsas.opplugin.web.attbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataSummaryValidator;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 考勤业务数据汇总保存:标准单据服务插件
 */
public class AttBizDataSummarySaveOp extends SWCDataBaseOp {
	/**
	 * 公共参数
	 */
	private static final Log LOGGER = LogFactory.getLog(AttBizDataSummarySaveOp.class);
	/**
	 * Prefix sent with each request for a batch of identify numbers.
	 */
	private static final String CODE_PREFIX= "HSAS";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Declares the attbizitem sub-fields (datatype id, scalelimit), currency.amtprecision and
		// depemp.person.id that the save steps read, so they are present when those steps run.
		e.getFieldKeys().add("identifynumber");
		e.getFieldKeys().add("attbizitem");
		e.getFieldKeys().add("attbizitem.isminvalnull");
		e.getFieldKeys().add("attbizitem.ismaxvalnull");
		e.getFieldKeys().add("attbizitem.ctrlstrategy");
		e.getFieldKeys().add("attbizitem.datatype.id");
		e.getFieldKeys().add("attbizitem.scalelimit");
	    e.getFieldKeys().add("employee");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("depemp");
        e.getFieldKeys().add("depemp.person.id");
        e.getFieldKeys().add("depemp.person.name");
        e.getFieldKeys().add("depemp.employee.id");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("bizuniquecode");
        e.getFieldKeys().add("attstartdate");
        e.getFieldKeys().add("attenddate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
		e.getFieldKeys().add("auditstatus");
		e.getFieldKeys().add("datasource");
		e.getFieldKeys().add("usagecount");
		e.getFieldKeys().add("nocounttimes");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AttBizDataValidator());
		args.addValidator(new AttBizDataSummaryValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		String operationKey = args.getOperationKey();
		DynamicObject[] dynamicObjects = args.getDataEntities();
		// An empty batch returns before the code service is called.
		if(dynamicObjects.length <= 0){
			return;
		}
		Map<String, String> variables = this.getOption().getVariables();
		// Save always goes on. Submit returns early when isListOp is absent or equals "true", so
		// only a submit that carries another isListOp value, such as "false", goes on.
		if("save".equals(operationKey) || "submit".equals(operationKey)){
		    //如果是高级列表里的操作，直接返回
            if ("submit".equals(operationKey) && (!this.getOption().containsVariable("isListOp")|| Boolean.TRUE.toString().equals(variables.get("isListOp")))) {
                return;
            }
			//获取业务数据编号
			List<String> bizDatacodes = SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService",
					"getBizDataCodes", new Object[] {CODE_PREFIX,dynamicObjects.length});
			// One code is fetched per row, and row i takes bizDatacodes.get(i) only when its
			// identifynumber is empty. For example, with 3 rows where row 1 already has a number,
			// codes 0 and 2 are used and code 1 is not.
			for(int i = 0; i< dynamicObjects.length; i++){
				DynamicObject obj = dynamicObjects[i];
				String identifynumber = obj.getString("identifynumber");
				if(SWCStringUtils.isEmpty(identifynumber)){
					identifynumber = bizDatacodes.get(i);
					obj.set("identifynumber",identifynumber);
				}
				long attbizItemId = obj.getLong("attbizitem.id");
				String bizuniquecode = obj.getString("bizuniquecode");
				// The unique code is built from the final identify number, so it must come after
				// the assignment above. Rows with item id 0, or with a unique code already set,
				// keep what they have.
				if(attbizItemId != 0L && SWCStringUtils.isEmpty(bizuniquecode)){
					String bizUniqueCode = BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, attbizItemId);
					obj.set("bizuniquecode",bizUniqueCode);
				}
                //用depemp的人员给person赋值
                obj.set("person", obj.get("depemp.person.id"));
                obj.set("empnumber", obj.get("employee.empnumber"));
			}
			// Typed values are derived before the dates are truncated.
			doSaveAttBizData(dynamicObjects);
			//格式化日期数据
			formateDate(dynamicObjects);
		}
	}

	//格式化日期
	private void formateDate(DynamicObject[] dynamicObjects) {
		// Each date goes through a yyyy-MM-dd round trip, which drops the time part. On
		// ParseException the error is logged and the original date is written back unchanged.
		for (DynamicObject obj:dynamicObjects) {
			Date attstartdate = obj.getDate("attstartdate");
			Date attenddate = obj.getDate("attenddate");
			if(attstartdate != null){
				try {
					attstartdate = SWCDateTimeUtils.formatDateToDate(attstartdate,"yyyy-MM-dd");
				} catch (ParseException e) {
					LOGGER.error("AttBizDataSaveOp attStartDate formate error!");
				}
				obj.set("attstartdate",attstartdate);
			}
			if(attenddate != null){
				try {
					attenddate = SWCDateTimeUtils.formatDateToDate(attenddate,"yyyy-MM-dd");
				} catch (ParseException e) {
					LOGGER.error("AttBizDataSaveOp attEndDate formate error!");
				}
				obj.set("attenddate",attenddate);
			}
		}
	}

	/**
	 * 保存业务数据
	 *
	 * @param dynamicObjects
	 */
	private void doSaveAttBizData(DynamicObject[] dynamicObjects) {
		boolean isImport;
		String isListOp;
		for (DynamicObject obj:dynamicObjects) {
			DynamicObject attbizitem = obj.getDynamicObject("attbizitem");
			if (SWCStringUtils.isEmpty(obj.getString("datasource"))) {
				obj.set("datasource", "1");
			}
			// The option variables are the same for every row, so isImport and isListOp take
			// identical values on each pass.
			isImport = this.getOption().containsVariable("importtype");
			isListOp = null;
			if (this.getOption().containsVariable("isListOp")){
				Map<String, String> variables = this.getOption().getVariables();
				isListOp = variables.get("isListOp");
			}
			setSaveData(obj, attbizitem, isImport, isListOp);
		}
	}

	private void setSaveData(DynamicObject obj, DynamicObject attbizitem, boolean isImport, String isListOp) {
		// Rows without an item are left as they are, so textvalue and the typed columns are not
		// touched.
		if(attbizitem == null){
			return;
		}
		String textValue = null;
		Object value = null;
		// Three cases follow. A non-import with isListOp "false" converts the input fields, and an
		// import parses inputtextvalue. Any other combination, for example isListOp missing and no
		// importtype, changes nothing.
		long datatypeId = attbizitem.getLong("datatype.id");
        //手工输入、卡片与弹性总账 isListOp为false
		if(!isImport && isListOp != null && StringUtils.equals(isListOp, Boolean.FALSE.toString())){
			if(datatypeId == 1030L){//文本
				textValue = obj.getString("inputtextvalue");
			}else if(datatypeId == 1050L){//日期
				value = obj.getDate("inputdatevalue");
				obj.set("datevalue",value);
				textValue = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
			}else if(datatypeId == 1010L || datatypeId == 1020L) {//数值或金额
				BigDecimal bigDecimal = obj.getBigDecimal("inputdecimalvalue");
				Object scalelimit = attbizitem.get("scalelimit");
				if(datatypeId == 1020L) {
					scalelimit = obj.getInt("currency.amtprecision");
				}
				// Scale comes from the item's scalelimit, or for amounts from the currency's
				// amtprecision, and is 10 when that is empty. For example, 2.345 with scale 2
				// becomes 2.35 under HALF_UP, and textvalue is "2.35".
				int limit = 10;
				if(!SWCObjectUtils.isEmpty(scalelimit)){
					limit = Integer.parseInt(String.valueOf(scalelimit));
				}
				bigDecimal = bigDecimal.setScale(limit, RoundingMode.HALF_UP);
				if(datatypeId == 1020L){
					obj.set("amountvalue",bigDecimal);
				}else{
					obj.set("decimalvalue",bigDecimal);
				}
				textValue = bigDecimal.toPlainString();
			}
			obj.set("textvalue",textValue);
		}else if(isImport){//导入
			textValue = obj.getString("inputtextvalue");
		    if(datatypeId ==1050L){//日期
                try {
                    value = SWCDateTimeUtils.parseDate(textValue, "yyyy-MM-dd");
                } catch (Exception e) {
                    LOGGER.error("parse date value error",e);
                    // Text that does not parse as yyyy-MM-dd is logged and replaced with the
                    // current date and time.
                    value = new Date();
                }
                obj.set("datevalue", value);
            }else if(datatypeId ==1010L || datatypeId ==1020L){//数值、金额
		        // The text must be a valid decimal.
		        value = new BigDecimal(textValue);
                Object scalelimit = attbizitem.get("scalelimit");
                int limit = 10;
                if(!SWCObjectUtils.isEmpty(scalelimit)){
                    limit = Integer.parseInt(String.valueOf(scalelimit));
                }
                if(datatypeId ==1020L){
                    // For amounts, amtprecision replaces the scalelimit value after the default is
                    // worked out, the same precedence as in the manual branch.
                    limit = obj.getInt("currency.amtprecision");
                }
                value = ((BigDecimal) value).setScale(limit,RoundingMode.HALF_UP);
                if(datatypeId ==1020L){
                    obj.set("amountvalue",value);
                }else{
                    obj.set("decimalvalue",value);
                }
                textValue = ((BigDecimal) value).toPlainString();
            }
			// Imported rows that are not amounts have their currency cleared.
			if(datatypeId != 1020L){
				obj.set("currency",null);
			}
			obj.set("textvalue",textValue);
		}
	}
}
