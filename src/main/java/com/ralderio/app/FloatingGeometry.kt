package com.ralderio.app

/**
 * 悬浮面板贴边收缩与纵向夹取的纯几何计算：输入面板/屏幕尺寸，返回目标坐标，
 * 自己不持有任何状态。
 */
object FloatingGeometry {
    /**
     * 面板"贴左墙"还是"贴右墙"：看面板自身水平中线是否落在屏幕水平中线的左侧。
     */
    fun snapToLeft(panelX: Int, panelWidth: Int, screenWidth: Int): Boolean =
        panelWidth / 2 + panelX < screenWidth / 2

    /**
     * 收缩成 [bubbleWidth] 宽的圆点后的左边缘：贴左墙就是 0，贴右墙就是
     * 屏幕宽度减去圆点宽度（不小于 0）。
     */
    fun collapsedX(panelX: Int, panelWidth: Int, screenWidth: Int, bubbleWidth: Int): Int =
        if (snapToLeft(panelX, panelWidth, screenWidth)) 0
        else (screenWidth - bubbleWidth).coerceAtLeast(0)

    /**
     * 把 y 夹在 [minY, 屏幕高 - viewHeight] 之间。上限不低于 minY，避免视图高度
     * 超过可用高度时 coerceIn 因 min>max 抛 IllegalArgumentException。
     */
    fun clampY(y: Int, minY: Int, viewHeight: Int, screenHeight: Int): Int {
        // With screenHeight 800, viewHeight 900 and minY 24, maxY becomes 24, so y is pinned at
        // 24.
        val maxY = (screenHeight - viewHeight).coerceAtLeast(minY)
        return y.coerceIn(minY, maxY)
    }
}
