/*
 * Holds one news item and carries it between Android components as a Parcelable. Its values come
 * either from an APIGetNews.Row, whose newsHeader becomes headline, or from a Parcel that CREATOR
 * hands to the Parcel constructor. writeToParcel and that constructor must use the same field
 * order. The source travels as its code string rather than as the enum.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.fxapi.APIGetNews
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode

class NewsRecord() : Parcelable {
    var newsCode: String = ""
    var bodyCode: String = ""
    var headline: String = ""
    var source: NewsSourceCode = NewsSourceCode.UNKNOWN
    var sourceName: String = ""
    var bodyDate: Long = 0
    var execDate: Long = 0
    var redTextFlag: Int = 0

    constructor(row: APIGetNews.Row) : this() {
        newsCode = row.newsCode
        bodyCode = row.bodyCode
        headline = row.newsHeader
        bodyDate = row.bodyDate
        execDate = row.execDate
        this.source = row.source
        sourceName = row.sourceName
        redTextFlag = row.redTextFlag
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three strings, two longs, the
     * source code, the source name, then the int. Every string must be present, because a null
     * read throws at the !! and no record is built.
     */
    constructor(parcel: Parcel) : this() {
        newsCode = parcel.readString()!!
        bodyCode = parcel.readString()!!
        headline = parcel.readString()!!
        bodyDate = parcel.readLong()
        execDate = parcel.readLong()
        val sourceCode = parcel.readString()!!
        // A code string that does not map to a NewsSourceCode falls back to UNKNOWN rather than
        // failing.
        source = NewsSourceCode.fromCodeString(sourceCode) ?: NewsSourceCode.UNKNOWN
        sourceName = parcel.readString()!!
        redTextFlag = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(newsCode)
        parcel.writeString(bodyCode)
        parcel.writeString(headline)
        parcel.writeLong(bodyDate)
        parcel.writeLong(execDate)
        parcel.writeString(source.codeString)
        parcel.writeString(sourceName)
        parcel.writeInt(redTextFlag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsRecord> {
        override fun createFromParcel(parcel: Parcel): NewsRecord {
            return NewsRecord(parcel)
        }

        override fun newArray(size: Int): Array<NewsRecord?> {
            return arrayOfNulls(size)
        }
    }
}
