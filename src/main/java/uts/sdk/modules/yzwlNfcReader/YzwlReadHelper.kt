/*
 * Drives the card library's reader: initApi builds it with this object as the progress listener,
 * registerNFC initialises it with the server and app credentials, and readIntent reads one card
 * from an NFC intent. Every outcome becomes a readCallBack call, with failures sent as
 * responseJSON carrying either the library's error code or a fixed local code. initApi must run
 * first.
 */
package uts.sdk.modules.yzwlNfcReader

import android.content.Context
import android.content.Intent

import com.readTwoGeneralCard.ActiveCallBack
import com.readTwoGeneralCard.OTGReadCardAPI
import com.readTwoGeneralCard.eCardType

import io.dcloud.uts.console

/**
 * Every callback goes through readCallBack!!, so reading without a registered callback set
 * throws.
 */
open class YzwlReadHelper : ActiveCallBack {
    /**
     * Stays null when initApi fails; registerNFC and readIntent then return early.
     */
    private var readCardAPI :  OTGReadCardAPI? = null
    private var host = "id.reader.example"
    private var port = 443
    /**
     * Held during readIntent so that an intent arriving mid-read is ignored.
     */
    var nfcReading: Boolean = false;
    // 读取回调
    override fun readProgress(progress: Int, message: String) {
        // Scales the step count to a percentage by integer division, e.g. step 10 gives 1000/19 =
        // 52; the library's message is dropped.
        readCallBack!!.progress(progress * 100 / 19, "");
    }

    // useless
    override fun setUserInfo(userInfo: String) {


    }

    // useless
    override fun upgradeInfo(info: String) {


    }

    fun initApi(context: Context ) {
        try {
            // Passing this routes the library's progress steps to readProgress.
            readCardAPI = OTGReadCardAPI(context, this)
        }catch (e: Exception){
            val errorMsg = e.message;
            val errorRes = responseJSON(errorMsg, 120);
            readCallBack!!.fail(errorRes);
        }
    }

    fun registerNFC(opt: ReaderOptions): Boolean {
        // Returns false without any fail callback when initApi never succeeded.
        if (readCardAPI == null) {
            return false;
        }
        try {
            if (opt.appKey.length == 0 || opt.appSecret.length == 0) {
                val errorMsg = "应用key 或者 secret 不能为空"
                val errorRes = responseJSON(errorMsg, 150);
                readCallBack!!.fail(errorRes);
                return false;
            }
            var res =  readCardAPI!!.initReadCard(
                host,
                port,
                opt.appKey,
                opt.appSecret,
                opt.userData
            )
            // Library failures forward the library's own error code and text, unlike the fixed
            // local codes 150 and 130.
            if (!res) {
                val errorCode = readCardAPI!!.GetErrorCode()
                val errorMsg = readCardAPI!!.GetErrorInfo()
                val errorRes = responseJSON(errorMsg, errorCode);
                readCallBack!!.fail(errorRes);
            }
            return res;

        }catch (e: Exception){
            val errorMsg = e.message;
            val errorRes = responseJSON(errorMsg, 130);
            readCallBack!!.fail(errorRes);
            return false;

        }
    }

    fun unRegisterNFC(): Unit {
      // Requires a successful initApi, as does setDeviceType.
      readCardAPI!!.uninitReadCard()
    }

    fun readIntent(it: Intent?, passportNO: String = "", passportBirth: String = "", passportEnd: String = "") {
        if (readCardAPI == null || nfcReading) {
            return
        }
        nfcReading = true;
        isReading = true
        try {
            readCallBack!!.start("读卡开始")
            console.log("isReading----------------", isReading);
            var res = 0;
            val cardType = readCardAPI!!.cardType(it);
            // The passport read is given the number, birth and expiry arguments; both card paths
            // yield a code that is checked below.
            if (cardType == eCardType.ePassportCard) {
                res = readCardAPI!!.NfcReadEPassport(
                    it,
                    passportNO,
                    passportBirth,
                    passportEnd,
                    true);

            } else if (cardType == eCardType.eTwoGeneralCard) {
                res = readCardAPI!!.NfcReadCard(it);     //读取二代证，返回值是错误代码

            }else {
                // Other cards yield only the chip serial; this return still runs the finally
                // block.
                val aCardSn = readCardAPI!!.getACardSN(it);
                val snResult = tranResultSn(aCardSn);
                readCallBack!!.success(snResult)
                return

            }


            // Passport results are checked against the same value; anything else forwards the
            // library's error code and text.
            if (res == 90) { // 二代证读取成功
                readCallBack!!.progress(100, "读卡结束")
                val cardResult = tranResultInfo(readCardAPI!!.GetTwoCardInfo());
                readCallBack!!.success(cardResult);
            }  else {
                val errorCode = readCardAPI!!.GetErrorCode()
                val errorMsg = readCardAPI!!.GetErrorInfo()
                val errorRes = responseJSON(errorMsg, errorCode);
                readCallBack!!.fail(errorRes);
            }

        }catch (e: Exception){
            val errorMsg = e.message;
            val errorRes = responseJSON(errorMsg, 140);
            readCallBack!!.fail(errorRes);

        }finally {
            // Runs after every path, clearing both flags so the next intent can be read.
            readCallBack!!.progress(0, "读卡重置")
            readCallBack!!.end("读卡结束")
            nfcReading = false;
            isReading = false
        }

    }

    fun setDeviceType(deviceType: Int): Unit {
      readCardAPI!!.setDeviceType(deviceType)
    }
}
