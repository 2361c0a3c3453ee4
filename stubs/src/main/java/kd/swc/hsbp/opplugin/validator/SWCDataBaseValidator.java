// Stand-in for the base platform's SWCDataBaseValidator: the base of the app's validators, nothing of its own.
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class SWCDataBaseValidator extends AbstractValidator {
}
