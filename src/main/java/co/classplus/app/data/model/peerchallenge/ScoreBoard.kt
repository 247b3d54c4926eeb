/*
 * Shapes the peer-challenge scoreboard card on a batch's overview. ScoreBoardSummary pairs a title
 * with a ScoreBoardCard, and the card holds two info blocks, a background image, a call-to-action
 * link and a footer.
 */
package co.classplus.app.data.model.peerchallenge

import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** A batch's peer-challenge scoreboard card, with its title. */
class ScoreBoardSummary(val title: String? = null, val scoreboardCard: ScoreBoardCard? = null)

class ScoreBoardCard(
    val info: Info? = null,
    val info2: Info? = null,
    val backgroundUrl: String? = null,
    val cta: Link? = null,
    val footer: Footer? = null
) {
    class Info(val icon: String? = null, val heading: String? = null, val subHeading: String? = null)

    /**
     * The text and its colour come as the server sends them, and a tap follows the deeplink.
     */
    class Link(val text: String? = null, val textColor: String? = null, val deeplink: DeeplinkModel? = null)

    /**
     * Text and its colour sit between a left and a right icon, and the footer has its own
     * deeplink.
     */
    class Footer(
        val leftIcon: String? = null,
        val rightIcon: String? = null,
        val text: String? = null,
        val textColor: String? = null,
        val deeplink: DeeplinkModel? = null
    )
}
