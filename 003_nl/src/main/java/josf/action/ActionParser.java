/*
 * Turns a test step into a ready-to-run action by reflection. parser wraps the step in a web
 * object and action data, then parse finds the class whose JosfAction annotation carries the
 * action id, creates it and passes in every setting through setters. Unknown ids and classes that
 * cannot be built both end in IllegalArgumentException.
 */
package josf.action;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import josf.action.web.JosfActionOption;
import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.model.testStep.TestStep;
import josf.object.strategy.WebObjectStrategy;
import josf.test.TestContext;

public class ActionParser {

	private final List<Class<BaseAction>> actionClasses;

	public ActionParser(List<Class<BaseAction>> actionClasses) {
		this.actionClasses = actionClasses;
	}
	
	public BaseAction parser(TestStep step, WebAUT webAut, WebObjectStrategy strategy, TestContext context){
        // Fully qualified because the unqualified TestData in this file is the josf.action type
        // built two lines below.
        josf.model.testStep.TestData stepData = step.webAction.testdata;
        TestObject ourObject = new WebObject(webAut, strategy , 0);
        TestData ourData = new TestData(stepData.data);
		return parse(step.webAction.actionId, step.webAction.subActionId, ourObject, ourData, step.webAction.options, context);
	}

	public BaseAction parse(String actionId, String subActionId, TestObject object, TestData testdata,
			List<JosfActionOption> options, TestContext context) {
		// Classes are checked in list order and the first match is returned, so a duplicated
		// action id resolves to the earlier class; classes without the annotation are skipped.
		for (Class<BaseAction> baseActionClass : actionClasses) {
			JosfAction annotation = baseActionClass.getAnnotation(JosfAction.class);
			if(annotation!=null && annotation.actionId().equals(actionId)){
				try {
					// Needs a public no-argument constructor, since getConstructor finds only
					// public constructors.
					BaseAction action = baseActionClass.getConstructor().newInstance();
					action.setActionId(actionId);
					action.setSubActionId(subActionId);
					action.setObject(object);
					action.setData(testdata);
					action.setContext(context);
					action.setOptions(options);
					return action;
				} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
						| InvocationTargetException constructionException) {
					throw new IllegalArgumentException(
							String.format("Inaccessible class `%s`", baseActionClass.getName()));
				}
			}
		}
		throw new IllegalArgumentException(String.format("Action with id `%s` not found", actionId));
	}

}
