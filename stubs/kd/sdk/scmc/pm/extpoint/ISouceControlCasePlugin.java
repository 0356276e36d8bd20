// Stand-in for the host platform's SDK extension point of the source control check; written from its callers.
package kd.sdk.scmc.pm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISouceControlCasePlugin {

    default Boolean isValidateSourceControl(DynamicObject bill) {
        return null;
    }
}
