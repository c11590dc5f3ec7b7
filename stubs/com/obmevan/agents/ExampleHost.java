// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had: an
// example host that does the agent's part and no more. It registers the agent's proxies on a
// PureMVC facade, prints the notifications the plug-in sends, injects the plug-in's fields, calls
// its load methods, and then runs commands read from standard input, one a line:
//   <service> <arguments...>   calls the plug-in's service of that name with that many arguments
//   disk <bytes>               sets the disk-space threshold and, when the space is then low,
//                              delivers a DiskSpaceEvent to the plug-in's observers
//   quit                       ends the input; imports already queued run to their end
// Its data folder comes from -Dhost.data (default target/host-data).
package com.obmevan.agents;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.events.system.DiskSpaceEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.mediapackage.puller.MediaPackagePullerPlugin;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ExampleHost {

    private static final AtomicInteger HOSTS = new AtomicInteger();

    public final Facade facade = Facade.getInstance(ExampleHost.class.getName() + HOSTS.incrementAndGet());
    public final EnvironmentProxy environment;
    public final TaskQueueProxy taskQueue = new TaskQueueProxy();
    public final MediaPackagePullerPlugin plugin = new MediaPackagePullerPlugin();

    public ExampleHost(File dataFolder, PrintStream out) throws Exception {
        environment = new EnvironmentProxy(new File(dataFolder, "sessions"));
        environment.getCaptureSessionPath().mkdirs();
        facade.registerProxy(environment);
        facade.registerProxy(taskQueue);
        facade.registerProxy(new CaptureStateProxy());
        facade.registerProxy(new MediaPackageProxy());
        facade.registerProxy(new MediaProcessingProxy(ImmutableList.of(
                new PluginInfo("com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin", Processor.TYPE.PROCESSING),
                new PluginInfo("com.obmevan.metadata_plugin.MetadataPlugin", Processor.TYPE.PROCESSING),
                new PluginInfo("com.obmevan.external_asset_plugin.AssetPlugin", Processor.TYPE.PROCESSING),
                new PluginInfo("com.obmevan.local_storage_plugin.LocalStoragePlugin", Processor.TYPE.INTEGRATION),
                new PluginInfo(MediaPackagePullerPlugin.NAME, Processor.TYPE.PROCESSING))));
        facade.registerMediator(new Mediator("Notifications", null) {
            @Override
            public String[] listNotificationInterests() {
                return new String[] { "EMIT_EVENT", "REFRESH_DASHBOARD_CAPTURE_STATUS", "HANDLE_EXCEPTION" };
            }

            @Override
            public void handleNotification(INotification notification) {
                out.println(notification.getName() + (notification.getBody() == null ? "" : " " + notification.getBody()));
            }
        });

        for (Field field : MediaPackagePullerPlugin.class.getDeclaredFields()) {
            Object value = null;
            if (field.isAnnotationPresent(Plugin.Inject.Info.class)) {
                value = new PluginInfo.Configuration(new PluginInfo.DataStore(new File(dataFolder, "datastore.json")),
                        Logger.getLogger(MediaPackagePullerPlugin.NAME));
            } else if (field.isAnnotationPresent(Plugin.Inject.Facade.class)) {
                value = facade;
            } else if (field.isAnnotationPresent(Plugin.Inject.Settings.class)) {
                value = new Settings.Default();
            }
            if (value != null) {
                field.setAccessible(true);
                field.set(plugin, value);
            }
        }
        for (Method method : annotated(Plugin.On.Load.class)) {
            method.invoke(plugin);
        }
    }

    public static void main(String[] arguments) throws Exception {
        final ExampleHost host = new ExampleHost(new File(System.getProperty("host.data", "target/host-data")), System.out);
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            try {
                System.out.println(host.execute(line));
            } catch (InvocationTargetException thrown) {
                System.out.println("error: " + thrown.getCause());
            } catch (Exception thrown) {
                System.out.println("error: " + thrown);
            }
        }
        host.taskQueue.shutdown();
    }

    /** Runs one command and gives what it prints; what a service throws comes out as the cause of an InvocationTargetException. */
    public String execute(String line) throws Exception {
        final List<String> words = Arrays.asList(line.trim().split("\\s+"));
        if (words.get(0).equals("disk")) {
            environment.getDiskSpaceWatcher().setThreshold(Long.parseLong(words.get(1)));
            if (!environment.getDiskSpaceWatcher().isDiskSpaceLow()) {
                return "disk space is not low";
            }
            for (Method method : annotated(Observer.Observes.class)) {
                if (method.getAnnotation(Observer.Observes.class).event() == DiskSpaceEvent.class) {
                    method.invoke(plugin);
                }
            }
            return "disk space is low: DiskSpaceEvent delivered";
        }
        final List<String> arguments = words.subList(1, words.size());
        for (Method method : annotated(Processor.Factory.Service.class)) {
            final Class<?>[] types = method.getParameterTypes();
            final boolean takesRest = types.length > 0 && types[types.length - 1] == List.class;
            if (method.getName().equals(words.get(0))
                    && (takesRest ? arguments.size() >= types.length - 1 : arguments.size() == types.length)) {
                final Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == int.class ? Integer.parseInt(arguments.get(i))
                            : types[i] == List.class ? arguments.subList(i, arguments.size()) : arguments.get(i);
                }
                return String.valueOf(method.invoke(plugin, values));
            }
        }
        return "unknown command: " + line;
    }

    private static List<Method> annotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        return Arrays.stream(MediaPackagePullerPlugin.class.getMethods())
                .filter(method -> method.isAnnotationPresent(annotation)).collect(java.util.stream.Collectors.toList());
    }
}
