/*
 * Cut choices after printing; NONE maps to no bytes in the encoder.
 */
package com.ralretix.ownerapp.printer

enum class CutMode {
    PARTIAL,
    FULL,
    NONE,
}
