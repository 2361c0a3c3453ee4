/* Salary file lookups used by the file operations. */
package kd.swc.hsas.business.salaryfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SWCSalaryFileServiceHelper {

    /** {"hsas_person": distinct person ids of the operated files}; empty when none has a person. */
    public static Map<String, List<Long>> getSalaryFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        List<Long> personIds = Arrays.stream(args.getDataEntities()).map(file -> file.getLong("person.id"))
                .filter(id -> id != 0L).distinct().collect(Collectors.toList());
        if (personIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<Long>> result = new HashMap<>(1);
        result.put("hsas_person", personIds);
        return result;
    }
}
