/*
 * Runs an embedded Spark web service that serves static resources and a JSON REST API under /clamp
 * for caption instructions, login and overlay control. The constructor stores the shared
 * instruction queue, caption store and settings. start then builds the service, optionally enables
 * HTTPS from the VHost's secure ports and basic authentication, registers routes and filters, and
 * finally calls init. Route handlers share the queue and store passed in, and one Gson instance
 * renders every response. Admin credentials come from an admin.password file two directories above
 * the application's config path.
 */
package com.evvinia.clamp.ui;

import com.google.gson.Gson;
import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.ClampSettings;
import com.evvinia.clamp.CaptionStore;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.HostPortList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.MDC;

import spark.Service;

public final class ClampWebServer {
	
	private final WMSLogger logger;
	
	private final ClampSettings config;
	
	private Service sparkService;
	
	private HasApplicationInstance applicationInstance;
	
	private ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;
	
	private CaptionStore instructionRepository;
	
	/**
	 * Built from CaptionInstruction.builder(); it is the response transformer for every route and
	 * also writes the JSON error body.
	 */
	private final Gson gson = CaptionInstruction.builder().create();
	
	public ClampWebServer(WMSLogger logger, ConcurrentLinkedQueue<CaptionInstruction> instructionQueue, CaptionStore instructionRepository, ClampSettings settings) {
		this.logger = logger;
		this.instructionQueue = instructionQueue;
		this.instructionRepository = instructionRepository;
		this.config = settings;
		
	}
	
	/**
	 * appInstance is stored first because the before-filter and loadAdminCredentials both read it;
	 * disableAuth lets every /clamp request through without a session check.
	 */
	public final void start(HasApplicationInstance appInstance, HasApplication app, int port, boolean disableAuth) {
		this.applicationInstance = appInstance;
		
		// Static files are served from /META-INF/resources/ on the classpath, on the given port.
		sparkService = Service.ignite()
			.staticFileLocation("/META-INF/resources/")
			.port(port);
		
		if (config.isSslEnabled()) {
			// is this an SSL-enabled server?  if so then figure out the keystore params from the VHost config
			final HostPortList hpl;
			// secure is called once for each host port that has an SSL config and is marked
			// secure, in list order.
			if ((hpl = app.getApplication().getVHost().getHostPortsList()) != null) {
				for (int i=0; i < hpl.size(); i++) {
					final HostPort hp;
					if ((hp = hpl.get(i)).getSSLConfig() != null && hp.isSecure()) {
						logger.info("Found SSL config in VHost with port " + hp.getPort());
						final String keyStorePath = hp.getSSLConfig().getKeyStorePath();
						logger.info("Keystore path (before expansion): " + keyStorePath);
						// The VHost config placeholder becomes the directory three levels above
						// the application's config path, e.g. config path /a/b/c/d expands to /a.
						final String expandedPath = keyStorePath.replace("${com.wowza.wms.context.VHostConfigHome}", 
								Paths.get(app.getApplication().getConfigPath(), "..", "..", "..").normalize().toFile().getAbsolutePath());
						logger.info("Keystore path (after expansion): " + expandedPath);
						sparkService.secure(expandedPath, hp.getSSLConfig().getKeyStorePass(), null, null);
					}
				}
			}
		}
		
		if (config.isBasicAuth()) {
			logger.info("Setting up basic authentication on the REST API");
			List<UserCredentials> loginCreds = new ArrayList<>();
			// A non-empty configured username yields exactly one credential; otherwise the
			// admin.password entries are used, which is an empty list when that file is missing or
			// unreadable.
			if (config.getBasicAuthUser().length() > 0) {
				loginCreds.add(new UserCredentials(config.getBasicAuthUser(), config.getBasicAuthPassword()));
				logger.info("Using REST API username " + config.getBasicAuthUser() + " and ***** password");
			} else {
				logger.info("Using username and password from Wowza server setup");
				loginCreds = loadAdminCredentials();
			}
			sparkService.before(new BasicAuthFilter("/clamp/*", loginCreds));
		}
		
		// Login always checks against the admin.password entries, read once here during start,
		// regardless of the basic-auth settings.
		sparkService.post("/clamp/login", new LoginRoute(app, logger, loadAdminCredentials()), gson::toJson);
		sparkService.get("/clamp/logout", (req,res) -> {
			if (req.session() != null) {
				req.session().invalidate();
			}
			res.status(200);
			return null;
		}, gson::toJson);		
		sparkService.post("/clamp/instructions", new InstructionRoute(instructionQueue, logger), gson::toJson);
		sparkService.post("/clamp/instructions/batch", new BatchUpdateInstructionRoute(instructionQueue, instructionRepository, logger), gson::toJson);
		// /batch is registered before /:id, so Spark, which matches routes in registration order,
		// does not treat "batch" as an id.
		sparkService.post("/clamp/instructions/:id", new UpdateInstructionRoute(instructionRepository, logger), gson::toJson);
		sparkService.get("/clamp/instructions/:id", new GetInstructionRoute(instructionRepository, logger), gson::toJson);
		sparkService.delete("/clamp/instructions/:id", new DeleteInstructionRoute(instructionRepository, logger), gson::toJson);
		sparkService.delete("/clamp/instructions", new DeleteAllInstructionsRoute(instructionRepository, logger), gson::toJson);		
        sparkService.post("/clamp/control/overlays", new ClampControllerRoute(logger, config), gson::toJson);
        
		// Runs for every request: it puts the application and instance names into the logging MDC,
		// answers /clamp/whoami directly, and halts with 403 for /clamp paths without a session
		// username.
		sparkService.before((req,res) -> {
			MDC.put("applicationName", app.getApplication().getName());
			MDC.put("applicationInstanceName", applicationInstance.getApplicationInstance().getName());
			
			final String path = req.pathInfo();
			
			if (path.equalsIgnoreCase("/clamp/whoami")) {
				// don't care if we're logged in or not, we're just curious what the system thinks we're logged in as
				if (disableAuth) {
					sparkService.halt(200,"Authorization suppressed");
				} else {
					// session(false) never creates a session, so a caller without one is reported
					// as not logged in.
					if (req.session(false) != null && req.session(false).attribute("username") != null) {
						sparkService.halt(200, "You are " + req.session(false).attribute("username"));
					} else {
						sparkService.halt(403,"You are not logged in yet");
					}
				}
			}
			
			// /clamp/login is excluded so a caller with no session can still reach it and log in.
			if (path.startsWith("/clamp") && !path.equals("/clamp/login")) {
				// make sure REST operations (except for login) are authorized
				if (disableAuth) {
					// convenience method for development, disable auth altogether
					return;
				} else if (req.session(false) == null || req.session(false).attribute("username") == null) {
					// if authz is enabled but there's no session or no session username, we're not logged in!
					sparkService.halt(403,"You are not authorized");
				}
			}
		});
		sparkService.before(new CorsHeadersFilter());
		sparkService.options("/*", new CorsPreflightRoute(), gson::toJson);		
		// Any exception thrown by a route becomes a 500 with a JSON body holding the message and
		// the exception's class name, and is logged.
		sparkService.exception(Exception.class, (e,req,res) -> {
			res.status(500);
			Map<String, String> data = new HashMap<>();
			data.put("errorMessage", e.getMessage());
			data.put("exception", e.getClass().getCanonicalName());
			res.body(gson.toJson(data));
			logger.error("Error handling web request " + req.contextPath(), e);
		});
		
		// Launches the server only after all routes, filters and the exception handler are
		// registered.
		sparkService.init();
	}
	
	public final void stop() {
		// start must have run first, since sparkService is assigned there.
		sparkService.stop();
	}
	
	/**
	 * Resolves admin.password two levels above the config path, e.g. /a/b/c/d gives
	 * /a/b/admin.password. Each line whose trimmed text does not start with # becomes one
	 * UserCredentials; a missing or unreadable file, or an IOException, yields an empty list.
	 */
	private List<UserCredentials> loadAdminCredentials(){
		final String cp = applicationInstance.getApplicationInstance().getApplication().getConfigPath();
		logger.info("Config path is " + cp);
		final Path p = Paths.get(cp, "..", "..", "admin.password").normalize();
		
		final File f = p.toFile();
		logger.info("Trying to read from file " + f.getAbsolutePath());
		if (!f.exists() || !f.canRead()) {
			logger.error("admin.password file not found or not readable at " + f.getAbsolutePath());
			return new ArrayList<>();
		}
		
		// try-with-resources closes the file stream that Files.lines opens.
		try (Stream<String> lines = Files.lines(p)) {
			List<UserCredentials> creds = lines
				.filter(s -> {
					if ( !s.trim().startsWith("#")) {
						return true;
					} else {
						return false;
					}
				})
				.map(line -> new UserCredentials(line))
				.collect(Collectors.toList());
			return creds;
		} catch (IOException ex) {
			logger.error(ex.getMessage(),ex);
			return new ArrayList<>();
		}
		
	}

}
