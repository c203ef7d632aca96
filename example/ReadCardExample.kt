// The start: the host lays an ID card on the reader stand-in and holds it to the phone; the plug-in
// reads it, and each of the page's callbacks prints what it got.
package uts.sdk.modules.yzwlNfcReader

import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.tech.TagTechnology
import android.os.Looper
import com.readTwoGeneralCard.OTGReadCardAPI
import com.readTwoGeneralCard.TwoCardInfo
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadCardExample {
	@Test
	fun readIdCard() {
		// startHost gives the activity NFC hardware that is turned on and hands it to UTSAndroid;
		// get() returns that activity, whose intent is replaced below.
		val activity = startHost().get()
		initReaderByJs(pageCallbacks(ReaderOptions("appKey", "appSecret", "example")) { name, args ->
			val result = args.firstOrNull()
			// A ResultInfo or responseJSON is printed field by field through reflection, with
			// isAccessible set so that private fields can be read; any other arguments are joined
			// as given.
			val shown = if (result is ResultInfo || result is responseJSON) {
				result.javaClass.declaredFields.joinToString { it.isAccessible = true; "${it.name}=${it.get(result)}" }
			} else {
				args.joinToString()
			}
			println("$name: $shown")
		})
		// Runs main-looper tasks that fall due within 300 ms, the time the tests allow for
		// sign-in; an intent delivered before then gets no reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

		// This must be set before the intent arrives, because OTGReadCardAPI hands back whatever
		// card is laid here.
		OTGReadCardAPI.card = TwoCardInfo("张三", "男", "汉", "19900105", "北京市东城区景山前街4号",
			"110101199001050011", "北京市公安局东城分局", "20200101", "20400101", examplePhoto())
		// NFC_B is what makes OTGReadCardAPI.cardType take the tag for an ID card.
		activity.intent = tagIntent(byteArrayOf(0x01, 0x02, 0x03, 0x04), TagTechnology.NFC_B)
		onNewIntentByJs()
	}

	// A 4 x 4 photo: a white background around a dark square.
	private fun examplePhoto(): ByteArray {
		val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
		bitmap.eraseColor(Color.WHITE)
		bitmap.setPixel(1, 1, Color.DKGRAY)
		val out = ByteArrayOutputStream()
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
		return out.toByteArray()
	}
}
