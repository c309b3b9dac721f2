/*
 * Declares what every chip needs: an identity of any type, a label and optional info.
 */
package com.melririx.message.widget.materialchips.model

/** What a chip of [com.melririx.message.widget.materialchips.ChipsInput] shows: its label and, below it in the list, its info. */
interface ChipItem {
    val id: Any
    val label: String
    val info: String?
}
