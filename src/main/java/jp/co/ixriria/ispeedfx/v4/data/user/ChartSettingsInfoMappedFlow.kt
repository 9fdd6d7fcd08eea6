/*
 * Turns a flow of Preferences into ChartSettingsInfo values by collecting the source through
 * ChartSettingsInfoFlowCollector.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.Preferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsInfoMappedFlow(
  private val source: Flow<Preferences>
) : Flow<ChartSettingsInfo> {
  override suspend fun collect(collector: FlowCollector<ChartSettingsInfo>) {
    // Each collect call starts a fresh collection of the source for that downstream collector.
    source.collect(ChartSettingsInfoFlowCollector(collector))
  }
}
