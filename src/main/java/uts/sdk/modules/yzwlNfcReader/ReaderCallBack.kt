/*
 * Typed set of reader options and five callbacks for reading progress, start, end, success with a
 * ResultInfo, and failure with a responseJSON.
 */
package uts.sdk.modules.yzwlNfcReader

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReaderCallBack (
	@JsonNotNull var data: ReaderOptions,
	var progress: (grogressNumber:Number,progressStr: String) -> Unit, // 进度回调
    var start: (msg: String) -> Unit, // 开始读卡回调
    var end: (msg: String) -> Unit, // 结束读卡回调
    var success: (res: ResultInfo) -> Unit, // 成功回调
	var fail: (res: responseJSON) -> Unit, // 失败回调
): UTSObject();
