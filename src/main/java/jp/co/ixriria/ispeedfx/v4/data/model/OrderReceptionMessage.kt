/*
 * Turns an order action into two display strings: before names an order that was cancelled, and
 * after names what was accepted or corrected. Either string may be empty when there is nothing to
 * report. The data class carries the pair and copies it to and from a Parcel by hand, one field at
 * a time in a fixed order. The companion factory picks the pair in three stages: the isStreaming
 * and isAllSettlement flags first, then a chain of blocks chosen by afterOrderKind that each
 * switch on beforeOrderKind, and finally a switch on beforeOrderKind alone that reports only a
 * cancellation.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.order.model.OrderKind

/**
 * Immutable pair of messages. Both fields default to the empty string, so the no-argument
 * constructor is what the factory returns when no rule matches. Code that shows the messages can
 * test each field for emptiness on its own: the factory fills before only when an earlier order
 * was cancelled, and fills after only when something was accepted or corrected.
 */
data class OrderReceptionMessage(
    // 取り消した注文のメッセージ
    val before: String = "",

    // 受け付けた注文のメッセージ
    val after: String = ""

) : Parcelable {
    // Written by hand: the build's kotlinc runs without the parcelize plugin.
    override fun describeContents() = 0

    /**
     * Writes before and then after. createFromParcel reads them back in that same order, so the
     * two methods must change together. Reordering only one side would silently swap the two
     * messages on the receiving end, because both values are plain strings and nothing checks
     * which is which.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(before)
        dest.writeString(after)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderReceptionMessage> {
            // Reads the strings in the order writeToParcel wrote them: first before, then after.
            // readString is nullable in its Kotlin signature, so the elvis operator maps a null to
            // the empty string to keep both constructor arguments non-null.
            override fun createFromParcel(source: Parcel) = OrderReceptionMessage(source.readString() ?: "", source.readString() ?: "")
            // Required by the Parcelable.Creator contract for reading arrays. It returns an array
            // of the requested size filled with nulls, which the Parcel code then fills in.
            override fun newArray(size: Int) = arrayOfNulls<OrderReceptionMessage>(size)
        }

        /**
         * Chooses the message pair for one order action. beforeOrderKind is the order being
         * replaced or cancelled, and afterOrderKind is the order being placed, and either may be
         * null. The returns are ordered by priority: the two flags first, then the afterOrderKind
         * blocks, then a cancel-only fallback on beforeOrderKind. The afterOrderKind blocks
         * compare with ==, so at most one of them can match. Calling with every default returns
         * two empty strings. For example, before NEW_IFD, after NEW_IFD and isReplace true gives
         * "IFDを取り消しました" / "IFDを受け付けました"; with isReplace false it gives "" / "IFDを訂正しました".
         */
        fun createOrderReceptionMessage(
            beforeOrderKind: OrderKind? = null,
            afterOrderKind: OrderKind? = null,
            isStreaming: Boolean = false,
            isAllSettlement: Boolean = false,
            isReplace: Boolean = false
        ) : OrderReceptionMessage {

            // 即時決済かどうか
            if(isStreaming) {
                // isStreaming is checked before anything else, so it overrides every other
                // argument. For example, isStreaming and isAllSettlement both true with any order
                // kinds still yields only the immediate-settlement acceptance message, with before
                // left empty.
                return OrderReceptionMessage(before = "", after = "即時決済を受け付けました")
            }

            // 全決済かどうか
            if (isAllSettlement) {
                // Reached only when isStreaming is false. Both order kinds are ignored here, so
                // even a cancelled earlier order produces no before message on this path.
                return OrderReceptionMessage(before = "", after = "全決済を受け付けました")
            }

            // 新規リーブオーダーを受け付けた
            if (afterOrderKind == OrderKind.NEW_LEAVE_ORDER) {
                // The pattern shared by most blocks: a different earlier kind means that order was
                // cancelled, so before names it and after announces the acceptance. The same kind
                // means a correction, which leaves before empty. NEW_IFD and NEW_IFO cancellations
                // are worded without the 新規 prefix that the leave order and OCO messages carry.
                // That wording is repeated in every block and in the final fallback.
                when (beforeOrderKind) {
                    OrderKind.NEW_LEAVE_ORDER -> {
                        // isReplace separates cancel-and-reissue from an in-place correction when
                        // both kinds are NEW_LEAVE_ORDER. True gives a cancellation plus an
                        // acceptance. False gives only "新規リーブオーダーを訂正しました" ("the new leave order
                        // was corrected").
                        return if (isReplace) {
                            // 取り消して再発注
                            OrderReceptionMessage(
                                before = "新規リーブオーダーを取り消しました",
                                after = "新規リーブオーダーを受け付けました"
                            )
                        } else {
                            // 新規リーブオーダーを訂正
                            OrderReceptionMessage(
                                before = "",
                                after = "新規リーブオーダーを訂正しました"
                            )
                        }
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFOを取り消した
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    else -> {
                        // Covers a null beforeOrderKind and every kind not listed above, such as
                        // the CORRECT_* and SELECT_* kinds. For example, before
                        // CORRECT_NEW_LEAVE_ORDER with after NEW_LEAVE_ORDER reports only the
                        // acceptance, with no cancellation text.
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }
                }
            }

            // 新規OCOを受け付けた
            if (afterOrderKind == OrderKind.NEW_OCO) {
                // Follows the same layout as the NEW_LEAVE_ORDER block, with after announcing a
                // new OCO.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 新規OCOを訂正
                    OrderKind.NEW_OCO -> {
                        // Unlike the other same-kind cases, this one does not consult isReplace.
                        // NEW_OCO replacing NEW_OCO is always reported as a correction, even when
                        // isReplace is true.
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規OCOを訂正しました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 新規IFOを取り消した
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規OCOを受け付けました"
                        )
                    }
                }
            }

            // 新規IFDを受け付けた
            if (afterOrderKind == OrderKind.NEW_IFD) {
                // The accepted message says IFD without the 新規 prefix. The
                // CORRECT_NEW_IFD_OF_FIRST_EXECUTION and CORRECT_NEW_IFD blocks further down reuse
                // the same wording.
                when (beforeOrderKind) {

                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規IFDを訂正
                    OrderKind.NEW_IFD -> {
                        // Same isReplace split as the NEW_LEAVE_ORDER case. True reports that the
                        // IFD was cancelled and re-accepted, and false reports only a correction.
                        return if (isReplace) {
                            // 取り消して再発注
                            OrderReceptionMessage(
                                before = "IFDを取り消しました",
                                after = "IFDを受け付けました"
                            )
                        } else {
                            // 訂正注文
                            OrderReceptionMessage(
                                before = "",
                                after = "IFDを訂正しました"
                            )
                        }
                    }

                    // 新規IFOを取り消した
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFDを受け付けました"
                        )
                    }
                }
            }

            // 新規IFOを受け付けた
            if (afterOrderKind == OrderKind.NEW_IFO) {
                // Mirrors the NEW_IFD block, with after announcing an IFO.
                when (beforeOrderKind) {

                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFOを訂正
                    OrderKind.NEW_IFO -> {
                        // isReplace true gives a cancellation plus an acceptance. false gives only
                        // "IFOを訂正しました".
                        return if (isReplace) {
                            // 取り消して再発注
                            OrderReceptionMessage(
                                before = "IFOを取り消しました",
                                after = "IFOを受け付けました"
                            )
                        } else {
                            // 訂正注文
                            OrderReceptionMessage(
                                before = "",
                                after = "IFOを訂正しました"
                            )
                        }
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFOを受け付けました"
                        )
                    }
                }
            }

            // 決済リーブオーダーを受け付けた
            if (afterOrderKind == OrderKind.SETTLEMENT_LEAVE_ORDER) {
                // Besides the usual kinds, this block also recognises
                // CORRECT_NEW_IFD_OF_FIRST_EXECUTION and CORRECT_NEW_IFO_OF_FIRST_EXECUTION as
                // earlier orders. They are reported with the same IFD or IFO cancellation text as
                // NEW_IFD and NEW_IFO.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを訂正
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        // isReplace decides whether a settlement leave order that replaces another
                        // one counts as a cancellation plus a new acceptance (true) or as a
                        // correction only (false).
                        return if (isReplace) {
                            // 取り消して再発注
                            OrderReceptionMessage(
                                before = "決済リーブオーダーを取り消しました",
                                after = "決済リーブオーダーを受け付けました"
                            )
                        } else {
                            // 訂正注文
                            OrderReceptionMessage(
                                before = "",
                                after = "決済リーブオーダーを訂正しました"
                            )
                        }
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // IFDを取り消した
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> {
                        // The corrected IFD kind is worded exactly like a plain NEW_IFD
                        // cancellation, so the message text does not show which of the two kinds
                        // was cancelled.
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // IFOを取り消した
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    else -> {
                        // Here the else case covers null and the CORRECT_* and SELECT_* kinds
                        // except the two *_OF_FIRST_EXECUTION kinds matched above, as well as
                        // NEW_LEAVE_ORDER-style kinds not listed.
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }
                }
            }

            // 決済OCOを受け付けた
            if (afterOrderKind == OrderKind.SETTLEMENT_OCO) {
                // Same layout as the SETTLEMENT_LEAVE_ORDER block, including the two
                // *_OF_FIRST_EXECUTION kinds, with after announcing a settlement OCO.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 決済OCOを訂正
                    OrderKind.SETTLEMENT_OCO -> {
                        // isReplace true reports that the settlement OCO was cancelled and
                        // re-accepted. false reports only "決済OCOを訂正しました".
                        return if (isReplace) {
                            // 取り消して再発注
                            OrderReceptionMessage(
                                before = "決済OCOを取り消しました",
                                after = "決済OCOを受け付けました"
                            )
                        } else {
                            // 訂正注文
                            OrderReceptionMessage(
                                before = "",
                                after = "決済OCOを訂正しました"
                            )
                        }
                    }

                    // IFDを取り消した
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // IFOを取り消した
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済OCOを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規発注
            if(afterOrderKind == OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION) {
                // The after text is identical to the NEW_IFD block, so the user sees the same IFD
                // wording for both kinds. The difference lies in how earlier kinds are grouped:
                // NEW_IFD and CORRECT_NEW_IFD_OF_FIRST_EXECUTION count as corrections, and
                // isReplace is not consulted here.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規IFDを訂正
                    OrderKind.NEW_IFD,
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> {
                        // Both IFD kinds lead to a correction with before left empty. For example,
                        // before NEW_IFD, after CORRECT_NEW_IFD_OF_FIRST_EXECUTION and isReplace
                        // true still gives "" / "IFDを訂正しました".
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFDを訂正しました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        // Both IFO kinds count as a different order, so the IFO is reported as
                        // cancelled and the IFD as accepted.
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFDを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規発注
            if(afterOrderKind == OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION) {
                // Mirrors the previous block for IFO: the IFD kinds are reported as cancelled, and
                // the IFO kinds as a correction.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
                    OrderKind.NEW_IFD -> {
                        // The two IFD kinds are grouped, so either one yields the same IFD
                        // cancellation message.
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFOを訂正
                    OrderKind.NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        // Correction without consulting isReplace: before stays empty whatever the
                        // flag says.
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFOを訂正しました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFOを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規リーブオーダーを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_NEW_LEAVE_ORDER) {
                // A corrected new leave order is announced with the same acceptance text as
                // NEW_LEAVE_ORDER. Only a NEW_LEAVE_ORDER before counts as a correction.
                when (beforeOrderKind) {

                    // 新規リーブオーダーを訂正
                    OrderKind.NEW_LEAVE_ORDER -> {
                        // No isReplace check here. This pair always reports only
                        // "新規リーブオーダーを訂正しました", whereas the NEW_LEAVE_ORDER block would report a
                        // cancel-and-reissue when isReplace is true.
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規リーブオーダーを訂正しました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規リーブオーダーを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規OCOを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_NEW_OCO) {
                // Same layout as the NEW_OCO block, with the same texts. NEW_OCO before is the
                // correction case.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 新規OCOを訂正
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規OCOを訂正しました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "新規OCOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "新規OCOを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規IFDを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_NEW_IFD) {
                // Same texts as the NEW_IFD block. Only NEW_IFD before counts as a correction. The
                // *_OF_FIRST_EXECUTION kinds are not listed, so they fall to else and produce no
                // cancellation text.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 新規IFDを訂正
                    OrderKind.NEW_IFD -> {
                        // isReplace is not consulted, so this pair always reads as a correction.
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFDを訂正しました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFDを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFDを受け付けました"
                        )
                    }
                }
            }

            // 訂正新規IFOを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_NEW_IFO) {
                // Same texts as the NEW_IFO block. Only NEW_IFO before counts as a correction,
                // with no isReplace check.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 新規IFOを訂正
                    OrderKind.NEW_IFO -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFOを訂正しました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "IFOを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "IFOを受け付けました"
                        )
                    }
                }
            }

            // 訂正決済リーブオーダーを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER) {
                // Announces a settlement leave order. As in the SETTLEMENT_LEAVE_ORDER block, the
                // *_OF_FIRST_EXECUTION kinds are grouped with their plain IFD and IFO counterparts
                // for the cancellation text.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD,
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを訂正
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        // Correction with before left empty, without consulting isReplace.
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済リーブオーダーを訂正しました"
                        )
                    }

                    // 決済OCOを取り消した
                    OrderKind.SETTLEMENT_OCO -> {
                        return OrderReceptionMessage(
                            before = "決済OCOを取り消しました",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済リーブオーダーを受け付けました"
                        )
                    }
                }
            }

            // 訂正決済OCOを受け付けた
            if(afterOrderKind == OrderKind.CORRECT_SETTLEMENT_OCO) {
                // Counterpart of the previous block for a settlement OCO. SETTLEMENT_OCO before is
                // the correction case.
                when (beforeOrderKind) {
                    // 新規リーブオーダーを取り消した
                    OrderKind.NEW_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "新規リーブオーダーを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規OCOを取り消した
                    OrderKind.NEW_OCO -> {
                        return OrderReceptionMessage(
                            before = "新規OCOを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規IFDを取り消した
                    OrderKind.NEW_IFD,
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFDを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 新規IFOを取り消しました
                    OrderKind.NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> {
                        return OrderReceptionMessage(
                            before = "IFOを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 決済リーブオーダーを取り消した
                    OrderKind.SETTLEMENT_LEAVE_ORDER -> {
                        return OrderReceptionMessage(
                            before = "決済リーブオーダーを取り消しました",
                            after = "決済OCOを受け付けました"
                        )
                    }

                    // 決済OCOを訂正
                    OrderKind.SETTLEMENT_OCO -> {
                        // Correction only: isReplace has no effect for this pair.
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済OCOを訂正しました"
                        )
                    }

                    else -> {
                        return OrderReceptionMessage(
                            before = "",
                            after = "決済OCOを受け付けました"
                        )
                    }
                }
            }

            // 決済リーブオーダーを選択した
            if(afterOrderKind == OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER) {
                // Selecting an existing settlement leave order ignores beforeOrderKind and
                // isReplace entirely, so no cancellation text is ever produced on this path.
                return OrderReceptionMessage(
                    before = "",
                    after = "決済リーブオーダーを受け付けました"
                )
            }

            // 決済OCOを選択した
            if(afterOrderKind == OrderKind.SELECT_SETTLEMENT_OCO_ORDER) {
                // Same as the previous case, with the settlement OCO acceptance text.
                return OrderReceptionMessage(
                    before = "",
                    after = "決済OCOを受け付けました"
                )
            }

            // Reached when afterOrderKind is null or is a kind none of the blocks above handles.
            // Only a cancellation is reported, with after left empty. For example, before NEW_OCO
            // with after null gives "新規OCOを取り消しました" / "". Unlike most of the blocks above, this
            // switch groups each CORRECT_* kind with its base kind.
            when(beforeOrderKind) {
                // A plain or corrected new leave order is reported with the same cancellation
                // text.
                OrderKind.NEW_LEAVE_ORDER,
                OrderKind.CORRECT_NEW_LEAVE_ORDER -> {
                    return OrderReceptionMessage(
                        before = "新規リーブオーダーを取り消しました",
                        after = "")
                }
                // A plain or corrected new OCO is reported with the new-OCO cancellation text.
                OrderKind.NEW_OCO,
                OrderKind.CORRECT_NEW_OCO -> {
                    return OrderReceptionMessage(
                        before = "新規OCOを取り消しました",
                        after = "")
                }
                // All three IFD kinds share the IFD cancellation text, which has no 新規 prefix.
                OrderKind.NEW_IFD,
                OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
                OrderKind.CORRECT_NEW_IFD -> {
                    return OrderReceptionMessage(
                        before = "IFDを取り消しました",
                        after = "")
                }
                // All three IFO kinds share the IFO cancellation text.
                OrderKind.NEW_IFO,
                OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
                OrderKind.CORRECT_NEW_IFO -> {
                    return OrderReceptionMessage(
                        before = "IFOを取り消しました",
                        after = "")
                }
                // A plain or corrected settlement leave order is reported as cancelled.
                OrderKind.SETTLEMENT_LEAVE_ORDER,
                OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER -> {
                    return OrderReceptionMessage(
                        before = "決済リーブオーダーを取り消しました",
                        after = "")
                }
                // A plain or corrected settlement OCO is reported as cancelled.
                OrderKind.SETTLEMENT_OCO,
                OrderKind.CORRECT_SETTLEMENT_OCO -> {
                    return OrderReceptionMessage(
                        before = "決済OCOを取り消しました",
                        after = "")
                }
                else -> {
                    // Both strings are empty. This happens when both kinds are null and both flags
                    // are false, or when beforeOrderKind is a kind such as SELECT_* that no case
                    // above lists.
                    return OrderReceptionMessage()
                }
            }
        }
    }
}
