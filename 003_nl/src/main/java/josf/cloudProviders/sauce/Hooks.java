/*
 * Reports test progress to a Sauce session by sending "sauce:" commands through the web driver's
 * JavaScript executor at four hook points: the job name after the driver starts, a context line
 * before and after each web action, and the job result before the driver stops. All four hooks
 * read the title, status and driver from the TestContext given to the constructor. Each hook is
 * tagged for the SAUCE platform provider with order 10.
 */
package josf.cloudProviders.sauce;

import josf.action.Status;
import josf.hooks.PlatformProviderName;
import josf.hooks.types.AfterWebAction;
import josf.hooks.types.AfterWebDriverStarts;
import josf.hooks.types.BeforeWebAction;
import josf.hooks.types.BeforeWebDriverStops;
import josf.model.testStep.TestStep;
import josf.test.TestContext;

public class Hooks {
	private TestContext ctx;

	public Hooks(TestContext ctx) {
		this.ctx = ctx;
	}

	@AfterWebDriverStarts(order = 10, platformProvider = PlatformProviderName.SAUCE)
	public void setJobName() {
		String title = ctx.getTitle();
		// With no title, no job-name command is sent at all.
		if (title != null) {
			ctx.getWebAUT().getJavascriptExecutor().executeScript("sauce:job-name=" + title);
		}
	}

	@BeforeWebDriverStops(order = 10, platformProvider = PlatformProviderName.SAUCE)
	public void setStatus() {
		// Only FAIL, ERROR and FATAL count as failure, so any other status, including null, is
		// reported as passed.
		boolean isSuccess = !(ctx.getStatus() == Status.FAIL || ctx.getStatus() == Status.ERROR
				|| ctx.getStatus() == Status.FATAL);
		ctx.getWebAUT().getJavascriptExecutor()
				.executeScript("sauce:job-result=" + (isSuccess ? "passed" : "failed"));
	}

	@BeforeWebAction(order = 10, platformProvider = PlatformProviderName.SAUCE)
	public void setStepInContext(TestStep step) {
		String line = step.toString();
		ctx.getWebAUT().getJavascriptExecutor().executeScript(String.format("sauce:context=%s", line));
	}

	@AfterWebAction(order = 10, platformProvider = PlatformProviderName.SAUCE)
	public void setStepResult(TestStep step) {
		// Because %s is used, a null result or message appears as the text "null", e.g. "[null]
		// step - null".
		String line = String.format("[%s] %s - %s", step.result, step.toString(), step.message);
		ctx.getWebAUT().getJavascriptExecutor().executeScript(String.format("sauce:context=%s", line));
	}

}
