// Stand-in for the base platform's SWCDataBaseOp: the base of the app's operation plug-ins, nothing of its own.
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
