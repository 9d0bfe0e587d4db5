/*
 * One item and one folder of a JSON export, read by kotlinx.serialization; absent keys take the
 * defaults. The item type is 1 login, 2 secure note, 3 card, 4 identity.
 */
package com.syrenex

import kotlinx.serialization.Serializable

@Serializable
internal class BwItem(
    val type: Int = 0,
    val name: String? = null,
    val notes: String? = null,
    val folderId: String? = null,
    val login: BwLogin? = null,
    val card: BwCard? = null,
    val identity: BwIdentity? = null,
    val fields: List<BwField> = emptyList(),
)

@Serializable
internal class BwFolder(val id: String? = null, val name: String? = null)

/** A custom field; type 1 is hidden. */
@Serializable
internal class BwField(val name: String? = null, val value: String? = null, val type: Int = 0)

@Serializable
internal class BwCard(
    val cardholderName: String? = null,
    val brand: String? = null,
    val number: String? = null,
    val expMonth: String? = null,
    val expYear: String? = null,
    val code: String? = null,
)

@Serializable
internal class BwIdentity(
    val title: String? = null,
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val address3: String? = null,
    val city: String? = null,
    val state: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
    val company: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val ssn: String? = null,
    val username: String? = null,
    val passportNumber: String? = null,
    val licenseNumber: String? = null,
)
