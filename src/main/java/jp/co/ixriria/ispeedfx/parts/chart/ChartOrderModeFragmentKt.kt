package jp.co.ixriria.ispeedfx.parts.chart
