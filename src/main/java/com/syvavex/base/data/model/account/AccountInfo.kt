/*
 * Describes an account as Gson decodes it, with nested RealName, Address, Avatar, Geo and Question
 * objects; every property is nullable and defaults to null, so absent keys stay null.
 */
package com.syvavex.base.data.model.account

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of an instance also needs each non-null nested object to be serializable.
 */
class AccountInfo : Serializable {
    @SerializedName("acct_value")
    val acctValue: String? = null
    @SerializedName("AdvLevel")
    val advLevel: Int? = null
    val code: Int? = null
    val descr: String? = null
    val email: String? = null
    @SerializedName("email_verified")
    val emailVerified: String? = null
    @SerializedName("email_new")
    val emailNew: String? = null
    @SerializedName("login_name")
    val loginName: String? = null
    val nopass: Int? = null
    val status: Int? = null
    @SerializedName("user_id")
    val userId: String? = null
    val yob: Int? = null

    @SerializedName("real_name")
    val realName: RealName? = null
    val address: Address? = null
    val avatar: Avatar? = null
    val geo: Geo? = null
    val question: Question? = null
}
