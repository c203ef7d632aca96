// Stand-in for the card-reader maker's SDK (com.readTwoGeneralCard): the kinds of card it tells apart.
package com.readTwoGeneralCard

enum class eCardType { eTwoGeneralCard, ePassportCard, eOtherCard }
