package com.bririto.keystore

/** An outcome classified as [Outcome], carrying the original [error]. */
data class Classified(val outcome: Outcome, val error: KsError)
