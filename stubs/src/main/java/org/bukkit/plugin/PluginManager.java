// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Loads, enables and disables plug-ins and carries the event bus: every @EventHandler method whose
 * parameter type the event is an instance of is called, LOWEST to MONITOR, in registration order.
 */
public class PluginManager {

    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType, EventPriority priority,
                           boolean ignoreCancelled) {
    }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private volatile List<Handler> handlers = new ArrayList<>();

    /** Stand-in: made by the Server. */
    public PluginManager(Server server) {
        this.server = server;
    }

    /** Stand-in host: reads the plugin.yml at the URL, creates the main class from the loader, then enables it. */
    public Plugin loadPlugin(ClassLoader loader, URL pluginYml) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        URLConnection connection = pluginYml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            description = new PluginDescriptionFile(in);
        }
        if (getPlugin(description.getName()) != null) {
            throw new IllegalStateException("A plug-in named " + description.getName() + " is already loaded");
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!Plugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException("main class " + main.getName() + " does not extend JavaPlugin");
        }
        Plugin plugin = (Plugin) main.getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        plugin.dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
        plugin.classLoader = loader;
        plugin.logger = Server.newLogger(description.getName());
        description.getCommands().forEach((name, properties) -> {
            Object usage = properties.get("usage");
            Object permission = properties.get("permission");
            List<String> aliases = PluginDescriptionFile.aliases(properties);
            PluginCommand command = new PluginCommand(name, usage == null ? null : String.valueOf(usage),
                    permission == null ? null : String.valueOf(permission), plugin);
            plugin.commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) {
                plugin.commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        });
        description.getPermissionDefaults().forEach((name, value) -> permissionDefaults.put(name.toLowerCase(Locale.ROOT), value));
        plugins.add(plugin);
        // Loading enables the plug-in at once here, whereas Bukkit's loadPlugin only loads it and
        // enabling is a separate, later step.
        enablePlugin(plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Calls onEnable; a plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.enabled) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin);
        plugin.enabled = true;
        try {
            // Bukkit calls a PluginEnableEvent after enabling a plug-in, but this stub calls none.
            plugin.onEnable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and unregisters its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.enabled) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin);
        plugin.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, ex);
        }
        // Bukkit also calls a PluginDisableEvent and unregisters the plug-in's services and
        // plugin-message channels, but this stub does neither.
        server.getScheduler().cancelTasks(plugin);
        synchronized (this) {
            List<Handler> kept = new ArrayList<>(handlers);
            kept.removeIf(h -> h.plugin == plugin);
            handlers = kept;
        }
    }

    /** Stand-in host: disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** Stand-in host: the plug-in command with this name or alias (first loaded plug-in first), or null. */
    public PluginCommand getCommand(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        for (Plugin plugin : plugins) {
            PluginCommand command = plugin.commands.get(key);
            if (command != null && command.getName().equalsIgnoreCase(key)) {
                return command;
            }
        }
        for (Plugin plugin : plugins) {
            PluginCommand command = plugin.commands.get(key);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /** Stand-in host: every command name and alias. */
    public List<String> getCommandLabels() {
        List<String> labels = new ArrayList<>();
        plugins.forEach(plugin -> labels.addAll(plugin.commands.keySet()));
        return labels;
    }

    /**
     * Stand-in host: whether a non-op (op = false) or op has a permission by its plugin.yml default
     * (true, false, op, not op); an undeclared permission is for ops only.
     */
    public boolean getPermissionDefault(String permission, boolean op) {
        String value = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (value == null) {
            return op;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "notoperator", "!operator" -> !op;
            default -> op;
        };
    }

    /** Throws IllegalStateException for a plug-in that is not enabled, as Bukkit does. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, which is a RuntimeException but not an
        // IllegalStateException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        methods.addAll(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            // Any Event subclass passes here, whereas Bukkit also needs a static getHandlerList on
            // the parameter class or a superclass and rejects the listener when there is none.
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            added.add(new Handler(listener, plugin, method, parameters[0], annotation.priority(), annotation.ignoreCancelled()));
        }
        synchronized (this) {
            List<Handler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing(Handler::priority));
            handlers = all;
        }
    }

    /** Calls the handlers; an exception in one is logged and the others still run. */
    public void callEvent(Event event) {
        // No thread check is made here, whereas Bukkit throws IllegalStateException when an
        // asynchronous event is called on the main thread or a synchronous one is called off it.
        for (Handler handler : handlers) {
            // Matching with isInstance gives a supertype's handler every subtype's events, whereas
            // Bukkit passes an event only to the handlers in the HandlerList of its own class.
            if (!handler.eventType.isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin, ex.getCause());
            } catch (IllegalAccessException ex) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin, ex);
            }
        }
    }
}
