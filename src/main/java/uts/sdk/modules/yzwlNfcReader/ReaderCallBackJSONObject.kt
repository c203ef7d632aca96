/*
 * JSON-object form of the same options and five callbacks, held as UTSCallback values; each
 * lateinit field throws if read before it is assigned.
 */
package uts.sdk.modules.yzwlNfcReader

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ReaderCallBackJSONObject : UTSJSONObject() {
  public  lateinit var data: ReaderOptions
  public  lateinit var progress: UTSCallback // 进度回调
    public lateinit  var start: UTSCallback // 开始读卡回调
    public lateinit  var end: UTSCallback // 结束读卡回调
    public lateinit  var success: UTSCallback // 成功回调
	public lateinit var fail: UTSCallback // 失败回调
}
