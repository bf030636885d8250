/*
 * An ItemTouchHelper callback that lets rows be dragged up or down. Each step moves the widget in
 * the adapter and then tells the optional delegate.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the user reorder the widget list by a long press and a drag.
 */
class SwipeAndDragHelper(
    private val adapter: MyDynamicWidgetAdapter,
    private val type: Type,
    private val delegate: MoveSwipeAndDragHelperDelegate?
) : ItemTouchHelper.Callback() {

    enum class Type { DRAG }

    fun interface MoveSwipeAndDragHelperDelegate {
        fun onMoved()
    }

    /**
     * The swipe directions are 0, so onSwiped is never reached.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled() = type == Type.DRAG

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // onMove fires for each row passed during one drag, so the delegate may be called several
        // times in a single drag.
        adapter.moveWidget(viewHolder.adapterPosition, target.adapterPosition)
        delegate?.onMoved()
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
