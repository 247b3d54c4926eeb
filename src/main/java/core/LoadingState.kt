package core

/** Where a request for data stands. */
enum class LoadingState { LOADING, SUCCESS, ERROR }
