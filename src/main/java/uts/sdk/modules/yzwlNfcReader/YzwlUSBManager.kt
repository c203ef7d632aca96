/*
 * init registers one receiver for attach, detach and permission broadcasts and then checks at
 * once. Attach and detach rescan the whole device list through checkDevice, while a permission
 * reply is applied as it comes. Every outcome ends in setOnline except a denial, which only clears
 * deviceEnable. main must hold a context before an instance is built, because the UsbManager is
 * fetched from it at construction.
 */
package uts.sdk.modules.yzwlNfcReader

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Watches for a supported USB card reader (the ONLINE_ or OFFLINE_ ids in Index.kt) and keeps
 * readerDeviceOnline, deviceEnable and readerDeviceType in step with it; it starts no read itself.
 */
open class YzwlUSBManager {
	private val usbManager = main.getSystemService(Context.USB_SERVICE) as UsbManager

	private val receiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// Any action other than the permission reply causes a full rescan instead of using the
			// intent's device, so after a detach the state follows whatever reader is still
			// attached.
			if (intent.action != ACTION_USB_PERMISSION) {
				checkDevice()
			} else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				setOnline(true)
			} else {
				deviceEnable = false
			}
		}
	}

	fun init() {
		val filter = IntentFilter(ACTION_USB_PERMISSION)
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
		// The application context keeps the watch after the activity that started it is destroyed.
		main.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
		// A reader that was plugged in before init sends no attach broadcast, so this first check
		// is what finds it.
		checkDevice()
	}

	private fun checkDevice() {
		val device = usbManager.deviceList.values.firstOrNull { isReader(it) }
		if (device == null) {
			setOnline(false)
		} else if (usbManager.hasPermission(device)) {
			setOnline(true)
		} else {
			val intent = Intent(ACTION_USB_PERMISSION).setPackage(main.packageName)
			// setPackage aims the reply at this app's receiver, and FLAG_MUTABLE lets the system
			// add EXTRA_PERMISSION_GRANTED to the intent.
			usbManager.requestPermission(device, PendingIntent.getBroadcast(main, 0, intent, PendingIntent.FLAG_MUTABLE))
		}
	}

	private fun isReader(device: UsbDevice): Boolean {
		val ids = Pair(device.vendorId, device.productId)
		return ids == Pair(ONLINE_DEVICE_VENDOR_ID.toInt(), ONLINE_DEVICE_PRODUCT_ID.toInt()) ||
			ids == Pair(OFFLINE_DEVICE_VENDOR_ID.toInt(), OFFLINE_DEVICE_PRODUCT_ID.toInt())
	}

	// Online reads from the USB reader (type 0); offline falls back to NFC (type 1).
	private fun setOnline(online: Boolean) {
		readerDeviceOnline = online
		if (online) {
			// Going offline leaves deviceEnable as it was, so after a denial it stays false until
			// permission is granted.
			deviceEnable = true
		}
		readerDeviceType = if (online) 0 else 1
		setYzwlDeviceType()
	}
}
