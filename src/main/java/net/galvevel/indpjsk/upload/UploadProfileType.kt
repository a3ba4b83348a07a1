package net.galvevel.indpjsk.upload

/**
 * Lists the profile kinds, each with the label shown to users.
 */
enum class UploadProfileType(val displayName: String) {
    HARUKI("Haruki"),
    REASONA("Reasona"),
    _8823("8823"),
    CUSTOM("自定义");

}
