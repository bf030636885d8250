/*
 * Shows one item's detail, loaded by the guid in its arguments, and rebuilds the list on every
 * database change while the view lives. The toolbar title follows the loaded item. An item with a
 * QR_CODE attribute gets a payment button that opens QrCodeFragment with that attribute's guid.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

/**
 * An item's detail: its title and text, and the way to its QR payment when it has one.
 */
class DetailFragment : BaseDynamicWidgetFragmentV2() {

    override fun showData() {
        // Tied to the view's lifecycle, so a screen back from the back stack does not keep an
        // observer of its old view.
        App.getDatabase().itemDao().loadByGuid(requireArguments().getLong(ITEM_GUID)).observe(viewLifecycleOwner, Observer { item ->
            sectionTitle = item?.title ?: ""
            // prepareNavigation already ran on resume with an empty title; calling it again makes
            // the toolbar show the loaded title.
            prepareNavigation(requireActivity())
            val model = MyDynamicWidgetListModel()
            model.add(W.detailHeaderWidget(sectionTitle))
            item?.text?.let { model.add(W.baseTextWidget(it)) }
            // Only the first QR_CODE attribute gets a button.
            item?.attributes?.firstOrNull { it.type == AttributeType.QR_CODE.value }?.let { qrCode ->
                model.add(RoundedButtonWidget().apply {
                    text = "Platba"
                    onClickListener = View.OnClickListener { navigator?.navigate(QrCodeFragment.newInstance(qrCode.guid)) }
                })
            }
            w.adapter.updateData(model)
        })
    }

    companion object {
        private const val ITEM_GUID = "ITEM_GUID"

        /**
         * The guid travels in the arguments, so the screen can be recreated with it.
         */
        fun newInstance(itemGuid: Long) = DetailFragment().apply { arguments = Bundle().apply { putLong(ITEM_GUID, itemGuid) } }
    }
}
