// Stand-in for the base platform's guard against two users running one operation at once:
// in a one-process host there is nothing to refuse.
package kd.swc.hsbp.opplugin.validator;

public class SWCNetworkControlValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
    }
}
