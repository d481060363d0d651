/*
 * Finds hook methods on the class path by annotation and runs them at fixed points of a test:
 * context start and stop, web driver start and stop, around web actions and around API calls. The
 * class path is scanned once into the static reflections field. Each run method asks it for the
 * methods carrying one annotation, sorts them by the annotation's order, keeps those whose
 * platformProvider matches the context's provider and passes each to invokeMethod. invokeMethod
 * builds a fresh instance of the hook's class from the TestContext and calls the method, with the
 * TestStep for web action and API call hooks.
 */
package josf.hooks;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.stream.Stream;

import josf.hooks.types.AfterApiCall;
import josf.hooks.types.AfterTestContextStarts;
import josf.hooks.types.AfterWebAction;
import josf.hooks.types.AfterWebDriverStarts;
import josf.hooks.types.AfterWebDriverStops;
import josf.hooks.types.BeforeApiCall;
import josf.hooks.types.BeforeTestContextStops;
import josf.hooks.types.BeforeWebAction;
import josf.hooks.types.BeforeWebDriverStarts;
import josf.hooks.types.BeforeWebDriverStops;
import josf.model.settings.PlatformProvider;
import josf.model.testStep.TestStep;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.webDriver.PlaformProviderHelper;
import nl.sellavik.receivePorts.ActionRoutes;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

public class HooksController {

    private static Logger LOG = Logger.getLogger(ActionRoutes.class.getName());

    /**
     * Scans the class path once, when the class loads; the result is shared by all hook runs. The
     * application class loader is no URLClassLoader since Java 9, so the folders of the class path
     * are read from java.class.path, plus the location of this class; the library jars hold no
     * hooks and are not scanned.
     */
    private static Reflections reflections = new Reflections(
            new ConfigurationBuilder().setUrls(Stream.concat(ClasspathHelper.forJavaClassPath().stream().filter(url -> !url.getPath().endsWith(".jar")), Stream.of(ClasspathHelper.forClass(HooksController.class))).distinct().toList()).setScanners(Scanners.MethodsAnnotated)
    );

    /**
     * For hooks that take no arguments.
     */
    private static void invokeMethod(TestContext ctx, Method method){
        invokeMethod(ctx, method, null);
    }

    /**
     * Builds a new instance of the hook's declaring class through its TestContext constructor on
     * every call, so no hook instance or its fields carry over between calls. A non-null step is
     * passed as the only argument; with null the method is called with none, so a hook's
     * parameters must match the run method that finds it. Any Throwable, whether a missing
     * constructor or an exception inside the hook, is logged by message only and swallowed, so the
     * remaining hooks in the stream still run.
     */
    private static void invokeMethod(TestContext ctx, Method method, TestStep step) {
        try {
            LOG.info("Executing hook: " + method.getName());
            // Class.forName resolves the declaring class again by name through HooksController's
            // own class loader.
            Class<?> c = Class.forName(method.getDeclaringClass().getName());
            Object o = c.getDeclaredConstructor(TestContext.class).newInstance(ctx);
            if (step != null) {
                method.invoke(o, step);
            } else {
                method.invoke(o);
            }
        } catch (Throwable e) {
            LOG.error(e.getMessage());
        }
    }


    /**
     * Nothing runs when the context has no platform provider. The provider name is uppercased and
     * mapped onto PlatformProviderName, so a name outside that enum makes valueOf throw
     * IllegalArgumentException here, outside invokeMethod's catch. Hooks run in ascending order()
     * value; getMethodsAnnotatedWith returns a set, so hooks with equal order run in no fixed
     * sequence. The filter uses equals, so a hook marked ANY runs only when the provider's own
     * name is "any".
     */
    public static void runAfterTestContextStartsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(AfterTestContextStarts.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(AfterTestContextStarts.class).order()))
                    .filter(method -> method.getAnnotation(AfterTestContextStarts.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * Same lookup, ordering and provider matching as runAfterTestContextStartsHooks, for
     * BeforeTestContextStops hooks.
     */
    public static void runBeforeTestContextStopsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(BeforeTestContextStops.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(BeforeTestContextStops.class).order()))
                    .filter(method -> method.getAnnotation(BeforeTestContextStops.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * Same lookup for BeforeWebDriverStarts; a provider must already be set on ctx, or no hook
     * runs.
     */
    public static void runBeforeWebDriverStartsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(BeforeWebDriverStarts.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(BeforeWebDriverStarts.class).order()))
                    .filter(method -> method.getAnnotation(BeforeWebDriverStarts.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * Same lookup for AfterWebDriverStarts hooks.
     */
    public static void runAfterWebDriverStartsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(AfterWebDriverStarts.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(AfterWebDriverStarts.class).order()))
                    .filter(method -> method.getAnnotation(AfterWebDriverStarts.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * Same lookup for BeforeWebDriverStops hooks.
     */
    public static void runBeforeWebDriverStopsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(BeforeWebDriverStops.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(BeforeWebDriverStops.class).order()))
                    .filter(method -> method.getAnnotation(BeforeWebDriverStops.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * Same lookup for AfterWebDriverStops hooks.
     */
    public static void runAfterWebDriverStopsHooks(TestContext ctx) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(AfterWebDriverStops.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(AfterWebDriverStops.class).order()))
                    .filter(method -> method.getAnnotation(AfterWebDriverStops.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method));
        });
    }

    /**
     * From here on the step is passed on, so BeforeWebAction hooks need a single TestStep
     * parameter; a null step makes invokeMethod call them without arguments, and the resulting
     * failure is only logged.
     */
    public static void runBeforeWebActionHooks(TestContext ctx, TestStep step) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(BeforeWebAction.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(BeforeWebAction.class).order()))
                    .filter(method -> method.getAnnotation(BeforeWebAction.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method, step));
        });
    }

    /**
     * Same as runBeforeWebActionHooks for AfterWebAction hooks; each hook receives the same step
     * object.
     */
    public static void runAfterWebActionHooks(TestContext ctx, TestStep step) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(AfterWebAction.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(AfterWebAction.class).order()))
                    .filter(method -> method.getAnnotation(AfterWebAction.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method, step));
        });
    }

    /**
     * Same step-passing lookup for BeforeApiCall hooks.
     */
    public static void runBeforeApiCallHooks(TestContext ctx, TestStep step) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(BeforeApiCall.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(BeforeApiCall.class).order()))
                    .filter(method -> method.getAnnotation(BeforeApiCall.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method, step));
        });
    }

    /**
     * Same step-passing lookup for AfterApiCall hooks.
     */
    public static void runAfterApiCallHooks(TestContext ctx, TestStep step) {
        PlaformProviderHelper.getPlatformProvider(ctx).ifPresent((PlatformProvider provider) -> {
            PlatformProviderName providerName = PlatformProviderName.valueOf(provider.getName().toUpperCase());
            reflections.getMethodsAnnotatedWith(AfterApiCall.class).stream()
                    .sorted(Comparator.comparingInt(method -> method.getAnnotation(AfterApiCall.class).order()))
                    .filter(method -> method.getAnnotation(AfterApiCall.class).platformProvider().equals(providerName))
                    .forEach(method -> invokeMethod(ctx, method, step));
        });
    }
}
