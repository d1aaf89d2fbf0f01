package com.lorrilia.flutter_rasp

/** An error that crosses the channel to Dart as code, message and details. */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()
