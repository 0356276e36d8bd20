// Stand-in for the host platform's metadata cache: each entity gets a table id of its own.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {

    public static EntityTableDefine loadMainTableDefine(String entityNumber) {
        return new EntityTableDefine(Store.tableId(entityNumber));
    }

    public static class EntityTableDefine {

        private final Long tableId;

        EntityTableDefine(Long tableId) {
            this.tableId = tableId;
        }

        public Long getTableId() {
            return tableId;
        }
    }
}
