/*
 * Starts the agent from the JVM's premain hook and wires every probe into bytecode weaving.
 * premain parses its comma-separated options, can send TriggerLog output to a file, and copies the
 * ProbeHook class into a temporary jar on the bootstrap search path before start runs. start reads
 * the optional XML config and gives each built-in probe its options element. It configures the
 * probes, registers their contexts with the shared collector and queues their interception methods
 * on one Weaver. The scripted probes' method specs are queued after them, then the weaver is
 * installed and the collector started, so every definition is present when loaded classes are
 * retransformed.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.Callee;
import com.zendeno.agent.callee.GrpcCallee;
import com.zendeno.agent.callee.JmsCallee;
import com.zendeno.agent.callee.ScriptedCallee;
import com.zendeno.agent.callee.ServletCallee;
import com.zendeno.agent.callee.JndiCallee;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.async.servlet.RequestResolverOptions;
import com.zendeno.agent.probe.async.servlet.ResolutionType;
import com.zendeno.agent.probe.async.servlet.ServletProbe;
import com.zendeno.agent.probe.context.JavaCollector;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.grpc.GrpcProbeConfig;
import com.zendeno.agent.probe.middleware.JmsOptions;
import com.zendeno.agent.probe.middleware.JmsProbe;
import com.zendeno.agent.probe.middleware.JndiProbe;
import com.zendeno.agent.probe.scripted.ScriptedProbe;
import com.zendeno.agent.scripting.MethodKinds;
import com.zendeno.agent.scripting.MethodSpec;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.InterceptionDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * The agent's start: {@code -javaagent:zendeno-agent.jar=config=agent.xml,log=agent.log}.
 */
public class Agent {
    /**
     * Resource path of the hook class inside the agent jar; it is reused as the entry name in the
     * temporary jar so the bootstrap loader finds the class under its own package path.
     */
    private static final String HOOK_CLASS = "com/zendeno/agent/probe/context/ProbeHook.class";

    /**
     * The arguments may be null, which is treated as no options.
     */
    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        Map<String, String> options = new HashMap<>();
        // Splitting on commas means values can't contain a comma. An option without '=' or
        // starting with '=' is dropped, and a repeated key keeps its last value:
        // "config=agent.xml,log=agent.log" gives two entries.
        for (String option : arguments == null ? new String[0] : arguments.split(",")) {
            int equals = option.indexOf('=');
            if (equals > 0) {
                options.put(option.substring(0, equals).trim(), option.substring(equals + 1).trim());
            }
        }
        if (options.containsKey("log")) {
            // The log file is opened for writing with autoflush on, and a failure to open it ends
            // premain with the IOException.
            TriggerLog.out = new PrintStream(new FileOutputStream(options.get("log")), true);
        }
        // The hook class goes onto the bootstrap class path before anything loads it, so every
        // woven class, the JDK's own included, reaches the same class.
        File hookJar = Files.createTempFile("zendeno-hook", ".jar").toFile();
        // The temporary jar is only needed while the JVM runs.
        hookJar.deleteOnExit();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(hookJar));
             InputStream hook = Agent.class.getClassLoader().getResourceAsStream(HOOK_CLASS)) {
            jar.putNextEntry(new ZipEntry(HOOK_CLASS));
            hook.transferTo(jar);
        }
        // Appended only after the try block has closed the jar, so the entry is complete when the
        // bootstrap loader opens it.
        instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(hookJar));
        start(instrumentation, options.get("config"));
    }

    private static void start(Instrumentation instrumentation, String configPath) {
        XMLElement config = readConfig(configPath);
        JndiProbe jndiProbe = new JndiProbe();
        JmsProbe jmsProbe = new JmsProbe();
        // A LinkedHashMap keeps the insertion order, so probes are configured, registered and
        // named in the log in the order jndi, jms, grpc, servlet.
        Map<AbstractProbe, ProbeOptions> probes = new LinkedHashMap<>();
        probes.put(jndiProbe, new ProbeOptions());
        probes.put(jmsProbe, new JmsOptions());
        GrpcProbe grpcProbe = new GrpcProbe();
        probes.put(grpcProbe, new GrpcProbeConfig());
        ServletProbe servletProbe = new ServletProbe();
        RequestResolverOptions resolverOptions = new RequestResolverOptions();
        probes.put(servletProbe, resolverOptions);
        // Looked up per probe, so the HashMap's order doesn't matter; each of the four probes has
        // a callee.
        Map<AbstractProbe, Callee> callees = new HashMap<>();
        callees.put(servletProbe, new ServletCallee(servletProbe));
        callees.put(jndiProbe, new JndiCallee(jndiProbe));
        callees.put(jmsProbe, new JmsCallee(jmsProbe));
        callees.put(grpcProbe, new GrpcCallee(grpcProbe));

        JavaCollector collector = ProbeHandler.getJavaCollector();
        Weaver weaver = new Weaver(instrumentation);
        List<String> names = new ArrayList<>();
        for (Map.Entry<AbstractProbe, ProbeOptions> entry : probes.entrySet()) {
            AbstractProbe probe = entry.getKey();
            String name = probe.getMetaData().getName();
            // Null when there is no config or no options element names this probe; the probe then
            // keeps its default options.
            XMLElement element = findOptions(config, name);
            try {
                if (element != null) {
                    entry.getValue().read(element);
                }
            } catch (IOException e) {
                // A read failure is only reported; the probe is still configured below with
                // whatever its options hold.
                ProbeHandler.handleThrowable(e);
            }
            probe.setConfiguration(entry.getValue(), null, false);
            probe.setRecording(true, true, true);
            // Each probe's context is added and registered by id before the collector is enabled.
            collector.addProbeContext(probe.contextImpl);
            collector.register(probe.contextImpl.getId());
            if (callees.containsKey(probe)) {
                weaver.add(probe.getInterceptionMethods(), callees.get(probe));
            }
            names.add(name);
        }
        // Runs after the loop, so the servlet resolver options have already been read from the
        // config.
        translateServletResolvers(resolverOptions);
        collector.setEnabled(true);
        TriggerLog.out.println("start | probes " + String.join(", ", names));

        // With no config, children returns an empty vector and no scripted probe is loaded.
        try {
            ScriptedProbe.loadProbes(children(config, "probe"));
        } catch (IOException e) {
            ProbeHandler.handleThrowable(e);
        }
        // The specs are read after loadProbes has run, and each spec's position becomes its
        // handler name.
        List<MethodSpec> specs = MethodKinds.getSpecs();
        InterceptionDefinition[] scriptedMethods = new InterceptionDefinition[specs.size()];
        // The handler is one-based: the spec at index 0 gets the handler "1".
        for (int i = 0; i < scriptedMethods.length; i++) {
            MethodSpec spec = specs.get(i);
            // the handler is the method id that MethodKinds gave, the hooks get all arguments
            scriptedMethods[i] = new InterceptionDefinition(spec.getClassName(), spec.getMethodName(), spec.getSignature(), 0L)
                    .handler(String.valueOf(i + 1)).argumentIndexes(null);
        }
        // A single ScriptedCallee serves every scripted definition, telling them apart by handler.
        weaver.add(scriptedMethods, new ScriptedCallee());
        // install retransforms loaded classes only for the definitions added so far, so it comes
        // after every add call.
        weaver.install();
        collector.start();
    }

    /**
     * Writes the jakarta translation of each servlet resolver class that lies in a class directory,
     * beside it, for the jakarta servlet requests.
     */
    private static void translateServletResolvers(RequestResolverOptions options) {
        // The key under which the script-servlet resolver class names are kept.
        String key = RequestResolverOptions.getResolverKey(ResolutionType.SCRIPT_SERVLET);
        for (String className : options.getResolverScripts(key)) {
            // Resolved through the system class loader; classes found elsewhere, or inside a jar
            // where the protocol isn't "file", are skipped.
            URL classFile = ClassLoader.getSystemResource(className.replace('.', '/') + ".class");
            try {
                if (classFile != null && classFile.getProtocol().equals("file")) {
                    File file = new File(classFile.toURI());
                    String fileName = file.getName();
                    // Strips the suffix, for example "MyResolver.class" gives "MyResolver", and
                    // passes the class's directory so the output lands beside it.
                    options.processCompiledScript(key, fileName.substring(0, fileName.length() - ".class".length()), file.getParentFile());
                }
            } catch (IOException | URISyntaxException e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    /**
     * A config that can't be read is reported, and the agent goes on with the defaults.
     */
    private static XMLElement readConfig(String configPath) {
        // Without a config path, callers treat the null element as an empty config.
        if (configPath == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(configPath)) {
            return XMLElement.parse(in);
        } catch (IOException e) {
            TriggerLog.out.println("error | config " + configPath + " can't be read, the defaults apply: " + e.getMessage());
            return null;
        }
    }

    private static XMLElement findOptions(XMLElement config, String probeName) {
        for (XMLElement element : children(config, "options")) {
            // The first matching options element wins, so later duplicates for the same probe are
            // ignored; an element without a probe attribute never matches.
            if (probeName.equals(element.getStringAttribute("probe", null))) {
                return element;
            }
        }
        return null;
    }

    /**
     * The config's elements of that name; none without a config.
     */
    private static Vector<XMLElement> children(XMLElement config, String name) {
        Vector<XMLElement> children = new Vector<>();
        // Every child is cast to XMLElement, and only names equal to the given name are kept.
        for (Object child : config == null ? new Vector<>() : config.getChildren()) {
            if (((XMLElement) child).getName().equals(name)) {
                children.add((XMLElement) child);
            }
        }
        return children;
    }
}
