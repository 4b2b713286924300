/*
 * Holds only a nullable integer code, which defaults to null.
 */
package com.syvavex.base.data.model.fullSignUp

data class FullSignUpResponse(
    val code: Int?=null
)
