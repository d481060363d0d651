/*
 * Reads every action from the action packs and turns each into plain exposable records, grouped by
 * action pack, for a JSON listing. getActionCollection sorts actions by category, writes one
 * record per action name with copied sub-actions and options, then reorders records by a fixed
 * pack order. getListOfActions serves that grouped map as the HTTP response.
 */
package nl.sellavik.test.action;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.action.JosfAction;
import josf.packs.ActionPack;

/**
 * Translates local Actions to exposable data structure.
 */
public class TestActionTranslator {
  public static void getListOfActionsV2(RoutingContext routingContext) {
  }

  /**
   * Always answers with status 200 and the pretty-printed JSON object whose keys are pack names
   * and whose values are the action record lists.
   */
  public static void getListOfActions(RoutingContext routingContext) {
    int statusCode = 200;

    Map<String, List<ExposableJosfAction>> actionCollection = TestActionTranslator.getActionCollection();

    JsonObject actionPacks = new JsonObject(Json.encode(actionCollection));

    // Create an HTTP response
    routingContext.response()
      .setStatusCode(statusCode)
      .putHeader("content-type", "application/json; charset=utf-8")
      .end(Json.encodePrettily(actionPacks));
  }

  public static Map<String, List<ExposableJosfAction>> getActionCollection() {
    List<ExposableJosfAction> exposibleJosfActions = new ArrayList<ExposableJosfAction>();
    Stream<JosfAction> actions = ActionPack.getActions();

    // Sorting by category first matters because the later pack sort is stable, so actions inside
    // each pack stay in category order.
    List<JosfAction> collect1 = actions.sorted(Comparator.comparing(JosfAction::category)).collect(Collectors.toList());

    collect1.forEach(action -> {

      // An action declaring several names yields one record per name with otherwise identical
      // fields; an action with no names yields no record.
      for (String actionName : action.name()) {
        ExposableJosfAction expAction = new ExposableJosfAction();
        expAction.actionPack = action.actionPack();
        expAction.category = action.category();
        expAction.description = action.description();
        expAction.icon = action.icon();
        expAction.name = actionName;
        expAction.actionId = action.actionId();

        expAction.requiresLicence = action.requiresLicence();
        expAction.version = action.version();

        expAction.subActions = new ArrayList<>();

        Arrays.asList(action.subActions()).forEach(subAction -> {
          ExposibleJosfSubAction expSubAction = new ExposibleJosfSubAction();
          expSubAction.name = subAction.name();
          expSubAction.subActionId = subAction.subActionId();
          expSubAction.description = subAction.description();
          // Every sub-action gets both field wrappers, built from its data field and object field
          // options.
          expSubAction.dataFieldOptions = new ExposibleJosfDataField(subAction.dataFieldOptions());
          expSubAction.objectFieldOptions = new ExposibleJosfObjectField(subAction.objectFieldOptions());

          expSubAction.options = new ArrayList<ExposableJosfActionOption>();

          Arrays.asList(subAction.options()).forEach(option -> {
            ExposableJosfActionOption expOption = new ExposableJosfActionOption();
            expOption.description = option.description();
            expOption.name = option.name();
            // Only the simple class name is kept, so an option of type java.lang.String is exposed
            // as "String".
            expOption.type = option.type().getSimpleName();
            expOption.initialValue = option.initialValue();
            expSubAction.options.add(expOption);
          });
          expAction.subActions.add(expSubAction);
        });

        exposibleJosfActions.add(expAction);
      }

    });

    // Custom comparator that sorts by action pack in a fixed order, unknown packs last
    List<String> customOrder = List.of("Web browser actions", "API call actions", "Database actions");

    // Maps each listed pack name to its position, 0 to 2, and compares records by that position.
    Comparator<ExposableJosfAction> customComparator = (item1, item2) -> {
      Map<String, Integer> orderMap = new HashMap<>();
      for (int i = 0; i < customOrder.size(); i++) {
        orderMap.put(customOrder.get(i), i);
      }

      Integer index1 = orderMap.get(item1.actionPack());

      Integer index2 = orderMap.get(item2.actionPack());

      // Handle null values
      if (index1 == null) {
        // Packs outside the list get Integer.MAX_VALUE, so they sort after "Database actions" (2)
        // and compare equal to one another.
        index1 = Integer.MAX_VALUE;
      }
      if (index2 == null) {
        index2 = Integer.MAX_VALUE;
      }

      return index1.compareTo(index2);
    };

    // Collections.sort is stable, so equal-ranked records, including all unlisted packs, keep
    // their category order.
    Collections.sort(exposibleJosfActions, customComparator);

    // LinkedHashMap keeps pack keys in first-seen order, which is the fixed pack order followed by
    // unlisted packs.
    Map<String, List<ExposableJosfAction>> actionCollection = exposibleJosfActions.stream()
      .collect(Collectors.groupingBy(ExposableJosfAction::actionPack, LinkedHashMap::new, Collectors.toList()));

    return actionCollection;
  }

}
