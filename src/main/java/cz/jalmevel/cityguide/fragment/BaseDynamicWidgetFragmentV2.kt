package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2

/**
 * A screen made of a list of widgets. The widget provider outlives the view, so a screen that
 * comes back from the back stack shows the widgets it had.
 */
open class BaseDynamicWidgetFragmentV2 : BaseFragment() {

    val w = BaseWidgetProvider2()

    open fun addToInitAdditional(w: BaseWidgetProvider2) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_widgets, container, false)
        // The provider is initialised before subclasses add to it, and swipe and drag is attached
        // only after their additions.
        w.init(view)
        addToInitAdditional(w)
        w.attachSwipeAndDrag()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so w is initialised and viewLifecycleOwner is available.
        showData()
    }

    open fun showData() {}
}
