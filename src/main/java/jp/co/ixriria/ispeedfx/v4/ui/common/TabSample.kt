package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsTabType

@Composable
fun TabSample() {
    // onClick does nothing, so choosing a tab never reaches any caller.
    val tabList = ChartSettingsTabType.getTabInfoList(0, false, false)
    FxTabRow(
        tabInfoList = tabList,
        onClick = {},
        modifier = Modifier.fillMaxWidth()
    )
}
