package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

/** A row of the player info grid. */
open class Item
