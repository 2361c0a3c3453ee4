/* Locks pay details for one operation batch in a process-wide lock table (detail id -> batch id). */
package kd.swc.hsas.business.agencypay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Locks live in the SWCAppCache region named by LOCK_REGION, keyed by the detail id as a string,
 * with the holding batch id as the value. Because lockData is static synchronized, two batches in
 * one process never check and claim ids at the same time.
 */
public class PayDetailLockHelper {

    private static final String LOCK_REGION = "hsas_paydetail_lock";

    /**
     * Stores the batch id as the option variable lockBatchId and the ids joined by commas as
     * lockIds. For ids 5 and 7 that gives "5,7", and an empty set gives an empty string.
     */
    public static void cacheOperateAndBatchId(OperateOption option, String batchId, Set<Long> ids) {
        option.setVariableValue("lockBatchId", batchId);
        option.setVariableValue("lockIds", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    /** Takes the ids for batchId; returns the ids held by another batch, each with its message. */
    public static synchronized Map<Long, String> lockData(String batchId, List<Long> ids) {
        ISWCAppCache lockTable = SWCAppCache.get(LOCK_REGION);
        Map<Long, String> failMap = new HashMap<>(16);
        for (Long id : ids) {
            String holder = lockTable.get(String.valueOf(id), String.class);
            // A null holder means the id is free. If the same batch asks again, it succeeds and
            // rewrites its own entry, so a retry is not reported as a conflict. An id that fails
            // keeps its holder, and ids already claimed earlier in the loop stay claimed.
            if (holder != null && !holder.equals(batchId)) {
                failMap.put(id, String.format(Locale.ROOT, ResManager.loadKDString("数据正在被其他操作（%s）处理，请稍后再试。",
                        "PayDetailLockHelper_0", "swc-hsas-business"), holder));
            } else {
                lockTable.put(String.valueOf(id), batchId);
            }
        }
        return failMap;
    }

    /** Locks the pay details of the calculation records; a record fails with its first failing detail's message. */
    public static Map<Long, String> lockDataByPerson(String batchId, List<Long> calPersonIds) {
        DynamicObject[] details = new SWCDataServiceHelper("hsas_paydetail").query("id,calperson.id",
                new QFilter[] {new QFilter("calperson.id", "in", calPersonIds)});
        // With details 11 and 12 of record 1, where 12 is held by batch B, record 1 maps to B's
        // message while detail 11 stays locked by this batch.
        List<Long> detailIds = Arrays.stream(details).map(detail -> detail.getLong("id")).collect(Collectors.toList());
        Map<Long, String> detailFailMap = lockData(batchId, detailIds);
        Map<Long, String> failMap = new HashMap<>(16);
        for (DynamicObject detail : details) {
            String msg = detailFailMap.get(detail.getLong("id"));
            if (msg != null) {
                // putIfAbsent keeps the message of the first failing detail in query order, so a
                // record reports one failure however many of its details failed.
                failMap.putIfAbsent(detail.getLong("calperson.id"), msg);
            }
        }
        return failMap;
    }

    /**
     * Puts a localized line naming the file number in front of msg.
     */
    public static String getFileNumberMsg(String number, String msg) {
        return String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：", "PayDetailLockHelper_1", "swc-hsas-business"), number) + msg;
    }
}
