/*
 * Lists the test data functions offered to users by scanning the Java class path for subclasses of
 * FunctionalTestData. From those classes it collects the public methods annotated with
 * JosfFunction. The scan runs on the first call, and its result is kept in a static field for
 * later calls. readAll turns each collected method into a JSON object holding the annotation's
 * name as "title" and its description.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

public class JosfFunctionsRoutes {

	/**
	 * Null until the first call to getJosfFunctions, then holds the scan result for the lifetime
	 * of the class.
	 */
	private static List<Method> cache;
	
	/**
	 * Get a list of all methods marked as JosfFunction
	 * @return List of methods marked as JosfFunction
	 */
	public static List<Method> getJosfFunctions() {
		if (cache == null) {
			Reflections reflections = new Reflections(new ConfigurationBuilder()
					  .setUrls(ClasspathHelper.forJavaClassPath())
					  .setScanners(new SubTypesScanner()));
			Set<Class<? extends FunctionalTestData>> classes = reflections.getSubTypesOf(FunctionalTestData.class);
			List<Method> functionMethods = new ArrayList<>();
			for (Class<? extends FunctionalTestData> clazz : classes) {
				// getMethods returns public methods, inherited ones included, so an annotated
				// method from a shared superclass is added once for each subclass.
				Method[] methods = clazz.getMethods();
				for (Method method : methods) {
					JosfFunction annotation = method.getAnnotation(JosfFunction.class);
					if(annotation != null) {
						functionMethods.add(method);
					}
				}
			}
		    cache = functionMethods;
		}
		return cache;
	}
	
	public static void readAll(RoutingContext routingContext) {
		List<Method> markedFunctions = getJosfFunctions();
		JsonArray objects = new JsonArray();
		for (Method funkie : markedFunctions) {
			JsonObject object = new JsonObject();
			// Only annotated methods were collected, so getAnnotation is non-null here.
			object.put("title", funkie.getAnnotation(JosfFunction.class).name());
			object.put("description", funkie.getAnnotation(JosfFunction.class).description());
			objects.add(object);
		}
		routingContext.response().setStatusCode(200).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(objects));
	}
	
}
