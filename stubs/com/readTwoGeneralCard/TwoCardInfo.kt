// Stand-in for the card-reader maker's SDK (com.readTwoGeneralCard): an ID card's data as the decode
// server gives it (dates as yyyyMMdd or 长期, the photo as image bytes).
package com.readTwoGeneralCard

class TwoCardInfo(
    var szTwoIdName: String,
    var szTwoIdSex: String,
    var szTwoIdNation: String,
    var szTwoIdBirthday: String,
    var szTwoIdAddress: String,
    var szTwoIdNo: String,
    var szTwoIdSignedDepartment: String,
    var szTwoIdValidityPeriodBegin: String,
    var szTwoIdValidityPeriodEnd: String,
    var arrTwoIdPhoto: ByteArray,
)
