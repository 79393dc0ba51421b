/*
 * Immutable record for one family member's health profile, loaded in ProfileFragment and passed
 * field by field to MemberEditActivity.
 */
package com.eldevan.aidoctor2

data class Profile(
    val id: Int, val name: String, val gender: String, val birthYear: String,
    val conditions: String, val allergies: String, val medications: String,
    val relation: String,                 // self/parent/wife/child
    val familyHistory: String = "",
    val surgeryHistory: String = "",
    val bloodType: String = "",
    val smoking: String = "",
    val drinking: String = "",
    val phone: String = "",
    val address: String = ""
)
