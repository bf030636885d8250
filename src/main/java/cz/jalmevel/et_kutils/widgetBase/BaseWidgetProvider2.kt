/*
 * Connects a widget list screen to a MyDynamicWidgetAdapter. init looks up the recycler view, the
 * pull-to-refresh layout and the progress bar in an inflated view and puts the adapter on the
 * recycler; the other methods then act on those views. Every view call goes through a safe call,
 * so before init, or when the layout lacks an id, they do nothing. The adapter owns the widget
 * list and uses each widget's layout id as its view type.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Holds the widget list of a screen: the recycler view with its adapter, the pull-to-refresh
 * layout and the loading indicator of the et_kutils widget layout.
 */
class BaseWidgetProvider2 {

    var recyclerView: IndexFastScrollRecyclerView? = null
        private set
    var swipeLayout: SwipeRefreshLayout? = null
        private set
    private var progressBar: ProgressBar? = null
    val adapter = MyDynamicWidgetAdapter()

    var swipeAndDragHelperDelegate: SwipeAndDragHelper.MoveSwipeAndDragHelperDelegate? = null
    /**
     * attachSwipeAndDrag reads both fields, so set them before calling it; a null type attaches
     * nothing.
     */
    var swipeAndDragHelperType: SwipeAndDragHelper.Type? = null

    /**
     * Takes the views of a newly made screen view; the adapter and its widgets stay.
     */
    fun init(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView?.layoutManager = LinearLayoutManager(view.context)
        recyclerView?.adapter = adapter
        // Pull-to-refresh stays off until swipeToRefresh turns it on.
        swipeLayout?.isEnabled = false
    }

    fun attachSwipeAndDrag() {
        val type = swipeAndDragHelperType ?: return
        ItemTouchHelper(SwipeAndDragHelper(adapter, type, swipeAndDragHelperDelegate)).attachToRecyclerView(recyclerView)
    }

    fun showLoading() = progressBar?.visible(true)

    fun hideLoading() = progressBar?.visible(false)

    fun swipeToRefresh(onRefresh: () -> Unit) {
        swipeLayout?.isEnabled = true
        swipeLayout?.setOnRefreshListener { onRefresh() }
    }
}

class MyDynamicWidgetAdapter : RecyclerView.Adapter<MyDynamicWidget.DynamicViewHolder>() {

    val model: MutableList<MyDynamicWidget<*>> = mutableListOf()

    fun updateData(model: MyDynamicWidgetListModel) {
        this.model.clear()
        this.model.addAll(model.widgets)
        notifyDataSetChanged()
    }

    fun updateDataUsingDiff(model: MyDynamicWidgetListModel) = updateUsingDiff(model) { old, new -> old === new }

    fun updateDataUsingDiffByIdStr(model: MyDynamicWidgetListModel) =
        updateUsingDiff(model) { old, new -> old === new || (old.idString.isNotEmpty() && old.idString == new.idString) }

    /**
     * areContentsTheSame always returns false, so every matched item is also sent as a change and
     * rebound. With the identity check, old [A, B] and new [B, C] give: A removed, B changed, C
     * inserted.
     */
    private fun updateUsingDiff(model: MyDynamicWidgetListModel, same: (MyDynamicWidget<*>, MyDynamicWidget<*>) -> Boolean) {
        // This is a snapshot, because the callback reads the old list after model has been
        // replaced.
        val old = this.model.toList()
        val new = model.widgets.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(o: Int, n: Int) = same(old[o], new[n])
            override fun areContentsTheSame(o: Int, n: Int) = false
        })
        // The new list is in place before the dispatch, because the recycler may read the adapter
        // while it handles the notifications.
        this.model.clear()
        this.model.addAll(new)
        diff.dispatchUpdatesTo(this)
    }

    fun updateWidget(widget: MyDynamicWidget<*>) {
        // indexOf matches by equals, and a widget that is not in the list is ignored.
        val index = model.indexOf(widget)
        if (index >= 0) notifyItemChanged(index)
    }

    fun moveWidget(from: Int, to: Int) {
        // The item moves to index to and the others shift: moving 1 to 3 in [A, B, C, D] gives [A,
        // C, D, B].
        model.add(to, model.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun getItemCount() = model.size

    /**
     * The layout id is the view type, so onCreateViewHolder inflates viewType directly.
     */
    override fun getItemViewType(position: Int) = model[position].getViewLayoutId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyDynamicWidget.DynamicViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: MyDynamicWidget.DynamicViewHolder, position: Int) {
        val widget = model[position] as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
        // Padding is set on every bind, so a recycled row does not keep another widget's padding.
        holder.itemView.setPadding(widget.paddingLeftPx, widget.paddingTopPx, widget.paddingRightPx, widget.paddingBottomPx)
        widget.bind(holder)
    }
}
