package com.dratetro.cps.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratetro.cps.abstracts.ACpsPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Loads the positioning plugins by class name, starts each on its own thread and keeps them by
 * name, so the core can call their methods, pause, resume and unload them.
 */
public class PluginLoader {

    private final Context context;
    private final Smelter smelter;
    private final Core core;
    private final Map<String, ACpsPlugin> plugins = new ConcurrentHashMap<>();

    public PluginLoader(Context context, Smelter smelter, Core core) {
        this.context = context;
        this.smelter = smelter;
        this.core = core;
    }

    /**
     * Creates, wires and starts each named plugin that is not loaded yet. A plugin whose class
     * cannot be found or created is skipped.
     *
     * @param classNames fully qualified class names of ACpsPlugin subclasses
     * @param callback   the Core method the plugin's results are handed to
     */
    public void load(String[] classNames, Method callback) {
        for (String className : classNames) {
            if (plugins.containsKey(className)) {
                continue;
            }
            final ACpsPlugin plugin;
            try {
                plugin = instantiate(Class.forName(className).asSubclass(ACpsPlugin.class));
            } catch (ReflectiveOperationException | ClassCastException e) {
                continue;
            }
            plugin.injectContext(context, smelter, plugin);
            plugin.injectOnResultMethod(callback, core);
            plugins.put(className, plugin);
            plugin.start();
        }
    }

    /**
     * Plugins may create Handlers while they are constructed, which needs a Looper: without one on
     * this thread, the plugin is created on the main thread.
     */
    private static ACpsPlugin instantiate(final Class<? extends ACpsPlugin> pluginClass) throws ReflectiveOperationException {
        if (Looper.myLooper() != null) {
            return pluginClass.getDeclaredConstructor().newInstance();
        }
        FutureTask<ACpsPlugin> task = new FutureTask<>(() -> pluginClass.getDeclaredConstructor().newInstance());
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ReflectiveOperationException) {
                throw (ReflectiveOperationException) e.getCause();
            }
            throw new InvocationTargetException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InstantiationException("Interrupted while creating " + pluginClass.getName());
        }
    }

    /**
     * Calls a public method on a loaded plugin.
     *
     * @return what the method returned
     * @throws NoSuchMethodException if the plugin is not loaded or has no such method
     */
    public Object communicate(String className, String methodName, Class[] types, Object... args)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        ACpsPlugin plugin = plugins.get(className);
        if (plugin == null) {
            throw new NoSuchMethodException("Plugin " + className + " is not loaded");
        }
        Method method = plugin.getClass().getMethod(methodName, types);
        return method.invoke(plugin, args);
    }

    public void pausePlugins() {
        for (ACpsPlugin plugin : plugins.values()) {
            plugin.onPause();
        }
    }

    public void unpausePlugins() {
        for (ACpsPlugin plugin : plugins.values()) {
            plugin.onResume();
        }
    }

    public void unloadAll() {
        for (String className : new ArrayList<>(plugins.keySet())) {
            unloadPlugin(className);
        }
    }

    /**
     * Tears the plugin down and ends its Looper; a name that is not loaded is ignored.
     */
    public void unloadPlugin(String className) {
        ACpsPlugin plugin = plugins.remove(className);
        if (plugin == null) {
            return;
        }
        plugin.teardown();
        Handler handler = plugin.localHandler;
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
    }
}
