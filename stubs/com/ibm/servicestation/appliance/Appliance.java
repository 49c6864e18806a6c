// Stand-in for the appliance web application that hosts the update plug-in: a plain launcher that
// lays out /opt/ibm/servicestation, runs the UpdateApplier listener as the web application does at
// its start, starts Equinox with the runtime bundles and the plug-ins of WEB-INF/eclipse/plugins,
// hands in the IControl and IFeatureServices services, makes the call on IUpdateAdmin named on its
// command line, prints what comes back, and stops. IControl.restart stops and starts it again.
package com.ibm.servicestation.appliance;

import com.ibm.servicestation.update.applier.UpdateApplier;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Drives the update plug-in from the command line. run lays out the folders, initializes the
 * UpdateApplier listener and starts the framework. It then handles each non-empty argument through
 * call and checks for a pending restart after every argument, and its finally block shuts the
 * framework down and destroys the listener. The IControl service handed to the plug-in only
 * records the initiator in restartInitiator; the restart happens later, between calls, in
 * restartIfRequested, which shuts Equinox down, cycles the listener and runs start again. start
 * keeps the highest-versioned bundle with the plug-in's symbolic name, registers the services from
 * a bundle listener as that bundle starts, waits up to 60 seconds for IUpdateAdmin and then joins
 * the update jobs whose family is that service. The plug-in's types are reached only by
 * reflection, through invoke and plugin.loadClass, so start must set plugin and admin before call,
 * jobManager or register run.
 */
public class Appliance {

    static final File SS = new File("/opt/ibm/servicestation");
    static final File ECLIPSE = new File(SS, "tsa.war/WEB-INF/eclipse");
    static final File PLUGINS_TSA = new File(ECLIPSE, "plugins-tsa");
    static final File PLUGINS = new File(ECLIPSE, "plugins");
    static final File LIB = new File(SS, "tsa.war/WEB-INF/lib");
    static final File WORKSPACE = new File(SS, "workspace");
    static final File CONFIGURATION = new File(WORKSPACE, ".appliance/configuration");

    static final String PLUGIN = "com.ibm.servicestation.update.lwi";
    static final String FEATURE = "com.ibm.servicestation.feature";
    static final String PRODUCT = "ibm/Other software/Service Station";

    /** Symbolic names of the class path bundles the plug-in needs at run time. */
    static final Set<String> RUNTIME_BUNDLES = Set.of("org.eclipse.core.runtime",
            "org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype",
            "org.eclipse.equinox.app", "org.osgi.service.prefs", "org.apache.felix.scr",
            "org.osgi.service.component", "org.osgi.util.promise", "org.osgi.util.function");

    static final String[] VERSIONS = { "FullApplicationVersion", "ApplicationVersion",
            "SmcliVersion", "XcliVersion", "DscliVersion", "McpUpdateVersion", "DB2Version",
            "DiscmgrVersion", "SensorVersion", "MdcVersion", "EfixVersion", "PatchLevel",
            "WebsphereLibertyVersion" };

    private final UpdateApplier applier = new UpdateApplier();
    private Bundle plugin;
    private Object admin;
    private volatile String restartInitiator;

    public static void main(String[] args) {
        int rc = 0;
        try {
            new Appliance().run(args);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            rc = 1;
        }
        System.exit(rc);
    }

    void run(String[] args) throws Exception {
        layout();
        applier.contextInitialized(null);
        try {
            start();
            restartIfRequested();
            for (String arg : args) {
                if (!arg.isEmpty()) {
                    call(arg, PRODUCT);
                }
                restartIfRequested();
            }
        } finally {
            if (EclipseStarter.isRunning()) {
                EclipseStarter.shutdown();
            }
            applier.contextDestroyed(null);
        }
    }

    /** Lays out the appliance folders, the plug-in and the runtime bundles, and their softlinks. */
    static void layout() throws Exception {
        for (File f : new File[] { PLUGINS_TSA, PLUGINS, LIB, WORKSPACE }) {
            Files.createDirectories(f.toPath());
        }
        // An installed plug-in, maybe newer from an update, is never replaced.
        if (PLUGINS_TSA.list((dir, name) -> name.startsWith(PLUGIN + "_") && name.endsWith(".jar")).length == 0) {
            File jar = builtPlugin();
            Files.copy(jar.toPath(), new File(PLUGINS_TSA, jar.getName()).toPath());
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File jar = new File(entry);
            File target = new File(PLUGINS_TSA, jar.getName());
            if (jar.isFile() && jar.getName().endsWith(".jar") && !target.exists()
                    && RUNTIME_BUNDLES.contains(symbolicName(jar))) {
                Files.copy(jar.toPath(), target.toPath());
            }
        }
        for (File jar : PLUGINS_TSA.listFiles()) {
            Path link = new File(PLUGINS, jar.getName()).toPath();
            if (jar.isFile() && !Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, jar.toPath());
            }
        }
    }

    /** The plug-in jar: property appliance.plugin, else the one in the folder above the launcher's classes. */
    static File builtPlugin() throws Exception {
        String property = System.getProperty("appliance.plugin");
        if (property != null) {
            return new File(property);
        }
        File target = new File(Appliance.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile();
        File[] jars = target.listFiles((dir, name) -> name.startsWith(PLUGIN + "_") && name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            throw new IllegalStateException("No plug-in jar in " + target + ": build it or set -Dappliance.plugin");
        }
        return jars[0];
    }

    static String symbolicName(File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            String name = file.getManifest() == null ? null
                    : file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
            return name == null ? "" : name.split(";")[0].trim();
        } catch (java.io.IOException e) {
            return ""; // not a jar
        }
    }

    /** Starts Equinox, installs and starts the plug-ins, registers the services handed in. */
    void start() throws Exception {
        deleteTree(CONFIGURATION.toPath());
        System.clearProperty("org.osgi.framework.storage"); // left by a previous start
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.install.area", ECLIPSE.getPath());
        properties.put("osgi.instance.area", WORKSPACE.getPath());
        properties.put("osgi.configuration.area", CONFIGURATION.getPath());
        properties.put("osgi.clean", "true");
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        // The web application's servlet API, as the appliance's servlet bridge exports it.
        properties.put("org.osgi.framework.system.packages.extra", "javax.servlet;version=\"3.1.0\"");
        EclipseStarter.setInitialProperties(properties);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        List<Bundle> bundles = new ArrayList<>();
        plugin = null;
        File[] links = PLUGINS.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(links);
        for (File link : links) {
            if (symbolicName(link).isEmpty()) {
                continue; // not a bundle, e.g. a feature jar
            }
            Bundle bundle = context.installBundle("reference:file:" + link.getPath());
            bundles.add(bundle);
            if (PLUGIN.equals(bundle.getSymbolicName())
                    && (plugin == null || bundle.getVersion().compareTo(plugin.getVersion()) > 0)) {
                plugin = bundle;
            }
        }
        if (plugin == null) {
            throw new IllegalStateException("No " + PLUGIN + " plug-in in " + PLUGINS);
        }
        // The services are there before UpdateAdmin activates: the plug-in's own context registers
        // them as the plug-in starts. Registered through the system context, they would be hidden
        // from the plug-in, since this class path (the system bundle's) holds the plug-in's classes.
        Bundle host = plugin;
        context.addBundleListener((SynchronousBundleListener) event -> {
            if (event.getBundle() == host && event.getType() == BundleEvent.STARTING) {
                registerServices(host.getBundleContext());
            }
        });
        for (Bundle bundle : bundles) {
            if (bundle.getHeaders().get("Fragment-Host") == null) {
                try {
                    bundle.start();
                } catch (BundleException e) {
                    if (bundle == plugin) {
                        throw e;
                    }
                    System.out.println("not started: " + bundle.getSymbolicName() + ": " + e.getMessage());
                }
            }
        }

        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context,
                "com.ibm.servicestation.updatebase.IUpdateAdmin", null);
        tracker.open(true);
        admin = tracker.waitForService(60000);
        if (admin == null) {
            throw new IllegalStateException("No IUpdateAdmin service after 60 s");
        }
        joinUpdateJobs(); // the "System Auto" update that activate may have scheduled
    }

    /** Registers IControl and IFeatureServices, proxies of the plug-in's interfaces. */
    void registerServices(BundleContext context) {
        register(context, "com.ibm.servicestation.control.IControl", (proxy, method, args) -> {
            restartInitiator = (String) args[0];
            System.out.println("restart requested by " + args[0]);
            return null;
        });
        // getFeaturesList is the only method of IFeatureServices
        register(context, "com.ibm.lwi.deployment.services.IFeatureServices", (proxy, method, args) -> featuresList());
    }

    void register(BundleContext context, String name, InvocationHandler handler) {
        Class<?> type;
        try {
            type = plugin.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        InvocationHandler withObjectMethods = (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return "appliance " + type.getSimpleName();
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return handler.invoke(proxy, method, args);
            }
        };
        Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, withObjectMethods);
        context.registerService(name, service, null);
    }

    /** One "name_version:Enabled" entry per feature jar of plugins-tsa, oldest first. */
    static String[] featuresList() {
        return Stream.of(PLUGINS_TSA.listFiles())
                .map(File::getName)
                .filter(name -> name.startsWith(FEATURE + "_") && name.endsWith(".jar"))
                .map(name -> name.substring(0, name.length() - ".jar".length()))
                .sorted(Comparator.comparing(name -> Version.parseVersion(name.substring(FEATURE.length() + 1))))
                .map(name -> name + ":Enabled")
                .toArray(String[]::new);
    }

    /** Performs a restart that IControl.restart asked for: listener, then framework. */
    void restartIfRequested() throws Exception {
        if (restartInitiator != null) {
            System.out.println("restarting (requested by " + restartInitiator + ")");
            restartInitiator = null;
            EclipseStarter.shutdown();
            applier.contextDestroyed(null);
            applier.contextInitialized(null);
            start();
            System.out.println("restarted");
        }
    }

    /** Makes the call the appliance's pages make on IUpdateAdmin, and prints what comes back. */
    void call(String name, String product) throws Exception {
        switch (name) {
            case "versions":
                for (String version : VERSIONS) {
                    System.out.println(version + ": " + invoke(admin, "getCurrent" + version));
                }
                System.out.println("DevelopmentMode: " + invoke(admin, "isDevelopmentMode"));
                System.out.println("java.net.preferIPv4Stack: " + System.getProperty("java.net.preferIPv4Stack"));
                break;
            case "health":
                Object health = invoke(admin, "getHealth");
                System.out.println("severity: " + invoke(health, "getSeverity"));
                System.out.println("message: " + invoke(health, "getMessage"));
                System.out.println("labelKey: " + invoke(health, "getLabelKey"));
                Object[] jobs = (Object[]) invoke(jobManager(), "find", (Object) null);
                for (Object job : jobs) {
                    System.out.println("job: " + invoke(job, "getName") + " (" + state(invoke(job, "getState")) + ")");
                }
                if (jobs.length == 0) {
                    System.out.println("no job");
                }
                break;
            case "check":
                List<?> updates;
                try {
                    updates = (List<?>) invoke(admin, "getUpdate", product, true);
                } catch (Exception e) {
                    // The page shows the error the plug-in makes of it.
                    System.out.println("check failed: " + invoke(admin, "getUpdateError", e));
                    break;
                }
                for (Object update : updates) {
                    System.out.println("update: " + invoke(update, "getId") + ", version " + invoke(update, "getVersion")
                            + ", size " + invoke(update, "getSize") + ", date " + date(invoke(update, "getDate"))
                            + ", " + invoke(update, "getDescription"));
                }
                if (updates.isEmpty()) {
                    System.out.println("no update");
                }
                break;
            case "readme":
                Object content = invoke(admin, "getUpdateContent", product);
                if (content == null) {
                    System.out.println("no update");
                    break;
                }
                System.out.println("VRM: " + invoke(content, "getVRM"));
                System.out.println("date: " + date(invoke(content, "getDate")));
                System.out.println("license VRM: " + invoke(content, "getLicenseVRM"));
                System.out.println("license temporary directory: " + invoke(content, "getLicenseTemporaryDirectory"));
                List<?> groups = (List<?>) invoke(content, "getGroupDetail");
                for (Object group : groups == null ? List.of() : groups) {
                    System.out.println("readme: " + invoke(group, "getHeading") + " (" + invoke(group, "getDate") + ")");
                    List<?> enhancements = (List<?>) invoke(group, "getEnhancements");
                    for (Object enhancement : enhancements == null ? List.of() : enhancements) {
                        System.out.println("  - " + enhancement);
                    }
                }
                break;
            case "update":
                invoke(admin, "performUpdate", "User", product, 0);
                joinUpdateJobs();
                break;
            case "wake": // the sleeping jobs, e.g. a check queued with a delay, run now
                Object[] sleeping = (Object[]) invoke(jobManager(), "find", (Object) null);
                invoke(jobManager(), "wakeUp", (Object) null);
                for (Object job : sleeping) {
                    invoke(job, "join");
                    System.out.println("job ended: " + invoke(job, "getName") + ": " + invoke(job, "getResult"));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown call: " + name + " (versions, health, check, readme, update, wake)");
        }
    }

    /** The name of a Job state: Job.NONE, SLEEPING, WAITING or RUNNING. */
    static String state(Object state) {
        return new String[] { "NONE", "SLEEPING", "WAITING", "", "RUNNING" }[(Integer) state];
    }

    static String date(Object calendar) {
        return calendar == null ? "null" : String.format("%tF %<tT", calendar);
    }

    Object jobManager() throws Exception {
        return invoke(plugin.loadClass("org.eclipse.core.runtime.jobs.Job"), "getJobManager");
    }

    /** Waits for the update jobs of UpdateAdmin, whose family is the service object itself. */
    void joinUpdateJobs() throws Exception {
        Object[] jobs = (Object[]) invoke(jobManager(), "find", admin);
        invoke(jobManager(), "join", admin, null);
        for (Object job : jobs) {
            System.out.println("update job ended: " + invoke(job, "getInitiator") + ": " + invoke(job, "getResult"));
        }
    }

    /** Calls the public method of that name and argument count; on a Class, its static method. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
