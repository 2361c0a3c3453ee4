/* Checks the three steps of a calculation step setup; each check returns its messages, empty when fine. */
package kd.swc.hsas.business.calstep;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Each check walks the whole config and collects every problem rather than stopping at the first,
 * and returns an empty list when all pass. Tree rows with pid 0 are steps; any other pid marks a
 * sub step. Row numbers in messages are the entry index plus one.
 */
public class CalStepHelper {

    /**
     * Resource project under which all messages of this class are loaded.
     */
    private static final String PROJECT = "swc-hsas-business";

    /** Step 1: name, number and the step tree. */
    public static List<String> checkStep1(DynamicObject config) {
        List<String> msgs = new ArrayList<>(10);
        if (isEmpty(config, "name")) {
            msgs.add(ResManager.loadKDString("请填写“名称”。", "CalStepHelper_0", PROJECT));
        }
        if (isEmpty(config, "number")) {
            msgs.add(ResManager.loadKDString("请填写“编码”。", "CalStepHelper_1", PROJECT));
        }
        DynamicObjectCollection treeEntries = config.getDynamicObjectCollection("cfgtreeent");
        // An empty tree adds only this message, since the loop below then has no rows.
        if (treeEntries.isEmpty()) {
            msgs.add(ResManager.loadKDString("请至少配置一个核算步骤。", "CalStepHelper_2", PROJECT));
        }
        for (int i = 0; i < treeEntries.size(); i++) {
            DynamicObject row = treeEntries.get(i);
            // A step row is checked only for stepname and a sub step only for substepname. For
            // example, index 2 with pid 0 and no stepname reports row 3.
            if (row.getLong("pid") == 0L && isEmpty(row, "stepname")) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("步骤配置第{0}行：请填写“步骤名称”。",
                        "CalStepHelper_3", PROJECT), i + 1));
            } else if (row.getLong("pid") != 0L && isEmpty(row, "substepname")) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("步骤配置第{0}行：请填写“子步骤名称”。",
                        "CalStepHelper_4", PROJECT), i + 1));
            }
        }
        return msgs;
    }

    /** Step 2: the data entity and filters of each sub step. */
    public static List<String> checkStep2(DynamicObject config) {
        List<String> msgs = new ArrayList<>(10);
        for (DynamicObject row : config.getDynamicObjectCollection("cfgtreeent")) {
            // Steps are skipped: only sub steps carry an entity and filters.
            if (row.getLong("pid") == 0L) {
                continue;
            }
            String name = row.getString("substepname");
            if (isEmpty(row, "entity")) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("子步骤“{0}”：请选择“实体”。",
                        "CalStepHelper_5", PROJECT), name));
            }
            // Each filter flag demands its fields only when it is set. A missing target, a missing
            // relation field, or both, still add a single message for that filter.
            if (row.getBoolean("iscalpersonfilter") && (isEmpty(row, "calpersontarget") || isEmpty(row, "calpersonfield"))) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("子步骤“{0}”：按核算人员过滤时，请填写核算人员的目标字段和关联字段。",
                        "CalStepHelper_6", PROJECT), name));
            }
            if (row.getBoolean("istaskfilter") && (isEmpty(row, "tasktarget") || isEmpty(row, "taskfield"))) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("子步骤“{0}”：按核算任务过滤时，请填写核算任务的目标字段和关联字段。",
                        "CalStepHelper_7", PROJECT), name));
            }
            // The period filter needs all three fields: start, end and target.
            if (row.getBoolean("isperiodfilter") && (isEmpty(row, "periodstartfield") || isEmpty(row, "periodendfield")
                    || isEmpty(row, "periodtarget"))) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("子步骤“{0}”：按期间过滤时，请填写期间开始字段、期间结束字段和期间目标字段。",
                        "CalStepHelper_8", PROJECT), name));
            }
        }
        return msgs;
    }

    /** Step 3: each page definition row needs task statuses and an existing step. */
    public static List<String> checkStep3(DynamicObject config) {
        List<String> msgs = new ArrayList<>(10);
        // Ids of every tree row, steps and sub steps alike, so a page row may point at either.
        Set<Long> stepIds = new HashSet<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("cfgtreeent")) {
            stepIds.add(row.getLong("id"));
        }
        DynamicObjectCollection pageEntries = config.getDynamicObjectCollection("stepdefpageent");
        for (int i = 0; i < pageEntries.size(); i++) {
            DynamicObject row = pageEntries.get(i);
            if (isEmpty(row, "caltaskstatus")) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("页面定义第{0}行：请选择“核算任务状态”。",
                        "CalStepHelper_9", PROJECT), i + 1));
            }
            // A stepentid that matches no tree row id fails, including the 0 of a row never
            // linked, unless a tree row itself has id 0.
            if (!stepIds.contains(row.getLong("stepentid"))) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("页面定义第{0}行：对应的步骤不存在。",
                        "CalStepHelper_10", PROJECT), i + 1));
            }
        }
        return msgs;
    }

    /**
     * A field counts as empty when its string value is empty according to SWCStringUtils.
     */
    private static boolean isEmpty(DynamicObject row, String key) {
        return SWCStringUtils.isEmpty(row.getString(key));
    }
}
