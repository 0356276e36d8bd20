// Stand-in for the host platform's link tracker: the id of a linked bill row.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long tableId;
    private final Long billId;

    public BFRowId(Long tableId, Long billId) {
        this.tableId = tableId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
