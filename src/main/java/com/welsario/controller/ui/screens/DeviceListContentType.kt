/*
 * Turns a list index into its item's content type through the given function.
 */
package com.welsario.controller.ui.screens

internal class DeviceListContentType(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
