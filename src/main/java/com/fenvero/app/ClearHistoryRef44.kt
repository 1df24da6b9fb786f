package com.fenvero.app

internal class ClearHistoryRef44(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearHistory()
    }
}
