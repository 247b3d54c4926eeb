package w7

/** The live session that the polls panel hands its actions to. */
interface PollActionHandler {
    fun dispatch(type: ActionType, sessionId: String)

    /**
     * POLL is the one action type this enum allows.
     */
    enum class ActionType { POLL }
}
