/*
 * A growable list of widgets that callers fill and pass to MyDynamicWidgetAdapter, which copies
 * its contents.
 */
package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class MyDynamicWidgetListModel {

    val widgets = mutableListOf<MyDynamicWidget<*>>()

    fun add(widget: MyDynamicWidget<*>) = widgets.add(widget)

    fun addAll(list: Collection<MyDynamicWidget<*>>) = widgets.addAll(list)

    fun clear() = widgets.clear()

    fun size() = widgets.size
}
