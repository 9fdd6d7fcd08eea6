/*
 * Shows a fixed Japanese disclaimer text on a white page with a fixed title, closed by its one
 * right toolbar button. The layout is inflated from layoutID, onViewCreated fills the content text
 * view, and the toolbar hooks only supply the title and the close action.
 */
package jp.co.ixriria.ispeedfx.menu

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.biometric.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish

class ThomsonReutersFragment : NGFragment() {

    /**
     * Fully qualified because the R imported in this file is the biometric library's, not the
     * app's.
     */
    override val layoutID: Int get() = jp.co.welvevik.ispeed_fx.R.layout.fragment_thomson_reuters

    val TEXT = "当社は、トムソン・ロイターから投資情報の提供を受けております。トムソン・ロイターが事前に書面により承認した場合を除き、トムソン・ロイターのコンテンツを再発行や再配布すること（フレーミングまたは類似の方法による場合を含む）は、明示的に禁止されています。トムソン・ロイターは、その提供する情報のエラーや遅延、或いは情報に依拠してなされた行為について何らの責任を負わないものとします。 ThomsonReuters（トムソン・ロイター）およびThomsonReuters(トムソン・ロイター）のロゴは、トムソン・ロイター及びその関連会社の登録商標であり、商標となっています。\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "トムソン・ロイターのその他のサービスに関する詳細をお知りになりたい場合は、トムソン・ロイターのパブリックウェブサイト(https://www.thomsonreuters.com)をご覧ください"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ID comes from the imported library R, so the lookup can return null; the let block
        // then leaves the text unset instead of crashing.
        val textPanel = view.findViewById<TextView>(R.id.content)

        view.setBackgroundColor(Color.WHITE)
        textPanel?.let {
            it.text = TEXT
            it.autoLinkMask
        }
    }

    override fun titleType() = TitleType.TEXT
    override fun titleText() = "投資情報の免責事項"
    override fun rightBarButtons() = listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Close".getLocalized()))
    /**
     * Only one right button is defined, so the index is not checked and any tap closes the page.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }
}
