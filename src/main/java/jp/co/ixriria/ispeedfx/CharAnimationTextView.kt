/*
 * A TextView that reveals a preset string one character at a time. setShowText stores the target
 * string, and startAnimation resets the counters and posts the first message to a Handler. Each
 * dispatch appends the next character to putText, shows it, and reposts itself after INTERVAL
 * milliseconds until the whole string is shown. Each dispatch rereads showText, so changing it
 * during a run changes what the rest of the run prints.
 */
package jp.co.ixriria.ispeedfx

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.TextView

class CharAnimationTextView : TextView {
  companion object {
    private const val TIMEOUT_MESSAGE = 1
    private const val INTERVAL = 100L
  }

  internal var i = 0
  internal var showText = ""
  internal var putWord = ""
  internal var putText = ""

  private val handler =
      object : Handler() {

        // handleMessageメソッドの代わりにdispatchMessageメソッドをオーバーライド.
        override fun dispatchMessage(msg: Message) {
          val charText = showText.toCharArray()
          val maxLength = charText.size

          // For "abc" the text goes "a", "ab", "abc" about 100 ms apart. Once i reaches the length
          // no message is posted and the chain ends. An empty showText shows nothing.
          if (i < maxLength) {
            when (msg.what) {
              TIMEOUT_MESSAGE -> {
                // i番目の文字から一文字抽出
                putWord = charText[i].toString()

                // 置換用の文字列に1文字追加
                putText += putWord

                // 文字列を置換
                text = putText

                // 次の文字を画面に出力するためにもう一度メッセージを送りつける
                sendEmptyMessageDelayed(TIMEOUT_MESSAGE, INTERVAL)

                // 次出力する文字のオフセット値を1プラスしておく
                i++
              }
              else -> super.dispatchMessage(msg)
            }
          }
        }
      }

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

  /*
   * アニメーションさせる文字列をセットしておく
   */
  fun setShowText(text: String) {
    this.showText = text
  }

  /*
   * いろいろ初期化
   * 2回目以降の処理を考えれば必要な処理
   */
  private fun initMetaData() {
    // 文字列の更新の際に必要な初期化を実施
    i = 0
    putWord = ""
    putText = ""
  }

  /*
   * アニメーション開始させる
   */
  fun startAnimation() {
    // 初期化し、
    initMetaData()

    // メッセージを送る
    handler.sendEmptyMessage(TIMEOUT_MESSAGE)
  }
}
