/*
 * A RecyclerView with the two usual view constructors and no added behaviour.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class IndexFastScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
