/*
 * Connects a card reader, over NFC or USB, to the current activity, logs it in with the caller's
 * options, starts reads and reshapes card data into ResultInfo. initReader stores the callback,
 * sets up NFC dispatch and lifecycle hooks, creates the USB manager and read helper, then logs in
 * 300 ms later when there was no earlier login or the options changed. Reads start from
 * onNewIntent for NFC or from usbAction for USB. usbAction runs on demand or on a 3-second timer.
 * Both paths need initLoginSuccess. All state lives in top-level variables shared by these
 * functions, and the ByJs functions just forward to them.
 */
package uts.sdk.modules.yzwlNfcReader

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Base64

import com.readTwoGeneralCard.TwoCardInfo

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.replaceAll
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout
import io.dcloud.uts.split

import java.io.ByteArrayOutputStream

val ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION"

// 是否初始化数据完成
var initLoginSuccess = false;

// 是否页面创建销毁
var isNFCDestroy = false

// 是否页面一次消失
var isNFCPause = false

// 是否页面一次显示
var isNFCResume = false

// 是否正在读卡
var isReading = false

// usb 自动识别
var isUsbAutoRead = false

// 初始化数据
var loginData:ReaderOptions? = null

// 读卡回调
var readCallBack:ReaderCallBack? = null

// 读卡器连接状态
var readerDeviceOnline = false

// 读卡器连接类型 0 usb 1nfc
var readerDeviceType = 0

// 读卡器对象
var readerHelper:YzwlReadHelper? = null

// USB 读卡器对象
var usbReadHelper:YzwlUSBManager? = null

val ONLINE_DEVICE_PRODUCT_ID: Number = 0x511B

val ONLINE_DEVICE_VENDOR_ID: Number = 0x051A

val OFFLINE_DEVICE_PRODUCT_ID: Number = 0xC35A

val OFFLINE_DEVICE_VENDOR_ID: Number = 0x0400

/**
 * usbAction does not read while this is false.
 */
var deviceEnable = true

/**
 * Each inner array is a separate tech list, so a tag that offers only NfcA or only NfcB is enough
 * to be dispatched.
 */
var techListsArray: Array<Array<String>> =
	arrayOf(arrayOf("android.nfc.tech.NfcA"), arrayOf("android.nfc.tech.NfcB"))

// 页面对象
var main: Activity = UTSAndroid.getUniActivity() as Activity;

// 是否首次运行
var isFirstLoad = true;

// 读卡循环定时器
var usbReaderInterval: Number = 0;

// 正则 转日期格式
var dateReg: UTSRegExp = UTSRegExp("^(\\d{4})(\\d{2})(\\d{2})$", "");

// 设置读卡器类型
fun setYzwlDeviceType() {
	console.log("设置读卡器类型", readerDeviceType, readerHelper == null)
	// Before initReader has created readerHelper, this call does nothing.
	readerHelper?.setDeviceType(readerDeviceType)
}

/**
 * 初始化数据(nfc)
 * @param callBack 回调
 */
fun initNFC(callBack: ReaderCallBack) {
	val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(main)
	// Each failure returns before any hook is registered, so a later call can still register them.
	if (adapter == null) {
		val errJson = responseJSON("没有NFC适配器", -100);
		callBack.fail(errJson)
		return
	}
	if (!adapter.isEnabled) {
		val errJson = responseJSON("NFC功能未启用", -110);
		callBack.fail(errJson)
		return
	}
	// SINGLE_TOP delivers tag intents to the existing activity instead of starting a new copy.
	// Android 12 and later require a mutability flag, and it must be mutable so the system can add
	// the tag extras.
	val intent = Intent(main, main.javaClass);
	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	val pendingIntent = PendingIntent.getActivity(main, 0, intent,
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0);
	var ndef: IntentFilter = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	ndef.addDataType("*/*");
	var filtersArray: Array<IntentFilter> = arrayOf(ndef);

	// The flags register each lifecycle hook only once per process. The hooks keep the adapter and
	// pendingIntent from that first call.
	if (!isNFCPause) {
		UTSAndroid.onAppActivityPause {
			// 停止
			adapter.disableForegroundDispatch(main);
		}
		isNFCPause = true
	}

	if (!isNFCResume) {
		UTSAndroid.onAppActivityResume {
			adapter.enableForegroundDispatch(main, pendingIntent, filtersArray, techListsArray);
		}
		isNFCResume = true
	}

	if (!isNFCDestroy) {
		UTSAndroid.onAppActivityDestroy {
			// Clearing the helper and the login state makes the next initReader create a new
			// helper and log in again.
			readerHelper!!.unRegisterNFC()
			readerHelper = null;
			initLoginSuccess = false
			isReading = false
			readCallBack = null
		}
		isNFCDestroy = true
	}

	// Dispatch is enabled directly only on the first call. After that, the resume hook turns it
	// back on.
	if (isFirstLoad) {
		adapter.enableForegroundDispatch(main, pendingIntent, filtersArray, techListsArray);
		isFirstLoad = false;
	}

}

/**
 * 初始化数据(USB)
 * @param callBack 回调
 */
fun initUSB(callBack: ReaderCallBack) {
	if (usbReadHelper == null) {
		usbReadHelper = YzwlUSBManager();
		usbReadHelper!!.init();
	}
}

// 初始化
fun initReader(callBack: ReaderCallBack) {
	// usbReader reports its errors through this stored callback.
	readCallBack = callBack;
	initNFC(callBack)

	initUSB(callBack)

	if (readerHelper == null) {
		// 初始化读卡对象
		readerHelper = YzwlReadHelper();
		readerHelper!!.initApi(main)
	}

	// 设置使用哪个码盘
	setYzwlDeviceType()

	// This is true only when an earlier login exists and appKey, appSecret or userData has
	// changed. On the first call it stays false, and login still happens because initLoginSuccess
	// is false.
	var isOptionsConfig = false;
	if (loginData != null) {
		if (loginData?.appKey != callBack.data.appKey) {
			isOptionsConfig = true
		} else if(loginData?.appSecret != callBack.data.appSecret) {
			isOptionsConfig = true
		} else if(loginData?.userData != callBack.data.userData){
			isOptionsConfig = true
		}
	}

	// isOptionsConfig is fixed now, but initLoginSuccess is read when the 300 ms timer fires.
	setTimeout({
		// For a re-login, the old registration is removed before registering with the new options.
		if (initLoginSuccess && isOptionsConfig) {
			// 启动成功，并且重新初始化
			readerHelper!!.unRegisterNFC();
		}
		if (!initLoginSuccess || isOptionsConfig) {
			// 登陆
			var isLoginSuccess = readerHelper!!.registerNFC(callBack.data);
			// loginData changes only on success, so after a failure the next initReader still
			// compares against the last options that worked.
			if (isLoginSuccess) {
				loginData = callBack.data
			}
			initLoginSuccess = isLoginSuccess;
		};
	}, 300);
}

// 如果Activity启动模式为：SingleInstance 则第二次启动则不会触发 Oncreate
// 如果Activity启动模式为：SingleTask 则回调 OnNewInstace 与 OnResume，不会调用 OnCreate 与 OnStart
// 这2个事件也有可能不会触发，合理的做法应该是 在页面onHide 在这2个回调中重新 RegisterIntent
// 传递intent
fun onNewIntent() {
	// NFC intents are ignored until login succeeds, and while a read is running.
	if (!initLoginSuccess) {
		return;
	}
	if (isReading) return
	//阅读intent数据
	var intent: Intent = main.getIntent();
	readerHelper!!.readIntent(intent);
}


// 读卡配置
fun usbAutoReadConfig(auto:Boolean = true) {
	isUsbAutoRead = auto
}

// 取消读卡
fun usbsbReadStop() {
	usbLoopReaderStop();
}

// 循环读卡
fun usbLoopReader() {
	console.log("自动读卡开始" , usbReaderInterval, isUsbAutoRead ,readerHelper?.nfcReading)
	// Repeated calls don't stack timers, and nothing starts unless auto mode is on.
	if (numberEquals(usbReaderInterval, 0) && isUsbAutoRead) {
		usbReaderInterval = setInterval({
			usbAction()
		}, 3000);
	}
}

// 停止循环读卡
fun usbLoopReaderStop() {
	if (usbReaderInterval > 0) {
		clearInterval(usbReaderInterval);
		usbReaderInterval = 0;
	}
}

// usb按钮调用
fun usbReader() {
	// Manual reads are refused with -160 in auto mode or while a timer is running. This needs
	// initReader to have set readCallBack.
	if (usbReaderInterval > 0 || isUsbAutoRead) { // 已经自动读卡了
		var errorJson = responseJSON("当前设置为自动读卡模式，请先调用先调用 usbAutoReadConfig(false) 设置为手动， 再调用 usbLoopReaderStop() 注销自动操作。", -160)
		readCallBack!!.fail(errorJson)
		return
	}
	usbAction()
}

// 读卡操作
fun usbAction() {
	console.log("读卡操作 --- 初始化：",usbReadHelper != null, "，打开设备：", deviceEnable, "，设备在线：", readerDeviceOnline,  "，是否读卡中：" ,readerHelper?.nfcReading);
	// Returns without reporting anything unless the USB manager exists, login succeeded, and the
	// device is enabled and online.
	if (usbReadHelper == null || !initLoginSuccess ||
		!deviceEnable || !readerDeviceOnline) {
		return;
	}
	// Passing a null intent asks the helper for a USB read. Skipping while nfcReading is set stops
	// timer ticks from overlapping a read already in progress.
	if (!readerHelper!!.nfcReading) {
		readerHelper!!.readIntent(null);
	}
}

/**
 * 转换数据2
 * @param info
 */
fun tranResultInfo(info: TwoCardInfo): ResultInfo {
	// "19900115" becomes "1990-01-15". Integer.valueOf drops leading zeros, so month becomes "1"
	// and day "15". Indexes 1 and 2 need the converted date to contain two hyphens.
	var birth = converBirthDay(info.szTwoIdBirthday);
	var birthArr = birth.split("-")
	var year = birthArr[0]
	var month = Integer.valueOf(birthArr[1]);
	var days = Integer.valueOf(birthArr[2]);
	var name = info.szTwoIdName;
	var no = info.szTwoIdNo;
	var sex = info.szTwoIdSex;
	var nation = info.szTwoIdNation;
	var birthMonth = month.toString();
	var birthDayOfMonth = days.toString();
	var address = info.szTwoIdAddress;
	var office = info.szTwoIdSignedDepartment;
	// Validity dates use dots, e.g. "2020.01.15", and "长期" is kept as it is.
	var start = converValidityDay(info.szTwoIdValidityPeriodBegin);
	var end = converValidityDay(info.szTwoIdValidityPeriodEnd);

	// The photo is encoded twice: as a PNG with its white background made transparent, and as the
	// raw bytes.
	val base64Png = convertByteToBase64Png(info.arrTwoIdPhoto)

	var base64Bmp = convertByte2base64(info.arrTwoIdPhoto)

	// The last positional field is the serial number. It is empty for card reads, and tranResultSn
	// fills only that field.
	var response = ResultInfo(
		name,
		no,
		sex,
		nation,
		birth,
		year,
		birthMonth,
		birthDayOfMonth,
		address,
		office,
		start,
		end,
		base64Bmp,
		base64Png,
		""
	)

	return response;
}

/**
 * 转换sn
 * @param sn
 */
fun tranResultSn(sn:String): ResultInfo {
	var response = ResultInfo(
		"",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
		sn
	)
	return response;
}

fun convertByte2base64(imgByte:ByteArray):String {
	try {
		// NO_WRAP already leaves no line breaks in the output.
		val base64 = Base64.encodeToString(imgByte, Base64.NO_WRAP);
		base64.replaceAll("\\n", "")
		return base64;
	} catch(error:Exception){
		error.printStackTrace()
		// Any encoding error gives an empty string instead of an exception.
		return "";
	}
}

fun converBirthDay(day:String):String {
	return day.replace(dateReg, "$1-$2-$3")
}

fun converValidityDay(day:String):String {
	// trim is used only for the comparison. The untrimmed value is what gets returned.
	if (day.trim() == "长期") {
		return day
	}
	return day.replace(dateReg, "$1.$2.$3");
}

fun convertByteToBase64Png(imgByte:ByteArray):String {
	var b64 = "";

	var bitmap: Bitmap? = null;
	var old: Bitmap? = null;
	try {
		// 1、将照片字节流转换为 Bitmap
		old = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size);

		// decodeByteArray returns null for bytes it cannot decode, and in that case the result
		// stays "".
		if (old != null) {
			// 2、将白色背景替换为透明背景
			bitmap = replaceBitmapColor(old);

			if (bitmap != null) {
				// 关键：设置 PNG 透明支持
				bitmap.setHasAlpha(true);

				// 3、将 Bitmap 转换为 PNG 格式的字节流
				// 注意：必须使用 PNG 格式才能保留 Alpha 通道
				val outputStream = ByteArrayOutputStream();
				// 压缩质量设为 100，PNG 为无损压缩
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

				// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
				// it.
				outputStream.close();

				// 4、将字节流转换为 Base64 字符串
				val pngBytes = outputStream.toByteArray();
				b64 = Base64.encodeToString(pngBytes, Base64.NO_WRAP);
			}
		}
	} catch (e: Exception) {
		console.log(e.message);
	} finally {
		// 清理位图资源，避免内存泄漏
		if (old != null && !old.isRecycled) {
			old.recycle();
		}
		if (bitmap != null && !bitmap.isRecycled) {
			bitmap.recycle();
		}
	}

	return b64;
}

/**
 * 将位图中的白色背景替换为透明背景
 * @param oldBitmap 原始位图
 * @return 处理后的透明背景位图
 */
fun replaceBitmapColor(oldBitmap: Bitmap): Bitmap {
	// 创建可编辑的副本
	val bitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
	val width = bitmap.getWidth();
	val height = bitmap.getHeight();

	// 遍历每个像素，将白色(或接近白色)的像素替换为透明
	for (x in 0..<width) {
		for (y in 0..<height) {
			val color = bitmap.getPixel(x, y);
			val r = Color.red(color);
			val g = Color.green(color);
			val b = Color.blue(color);
			val a = Color.alpha(color);

			// 判断是否为白色或接近白色 (阈值可调整)
			if (Math.sqrt(Math.pow(r - 255, 2) + Math.pow(g - 255, 2) + Math.pow(b - 255, 2) + Math.pow(a - 255, 2)) <= 50) {
				// A pixel becomes transparent when its RGBA distance from opaque white is at most
				// 50. For example, (230,230,230,255) gives sqrt(3×625) ≈ 43.3 and is cleared,
				// while (220,220,220,255) gives ≈ 60.6 and is kept.
				bitmap.setPixel(x, y, Color.TRANSPARENT);
			}
		}
	}
	// The input is recycled here, so callers must use only the returned copy.
	oldBitmap.recycle()
	
	return bitmap;
}

/**
 * 初始化读卡器给jS 调用
 * @param callBack 
 * @private
 */
fun initReaderByJs(callBack: ReaderCallBackJSONObject) {
	// Wraps the JSON callback object in a ReaderCallBack and forwards every event to it unchanged.
	initReader(ReaderCallBack(data = callBack.data, progress = { res: Number, msg: String ->
		callBack.progress(res, msg)
	}, start = { res: String ->
		callBack.start(res)
	}, end = { res: String ->
		callBack.end(res)
	}, success = { data: ResultInfo ->
		callBack.success(data)
	}, fail = { error: responseJSON ->
		callBack.fail(error)
	}))
}

/**
 * Activity启动模式为：SingleTask 页面 onNewIntent 触发
 * usb 不调用，nfs需要调用 和 页面 OnShow, OnHide 一起使用 
 */
fun onNewIntentByJs() {
	// For NFC, call this when the activity receives a new intent, together with the page show and
	// hide events.
	onNewIntent();
}

fun usbAutoReadConfigByJs(auto:Boolean = true) {
	usbAutoReadConfig(auto);
}

fun usbsbReadStopByJs() {
	usbsbReadStop();
}

fun usbLoopReaderByJs() {
	usbLoopReader();
}

fun usbLoopReaderStopByJs() {
	usbLoopReaderStop();
}

fun usbReaderByJs() {
	usbReader();
}
