/*
 * Import path cleanup: folderName cleans one path, withoutRootGroup strips a root shared by a
 * list, and tagName builds on folderName.
 */
package com.syrenex

/** Normalizes an imported folder/group path: strips control characters, accepts
 *  backslashes as separators, drops blank segments and returns null for a
 *  missing, blank or "(none)" path. */
fun folderName(raw: String?): String? {
    // For example, Work\Mail// becomes Work/Mail; trim only touches the ends, so spaces inside a
    // segment stay.
    val parts = (raw ?: "")
        .filterNot { it.isISOControl() }
        .replace('\\', '/')
        .split('/')
        .filter(String::isNotBlank)
        .joinToString("/")
        .trim()
    if (parts.isEmpty() || parts.equals("(none)", ignoreCase = true)) return null
    return parts
}

/** Drops the top-level group when every group shares one root; the root group
 *  itself becomes null. With several roots the groups are returned unchanged. */
fun withoutRootGroup(groups: List<String?>): List<String?> {
    // Null groups add no root, so [null, "A/x", "A"] has the single root A and yields [null, "x",
    // null]; an empty list comes back unchanged.
    val roots = groups.mapNotNullTo(HashSet()) { group -> group?.substringBefore('/') }
    val root = roots.singleOrNull() ?: return groups
    return groups.map { group -> group?.takeIf { it != root }?.removePrefix("$root/") }
}

/** Normalizes a tag like [folderName], then title-cases the first character
 *  and every character following a space or slash. */
fun tagName(tag: String?): String? {
    return folderName(tag)?.let { name ->
        buildString {
            // For example, "my tags/red car" becomes "My Tags/Red Car"; other characters keep
            // their case.
            name.forEachIndexed { index, c ->
                append(if (index != 0 && name[index - 1] != ' ' && name[index - 1] != '/') c else c.titlecaseChar())
            }
        }
    }
}
