// Stand-in for the host platform's link tracker: a bill and the bills pushed from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    /** The downstream nodes, at any depth, of the given table. */
    public List<BFRowLinkDownNode> findTargetNodes(Long tableId) {
        List<BFRowLinkDownNode> found = new ArrayList<>();
        for (BFRowLinkDownNode node : tNodes.values()) {
            if (node.rowId.getTableId().equals(tableId)) {
                found.add(node);
            }
            found.addAll(node.findTargetNodes(tableId));
        }
        return found;
    }
}
