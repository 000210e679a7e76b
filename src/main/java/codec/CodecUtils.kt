package codec

import billing.BillingOutcome

object CodecUtils {
    /** The success reply for [value]. */
    fun ok(value: Any?): List<Any?> = listOf(value)

    fun encode(outcome: BillingOutcome): Long = outcome.code
}
