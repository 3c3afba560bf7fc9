package com.welsario.controller.ui.screens

// Default content type for list items: none
internal object DeviceListNullContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
