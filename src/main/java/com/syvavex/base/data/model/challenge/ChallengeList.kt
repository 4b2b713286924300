/*
 * Wraps challenge entries in a list that may itself be null.
 */
package com.syvavex.base.data.model.challenge

data class ChallengeList(val challenges:List<ChallengeListItem>?)
