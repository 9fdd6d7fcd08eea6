/*
 * Declares the entry point through which a component injects dependencies into a TrChartFragment.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

public interface TrChartFragment_GeneratedInjector {
  void injectTrChartFragment(TrChartFragment trChartFragment);
}
