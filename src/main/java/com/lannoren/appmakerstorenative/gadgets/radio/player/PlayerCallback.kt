package com.lannoren.appmakerstorenative.gadgets.radio.player

/**
 * Receives the stream's metadata (ICY fields such as StreamTitle) on the main thread.
 */
abstract class PlayerCallback {
    /**
     * Called once per field of each metadata block, e.g. key StreamTitle.
     */
    abstract fun playerMetadata(key: String, value: String)
}
