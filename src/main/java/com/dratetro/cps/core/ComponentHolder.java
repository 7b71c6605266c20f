package com.dratetro.cps.core;

import android.app.AlertDialog;
import android.content.Context;

public class ComponentHolder {

	private AlertDialog.Builder dialogBuilder = null;
	private Context context = null;

	/**
	 * True once setContext has injected a context; injecting null makes it false again.
	 */
	public boolean componentHolderHasActivity() {
		return this.context != null;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Injects the current application context to the CPS core
	 * @param mContext the context to be injected
	 */
	public void setContext(Context mContext) {
		this.context=mContext;
		
	}

}
