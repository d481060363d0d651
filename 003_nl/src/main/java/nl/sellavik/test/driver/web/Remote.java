/*
 * Creates a Selenium WebDriver for the browser chosen in the project's preferences. The
 * constructor reads the project's driver list file and picks the entry whose display name matches
 * that browser. getDriver then builds browser-specific default capabilities, overlays the entry's
 * own capabilities, and either connects to a remote hub or starts a local browser behind the
 * project proxy. getDriver relies on the entry and project location that the constructor stores,
 * so a Remote that failed to construct cannot be used.
 */
package nl.sellavik.test.driver.web;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import josf.model.settings.WebDriverConfig;
import josf.model.settings.WebDriversConfig;
import josf.proxy.ProxyController;
import josf.settings.DriverListSettings;
import josf.test.ApplicationUnderTestException;
import josf.test.ProxySettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

import org.apache.commons.lang3.SystemUtils;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.devtools.Connection;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariDriverService;
import org.openqa.selenium.safari.SafariOptions;

import webApp.Starter;

public class Remote
{
	/**
	 * Parsed driver list: top-level drivers plus drivers grouped under platform providers.
	 */
	private WebDriversConfig config;
	/**
	 * Entry chosen by getDriverConfig; both getDriver and setCapabilities read it.
	 */
	private WebDriverConfig driverConfig;
	/**
	 * Preferred browser from the web preferences, compared exactly with each entry's display name.
	 */
	private String displayName;
	/**
	 * Project folder passed to JosfSettingsRoutes to load security and proxy settings.
	 */
	private String projectLocation;
	private static Logger log = Logger.getLogger("Web driver");

	public Remote (TestContext testContext) throws IOException, ApplicationUnderTestException
	{
		String projectId = testContext.getProjectId();
		projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
		File driverListFile = DriverListSettings.getDriverListFile(projectId);
		displayName = testContext.getPreferences().webAUTPreferences.browser;
		String driverListPath = driverListFile.getPath();
		// Checked before the file is parsed, so a missing preference fails with its own message
		// instead of a NullPointerException in getDriverConfig.
		if (displayName == null)
		{
			throw new ApplicationUnderTestException("No preferred browser is set.");
		}
		if (driverListFile.canRead())
		{
			// Bytes are decoded with the platform default charset.
			String rawWebDriversConfig = new String(Files.readAllBytes(Paths.get(driverListPath)));
			config = ObjectMapper.getMapper().readValue(rawWebDriversConfig, WebDriversConfig.class);
			driverConfig = getDriverConfig();
		} else
		{
			throw new IOException(String.format("Unable to read driver-list.json from %s", driverListPath));
		}
	}

	/**
	 * With downloadDrivers true, each local driver constructor locates its executable itself. With
	 * false, the service points at a binary in the relative web-drivers folder, for example
	 * web-drivers/chromedriver.exe on Windows and web-drivers/chromedriver elsewhere.
	 */
	public WebDriver getDriver (boolean downloadDrivers) throws ApplicationUnderTestException
	{
		log.info("Download drivers is set to " + downloadDrivers);
		String hubUrl = driverConfig.getHubUri();
		// A browserName capability takes precedence over the entry's browser name. setCapabilities
		// uses the same rule, so both switches see the same name.
		String driverName = driverConfig.getCapabilities().get("browserName") != null ? driverConfig.getCapabilities().get("browserName").toString() : driverConfig.getBrowserName();
		WebDriver driver = null;
		MutableCapabilities caps = setCapabilities();
		// Applied after the defaults, so a capability in the entry overrides a default with the
		// same key.
		for (Map.Entry<String, Object> entry : driverConfig.getCapabilities().entrySet())
		{
			caps.setCapability(entry.getKey(), entry.getValue());
		}
		ProxySettings proxySettings;
		try
		{
			proxySettings = JosfSettingsRoutes.getSettings(projectLocation).securitySettings.proxySettings;
		} catch (IOException ignored)
		{
			proxySettings = new ProxySettings();
		}
		if (isRemoteURL(hubUrl))
		{
			try
			{
				driver = new RemoteWebDriver(new URI(hubUrl).toURL(), caps);
			} catch (Exception ignored)
			{
			}
		} else
		{
			Proxy proxy = new ProxyController(proxySettings).getWebDriverProxy(caps);
			String extension;
			if (SystemUtils.IS_OS_WINDOWS)
			{
				extension = ".exe";
			} else
			{
				extension = "";
			}

			// Like setCapabilities, this switch accepts both "edge" and "microsoftedge".
			switch (driverName.toLowerCase())
			{
				case "chrome":
					ChromeOptions chromeOptions = new ChromeOptions();
					// merge returns a new options object, so the result must be reassigned or the
					// capabilities would be lost.
					chromeOptions = chromeOptions.merge(caps);
					chromeOptions.setProxy(proxy);
					if (!downloadDrivers)
					{
						ChromeDriverService chromeDriverService = new ChromeDriverService.Builder().usingDriverExecutable(Paths.get("web-drivers", "chromedriver" + extension).toFile()).build();
						driver = new ChromeDriver(chromeDriverService, chromeOptions);
					} else
					{
						driver = new ChromeDriver(chromeOptions);
					}
					break;
				case "firefox":
					FirefoxOptions firefoxOptions = new FirefoxOptions(caps);
					firefoxOptions.setProxy(proxy);
					if (!downloadDrivers)
					{
						GeckoDriverService geckoDriverService = GeckoDriverService.createDefaultService();
						geckoDriverService.setExecutable(Paths.get("web-drivers", "geckodriver" + extension).toFile().getAbsolutePath());
						driver = new FirefoxDriver(geckoDriverService, firefoxOptions);
					} else
					{
						driver = new FirefoxDriver(firefoxOptions);
					}
					break;
				case "internet explorer":
					InternetExplorerOptions internetExplorerOptions = new InternetExplorerOptions(caps);
					internetExplorerOptions.setProxy(proxy);
					if (!downloadDrivers)
					{
						InternetExplorerDriverService internetExplorerDriverService = InternetExplorerDriverService.createDefaultService();
						internetExplorerDriverService.setExecutable(Paths.get("web-drivers", "IEDriverServer" + extension).toFile().getAbsolutePath());
						driver = new InternetExplorerDriver(internetExplorerDriverService, internetExplorerOptions);
					} else
					{
						driver = new InternetExplorerDriver(internetExplorerOptions);
					}
					break;
				case "microsoftedge":
				case "edge":
					EdgeOptions edgeOptions = new EdgeOptions();
					edgeOptions = edgeOptions.merge(caps);
					edgeOptions.setProxy(proxy);
					if (!downloadDrivers)
					{
						EdgeDriverService edgeDriverService = EdgeDriverService.createDefaultService();
						edgeDriverService.setExecutable(Paths.get("web-drivers", "msedgedriver" + extension).toFile().getAbsolutePath());
						driver = new EdgeDriver(edgeDriverService, edgeOptions);
					} else
					{
						driver = new EdgeDriver(edgeOptions);
					}
					break;
				case "safari":
					SafariOptions safariOptions = new SafariOptions(caps);
					safariOptions.setProxy(proxy);
					if (!downloadDrivers)
					{
						SafariDriverService safariDriverService = SafariDriverService.createDefaultService();
						safariDriverService.setExecutable(Paths.get("web-drivers", "safaridriver" + extension).toFile().getAbsolutePath());
						driver = new SafariDriver(safariDriverService, safariOptions);
					} else
					{
						driver = new SafariDriver(safariOptions);
					}
					break;
				default:
					throw new ApplicationUnderTestException(String.format("Configuration for driver '%s' not implemented", driverName));
			}
		}
		if (driver == null)
		{
			throw new ApplicationUnderTestException(String.format("Unable to start '%s'.", driverName));
		}
		// Timeouts are read in seconds from the application config keys "pageLoadTimeout" and
		// "setScriptTimeout", defaulting to 60 and 30.
		driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(Starter.config.getInteger("pageLoadTimeout", 60)));
		driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(Starter.config.getInteger("setScriptTimeout", 30)));
		// Turns off java.util.logging output from the DevTools and BiDi connection classes,
		// whatever driver was created.
		java.util.logging.Logger.getLogger(Connection.class.getName()).setLevel(Level.OFF);
		java.util.logging.Logger.getLogger(org.openqa.selenium.bidi.Connection.class.getName()).setLevel(Level.OFF);
		return driver;
	}

	private boolean isRemoteURL (String rawUrl)
	{
		try
		{
			URL remoteURL = new URI(rawUrl).toURL();
			return !(remoteURL.getHost().equals("localhost") | remoteURL.getHost().equals("127.0.0.1"));
		} catch (Exception ignore)
		{
		}
		return false;
	}

	/**
	 * Scans the top-level drivers first and the platform providers' drivers only if none matched.
	 * Within a scan the last matching entry wins, because the loop keeps overwriting. The
	 * AtomicReference is a mutable holder that the lambdas are allowed to set.
	 */
	private WebDriverConfig getDriverConfig () throws ApplicationUnderTestException
	{
		AtomicReference<WebDriverConfig> config = new AtomicReference<>(null);
		// A whitespace-only preference is rejected the same as an empty one.
		if (displayName.trim().length() == 0)
		{
			throw new ApplicationUnderTestException("Active driver is not set.");
		}
		this.config.getDrivers().forEach(driver -> {
			if (driver.getDisplayName().equals(displayName))
			{
				config.set(driver);
			}
		});
		if (config.get() == null)
		{
			this.config.getPlatformProviders().forEach(platformProvider -> platformProvider.getDrivers().forEach(driver -> {
				if (driver.getDisplayName().equals(displayName))
				{
					config.set(driver);
				}
			}));
		}
		if (config.get() == null)
		{
			throw new ApplicationUnderTestException(String.format("Configuration for driver '%s' not found", displayName));
		}
		return config.get();
	}

	/**
	 * Builds browser-specific options that serve as base capabilities. The sslCheckingDisabled
	 * security setting becomes acceptInsecureCerts, and it is false when the settings cannot be
	 * read. The entry's arguments are appended for Firefox, Chrome and Edge. Names other than
	 * firefox, chrome, edge, microsoftedge, internet explorer and safari throw, compared
	 * case-insensitively.
	 */
	private MutableCapabilities setCapabilities () throws ApplicationUnderTestException
	{
		boolean acceptUntrustedCertificates;
		try
		{
			acceptUntrustedCertificates = JosfSettingsRoutes.getSettings(projectLocation).securitySettings.certificateSettings.sslCheckingDisabled;
		} catch (IOException e)
		{
			acceptUntrustedCertificates = false;
		}
		String browserName = driverConfig.getCapabilities().get("browserName") != null ? driverConfig.getCapabilities().get("browserName").toString() : driverConfig.getBrowserName();
		// Entries may omit arguments; an empty list lets the forEach calls below run without null
		// checks.
		List<String> arguments = driverConfig.getArguments() != null ? driverConfig.getArguments() : new ArrayList<>();
		MutableCapabilities caps;
		switch (browserName.toLowerCase())
		{
			case "firefox" ->
			{
				FirefoxOptions firefoxOptions = new FirefoxOptions();
				firefoxOptions.setAcceptInsecureCerts(acceptUntrustedCertificates);
				// Each session gets a fresh FirefoxProfile.
				firefoxOptions.setProfile(new FirefoxProfile());
				arguments.forEach(firefoxOptions::addArguments);
				caps = firefoxOptions;
			}
			case "chrome" ->
			{
				ChromeOptions options = new ChromeOptions();
				options.setAcceptInsecureCerts(acceptUntrustedCertificates);
				if (acceptUntrustedCertificates)
				{
					options.addArguments("ignore-certificate-errors");
				}
				// Added for every Chrome session, whatever the entry's arguments.
				options.addArguments("--disable-search-engine-choice-screen");
				arguments.forEach(options::addArguments);
				caps = options;
			}
			case "edge", "microsoftedge" ->
			{
				EdgeOptions edgeOptions = new EdgeOptions();
				edgeOptions.setAcceptInsecureCerts(acceptUntrustedCertificates);
				arguments.forEach(edgeOptions::addArguments);
				if (acceptUntrustedCertificates)
				{
					edgeOptions.addArguments("ignore-certificate-errors");
				}
				caps = edgeOptions;
			}
			case "internet explorer" ->
			{
				caps = new InternetExplorerOptions();
				// For Internet Explorer the flag is set as a raw capability rather than through
				// setAcceptInsecureCerts.
				caps.setCapability("acceptInsecureCerts", acceptUntrustedCertificates);
			}
			case "safari" ->
			{
				// Safari gets neither the certificate setting nor the entry's arguments.
				caps = new SafariOptions();
			}
			default ->
			{
				throw new ApplicationUnderTestException(String.format("Configuration for driver '%s' not found", driverConfig.getDisplayName()));
			}
		}
		return caps;
	}
}
