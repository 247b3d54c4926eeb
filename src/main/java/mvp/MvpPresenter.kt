package mvp

/** What a fee list asks its screen's presenter: the org's tax rate (percent). */
interface MvpPresenter<V : MvpView> {
    /**
     * A percent, so 18.0 means 18%.
     */
    fun getOrgTaxValue(): Double
}
