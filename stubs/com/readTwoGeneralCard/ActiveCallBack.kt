// Stand-in for the card-reader maker's SDK (com.readTwoGeneralCard): the callback it reports a read through.
package com.readTwoGeneralCard

interface ActiveCallBack {
    fun readProgress(progress: Int, message: String)
    fun setUserInfo(userInfo: String)
    fun upgradeInfo(info: String)
}
