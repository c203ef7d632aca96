/*
 * Robolectric tests drive the plug-in's *ByJs entry points the way a page would. Each callback is
 * recorded in calls as its name and first argument, and the tests assert on that sequence. Every
 * test first resets the module's long-lived top-level state through startPlugin, on a host whose
 * NFC set-up the test chooses. Time moves only when a test idles the main looper, where the
 * sign-in and USB loop timers run. USB readers are added to the shadow UsbManager and announced
 * with explicit broadcasts.
 */
package uts.sdk.modules.yzwlNfcReader

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import android.os.Looper
import android.util.Base64
import com.readTwoGeneralCard.OTGReadCardAPI
import com.readTwoGeneralCard.TwoCardInfo
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
	private val calls = mutableListOf<Pair<String, Any?>>()
	private val options = ReaderOptions("key", "secret", "user")
	private lateinit var host: ActivityController<Activity>
	private val app get() = RuntimeEnvironment.getApplication()
	/**
	 * The photo has two pixels, white then blue, so a test can see the white one turn transparent
	 * in the PNG copy while the blue one survives.
	 */
	private val photo = ByteArrayOutputStream().also {
		val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
		bitmap.setPixel(0, 0, Color.WHITE)
		bitmap.setPixel(1, 0, Color.BLUE)
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
	}.toByteArray()
	private val card = TwoCardInfo("张三", "男", "汉", "19900105", "北京市", "110101199001050011", "公安局",
		"20200101", "长期", photo)

	/**
	 * Tests that need a host without NFC, or with NFC off, call startPlugin again, which resets
	 * everything for the new activity.
	 */
	@Before
	fun startPlugin() = startPlugin(startHost())

	// Index.kt's state lives as long as the JVM: each test starts from it as a new process has it.
	private fun startPlugin(controller: ActivityController<Activity>) {
		host = controller
		// main is set first because YzwlUSBManager fetches its UsbManager from main when it is
		// built.
		main = controller.get()
		initLoginSuccess = false; isFirstLoad = true; isReading = false; isUsbAutoRead = false
		isNFCPause = false; isNFCResume = false; isNFCDestroy = false
		loginData = null; readCallBack = null; readerHelper = null; usbReadHelper = null
		readerDeviceOnline = false; readerDeviceType = 0; deviceEnable = true; usbReaderInterval = 0
		// card is a shared companion property, so each test lays this same card again.
		OTGReadCardAPI.card = card
	}

	private fun init(opts: ReaderOptions = options) {
		initReaderByJs(pageCallbacks(opts) { name, args -> calls.add(name to args.firstOrNull()) })
		idle(300)
	}

	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * progress fires many times per read, so it is left out of the name sequence that the tests
	 * compare.
	 */
	private fun names() = calls.map { it.first }.filter { it != "progress" }

	private fun holdToPhone(intent: Intent) {
		host.get().intent = intent
		onNewIntentByJs()
	}

	private fun idCardIntent() = tagIntent(byteArrayOf(1, 2), TagTechnology.NFC_B)

	/**
	 * Returns the argument of the most recent fail; it throws NoSuchElementException when no fail
	 * was reported.
	 */
	private fun failCode() = (calls.last { it.first == "fail" }.second as responseJSON).code

	private fun usbReader(vendorId: Number, productId: Number) = UsbDevice.Builder("/dev/bus/usb/001/002",
		vendorId.toInt(), productId.toInt(), 0, 0, 0, null, null, "1.0", arrayOf(), null,
		false, false, false, false, false).build(IUsbSerialReader.Default())

	private fun usbEvent(action: String, device: UsbDevice, granted: Boolean = false) {
		app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
			.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
		idle(0)
	}

	private fun attachUsbReader(): UsbDevice {
		val device = usbReader(ONLINE_DEVICE_VENDOR_ID, ONLINE_DEVICE_PRODUCT_ID)
		// Passing true lists the device with permission already granted, so checkDevice goes
		// online without asking for permission.
		shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
		// Adding the device alone changes nothing; the receiver rescans only when this broadcast
		// arrives.
		usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
		return device
	}

	@Test
	fun initSignsIn300msLaterAndAgainWhenOptionsChange() {
		// This is called directly rather than through init, so the state before the 300 ms sign-in
		// timer fires can be checked.
		initReaderByJs(pageCallbacks(options) { name, args -> calls.add(name to args.firstOrNull()) })
		assertFalse(initLoginSuccess)
		val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
		assertEquals(host.get(), nfc.enabledActivity)
		// Foreground dispatch needs a mutable PendingIntent so that the system can add the tag
		// extra to it.
		assertTrue(shadowOf(nfc.intent).flags and PendingIntent.FLAG_MUTABLE != 0)
		idle(300)
		assertTrue(initLoginSuccess)
		val changed = ReaderOptions("key2", "secret", "user")
		init(changed)
		assertEquals(changed, loginData)
		// Signing in, whether the first time or again, reports none of start, success, fail or
		// end.
		assertEquals(listOf<String>(), names())
	}

	@Test
	fun initFailsWithEmptyKey() {
		init(ReaderOptions("", "secret", "user"))
		assertFalse(initLoginSuccess)
		assertEquals(150, failCode())
	}

	@Test
	fun initFailsWithoutNfcAdapter() {
		startPlugin(startHost(nfc = false))
		init()
		assertEquals(-100, failCode())
	}

	@Test
	fun initFailsWithNfcOff() {
		startPlugin(startHost(nfcOn = false))
		init()
		assertEquals(-110, failCode())
	}

	@Test
	fun idCardHeldToPhoneGivesEveryField() {
		init()
		holdToPhone(idCardIntent())
		assertEquals(listOf("start", "success", "end"), names())
		val progress = calls.filter { it.first == "progress" }.map { (it.second as Number).toInt() }
		// Only the first two and the last three progress values are pinned; how many come in
		// between depends on the read's steps.
		assertEquals(listOf(5, 10), progress.take(2))
		assertEquals(listOf(100, 100, 0), progress.takeLast(3))
		val res = calls.first { it.first == "success" }.second as ResultInfo
		// Worked mapping: birthday 19900105 becomes birth 1990-01-05, with year 1990, month 1 and
		// date 5 unpadded. Validity begin 20200101 becomes 2020.01.01, and 长期 passes through
		// unchanged. An ID card gives an empty aCardSn.
		assertEquals(listOf("张三", "110101199001050011", "男", "汉", "1990-01-05", "1990", "1", "5", "北京市", "公安局",
			"2020.01.01", "长期", ""), listOf(res.name, res.no, res.sex, res.nation, res.birth, res.year, res.month,
			res.date, res.address, res.signedDepartment, res.validityBegin, res.validityEnd, res.aCardSn))
		// The BMP field is expected to hold the raw photo bytes, Base64-encoded without line
		// breaks.
		assertArrayEquals(photo, Base64.decode(res.photoBase64Bmp, Base64.NO_WRAP))
		val png = Base64.decode(res.photoBase64Png, Base64.NO_WRAP)
		val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
		assertEquals(Color.BLUE, bitmap.getPixel(1, 0))
	}

	@Test
	fun otherTagsGiveSerialOrReaderError() {
		init()
		// OTGReadCardAPI treats MIFARE Classic as eOtherCard. The expected success then carries
		// only the tag id in upper-case hex, so 0x0A, 0x1B gives 0A1B.
		holdToPhone(tagIntent(byteArrayOf(0x0A, 0x1B), TagTechnology.MIFARE_CLASSIC))
		assertEquals(listOf("start", "success", "end"), names())
		assertEquals("0A1B", (calls.first { it.first == "success" }.second as ResultInfo).aCardSn)
		calls.clear()
		// NfcA together with IsoDep is taken for a passport. Expecting NO_PASSPORT_KEY means the
		// passport number, birth date and expiry reach OTGReadCardAPI empty.
		holdToPhone(tagIntent(byteArrayOf(3), TagTechnology.NFC_A, TagTechnology.ISO_DEP))
		assertEquals(listOf("start", "fail", "end"), names())
		assertEquals(OTGReadCardAPI.NO_PASSPORT_KEY, failCode())
	}

	@Test
	fun intentsBeforeSignInOrDuringReadAreDropped() {
		initReaderByJs(pageCallbacks(options) { name, args ->
			calls.add(name to args.firstOrNull())
			// Re-entering onNewIntentByJs from start checks that an intent arriving during a read
			// is dropped.
			if (name == "start") onNewIntentByJs()
		})
		holdToPhone(idCardIntent())
		assertEquals(listOf<String>(), names())
		idle(300)
		holdToPhone(idCardIntent())
		assertEquals(listOf("start", "success", "end"), names())
	}

	@Test
	fun usbReaderStateFollowsAttachPermissionAndDetach() {
		init()
		val device = attachUsbReader()
		assertTrue(readerDeviceOnline && deviceEnable)
		assertEquals(0, readerDeviceType)
		holdToPhone(idCardIntent())
		// While readerDeviceType is 0, meaning USB, OTGReadCardAPI rejects an NFC tag with
		// WRONG_CHANNEL.
		assertEquals(OTGReadCardAPI.WRONG_CHANNEL, failCode())
		val usb = shadowOf(app.getSystemService(UsbManager::class.java))
		// The device is removed from the list first, so the rescan on detach finds no reader.
		usb.removeUsbDevice(device)
		usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
		assertFalse(readerDeviceOnline)
		assertEquals(1, readerDeviceType)

		val offline = usbReader(OFFLINE_DEVICE_VENDOR_ID, OFFLINE_DEVICE_PRODUCT_ID)
		// Passing false means there is no permission yet, so checkDevice asks for it; the replies
		// below are sent by hand.
		usb.addOrUpdateUsbDevice(offline, false)
		usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, offline)
		usbEvent(ACTION_USB_PERMISSION, offline, granted = false)
		assertFalse(readerDeviceOnline || deviceEnable)
		usbEvent(ACTION_USB_PERMISSION, offline, granted = true)
		// A reader with the offline ids also counts as online, with type 0, once permission is
		// granted, since isReader accepts both id pairs.
		assertTrue(readerDeviceOnline && deviceEnable)
		assertEquals(0, readerDeviceType)
	}

	@Test
	fun usbReadOnceReadsLaidCardUnlessOfflineOrAuto() {
		init()
		usbReaderByJs()
		assertEquals(listOf<String>(), names())
		attachUsbReader()
		usbReaderByJs()
		assertEquals(listOf("start", "success", "end"), names())
		assertEquals("张三", (calls.first { it.first == "success" }.second as ResultInfo).name)
		usbAutoReadConfigByJs(true)
		usbReaderByJs()
		// With auto read turned on, the one-shot read is refused with -160.
		assertEquals(-160, failCode())
	}

	@Test
	fun usbLoopReadsEvery3sUntilStopped() {
		init()
		attachUsbReader()
		usbAutoReadConfigByJs(true)
		usbLoopReaderByJs()
		// Calling the loop twice must not double the reads; the counts below allow only one read
		// per period.
		usbLoopReaderByJs()
		idle(2999)
		assertEquals(0, calls.count { it.first == "success" })
		// The first read lands at 3000 ms rather than at once: 2999 ms gives 0 reads, 3000 ms
		// gives 1, and 6000 ms gives 2.
		idle(1)
		assertEquals(1, calls.count { it.first == "success" })
		idle(3000)
		assertEquals(2, calls.count { it.first == "success" })
		usbsbReadStopByJs()
		idle(9000)
		assertEquals(2, calls.count { it.first == "success" })
	}

	@Test
	fun lifecycleTogglesDispatchAndDestroySignsInAgain() {
		init()
		val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
		// Pause and resume reach the plug-in through the UTSAndroid listeners on this activity,
		// which turn foreground dispatch off and on.
		host.pause()
		assertEquals(host.get(), nfc.disabledActivity)
		host.resume()
		assertEquals(host.get(), nfc.enabledActivity)
		usbAutoReadConfigByJs(true)
		usbLoopReaderByJs()
		host.pause().stop().destroy()
		assertEquals(null, readerHelper)
		// One loop period passes after destroy before the plug-in signs in again on the same
		// activity.
		idle(3000)
		init()
		holdToPhone(idCardIntent())
		assertEquals(listOf("start", "success", "end"), names())
	}
}
