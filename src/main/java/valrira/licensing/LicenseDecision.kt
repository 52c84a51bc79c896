/*
 * License check result; grants() is true only for a valid decision listing the module.
 */
package valrira.licensing

data class LicenseDecision(
    val valid: Boolean,
    val reason: String,
    val subjectName: String? = null,
    val modules: Set<String> = emptySet(),
    val expiresAtMs: Long? = null,
    val issuedAtMs: Long? = null
) { fun grants(module: String) = valid && module in modules }
