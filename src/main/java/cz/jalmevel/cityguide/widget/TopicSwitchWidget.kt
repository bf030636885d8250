/*
 * Shows the name of an SMS registration topic as a switch label.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.preparator.SMSRegistrationTopic

class TopicSwitchWidget(val topic : SMSRegistrationTopic) : SwitchWidget() {

    override var title: String = topic.name ?: ""

}
