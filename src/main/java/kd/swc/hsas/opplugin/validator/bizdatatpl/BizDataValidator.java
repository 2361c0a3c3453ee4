/*
 * Validates business data records for save, submit, unaudit, reject and abandon, chosen by the
 * operation key, and logs the batch size and elapsed time. Save and submit first check each
 * record's business item against the items its salary file organization may use. Those item-id
 * sets are cached per organization in GlobalParam. The same path then checks the item's
 * classification and requires a data value for one data type. After each permission pass, a shared
 * counter of processed records decides when to clear the local "bd" cache. Reject both validates
 * records and updates the ones listed in the page's cached reject id list.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/*
 * 单表中的数据校验类
 * 单表中的某些数据是否能够保存
 *  可以根据具体的业务进行业务校验
 *  可以拿到单表的数据 和 单据的属性信息
 *
 */
public class BizDataValidator extends SWCDataBaseValidator {

	// 业务数据缓存key
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
	
	public final static Log log = LogFactory.getLog(BizDataValidator.class);
	
    @Override
    public void validate() {
    	long totalStartTime = System.currentTimeMillis();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        log.info("BizDataValidator batch size is:{}", dataEntities.length);
        // Keys not listed here run no checks; only the batch size and total time are logged.
        switch (operateKey) {
            case "save":
            case "submit":{
            	long startTime = System.currentTimeMillis();
                permissionValidator(dataEntities);
                checkSaveData(dataEntities);
            	// Despite its wording, this elapsed time covers both the permission check and the
            	// save check.
            	log.info("BizDataValidator permissionValidator total use time:{}", System.currentTimeMillis() - startTime);
                break;
            }
            case "unaudit":
                checkUnAuditData(dataEntities);
                break;
            case "donothing_reject":
                checkRejectData(dataEntities);
                break;
            case "donothing_abandon":
                checkAbandonData(dataEntities);
                break;
        }
        log.info("BizDataValidator total use time:{}", System.currentTimeMillis() - totalStartTime);
	}
	
	//保存时校验
	private void checkSaveData(ExtendedDataEntity[] dataEntities) {
    	for(ExtendedDataEntity dataEntity : dataEntities) {
    		DynamicObject data = dataEntity.getDataEntity();
    		
    		// 业务项目分类为“1”时不允许保存
    		DynamicObject bizItem = data.getDynamicObject("bizitem");
    		// An item with classification "1" adds a fatal error carrying the item number; a
    		// missing item skips this check.
    		if(!ObjectUtils.isEmpty(bizItem)) {
    			String classification = bizItem.getString("classification");
    			if(SWCObjectUtils.equals("1", classification)) {
    				String errorMsg = ResManager.loadKDString("业务项目编码“{0}”未找到，导入失败。", "BizDataValidator_43", "swc-hsas-opplugin");
    				errorMsg = MessageFormat.format(errorMsg, bizItem.getString("number"));
    				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
    			}
    		}
    		
    		// Without a business item the data type id becomes 0, so the empty-value check applies
    		// only when an item with data type id 1030 is set.
    		long dataTypeId = bizItem == null ? 0L : bizItem.getLong("datatype.id");
    		if(1030L == dataTypeId) {
    			String dataVal = data.getString("datavalue");
    			if(SWCStringUtils.isEmpty(dataVal)) {
    				String errorMsg = ResManager.loadKDString("业务数据值不能为空。", "BizDataValidator_46", "swc-hsas-opplugin");
    				// The message has no {0}, so formatting leaves its text as it is.
    				errorMsg = MessageFormat.format(errorMsg, bizItem.getString("number"));
    				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
    			}
    		}
    	}
    }
	
	// 验证-业务项目使用权限
	private void permissionValidator(ExtendedDataEntity[] dataEntities) {
		// 使用组织范围内的业务项目，
		// 导入的业务数据中的业务项目不在组织范围内，则直接导入失败！
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject bizItemObj = data.getDynamicObject("bizitem");
			if (!SWCObjectUtils.isEmpty(bizItemObj)) {
				// Used as the cache key suffix, giving e.g. "bizItemIdSet_100"; a null id gives
				// "bizItemIdSet_null".
				Long useOrgId = data.getLong("salaryfile.org.id");

				
				
				//根据算发薪管理组织和状态，查询出组织范围内的可用的业务项目
				//按算发薪管理组织缓存，处理条数累计达到50000后清除bd缓存
				
				Set<Long> bizItemIdSet = (Set<Long>)GlobalParam.get("bizItemIdSet_" + String.valueOf(useOrgId));
				// An empty cached set is treated as a miss, so an organization with no usable
				// items is queried again for each record.
				if(bizItemIdSet == null || bizItemIdSet.size() == 0 ) {
					log.info("permissionValidator start get bizItemIdSet");
					bizItemIdSet = getPermBizItemIdSet(useOrgId);
	                GlobalParam.set("bizItemIdSet_" + String.valueOf(useOrgId), bizItemIdSet);
				}
				
				if (bizItemIdSet == null || bizItemIdSet.size() == 0) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("薪资档案算发薪管理组织下，该业务项目不可使用。", "BizDataValidator_40", "swc-hsas-opplugin"));
				} else if (!bizItemIdSet.contains(data.getLong("bizitem.id"))) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("薪资档案算发薪管理组织下，该业务项目不可使用。", "BizDataValidator_40", "swc-hsas-opplugin"));
				}
			}
		}
		
		// The dealNum counter is shared through the app cache under HSAS_BIZDATA_CACHE_KEY, so it
		// accumulates across calls, not per batch.
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        Integer dealNum = appCache.get("dealNum", Integer.class);
        log.info("get bizDataClearId dealNum is:{}", dealNum);
        
		// Trace: with the counter at 49990 and a batch of 20, it is stored as 50010. The next call
		// sees at least 50000, clears the cache and stores 0 without adding that call's batch.
		if(dealNum != null) {
        	if (dealNum >= 50000) {
        		// Clears the whole local "bd" cache for the current account, not just the business
        		// item entries.
        		LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().$getLocalMemoryCache(RequestContext.get().getAccountId(), "bd");
				if (rootCache != null) {
					rootCache.clear();
		        	log.info("bizdata end clear bd cache");
				}
        		appCache.put("dealNum", 0);
        	} else {
        		dealNum += dataEntities.length;
        		appCache.put("dealNum", dealNum);
        	}
        } else {
        	appCache.put("dealNum", dataEntities.length);
        }
		
	}
	
	private Set<Long> getPermBizItemIdSet(Long useOrgId) {

		// Usable items must be enabled, have status "C" and pass the base-data permission filter
		// for hsbs_bizitem under the given organization.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("status", "=", "C"));
		QFilter permFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", useOrgId);
		filter.and(permFilter);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		// Only ids are queried; an empty or null result gives an empty set, which the caller
		// treats as "nothing usable".
		DynamicObjectCollection bizItemColl = helper.queryOriginalCollection("id", new QFilter[] { filter });
		if (bizItemColl == null || bizItemColl.size() == 0) {
			return new HashSet<>(0);
		}
		Set<Long> bizItemIdSet = new HashSet<>(bizItemColl.size());
		for (DynamicObject bizItemObj : bizItemColl) {
			bizItemIdSet.add(bizItemObj.getLong("id"));
		}
		return bizItemIdSet;
	
	}
	
	// 验证废弃操作，数据状态是否不是已审核
	private void checkAbandonData(ExtendedDataEntity[] dataEntities) {
		for(ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject bizDataObj = extendedDataEntity.getDataEntity();
			String auditStatus = bizDataObj.getString("auditstatus");
			// Same rule as the record validator: only status "C" may be abandoned, otherwise a
			// fatal error with the identify number is added.
			if(!SWCStringUtils.equals(auditStatus, "C")) {
				String bizDataCode = bizDataObj.getString("identifynumber");// 辨识号
				String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}：请选择数据状态为“已审核”的数据。", "BizDataValidator_45", "swc-hsas-opplugin"), bizDataCode);
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}
		}
	}
	
	// 批量操作： 参数 （异常说明）
	// 业务校验：校验逻辑：根据已选中数据逐条校验，仅支持数据状态为已审核，且使用次数为0的数据“驳回”；
	private void checkRejectData(ExtendedDataEntity[] dataEntities) {
		// 异常说明
		String opreason = getOption().getVariableValue("opreason");
		String pageId = getOption().getVariableValue("pageId");
		long userId = RequestContext.get().getCurrUserId();
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
		// The list is used without a null check, so the cache must hold it under
		// "rejectIdList_<pageId>" by the time any record passes the checks below.
		List<Long> rejectIdList = appCache.get("rejectIdList_"+pageId, List.class);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// opreason非空
			if (SWCStringUtils.isEmpty(opreason)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("请填写异常说明。", "BizDataValidator_35", "swc-hsas-opplugin"));
				// The reason checks depend only on the option; on failure only the first entity
				// gets the message and the loop ends.
				return;
				// opreason 不能超过800字符
			} else if (opreason.length() > 800) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("异常说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin"));
				return;
			} else {
				// 1.检查使用次数 2.判断状态
				DynamicObject bizData = dataEntity.getDataEntity();
				int usagecount = bizData.getInt("usagecount");
				// Usage is checked before status, so a used record reports only the usage failure.
				if (usagecount != 0) {
					this.addMessage(dataEntity, ResManager.loadKDString("业务数据已被使用，驳回失败。", "BizDataValidator_41",
							"swc-hsas-opplugin"));
				} else {
					// 状态
					String auditStatus = bizData.getString("auditstatus");
					if (!SWCStringUtils.equals(auditStatus, "C")) {
						this.addMessage(dataEntity,
								ResManager.loadKDString("业务数据状态不为已审核，驳回失败。", "BizDataValidator_44", "swc-hsas-opplugin"));
					} else {
						// 仅对本页面缓存中记录的驳回数据设置为已驳回
						if(rejectIdList.contains(bizData.getLong("id"))) {
							// Updates the data entity in place: status "R", the reason, the
							// current user id as modifier and the current time.
							bizData.set("auditstatus", "R");
							bizData.set("opreason", opreason);
							bizData.set("modifier", userId);
							bizData.set("modifytime", new Date());
						}
						
					}
				}
			}
		}
	}

    // 校验逻辑：数据来源为“2”或“3”、使用次数>=1（含非薪资发放消费）或数据状态为“E”时，不允许“反审核”
    private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
        // 单据校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String personName = data.getString("salaryfile.person.name");
            String bizItemName = data.getString("bizitem.name");
            String dataSources = data.getString("datasources");// 来源
            String bizDataCode=data.getString("identifynumber");//辨识号
//		        只有数据来源为“手工新增”，并且状态为“已审核”的数据，才可执行反审核。
            if (SWCStringUtils.equals("2", dataSources)
                    || SWCStringUtils.equals("3", dataSources)
				) {
                // Sources "2" and "3" are refused; this check and the two below run independently,
                // so one record can collect up to three fatal errors.
                String errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                this.addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
            }
            //使用次数>=1（含非薪资发放消费），不能进行反审核
            int usageCount = data.getInt("usagecount");//使用次数
            int noCountTimes = data.getInt("nocounttimes");//非薪资发放消费次数
            // Either counter above zero blocks unaudit. For example, usagecount 0 with
            // nocounttimes 1 still fails.
            if (usageCount > 0
                    || noCountTimes > 0
                ) {
                String errorMsg=ResManager.loadKDString("{0}的{1}的使用次数>=1（含非薪资发放消费），不能进行反审核。", "BizDataValidator_28", "swc-hsas-opplugin");
                // This message has two placeholders, filled with the person name and the item name
                // rather than the identify number.
                errorMsg=MessageFormat.format(errorMsg,personName,bizItemName);
                this.addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
            }
            String auditstatus = data.getString("auditstatus");
            // Status "E" reuses the data-source message key BizDataValidator_42.
            if ("E".equals(auditstatus)) {
                String errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                this.addMessage(dataEntity,errorMsg , ErrorLevel.FatalError);
            }
        }
    }
}
