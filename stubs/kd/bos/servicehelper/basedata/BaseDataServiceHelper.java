// Stand-in for the host platform's base-data control: a record may be used by an org when its "useorg" is
// empty (shared) or that org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "is null", null).or(new QFilter("useorg", "=", orgId));
    }
}
