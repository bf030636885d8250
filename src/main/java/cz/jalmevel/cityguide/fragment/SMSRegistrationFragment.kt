/*
 * Drives a three-state SMS registration screen: each time topics load, it rebuilds the widget list
 * from the stored user and code. With no stored user it shows a registration form, with a user but
 * no code a read-only view with an SMS code dialog, and with both a verified view where topics can
 * be changed or the account deleted. Every network call is observed through
 * observeOnceWhenFinished, writes its result into CityguidePrefs and then calls showData again, so
 * the prefs alone decide which layout comes next. Button states are recomputed by scanning the
 * list model currently held by w.adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationTopic
import cz.jalmevel.cityguide.repository.SMSRegistrationRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.TopicSwitchWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.cityguide.widget.W

/**
 * The three widget fields are reused on every rebuild of the registration form, so
 * refreshLoginButton always acts on the button instance that is on screen.
 */
class SMSRegistrationFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Read by prepareNavigation as the toolbar title.
     */
    override var sectionTitle: String = appContext.getString(R.string.sms_registration_title)

    /**
     * Optional nickname field; each edit re-runs refreshLoginButton even though isAllSet ignores
     * the name, so typing here only re-evaluates the other conditions.
     */
    val nameW = W.getEditTextWidget(
        appContext.getString(R.string.nickname),
        "",
        InputType.TYPE_CLASS_TEXT,
        EditorInfo.IME_ACTION_DONE,
        object : IEditTextDelegate {
            override fun afterTextChanged(name: String, valid: Boolean) {
                refreshLoginButton()
            }
        }
    ).apply {
        paddingTopPx = getDp(0)
        required = false
    }

    /**
     * Required phone field; its text is the only text condition isAllSet checks, and
     * registration() sends it as the phone.
     */
    val phoneW = W.getEditTextWidget(
        appContext.getString(R.string.phone),
        "",
        InputType.TYPE_CLASS_NUMBER,
        EditorInfo.IME_ACTION_DONE,
        object : IEditTextDelegate {
            override fun afterTextChanged(name: String, valid: Boolean) {
                refreshLoginButton()
            }
        }
    ).apply {
        paddingTopPx = getDp(0)
        required = true
    }

    /**
     * Starts disabled and is enabled only through refreshLoginButton; a click sends a first
     * registration via registration().
     */
    val registrationButtonW = RoundedButtonWidget().apply {
        fillColor = appContext?.getETColor(R.color.colorPrimary)
        textColorRes = R.color.white
        heightPx = getDp(50)
        widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        roundRadiusPx = getDp(30f)
        onClickListener = View.OnClickListener {
            registration()
        }
        enable = false
        text = appContext.getString(R.string.registration)
    }

    /**
     * After the base preparation, shows the toolbar with sectionTitle as its title.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as MainActivity).showToolbar(title = this.sectionTitle)
    }

    /**
     * A new repository is created on every call; LOADING shows the loading state and any other
     * status hides it before the result is handled.
     */
    override fun showData() {
        val repo = SMSRegistrationRepository()
        val data = repo.topics()
        data?.observeOnceWhenFinished(this, Observer { resource ->
            if (resource.status == Status.LOADING) {
                w.showLoading()
            } else {
                w.hideLoading()
                // Success needs both SUCCESS status and a null errorCode; a SUCCESS response that
                // carries an errorCode drops to the server-error dialog below.
                if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                    resource.data?.let { data ->
                        data.topics?.let { topics ->
                            if (CityguidePrefs.userForSMS == null) {
                                return@let showRegistration(topics)
                            }

                            if (CityguidePrefs.SMSCode != null) {
                                showVerifiedUser(topics)
                            } else {
                                showRegistredUser()
                            }
                        }
                    }
                    // Leaves the observer so none of the error branches run after a successful
                    // load.
                    return@Observer
                }
                // A server errorCode takes precedence over the transport status, and each error
                // path replaces the list with the retry widget.
                if (resource.data?.errorCode != null) {
                    context?.showOkDialog(
                        resource.data?.message.toString(),
                        resource.data?.description.toString()
                    )
                    showNoData()
                } else if (resource.status == Status.ERROR_CONNECTION) {
                    context?.showOkDialog(
                        getString(R.string.connection_error),
                        getString(R.string.connection_error_description)
                    )
                    showNoData()
                } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                    context?.showOkDialog(
                        getString(R.string.error),
                        getString(R.string.unknown_error_description)
                    )
                    showNoData()
                }
            }
        })
    }

    /**
     * Replaces the whole list with a single widget whose click calls showData again, acting as a
     * retry.
     */
    fun showNoData() {
        val models = MyDynamicWidgetListModel()

        models.add(NoDataWidget().apply {
            onClickListener = View.OnClickListener {
                showData()
            }
            iconRes = R.drawable.ic_refresh
        })

        w.adapter?.updateData(models)
    }

    /**
     * The user is read from prefs once and captured by the update and delete button handlers, so
     * both act on the user stored when this view was built.
     */
    fun showVerifiedUser(topics: List<SMSRegistrationTopic>) {
        val models = MyDynamicWidgetListModel()
        val user = CityguidePrefs.userForSMS

        // Created before the topic switches so their callbacks can capture it and toggle it; it
        // starts disabled, so a resend is only possible after the selection differs from the
        // stored one.
        val updateW = RoundedButtonWidget()

        updateW.apply {
            fillColor = appContext?.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            paddingBottomPx = 0
            // Unlike registration(), this passes the stored SMSCode; the topic string is built
            // from whichever switches are checked at click time.
            onClickListener = View.OnClickListener {
                sendRegistration(
                    user?.phone ?: "",
                    user?.nickname ?: "",
                    CityguidePrefs.SMSCode
                )
            }
            enable = false
            text = getString(R.string.refresh_sms)
        }

        models.add(W.detailHeaderWidget(getString(R.string.user)))

        // Name and phone are shown read-only, so the phone uses a text input type here.
        models.add(W.getEditTextWidget(getString(R.string.name), user?.nickname, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE)
                .apply {
                    this.paddingTopPx = getDp(0)
                    editable = false
                }
        )

        models.add(W.getEditTextWidget(getString(R.string.phone), user?.phone, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE)
                .apply {
                    editable = false
                }
        )

        // Each switch starts checked when the stored user's usersTopics has an entry with the same
        // id.
        for (t in topics) {
            val usersTopic = user?.usersTopics?.find { it?.id == t.id }
            models.add(TopicSwitchWidget(t).apply {
                isChecked = usersTopic != null
                backgroundColor = sectionColor
                // Enables the update button only when at least one topic is checked and the
                // checked set differs from the stored one. Example: stored {1,2}, checked {1,3}:
                // changed, so enabled; checked {1,2}: unchanged, so disabled; nothing checked:
                // disabled even though the stored topics differ.
                onCheckedChange = {
                    var somethingChanged = false
                    // Compare against the currently stored subscription, not the one captured when the list was built
                    val usersTopics = CityguidePrefs.userForSMS?.usersTopics
                    val checkedWidgets = w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()?.filter { it.isChecked }
                    if (usersTopics != null) {
                        // This pass catches stored topics that were unchecked.
                        for (uT in usersTopics) {
                            val checkedW = checkedWidgets?.find { it.topic.id == uT?.id }
                            if (checkedW == null) {
                                somethingChanged = true
                            }
                        }
                    }

                    checkedWidgets?.forEach {
                        // This pass catches checked topics that are not stored yet.
                        val uT = usersTopics?.find { uT ->
                            uT?.id == it.topic.id
                        }
                        if (uT == null) {
                            somethingChanged = true
                        }
                    }
                    updateW.buttonEnable((checkedWidgets?.size ?: 0) > 0 && somethingChanged)
                }
            })
        }

        // Added after the switches so it sits below the topic list.
        models.add(updateW)

        // The confirmation names the stored phone; confirming calls sendLogout, and the prefs are
        // cleared only once the server accepts it.
        models.add(RoundedButtonWidget().apply {
            fillColor = appContext?.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            paddingBottomPx = 0
            onClickListener = View.OnClickListener {
                context?.showYesNoDialog(
                    getString(R.string.delete_user_data),
                    appContext.getString(R.string.delete_user_description_part) + " " + user?.phone + "?", { _, _ ->
                        sendLogout()
                    })
            }
            enable = true
            text = getString(R.string.delete_user_data2)
        })

        w.adapter?.updateData(models)
    }

    /**
     * Shown when a user is stored but no SMSCode is; no topics are listed, only the data,
     * verification and deletion.
     */
    fun showRegistredUser() {
        val models = MyDynamicWidgetListModel()
        val user = CityguidePrefs.userForSMS

        models.add(W.detailHeaderWidget(getString(R.string.user)).apply {
            paddingBottomPx = getDp(0)
        })

        models.add(W.getEditTextWidget(getString(R.string.name), user?.nickname, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE)
            .apply {
                paddingTopPx = getDp(0)
                editable = false
            }
        )

        models.add(W.getEditTextWidget(getString(R.string.phone), user?.phone, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE)
            .apply {
                editable = false
            }
        )

        models.add(W.baseTextWidget(getString(R.string.verify_sms_description)).apply { linespacingMultiplier = 1.5f })

        models.add(RoundedButtonWidget().apply {
            fillColor = appContext?.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            paddingBottomPx = 0
            onClickListener = View.OnClickListener {
                // Opens the code entry dialog; a successful check stores the code and moves the
                // screen to the verified view.
                showCheckCodeDialog()
            }
            enable = true
            text = getString(R.string.verify)
        })

        models.add(RoundedButtonWidget().apply {
            fillColor = appContext?.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            paddingBottomPx = 0
            onClickListener = View.OnClickListener {
                context?.showYesNoDialog(
                    getString(R.string.delete_user_data),
                    appContext.getString(R.string.delete_user_description_part) + " " + user?.phone + "?"
                    ,{ _, _ ->
                        CityguidePrefs.userForSMS = null
                        // Deletion here is local only, with no server call. With both prefs
                        // cleared, showData takes the registration branch.
                        CityguidePrefs.SMSCode = null
                        showData()
                    })
            }
            enable = true
            text = getString(R.string.delete_user_data2)
        })

        w.adapter?.updateData(models)
    }

    /**
     * Reached only when userForSMS is null, so user is null here: the fields are set to null text
     * and every topic switch starts unchecked.
     */
    fun showRegistration(topics: List<SMSRegistrationTopic>) {
        val models = MyDynamicWidgetListModel()
        val user = CityguidePrefs.userForSMS

        models.add(W.baseTextWidget(getString(R.string.sms_registration_description)).apply {
            paddingBottomPx = 0
            linespacingMultiplier = 1.5f
        })

        models.add(nameW.apply {
            textValue = user?.nickname
            editable = true
        })

        models.add(phoneW.apply {
            textValue = user?.phone
            editable = true
        })

        // The asterisk marks topics as required, which matches isAllSet needing at least one
        // checked topic.
        models.add(W.detailHeaderWidget(appContext.getString(R.string.choose_favorite_cat) + " *").apply {
            linespacingMultiplier = 1.5f
            paddingBottomPx = getDp(10)
            paddingTopPx = getDp(32)
        })

        for (t in topics) {
            val usersTopic = user?.usersTopics?.find { it?.id == t.id }
            models.add(TopicSwitchWidget(t).apply {
                isChecked = usersTopic != null
                backgroundColor = sectionColor
                onCheckedChange = {
                    refreshLoginButton()
                }
            })
        }

        models.add(W.baseTextWidget(appContext.getString(R.string.sms_registration_agreements_description)).apply { linespacingMultiplier = 1.5f }.apply {
            paddingBottomPx = getDp(0)
        })

        // The custom id lets isAllSet tell this switch apart from other SwitchWidgets. It starts
        // unchecked, so registration stays disabled until it is ticked.
        models.add(SwitchWidget().apply {
            customId = AGREEMENTS_CUSTOM_ID
            title = getString(R.string.agree_with_conditions)
            isChecked = false
            backgroundColor = sectionColor
            onCheckedChange = {
                refreshLoginButton()
            }
        })

        // Reused instance, so refreshLoginButton changes the button that is on screen. Its enable
        // state is checked again once the new form is in the list.
        models.add(registrationButtonW)

        w.adapter?.updateData(models)
        // Must run after updateData, because isAllSet reads the adapter's model; called earlier it
        // would judge the previous list.
        refreshLoginButton()
    }

    /**
     * sendRegistration builds the topic string from the list model; code is null for a first
     * registration.
     */
    fun registration() {
        // A null phone or name is sent as an empty string.
        sendRegistration(phoneW.textValue ?: "", nameW.textValue ?: "", null)
    }

    /**
     * Builds the dialog by hand so its positive button can stay disabled until a code is typed.
     */
    fun showCheckCodeDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val layout = FrameLayout(requireContext())
        val codeW = EditText(requireContext())
        layout.addView(codeW)
        layout.setPadding(getDp(20), 0, getDp(20), 0)
        codeW.hint = getString(R.string.code)


        builder.apply {
            setTitle(getString(R.string.verify))
            setMessage(getString(R.string.sms_code_description))
            setView(layout)
            setPositiveButton(getString(R.string.verify)) { _, _ ->
                val code = codeW.text.toString()
                val user = CityguidePrefs.userForSMS

                // A missing stored user sends an empty phone.
                val request = CodeVerifyReq(user?.phone ?: "", code)
                val repo = SMSRegistrationRepository()
                val data = repo.codeVerify(request)
                data?.observeOnceWhenFinished(this@SMSRegistrationFragment, Observer { resource ->
                    if (resource.status == Status.LOADING) {
                        w.showLoading()
                    } else {
                        // Unlike showData, the status checks below still run for a LOADING result.
                        w.hideLoading()
                    }
                    if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                        resource.data?.let { data ->
                            data.user?.let {
                                CityguidePrefs.userForSMS = it
                                // Code and returned user are stored together, so the following
                                // showData takes the verified branch.
                                CityguidePrefs.SMSCode = code
                                appContext.toast(getString(R.string.successfully_verified))
                                showData()
                            }
                        }
                        return@Observer
                    }
                    if (resource.data?.errorCode != null) {
                        // 403 drops only the code, which leads back to the unverified view; 404
                        // drops both, which leads back to the registration form. Either way the
                        // server's message dialog follows the rebuild.
                        if (resource.data?.errorCode == 403) {
                            CityguidePrefs.SMSCode = null
                            showData()
                        } else if (resource.data?.errorCode == 404) {
                            CityguidePrefs.SMSCode = null
                            CityguidePrefs.userForSMS = null
                            showData()
                        }
                        context?.showOkDialog(
                            resource.data?.message.toString(),
                            resource.data?.description.toString()
                        )
                    } else if (resource.status == Status.ERROR_CONNECTION) {
                        context?.showOkDialog(
                            getString(R.string.connection_error),
                            getString(R.string.connection_error_description)
                        )
                    } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                        context?.showOkDialog(
                            getString(R.string.error),
                            getString(R.string.unknown_error_description)
                        )
                    }
                })
            }
            setNegativeButton(appContext.getString(R.string.cancel)) { _, _ ->
                // Do nothing
            }
        }

        // The button is looked up after show() because AlertDialog creates its buttons only when
        // the dialog is shown; it starts disabled.
        val dialog: AlertDialog = builder.show()
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        codeW.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty, so entering "  " keeps the button
                // disabled.
                positiveButton.isEnabled = !(s == null || s.isBlank())
            }

        })
    }

    /**
     * Called from the field watchers, the topic and agreement switches, and after the form is
     * rebuilt.
     */
    fun refreshLoginButton() {
        registrationButtonW.buttonEnable(isAllSet())
    }

    /**
     * Needs a non-blank phone, at least one checked topic and the checked agreement switch; the
     * name is not required. Each firstOrNull only tests that a match exists.
     */
    fun isAllSet(): Boolean {
        val topics = w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()?.filter { it.isChecked }?.firstOrNull()
        val agreement = w.adapter?.model?.filterIsInstance<SwitchWidget>()?.filter { it.isChecked && it.customId == AGREEMENTS_CUSTOM_ID }?.firstOrNull()
        return !phoneW.textValue.isNullOrBlank() && topics != null && agreement != null
    }

    /**
     * Joins the ids of checked topic switches in list order, e.g. checked ids 4, 7, 9 give
     * "4,7,9"; with none checked an empty string is sent.
     */
    fun sendRegistration(phone: String, name: String, code: String?) {
        val topics = w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()
        var t = ""
        topics?.forEach {
            if (it.isChecked) {
                // An empty accumulator means this is the first id, so no leading comma is added.
                t += if (t == "") {
                    it.topic.id.toString()
                } else {
                    "," + it.topic.id
                }
            }
        }

        val repo = SMSRegistrationRepository()
        val request = SMSRegistrationReq(phone, name, t, code)
        val data = repo.registration(request)
        data.observeOnceWhenFinished(this@SMSRegistrationFragment, Observer { resource ->
            if (resource.status == Status.LOADING) {
                w.showLoading()
            } else {
                w.hideLoading()
            }
            if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                resource.data?.let { data ->
                    data.user?.let {
                        // Only the user is stored; SMSCode is left as it was. After a first
                        // registration it is null, so showData shows the unverified view; an
                        // update from the verified view keeps its code and returns there.
                        CityguidePrefs.userForSMS = it
                        showData()
                    }
                }
                return@Observer
            }
            if (resource.data?.errorCode != null) {
                // 403 clears the code, so the rebuild lands on the unverified view; the dialog
                // pairs a generic error title with the server message.
                if (resource.data?.errorCode == 403) {
                    CityguidePrefs.SMSCode = null
                    showData()
                }
                context?.showOkDialog(
                    getString(R.string.error),
                    resource.data?.message.toString()
                )
            } else if (resource.status == Status.ERROR_CONNECTION) {
                context?.showOkDialog(
                    getString(R.string.connection_error),
                    getString(R.string.connection_error_description)
                )
            } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                context?.showOkDialog(
                    getString(R.string.error),
                    getString(R.string.unknown_error_description)
                )
            }
        })

    }

    /**
     * Sends the stored phone and code in the same request type as code verification.
     */
    fun sendLogout() {
        val code = CityguidePrefs.SMSCode
        val user = CityguidePrefs.userForSMS

        val request = CodeVerifyReq(user?.phone, code)
        val repo = SMSRegistrationRepository()
        val data = repo.logout(request)
        data?.observeOnceWhenFinished(this@SMSRegistrationFragment, Observer { resource ->
            if (resource.status == Status.LOADING) {
                w.showLoading()
            } else {
                w.hideLoading()
            }
            // Success clears both prefs, so showData returns to the registration form.
            if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                CityguidePrefs.userForSMS = null
                CityguidePrefs.SMSCode = null
                showData()
                return@Observer
            }
            if (resource.data?.errorCode != null) {
                // Here 401, not 403, drops only the code; 404 drops both, as in code verification.
                if (resource.data?.errorCode == 401) {
                    CityguidePrefs.SMSCode = null
                    showData()
                } else if (resource.data?.errorCode == 404) {
                    CityguidePrefs.SMSCode = null
                    CityguidePrefs.userForSMS = null
                    showData()
                }
                context?.showOkDialog(
                    resource.data?.message.toString(),
                    resource.data?.description.toString()
                )
            } else if (resource.status == Status.ERROR_CONNECTION) {
                context?.showOkDialog(
                    getString(R.string.connection_error),
                    getString(R.string.connection_error_description)
                )
            } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                context?.showOkDialog(
                    getString(R.string.error),
                    getString(R.string.unknown_error_description)
                )
            }
        })
    }

    companion object {
        /**
         * Shared by the agreement switch in showRegistration and the lookup in isAllSet; the two
         * must match for registration to become enabled.
         */
        const val AGREEMENTS_CUSTOM_ID = "AGREEMENTS_CUSTOM_ID"
    }
}
