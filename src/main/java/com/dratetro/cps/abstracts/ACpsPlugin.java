package com.dratetro.cps.abstracts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratetro.cps.core.Smelter;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.settings.PluginSettingsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The calling App has to implement this class and
 * inject all necessary functionality and share the same code
 * for the monitoring of CPS background data
 *
 */
public abstract class ACpsPlugin extends Thread {

	private static final String tag = ACpsPlugin.class.getSimpleName();

	/**
	 * Both flags are static, so every plugin instance shares them; teardown of any plugin clears
	 * ACTIVE for all.
	 */
	protected volatile static boolean ACTIVE = true;

	protected volatile static boolean PAUSED = false;

	private Smelter smelter;

	public Method onEventMethod = null;

	public Object receiver = null;

	public Context ctx = null;

	private int positionerId = -1;

	public Handler localHandler = null;

	/**
	 * Launches the Plugin by doing the necessary steps
	 *
	 */
	protected abstract void launchPlugin();

	/**
	 * Returns the version of the plugin
	 *
	 * @return float version
	 */
	public abstract float version();

	/**
	 * Returns the name of the plugin
	 *
	 * @return
	 */
	public abstract ICps.Plugins pluginName();

	/**
	 * Do Wait on this Thread
	 *
	 * @param millis
	 * @throws InterruptedException
	 */
	public void doWait(long millis) throws InterruptedException {
		synchronized (this) {
			this.wait(millis);
		}
	}

	/**
	 * Do Notify this Thread
	 */
	public void doNotify() {
		synchronized (this) {
			this.notify();
		}
	}

	private ICpsPluginConnector connector = null;


	/**
	 * Sets the context and the smelter and registers a new device positioner
	 *
	 * @param ctx
	 * @param smelter
	 */
	public final void injectContext(Context ctx, Smelter smelter, ACpsPlugin me) {
		this.ctx = ctx;
		this.smelter = smelter;
		// The positioner id is appended to every dispatched event and used by teardown, so this
		// must run before onEvent or teardown. Until then the id is -1.
		positionerId = smelter.createNewDevicePositioner(me);
		this.connector = smelter.getCpsPluginConnector(positionerId);
	}

	/**
	 * Fetches the connector lazily if injectContext has not stored one. Returns null while no
	 * smelter has been injected.
	 */
	public ICpsPluginConnector getCpsPluginConnector() {
		if (connector == null) {
			if (smelter != null) {
				this.connector = smelter.getCpsPluginConnector(positionerId);
			}
		}
		return this.connector;
	}

	protected PluginSettingsManager getPluginSettingsManager() {
		return PluginSettingsManager.getPluginSettingsManager(ctx);
	}


	public final void injectOnResultMethod(Method m, Object receiver) {
		this.onEventMethod = m;
		this.receiver = receiver;
	}

	/**
	 * Dispatch Event
	 */
	public final void onEvent(Object... result) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		if (result != null) {
			// Example: onEvent(a, b) invokes the injected method with (a, b, positionerId), so
			// that method must take one extra trailing parameter. A null argument array dispatches
			// nothing.
			Object[] newArgs = Arrays.copyOf(result, result.length + 1);
			newArgs[newArgs.length - 1] = positionerId;
			onEventMethod.invoke(receiver, newArgs);
		}
	}

	public boolean isPaused() {
		return PAUSED;
	}

	/**
	 * Pause on the Thread
	 *
	 * @param millis
	 * @throws InterruptedException
	 */
	public void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	@Override
	public void run() {
		super.run();
		// The looper must be prepared before the Handler is created, because a Handler built
		// without a looper binds to the current thread's looper. Looper.loop blocks until that
		// looper quits, so the wait loop below starts only afterwards.
		Looper.prepare();
		localHandler = new Handler();
		launchPlugin();
		Looper.loop();

		while (ACTIVE) {
			try {
				synchronized (this) {
					this.wait();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes out to debugging bridge
	 *
	 * @param out
	 */
	public final void writeToDebuggingBridge(IDebuggable out) {
		smelter.writeToDebuggingBridge(out);
	}

	/**
	 * Teardown of this Plugin
	 */
	public void teardown() {
		String s = "Plugin " + pluginName() + " gets torn down";
		ACTIVE = false;
		// The position is marked invalid before its positioner is removed.
		smelter.setInvalidPosition(positionerId);
		smelter.removeOldDevicePositioner(positionerId);
	}

	/**
	 * Marks the plugin as paused
	 */
	public void onPause() {
		synchronized (this) {
			PAUSED = true;
		}
	}

	/**
	 * On Resume call this
	 */
	public void onResume() {
		synchronized (this) {
			// notifyAll wakes every thread waiting on this instance, including callers blocked in
			// doWait.
			PAUSED = false;
			this.notifyAll();
		}
	}
}
