package purchases

/** Takes the failures of purchases-updated calls. */
interface PurchaseHost {
    fun report(update: Any)
}
