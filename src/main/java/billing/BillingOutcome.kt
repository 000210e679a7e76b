package billing

/** The result of a billing call, as its response code. */
class BillingOutcome(val code: Long)
