package co.classplus.app.data.model.liveClasses

import java.io.Serializable

/** The warning that the org's live-class credits are used up. */
class CreditsExhaustedMessage(val message: String? = null) : Serializable

/** What is asked before a live class starts without credits left. */
class CreditsExhaustedPrompt(val title: String? = null, val message: String? = null, val buttonText: String? = null)
