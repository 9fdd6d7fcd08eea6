package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order
