/*
 * Builds navigation route strings, either as fixed constants or as functions that pass an id or
 * name through uriEncode before placing it in a path segment or query parameter.
 */
package com.syrenex

/**
 * Navigation route strings.
 */
object Routes {

    const val LOCK = "lock"
    const val ONBOARDING = "onboarding"

    const val HOME = "home"
    /**
     * NOTES and TOTP_CODES are vals rather than consts because they are built by calling browse;
     * for a key k each equals browse/k.
     */
    val NOTES = Routes.browse(BrowseTab.Notes.key)
    val TOTP_CODES = Routes.browse(BrowseTab.Codes.key)
    const val SETTINGS_CATEGORY = "settings"

    /** The browsing page for a tab key. */
    fun browse(category: String): String = "browse/$category"
    const val BROWSE = "browse/{category}"
    const val LoginDetail = "login_detail/{id}"
    const val CardDetail = "card_detail/{id}"
    const val ID_DETAIL = "id_detail/{id}"
    const val LOGIN_FORM = "login_form?id={id}"
    const val CARD_FORM = "card_form?id={id}"
    const val ID_FORM = "id_form?id={id}"
    const val CATEGORY_CONTENTS = "category/{name}"
    const val NOTE_EDITOR = "note_editor/{id}"
    fun loginDetail(id: String) = "login_detail/${uriEncode(id)}"
    fun cardDetail(id: String) = "card_detail/${uriEncode(id)}"
    fun idDetail(id: String) = "id_detail/${uriEncode(id)}"
    /** The pattern; "category_form" alone (no name) opens the form for a new category. */
    const val CATEGORY_FORM = "category_form?name={name}"
    fun categoryContents(name: String) = "category/${uriEncode(name)}"
    const val CHANGE_MASTER = "change_master"
    const val RESET_VAULT = "reset_vault"
    const val SYNC = "sync"
    const val ABOUT = "about"
    const val LICENSES = "licenses"
    const val TOTP_FORM = "totp_form"
    /** Null means a new entry; otherwise the id of the entry to edit. */
    fun loginForm(id: String? = null) = if (id == null) "login_form" else "login_form?id=${uriEncode(id)}"
    fun cardForm(id: String? = null) = if (id == null) "card_form" else "card_form?id=${uriEncode(id)}"
    fun idForm(id: String? = null) = if (id == null) "id_form" else "id_form?id=${uriEncode(id)}"
    /**
     * Here name is required; the plain "category_form" opens the form for a new category.
     */
    fun categoryForm(name: String) = "category_form?name=${uriEncode(name)}"

    fun noteEditor(id: String) = "note_editor/${uriEncode(id)}"
}
