// Stand-in for the host platform's link tracker: downstream links come from the scenario's "links" section,
// [{"sourceentity", "sourceid", "targetentity", "targetid"}].
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            nodes.put(billId, node(entityNumber, billId));
        }
        return nodes;
    }

    private static BFRowLinkDownNode node(String entity, Long billId) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(Store.tableId(entity), billId));
        for (JsonNode link : Store.scenario("links")) {
            if (entity.equals(link.path("sourceentity").asText()) && billId != null && billId == link.path("sourceid").asLong()) {
                // onlyDirtTarget is ignored: links are followed to every depth, where the platform
                // with true returns only direct targets.
                BFRowLinkDownNode target = node(link.path("targetentity").asText(), link.path("targetid").asLong());
                node.getTNodes().put(target.getRowId(), target);
            }
        }
        return node;
    }
}
