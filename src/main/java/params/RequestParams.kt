package params

/** A request's JSON body, built field by field (Gson writes it as a JSON object). */
class RequestParams : HashMap<String, Any>() {
    /**
     * A repeated key replaces the earlier value.
     */
    fun addString(key: String, value: String) {
        put(key, value)
    }

    fun addInt(key: String, value: Int) {
        put(key, value)
    }
}
