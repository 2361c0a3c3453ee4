// Stand-in for the host platform's ValidateContext: what a validator knows of the operation's metadata.
package kd.bos.entity.validate;

import java.util.Map;

public class ValidateContext {
    private final Map<String, Object> operateMetaMap;

    public ValidateContext(Map<String, Object> operateMetaMap) {
        this.operateMetaMap = operateMetaMap;
    }

    public Map<String, Object> getOperateMetaMap() {
        return operateMetaMap;
    }
}
