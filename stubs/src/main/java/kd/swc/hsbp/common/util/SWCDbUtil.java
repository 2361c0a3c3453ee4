// Working replacement of the base platform's SQL helper for the one statement shape the app runs,
// "update t_<entity> set f<field> = ?, ... where f<field> in (<ids>)", on the in-memory store:
// table t_X is entity X, column fY is field Y, a column ending in id names the reference field without it.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCDbUtil {
    private static final Pattern UPDATE = Pattern.compile(
            "update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    public static int update(String route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported statement: " + sql);
        }
        String[] sets = m.group(2).split(",");
        String where = field(m.group(3));
        List<Long> ids = new ArrayList<>();
        for (String id : m.group(4).split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(m.group(1));
        DynamicObject[] rows = helper.query("*", new QFilter[] {
            new QFilter("id".equals(where) ? "id" : where + ".id", "in", ids)});
        for (DynamicObject row : rows) {
            for (int i = 0; i < sets.length; i++) {
                row.set(field(sets[i].split("=")[0].trim()), params[i]);
            }
        }
        helper.update(rows);
        return rows.length;
    }

    private static String field(String column) {
        String field = column.toLowerCase().substring(1);
        return field.endsWith("id") && field.length() > 2 ? field.substring(0, field.length() - 2) : field;
    }
}
