/*
 * Builds the table-creation options screen on top of the base activity and writes each choice into
 * currentTableOptions as the user changes it. The side selector sets gameColor, and the Points
 * selector sets maxPoints. The Crawford and no-double switches share one field, minPoints: -1
 * means Crawford, 0 means no doubling, and 1 means neither. Each listener keeps the two switches
 * mutually exclusive and keeps Crawford off and disabled for a one-point match. Both switch
 * references must be assigned before the listeners that touch them can take effect, so their
 * callbacks null-check each other.
 */
package com.zenberel.backgammon.mainhall

import android.os.Bundle
import android.widget.CompoundButton

import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView
import com.syvavex.base.mainhall.createtable.NamedBoolean
import com.syvavex.base.mainhall.createtable.NamedInteger
import com.gccolony.backgammon.R

class CreateTableActivity : BaseCreateTableActivity() {

    private var crawford: BooleanValueSelectorView? = null
    private var noDouble: BooleanValueSelectorView? = null

    /**
     * Kotlin reads this once, when the activity instance is constructed, before onCreate runs.
     */
    private val tcpClient = connectManager.tcpClient

    public override fun isAuthorizationRequires(): Boolean
        = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate may already have finished the activity, so no option views are built
        // in that case.
        if (isFinishing) return

        // top container

        val colors = mutableListOf<NamedInteger>()
        colors.add(NamedInteger(0, getString(R.string.white)))
        colors.add(NamedInteger(1, getString(R.string.black)))

        // A gameColor of 0 selects white, and any other value selects black.
        val defaultColor = if (currentTableOptions.gameColor == 0) colors[0] else colors[1]

        addIntegerValueSelector(
            topOptionsContainer,
            getString(com.syvavex.base.R.string.create_table_your_side),
            colors,
            defaultColor,
            object : IntegerValueSelectorView.OnIntegerValueSelectedListener {
                override fun onIntegerValueSelected(integer: NamedInteger) {
                    currentTableOptions.gameColor = integer.`val`
                }
            })

        // middle container

        crawford = addBooleanValueSelector(
            middleOptionsContainer,
            NamedBoolean(currentTableOptions.minPoints == -1, getString(com.syvavex.base.R.string.create_table_crawford)),
            object: BooleanValueSelectorView.OnBooleanValueSelectedListener {
                override fun onBooleanValueSelected(nb: NamedBoolean, switch: CompoundButton?) {
                    if (nb.`val`) {
                        if (noDouble != null)
                            noDouble!!.setValue(false)
                        currentTableOptions.minPoints = -1
                    }
                    else {
                        currentTableOptions.minPoints = 1
                    }
                }
            })

        // This checks maxPoints as it is before the tournament value below is applied.
        if (currentTableOptions.maxPoints == 1) {
            crawford?.isEnabled = false
        }

        // The switch starts on only when minPoints is 0. Turning it on clears Crawford and stores
        // 0, and turning it off falls back to 1.
        noDouble = addBooleanValueSelector(middleOptionsContainer,
            NamedBoolean(currentTableOptions.minPoints == 0, getString(com.syvavex.base.R.string.create_table_no_double)),
            object: BooleanValueSelectorView.OnBooleanValueSelectedListener {
                override fun onBooleanValueSelected(nb: NamedBoolean, switch: CompoundButton?) {
                    if (nb.`val`) {
                        if (crawford != null)
                            crawford!!.setValue(false)
                        currentTableOptions.minPoints = 0
                    }
                    else {
                        currentTableOptions.minPoints = 1
                    }
                }
            })

        // Points
        val points = mutableListOf<NamedInteger>()
        val pointsString = getString(R.string.backgammon_match_points)
        // Offers matches of 1 to 15 points, each labelled by formatting the count into the
        // resource string.
        for (i in 1..15) {
            points.add(NamedInteger(i, String.format(pointsString, i)))
        }

        // Get points from tournament.
        tcpClient?.let {tcp ->
            tcp.dataProvider?.let{
                it.tournament?.let{
                    currentTableOptions.maxPoints = Integer.valueOf(rulePoints)
                }
            }
        }

        // Picks the first entry at or above maxPoints. For example, maxPoints 7 selects the "7"
        // entry. If maxPoints is above 15, no entry matches and the default stays at 1 point.
        var defaultValue = points[0]
        for (value in points) {
            if (value.`val` >= currentTableOptions.maxPoints) {
                defaultValue = value
                break
            }
        }

        addIntegerValueSelector(middleOptionsContainer,
            getString(com.syvavex.base.R.string.create_table_points), points, defaultValue,
            object : IntegerValueSelectorView.OnIntegerValueSelectedListener {
                override fun onIntegerValueSelected(integer: NamedInteger) {
                    val oldPoints = currentTableOptions.maxPoints
                    currentTableOptions.maxPoints = integer.`val`
                    // A one-point match has no Crawford or no-double choice, so both switches go
                    // off, Crawford is disabled, and minPoints resets to 1.
                    if (integer.`val` == 1) {
                        currentTableOptions.minPoints = 1
                        if (noDouble != null)
                            noDouble!!.setValue(false)
                        if (crawford != null) {
                            crawford!!.setValue(false)
                            crawford!!.setEnabled(false)
                        }
                    } else {
                        crawford?.setEnabled(true)
                    }
                    // Leaving a one-point match turns Crawford back on by default. For example,
                    // changing from 1 to 5 first re-enables the switch above, then stores -1 and
                    // sets it on.
                    if (oldPoints == 1 && integer.`val` > 1) {
                        currentTableOptions.minPoints = -1
                        if (noDouble != null)
                            noDouble!!.setValue(false)
                        if (crawford != null) {
                            crawford!!.setValue(true)
                        }
                    }
                }
            })
    }
}
