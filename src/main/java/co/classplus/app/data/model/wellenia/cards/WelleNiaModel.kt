package co.classplus.app.data.model.wellenia.cards

/**
 * One card of the home feed: its type key (Constants.HomeCardType), cache key and content. The
 * content's [CardData.data] is the model of that type (a list of cards for a carousel).
 */
class WelleNiaModel(val type: String? = null, val cacheKey: String? = null, val data: CardData? = null)

/** A feed card's title, its accept/reject status (0 none, 1 accepted, 2 rejected) and its content. */
class CardData(val title: String? = null, var status: Int = 0, var data: Any? = null)
