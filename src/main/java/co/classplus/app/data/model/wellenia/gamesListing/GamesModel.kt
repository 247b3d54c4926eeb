package co.classplus.app.data.model.wellenia.gamesListing

import co.classplus.app.data.model.wellenia.CTAModel

/** The games card: its headings and the games to pick from. */
class GamesModel(
    val title: String? = null,
    val viewAll: CTAModel? = null,
    val heading: String? = null,
    val subHeading: String? = null,
    val contents: ArrayList<GamesData>? = null
) {
    /**
     * One game to pick: its icon, title, description and its call to action.
     */
    class GamesData(val icon: String? = null, val title: String? = null, val description: String? = null, val cta: CTAModel? = null)
}
