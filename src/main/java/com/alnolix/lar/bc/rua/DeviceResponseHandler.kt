package com.alnolix.lar.bc.rua

/** Receives the reader's answers and progress prompts. */
interface DeviceResponseHandler {
    fun onResponse(data: Map<Parameter, Any>)
    fun onProgress(message: ProgressMessage, additionalMessage: String)
}
