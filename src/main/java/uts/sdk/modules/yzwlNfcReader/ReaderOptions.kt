/*
 * App key, secret and user data; registerNFC rejects an empty key or secret.
 */
package uts.sdk.modules.yzwlNfcReader

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReaderOptions (
	@JsonNotNull var appKey: String,
    @JsonNotNull var appSecret: String,
	@JsonNotNull var userData: String
): UTSObject();
