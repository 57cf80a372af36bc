/*
 * Applies hysteresis to the sender's backlog: shouldDrop is fed the pending byte count and flips a
 * dropping flag between two thresholds. Leaving that state sets a one-shot resync flag that
 * consumeResync clears.
 */
package com.ralderio.app

/**
 * 背压（慢消费者）策略的纯逻辑核心：按发送端积压字节数做迟滞判断是否丢帧，
 * 并在从丢帧态恢复时标记一次重同步。
 */
class CongestionGate(
    private val highBytes: Long = 512L * 1024,
    private val lowBytes: Long = 128L * 1024,
) {
    private var dropping = false
    @Volatile
    private var resyncPending = false

    val isDropping: Boolean get() = dropping

    /**
     * 对当前发送端积压字节数做一次迟滞判断：积压超过 [highBytes] 就进入丢帧态；
     * 已经在丢帧态则持续丢，直到积压回落到不超过 [lowBytes] 才恢复、并标记
     * 待重同步（由 [consumeResync] 取走）。返回 true 表示这轮应当丢弃这一帧。
     */
    fun shouldDrop(pendingBytes: Long): Boolean {
        // With the defaults, 600 KiB enters dropping; 200 KiB keeps it on, and only 128 KiB or
        // less clears it.
        if (!dropping && pendingBytes > highBytes) {
            dropping = true
        } else if (dropping && pendingBytes <= lowBytes) {
            dropping = false
            resyncPending = true
        }
        return dropping
    }

    /**
     * 仅在刚从丢帧态恢复后的第一次调用返回 true（消耗标记，下次再调返回 false）。
     */
    fun consumeResync(): Boolean {
        if (!resyncPending) return false
        resyncPending = false
        return true
    }

    /** 归零所有状态，不带着上一轮的迟滞/待处理重同步标记。 */
    fun reset() {
        dropping = false
        resyncPending = false
    }
}
