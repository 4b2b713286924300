package com.syvavex.base.data.model.account

import java.io.Serializable

/**
 * The account answer's security question; no field of it is read.
 */
class Question : Serializable
