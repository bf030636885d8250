/*
 * Shows a payment as a QR code image followed by text lines for account, variable symbol, amount
 * and message. The fragment is created either from a payment info with an optional local QR image
 * path, or from an attribute guid. onAttach copies these arguments into fields, and showData uses
 * them. A direct payment info is rendered immediately. Otherwise the attribute is observed by guid
 * and its JSON value is converted into a payment. The image comes from the local file when a path
 * is given, or else from a generated-image URL. The share button shares that file or the URL as
 * plain text.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidgetWithButton
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.net.URLEncoder

class QrCodeFragment : BaseDynamicWidgetFragmentV2() {

    companion object {

        private const val ITEM_GUID = "ITEM_GUID"

        private const val PAYMENT_INFO = "PAYMENT_INFO"

        private const val QR_CODE_PATH = "QR_CODE_PATH"

        /**
         * Payment data is loaded later from the attribute with this guid.
         */
        fun newInstance(guid: Long): QrCodeFragment {
            val fragment = QrCodeFragment()
            val bundle = Bundle()
            bundle.putLong(ITEM_GUID, guid)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Either value may be null. bundleOf accepts nulls and stores them as-is.
         */
        fun newInstance(paymentInfo: PaymentInfo?, qrCodePath: String?): QrCodeFragment {
            val fragment = QrCodeFragment()
            fragment.arguments = bundleOf(
                PAYMENT_INFO to paymentInfo,
                QR_CODE_PATH to qrCodePath
            )
            return fragment
        }

    }

    private var guid: Long? = null
    private var qrCodePath: String? = null
    private var paymentInfo: PaymentInfo? = null

    override var sectionTitle: String = "Platba"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Bundle.getLong returns 0 for a missing key, so guid is null only when the fragment has
        // no arguments at all.
        guid = arguments?.getLong(ITEM_GUID)
        paymentInfo = arguments?.getSerializable(PAYMENT_INFO) as? PaymentInfo
        qrCodePath = arguments?.getString(QR_CODE_PATH)
    }


    override fun showData() {
        super.showData()

        // Builds the URL of a generated payment QR code image for the current payment info
        fun getQrCodeUrl(paymentInfo: PaymentInfo?): String {
            // The account is split into number and bank code. For example, "123/0100" gives
            // ["123","0100"], and "123" gives a single element with no bank code appended. The
            // only caller, prepareWidgets, reaches this only after checking that account and
            // amount are non-null.
            val account = paymentInfo!!.account?.split("/") ?: listOf<String>()
            // Every parameter is appended with a leading "&", so the query starts with "?&"; e.g.
            // "123/0100", amount 50 yields
            // "...image?&accountNumber=123&bankCode=0100&amount=50&currency=CZK&size=200".
            val sb = StringBuilder().append("https://api.paylibo.com/paylibo/generator/czech/image?")
            sb.append("&accountNumber=${account[0]}")
            if (account.size > 1) {
                sb.append("&bankCode=${account[1]}")
            }
            sb.append("&amount=${paymentInfo.amount}")
            if (!paymentInfo.message.isNullOrBlank()) {
                // Only the message is URL-encoded (UTF-8). The account number, bank code, amount
                // and variable symbol are appended as they are.
                sb.append("&message=${URLEncoder.encode(paymentInfo.message, "UTF-8")}")
            }
            if (!paymentInfo.variableSymbol.isNullOrBlank()) {
                sb.append("&vs=${paymentInfo.variableSymbol}")
            }
            sb.append("&currency=CZK")
            sb.append("&size=200")
            return sb.toString()
        }

        fun prepareWidgets(paymentInfo: PaymentInfo, pathString: String?) {
            val model = MyDynamicWidgetListModel()
            // Both account and amount are needed to build a QR code, and if either is missing a
            // single error text replaces all widgets.
            if (paymentInfo.account != null && paymentInfo.amount != null) {
                if (pathString != null) {
                    // If the path cannot be resolved to a file, the widget URL stays unset and the
                    // share click does nothing.
                    val qrCodeFile = PreparatorUtils.getLocalFileFromPath(pathString)
                    val path = qrCodeFile?.absolutePath
                    val widget = ImageWidgetWithButton().apply {
                        path?.let { url = it }
                        heightPx = 600
                        widthPx = 600
                        buttonRes = R.drawable.ic_share
                        onClickListener = View.OnClickListener {
                            // The resolved file and the hosting activity are handed to ShareImage.
                            qrCodeFile?.let { file ->
                                ShareImage(requireActivity(), file).execute()
                            }
                        }
                    }
                    model.add(widget)
                } else {
                    val url = getQrCodeUrl(paymentInfo)
                    val widget = ImageWidgetWithButton().apply {
                        this.url = url
                        heightPx = 600
                        widthPx = 600
                        buttonRes = R.drawable.ic_share
                        // The generated URL itself is shared as plain text through a chooser with
                        // no title.
                        onClickListener = View.OnClickListener {
                            startActivity(Intent.createChooser(Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, url)
                                type = "text/plain"
                            }, null))
                        }
                    }
                    model.add(widget)
                }
                model.add(TextWidget().apply {
                    // The full account string is shown, including the "/bank code" part if
                    // present.
                    text = appContext.getString(R.string.account_number_title, paymentInfo.account)
                })
                if (!paymentInfo.variableSymbol.isNullOrBlank()) {
                    model.add(TextWidget().apply {
                        text = appContext.getString(R.string.vs_title, paymentInfo.variableSymbol)
                    })
                }
                model.add(TextWidget().apply {
                    text = appContext.getString(R.string.amount_title, paymentInfo.amount.toString())
                })
                if (!paymentInfo.message.isNullOrBlank()) {
                    model.add(TextWidget().apply {
                        text = appContext.getString(R.string.message_title, paymentInfo.message)
                    })
                }
            } else {
                model.add(TextWidget().apply {
                    text = appContext.getString(R.string.error)
                })
            }
            w.adapter?.updateData(model)
        }

        // Direct payment info takes precedence, and the guid lookup runs only when no payment info
        // was passed.
        if (paymentInfo != null) {
            prepareWidgets(paymentInfo!!, qrCodePath)
        } else if (guid != null) {
            // The observation is tied to this fragment's lifecycle, so each change of the
            // attribute rebuilds the widget list.
            App.getDatabase().attributeDao().getAttributeByGuid(guid!!).observe(this,
                Observer {
                    val payment = TypeConvertors().paymentFromJson(it?.value)
                    // When the conversion yields null (for example, no attribute value), nothing
                    // is rendered and the previous list stays.
                    if (payment != null) {
                        // The local QR image path is taken from the attribute's own path value.
                        prepareWidgets(payment, it!!.path?.value)
                    }
                })
        }


    }

}
