package com.fenvero.app

/**
 * Calls publish under lock only while the translator is not disposed.
 */
internal fun LiveTranslator.publishIfActive() {
    synchronized(lock) {
        if (!disposed) {
            publish()
        }
    }
}
