// Stand-in for the card-reader maker's SDK (com.readTwoGeneralCard). The device and the maker's decode
// server can't be had here: sign-in opens no connection, and the holder's data is the card that the host
// lays on the reader (OTGReadCardAPI.card), one at a time.
package com.readTwoGeneralCard

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag

class OTGReadCardAPI(context: Context, private val callBack: ActiveCallBack) {
    companion object {
        const val SUCCESS = 90
        const val NOT_SIGNED_IN = -1
        const val WRONG_CHANNEL = -2
        const val NO_CARD = -3
        const val NO_PASSPORT_KEY = -5

        /** The card on the reader, or held to the phone; null when there is none. */
        var card: TwoCardInfo? = null
    }

    private var signedIn = false
    private var deviceType = 0
    private var errorCode = 0
    private var errorInfo = ""
    private lateinit var cardRead: TwoCardInfo

    fun initReadCard(host: String, port: Int, appKey: String, appSecret: String, userData: String): Boolean {
        signedIn = true
        return true
    }

    fun uninitReadCard() {
        signedIn = false
    }

    /** 0 reads from the USB reader, 1 from the NFC tag in the intent. */
    fun setDeviceType(type: Int) {
        deviceType = type
    }

    fun cardType(intent: Intent?): eCardType {
        val techs = tag(intent)?.techList?.toList() ?: return eCardType.eTwoGeneralCard // the USB reader
        return when {
            "android.nfc.tech.NfcB" in techs -> eCardType.eTwoGeneralCard
            "android.nfc.tech.IsoDep" in techs && "android.nfc.tech.NfcA" in techs -> eCardType.ePassportCard
            else -> eCardType.eOtherCard
        }
    }

    fun NfcReadCard(intent: Intent?): Int {
        if (!signedIn) return fail(NOT_SIGNED_IN, "未登录")
        if ((tag(intent) != null) != (deviceType == 1)) return fail(WRONG_CHANNEL, "读卡通道与设备类型不符")
        cardRead = card ?: return fail(NO_CARD, "未找到卡片")
        for (step in 1..19) {
            callBack.readProgress(step, "读卡中")
        }
        return SUCCESS
    }

    fun NfcReadEPassport(intent: Intent?, passportNo: String, birth: String, expiry: String, readPhoto: Boolean): Int {
        if (!signedIn) return fail(NOT_SIGNED_IN, "未登录")
        if (passportNo.isEmpty() || birth.isEmpty() || expiry.isEmpty()) {
            return fail(NO_PASSPORT_KEY, "护照号、出生日期和有效期不能为空")
        }
        return fail(NO_CARD, "未找到护照数据")
    }

    fun getACardSN(intent: Intent?): String =
        tag(intent)?.id?.joinToString("") { "%02X".format(it) } ?: ""

    fun GetTwoCardInfo(): TwoCardInfo = cardRead

    fun GetErrorCode(): Int = errorCode

    fun GetErrorInfo(): String = errorInfo

    private fun tag(intent: Intent?): Tag? = intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)

    private fun fail(code: Int, info: String): Int {
        errorCode = code
        errorInfo = info
        return code
    }
}
