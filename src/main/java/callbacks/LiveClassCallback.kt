package callbacks

/** The host of the live-session pager; the pager only keeps it. */
interface LiveClassCallback
