package co.classplus.app.data.model.student

/** A test's links (the stats screen's view type names them; it has none to show). */
class TestLinkModel {
    /**
     * It has no fields, so parsing fills nothing in.
     */
    class TestLink
}
