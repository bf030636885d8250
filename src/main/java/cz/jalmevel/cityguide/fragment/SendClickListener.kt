/*
 * Turns a send action into a click listener that ignores the clicked view.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

internal class SendClickListener(private val send: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        send.invoke()
    }

}
