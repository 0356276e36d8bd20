// Stand-in for the host platform's operation service: runs one operation of a scenario file the way the host
// does and prints one JSON object: the messages, the cancel or failure message, the option and the store after it.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationRunner {

    private OperationRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: OperationRunner <scenario.json>");
            System.exit(2);
        }
        ObjectNode result = run(Store.MAPPER.readTree(new File(args[0])));
        System.out.println(Store.MAPPER.copy().enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
                .writerWithDefaultPrettyPrinter().writeValueAsString(result));
    }

    public static ObjectNode run(JsonNode scenario) {
        Store.load(scenario);
        String entity = scenario.path("entity").asText();
        String operation = scenario.path("operation").asText();
        MainEntityType type = Store.type(entity);
        OperateOption option = OperateOption.create();
        scenario.path("option").fields().forEachRemaining(entry -> option.setVariableValue(entry.getKey(),
                entry.getValue().isValueNode() ? entry.getValue().asText() : entry.getValue().toString()));
        ObjectNode result = Store.MAPPER.createObjectNode();
        ArrayNode messages = result.putArray("messages");
        Object snapshot = Store.snapshot();
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (JsonNode className : scenario.path("plugins")) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(className.asText());
                plugin.initialize(type, option);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
            List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
            List<AbstractValidator> registered = new ArrayList<>();
            for (JsonNode className : scenario.path("validators")) {
                registered.add((AbstractValidator) newInstance(className.asText()));
            }
            validators.addAll(registered);
            // The fields to load are prepared first; the metadata then hands its validators their custom parameter.
            validators.forEach(AbstractValidator::preparePropertys);
            for (AbstractValidator validator : registered) {
                Map<String, Object> validation = new HashMap<>(validator.getValidation());
                validation.put("customparameter", scenario.path("customparameter").asText(null));
                validator.setValidation(validation);
            }

            List<Object> ids = new ArrayList<>();
            scenario.path("bills").forEach(id -> ids.add(id.asLong()));
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), type);
            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                extended[i] = new ExtendedDataEntity(bills[i]);
            }
            Set<DynamicObject> failed = new LinkedHashSet<>();
            ValidateContext context = new ValidateContext(type);
            for (AbstractValidator validator : validators) {
                validator.initialize(extended, entity, operation, option, context);
                validator.validate();
                for (Object[] message : validator.getMessages()) {
                    DynamicObject bill = ((ExtendedDataEntity) message[0]).getDataEntity();
                    messages.addObject().put("bill", Values.toLong(bill.getPkValue()))
                            .put("level", message[2].toString()).put("text", (String) message[1]);
                    if (message[2] == ErrorLevel.Error) {
                        failed.add(bill);
                    }
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!failed.contains(bill)) {
                    passed.add(bill);
                }
            }
            DynamicObject[] operated = passed.toArray(new DynamicObject[0]);
            if (operated.length > 0) {
                BeforeOperationArgs before = new BeforeOperationArgs(operation, operated);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beforeExecuteOperationTransaction(before);
                    if (before.cancel) {
                        result.put("cancel", before.getCancelMessage());
                        return finish(result, option);
                    }
                }
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, operated);
                plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
                SaveServiceHelper.save(operated);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operation, operated);
                // The host platform's operation service goes on to call each plugin's
                // afterExecuteOperationTransaction once the transaction is done, but this runner
                // stops after endOperationTransaction, so nothing a plugin does in that later step
                // runs here.
                plugins.forEach(plugin -> plugin.endOperationTransaction(end));
            }
            ArrayNode done = result.putArray("operated");
            passed.forEach(bill -> done.add(Values.toLong(bill.getPkValue())));
        } catch (RuntimeException | ReflectiveOperationException e) {
            Store.restore(snapshot);
            result.put("failure", e.getMessage() == null ? e.toString() : e.getMessage());
            e.printStackTrace();
        }
        return finish(result, option);
    }

    private static ObjectNode finish(ObjectNode result, OperateOption option) {
        result.set("option", Store.MAPPER.valueToTree(option.getVariables()));
        result.set("data", Store.dump());
        return result;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
