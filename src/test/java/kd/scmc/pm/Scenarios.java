/*
 * Loads a JSON scenario from the classpath, hands it to OperationRunner, and gives access to the
 * message texts and records of the result by entity and id. Every run loads the file afresh, so a
 * change made in one test never reaches another.
 */
package kd.scmc.pm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.host.OperationRunner;
import kd.bos.host.Store;

/**
 * Runs a scenario of src/test/resources/scenarios through the host's operation runner, as the README's start
 * command does, and reads its result.
 */
public final class Scenarios {

    private Scenarios() {
    }

    public static ObjectNode load(String name) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            // An IOException from reading or closing is rethrown unchecked, so callers need no
            // throws clause.
            return (ObjectNode) Store.MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JsonNode run(String name) {
        return OperationRunner.run(load(name));
    }

    /** Runs the scenario after the change made to it, e.g. one field of one record. */
    public static JsonNode run(String name, Consumer<ObjectNode> change) {
        ObjectNode scenario = load(name);
        // The change edits the freshly loaded tree in place before it runs.
        change.accept(scenario);
        return OperationRunner.run(scenario);
    }

    /** The texts of the messages, in order. */
    public static List<String> texts(JsonNode result) {
        List<String> texts = new ArrayList<>();
        // A result with no messages gives an empty list.
        result.path("messages").forEach(m -> texts.add(m.path("text").asText()));
        return texts;
    }

    /** A record of the store after the operation. */
    public static JsonNode record(JsonNode result, String entity, long id) {
        for (JsonNode record : result.path("data").path(entity)) {
            // Ids are compared as long, and the first record with a matching id wins.
            if (record.path("id").asLong() == id) {
                return record;
            }
        }
        // Null when the entity is absent or has no record with that id.
        return null;
    }

    /** A record of the scenario before it runs, to change it. */
    public static ObjectNode data(ObjectNode scenario, String entity, long id) {
        for (JsonNode record : scenario.path("data").path(entity)) {
            if (record.path("id").asLong() == id) {
                // The node returned belongs to the scenario itself, so writing to it changes what
                // runs.
                return (ObjectNode) record;
            }
        }
        return null;
    }
}
