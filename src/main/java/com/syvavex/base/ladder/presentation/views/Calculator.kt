/*
 * Compound view that inflates its calculator layout into itself. On each calculate click it hands
 * both input texts to a function supplied by the caller and shows the returned string.
 */
package com.syvavex.base.ladder.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.syvavex.base.R

class Calculator(context: Context, attributes: AttributeSet?) : FrameLayout(context, attributes) {



    init {

        LayoutInflater.from(context).inflate(R.layout.view_ladder_calc, this)

    }



    /**
     * Each call replaces the button's previous click listener. The texts are read at click time:
     * the first argument comes from myEditText and the second from theirEditTExt.
     */
    fun setCalculateListener(winCountListener: (String, String)->String){

        findViewById<Button>(R.id.calculate).setOnClickListener { _ ->



            val result = winCountListener(findViewById<EditText>(R.id.myEditText).text.toString(), findViewById<EditText>(R.id.theirEditTExt).text.toString())

            findViewById<TextView>(R.id.result).text = result

        }
    }

}
