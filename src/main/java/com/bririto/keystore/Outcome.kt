package com.bririto.keystore

/** How a failure classifies: is the KEK structurally gone (CORRUPTED) or just unavailable? */
enum class Outcome { NOT_FOUND, CORRUPTED, UNAVAILABLE }
