/*
 * Lists the fourteen chart colors in index order, so each color's position in chartColorPalette
 * equals its index; ChartColorType.getChartColorType uses this list as its default.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

object ChartColorPalette {

    val chartColorPalette: List<ChartColorType> = listOf(
        ChartColorType.getCOLOR0(),
        ChartColorType.getCOLOR1(),
        ChartColorType.getCOLOR2(),
        ChartColorType.getCOLOR3(),
        ChartColorType.getCOLOR4(),
        ChartColorType.getCOLOR5(),
        ChartColorType.getCOLOR6(),
        ChartColorType.getCOLOR7(),
        ChartColorType.getCOLOR8(),
        ChartColorType.getCOLOR9(),
        ChartColorType.getCOLOR10(),
        ChartColorType.getCOLOR11(),
        ChartColorType.getCOLOR12(),
        ChartColorType.getCOLOR13(),
    )
}
