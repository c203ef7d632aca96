// Does the part of the uni-app host (io.dcloud.uts), which no registry serves, under Robolectric: an
// activity with NFC, handed to the UTSAndroid stand-in, and the page's callbacks.
package uts.sdk.modules.yzwlNfcReader

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNfcAdapter

/** Starts the host's activity, on a device with an NFC adapter when [nfc], turned on when [nfcOn]. */
fun startHost(nfc: Boolean = true, nfcOn: Boolean = true): ActivityController<Activity> {
	val app = RuntimeEnvironment.getApplication()
	// Both the feature flag and the shadow adapter's hardware flag follow nfc, so when nfc is
	// false the plug-in finds no adapter.
	shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc)
	ShadowNfcAdapter.setNfcHardwareExists(nfc)
	// setup() takes the activity through create, start and resume before the plug-in registers any
	// lifecycle listener.
	val controller = Robolectric.buildActivity(Activity::class.java).setup()
	if (nfc) {
		// This is guarded because there is no adapter to shadow when nfc is false.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
	}
	// UTSAndroid dereferences this activity whenever a pause, resume or destroy handler is
	// registered, so it has to be set before the plug-in initialises.
	UTSAndroid.setUniActivity(controller.get())
	return controller
}

/** The page's callbacks for initReaderByJs: each hands its name and arguments to [onCall]. */
fun pageCallbacks(options: ReaderOptions, onCall: (String, List<Any?>) -> Unit): ReaderCallBackJSONObject {
	// Each callback forwards its own name along with its arguments, so a single onCall can tell
	// all five apart.
	fun named(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? = onCall(name, args.toList())
	}
	return ReaderCallBackJSONObject().apply {
		data = options
		progress = named("progress")
		start = named("start")
		end = named("end")
		success = named("success")
		fail = named("fail")
	}
}

/** The intent that the system delivers when a tag with [techs] (TagTechnology ids) is held to the phone. */
fun tagIntent(id: ByteArray, vararg techs: Int): Intent {
	// One empty extras Bundle is given per technology, because the tech array and the extras array
	// are paired by index.
	val tag = Tag.createMockTag(id, techs, Array(techs.size) { Bundle() }, 0L)
	return Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
}
