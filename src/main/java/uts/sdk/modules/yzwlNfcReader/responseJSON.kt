/*
 * Failure payload: an optional message and a required numeric error code.
 */
package uts.sdk.modules.yzwlNfcReader

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class responseJSON (
	var msg: String? = null,
    @JsonNotNull var code: Number,
): UTSObject();
