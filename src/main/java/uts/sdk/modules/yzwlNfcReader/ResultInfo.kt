package uts.sdk.modules.yzwlNfcReader

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Built either by tranResultInfo from the two-card info or by tranResultSn from the chip serial
 * alone.
 */
open class ResultInfo (
	@JsonNotNull var name: String,
    @JsonNotNull var no: String,
	// 性别
	@JsonNotNull var sex: String,
	// 国籍 拼音
    @JsonNotNull  var nation: String,
	// 出生日期
    @JsonNotNull  var birth: String,
	// 出生年份
    @JsonNotNull  var year: String,
	// 出生月份
    @JsonNotNull  var month: String,
	// 出生日期
    @JsonNotNull  var date: String,
	// 住址
    @JsonNotNull  var address: String,
	// 签发机关
    @JsonNotNull  var signedDepartment: String,
	// 有效期 开始时间
    @JsonNotNull  var validityBegin: String,
	// 有效期 结束时间
    @JsonNotNull  var validityEnd: String,
	// 证件人头像照片 无后缀 base64 bmp
    @JsonNotNull  var photoBase64Bmp: String,
	// 证件人头像照片 无后缀 base64 png
    @JsonNotNull  var photoBase64Png: String,
	// 二代身份证 ACARDSN 身份证上的芯片号
    @JsonNotNull  var aCardSn: String,
): UTSObject();
