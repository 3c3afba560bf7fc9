/*
 * Turns a list index into its item's key through the given function.
 */
package com.welsario.controller.ui.screens

internal class DeviceListItemKey(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> { override fun invoke(index: Int): Any = key(items[index]) }
