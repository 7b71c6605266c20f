/*
 * Provides the core manager's user prompts on Android: a password dialog for guide authentication,
 * a yes/no dialog for an ambiguous floor guess, and a bridge event for downloaded tags. Both
 * dialogs are built from the activity field, which must be assigned first, and they answer through
 * the consumer or callback passed in. Companion helpers hold the button and cancel handlers.
 * Cancelling authentication also reports failure through the lifecycle controller singleton, which
 * emits an error event.
 */
package com.dratetro

import android.app.Activity
import android.content.DialogInterface
import android.text.InputFilter
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog

import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.core.AuthenticationConsumer
import com.dratetro.app.android.dratetro.core.IDratetroManagerUIO
import com.dratetro.cps.interfaces.ICpsConnector
import com.google.android.material.textfield.TextInputEditText
import com.reactlibrary.Utils

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import net.mischneider.MSREventBridgeModule

import timber.log.Timber

class RNDratetroManagerUIO: IDratetroManagerUIO {
	companion object {
		/**
		 * Runs for back presses, outside taps and the Cancel button alike, because that button
		 * cancels the dialog.
		 */
		private fun cancelAuthenticationDialog(consumer: AuthenticationConsumer, uio: RNDratetroManagerUIO, di: DialogInterface) {
			consumer.cancelAuthentication()
			RNDratetroLifecycleController.getInstance(uio.activity).atAuthenticationFailed()
		}
		private fun submitPassword(consumer: AuthenticationConsumer, text: TextInputEditText, di: DialogInterface, i: Int) {
			consumer.authenticateWith(text.text.toString())
		}
		/**
		 * Uses cancel rather than dismiss, so the dialog's cancel listener fires and
		 * authentication is abandoned.
		 */
		private fun dismissDialog(di: DialogInterface, i: Int) {
			di.cancel()
		}
		private fun showDialog(builder: AlertDialog.Builder) {
			builder.show()
		}
		private fun showAmbiguousFloorChoice(activity: Activity, uio: RNDratetroManagerUIO, i: Int, callback: ICpsConnector.AmbiguousFloorDialogCallback?) {
			val builder = AlertDialog.Builder(activity)
			builder.setTitle(R.string.ambiguous_floor_title)
			builder.setMessage(uio.activity.getString(R.string.ambiguous_floor_message, i))
			// Reports the guessed floor from the outer parameter, not the button index that the
			// dialog passes.
			builder.setPositiveButton(R.string.yes) { di, i2 -> onFloorConfirmed(callback, i, di, i2) }
			builder.setNegativeButton(R.string.no) { di, i -> onFloorDeclined(callback, di, i) }
			val dialog = builder.create()
			dialog.show()
		}
		private fun onFloorConfirmed(callback: ICpsConnector.AmbiguousFloorDialogCallback?, i: Int, di: DialogInterface, i1: Int) {
			callback?.onAmbiguousFloorSelected(i)
		}
		private fun onFloorDeclined(callback: ICpsConnector.AmbiguousFloorDialogCallback?, di: DialogInterface, i: Int) {
			callback?.onDialogClosed()
		}
	}
	
	override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) {
		Timber.i("Requiring Guide authentication password from user.")
		val builder = AlertDialog.Builder(activity)
		val inflate = LayoutInflater.from(activity).inflate(R.layout.authentication_dialog_input, null, false)
		// Throws if the inflated layout has no view with this id.
		val text: TextInputEditText = inflate.findViewById<TextInputEditText>(R.id.input)!!
		// Entry is capped at four characters. On any retry (attempt above 0), the field opens with
		// the error message already shown.
		text.filters = arrayOf(InputFilter.LengthFilter(4))
		if (attempt > 0) {
			text.error = activity.getString(R.string.authentication_error_message)
		}
		builder.setTitle(R.string.authentication_title)
		builder.setMessage(R.string.authentication_message)
		builder.setView(inflate)
		builder.setCancelable(true)
		
		val uio = this
		
		builder.setOnCancelListener { di -> cancelAuthenticationDialog(consumer, uio, di) }
		
		builder.setPositiveButton(android.R.string.ok) { di, i ->
			submitPassword(consumer, text, di, i)
		}
		builder.setNegativeButton(android.R.string.cancel) { di, i -> dismissDialog(di, i) }
		// Showing is scheduled on the main thread, so callers on other threads are fine. The
		// method returns before the user answers, and the password reaches the consumer later.
		Completable.fromAction { showDialog(builder) }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
	}
	
	override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbiguousFloorDialogCallback?, guessedFloor: Int): Boolean {
		val activity = activity
		val uio = this
		activity.runOnUiThread { showAmbiguousFloorChoice(activity, uio, guessedFloor, ambiguousFloorDialogCallback) }
		// Returns true at once; the user's choice arrives later through the callback.
		return true
	}
	
	override fun showDownloadNotification(tag: ConTag?) {
		if (tag != null) {
			// Emits immediately, without the lifecycle controller's started check; a null tag
			// emits nothing.
			MSREventBridgeModule.emitEventContextReadonly(activity, Event.Key.TAG_PROCESSED.key, Utils.toMap(tag))
		}
	}
	
	override fun hideDownloadNotification(id: Long) {}
	/**
	 * Must be assigned before any method here reads it, or the read throws.
	 */
	internal lateinit var activity: Activity
}
