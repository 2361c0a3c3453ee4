// Stand-in for the host platform's IFormView: an open page, here only its page cache.
package kd.bos.form;

import java.util.Map;

public interface IFormView {
    Map<String, Object> getPageCache();
}
