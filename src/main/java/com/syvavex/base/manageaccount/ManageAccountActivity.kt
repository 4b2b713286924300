/*
 * Shows the signed-in player's account details and starts the screens that edit them. onCreate
 * wires the buttons and then calls refreshTask, which fetches the account through
 * AccountInteractor. parseResult fills the login, email and name labels and stores the result in
 * currentPlayer. setAvatar then loads the avatar bitmap off the main thread and sets the icon and
 * email-verification views on the main thread. Editors started with the CHANGE_INFO request code
 * can ask for a reload through the EXTRA_ACTIVITY_REFRESH result extra.
 */
package com.syvavex.base.manageaccount

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.data.model.account.AccountInfo
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.model.Player
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManageAccountActivity : BaseActivity() {
    private val api: ApiService = NetworkClient.getInstance().api
    private val accountInteractor = AccountInteractor(api)
    /**
     * Request code shared by every editor started for a result, so onActivityResult cannot tell
     * which editor returned. It keeps its starting value of 0.
     */
    private var CHANGE_INFO = 0
    /**
     * Read once when the activity object is built, before onCreate. Later changes to the
     * connection's current player are not seen here, although setAvatar reads that player again.
     */
    private var currentPlayer: Player? = connectManager.tcpClient?.dataProvider?.currentPlayer

    val scope = CoroutineScope(Dispatchers.Default)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manage_account_layout)
        initControls()
        // The views must exist before refreshTask runs, because parseResult writes into them.
        refreshTask()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when all three hold: the result is OK, data is present and the refresh
        // extra is true. A cancelled editor, or one that omits the extra, leaves the shown data as
        // it is.
        if (requestCode == CHANGE_INFO && resultCode == RESULT_OK && data != null && data.getBooleanExtra(
                EXTRA_ACTIVITY_REFRESH,
                false
            )
        ) {
            refreshTask()
        }
    }

    fun buyTickets() {
        // Logs two separate analytics events before starting the ticket purchase flow.
        logEvent("buy_tickets_click")
        logEvent("buy_tickets_manage_account")
        TicketPurchase.getInstance().startBuyTickets(this)
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    private fun initControls() {
        val view = findViewById<TextView>(R.id.buyTicketsButton)
        view?.setOnClickListener(View.OnClickListener { buyTickets() })
        val button = findViewById<Button>(R.id.viewAccButton)
        button?.setOnClickListener {
            val intent = Intent(
                this@ManageAccountActivity,
                BalanceActivity::class.java
            )
            startActivity(intent)
        }
        // In ONLY_FREE mode the whole paid-features block is hidden, including the buy-tickets and
        // balance buttons when they are inside it.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            val layout = findViewById<LinearLayout>(R.id.payedFeatures)
            layout?.visibility = View.GONE
        }
    }

    fun changeAvatar(view: View?) {
        val intent = Intent(this, ChangeIconActivity::class.java)
        intent.putExtra("avatar_id", getAvatarId())
        startActivityForResult(intent, CHANGE_INFO)
    }

    private fun getAvatarId(): Int {
        var avatarId = 2
        try {
            // The stored avatar id is shifted down by one, so id 5 gives 4. If any link in the
            // chain is null, the !! throws, and the catch keeps the fallback value of 2.
            avatarId = currentPlayer?.accountInfo?.avatar?.id!! - 1
        } catch (e: Exception) {
            // no avatar known, keep the default one
        }
        return avatarId
    }

    fun changeLogin(view: View?) {
        val intent = Intent(this, ChangeLoginActivity::class.java)
        intent.putExtra(
            EXTRA_LOGIN,
            currentPlayer?.accountInfo?.loginName
        )
        startActivityForResult(intent, CHANGE_INFO)
    }

    fun changePassword(view: View?) {
        val intent = Intent(
            this,
            ChangePasswordActivity::class.java
        )
        intent.putExtra("noPass", currentPlayer?.accountInfo?.nopass)
        // Started without a request code, so returning from the password screen never triggers a
        // reload.
        startActivity(intent)
    }

    fun changeName(view: View?) {
        val intent = Intent(this, ChangeNameActivity::class.java)
        intent.putExtra(EXTRA_FIRSTNAME, currentPlayer?.accountInfo?.realName?.firstName)
        intent.putExtra(EXTRA_LASTNAME, currentPlayer?.accountInfo?.realName?.lastName)
        startActivityForResult(intent, CHANGE_INFO)
    }

    fun changeEmail(view: View?) {
        val intent = Intent(this, ChangeEmailActivity::class.java)
        intent.putExtra(EXTRA_EMAIL, currentPlayer?.accountInfo?.email)
        startActivityForResult(intent, CHANGE_INFO)
    }

    fun verifyEmail(view: View?) {
        val intent = Intent(this, ConfirmSignupActivity::class.java)
        intent.putExtra("noPass", currentPlayer?.accountInfo?.nopass)
        startActivityForResult(intent, CHANGE_INFO)
    }

    private fun refreshTask() {
        val dialog =
            SafeProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait))
        // The dialog is dismissed whether or not the call succeeds. When throwable is non-null, no
        // message is shown. A null result with no error shows a generic retry box.
        accountInteractor.getAccount { result, throwable ->
            dialog.dismiss()
            if (throwable == null) {
                result?.let {
                    parseResult(result)
                } ?: MessageBox.show(
                    this,
                    R.string.error,
                    R.string.try_again
                )
            }
        }
    }


    private fun parseResult(result: AccountInfo) {
        val code = result.code
        // Any code other than 0, including a missing code, counts as a failure and shows the
        // server's descr text.
        if ((code == null || code != 0)) {
            MessageBox.show(
                this,
                R.string.error,
                result.descr
            )
        } else {
            var view = findViewById<TextView>(R.id.loginLabel)
            view?.text = result.loginName
            // The literal text "null" is treated as no email and clears the label.
            if (result.email != "null") {
                view = findViewById(R.id.emailLabel)
                view?.text = result.email
            } else {
                view = findViewById(R.id.emailLabel)
                view?.text = ""
            }
            // Replaces the cached account info, so later editor launches pass the freshly loaded
            // values.
            currentPlayer?.accountInfo = result
            val firstName = currentPlayer?.accountInfo?.realName?.firstName
            val lastName = currentPlayer?.accountInfo?.realName?.lastName
            view = findViewById(R.id.nameLabel)
            // A missing name part prints as "null" in this template.
            view?.text = "$firstName $lastName"
            setAvatar(getAvatarId())
        }
    }

    private fun setAvatar(arg: Int) {
        GlobalScope.launch {
            val avatar: Bitmap? =
                com.syvavex.base.model.Avatar.getInstance().getAvatar(Player.AvatarSize.MEDIUM, arg)
            withContext(Dispatchers.Main) {
                val view = findViewById<ImageView>(R.id.userIcon)
                view?.setImageBitmap(avatar)
                if (avatar != null) {
                    var player = connectManager.tcpClient?.dataProvider?.currentPlayer
                    if (player != null) {
                        // Arguments from 1 to 31 are stored through setStandartAvatar(arg). Any
                        // other value, such as 0 or 32, stores the loaded bitmap itself as the
                        // medium avatar.
                        if (1 > arg || 31 < arg) player.setAvatar(Player.AvatarSize.MEDIUM, avatar)
                        else player.setStandartAvatar(arg)
                    }
                }
                // This update waits until the avatar load has finished. An unverified email ("N")
                // is shown as-is. Otherwise a pending emailNew is shown. If neither applies, the
                // verify button and label are hidden.
                val emailVerified = currentPlayer?.accountInfo?.emailVerified
                if (emailVerified == "N") {
                    val view = findViewById<TextView>(R.id.verifyLabel)
                    view?.text = currentPlayer?.accountInfo?.email
                } else {
                    val emailNew = currentPlayer?.accountInfo?.emailNew
                    if (emailNew != null) {
                        val view = findViewById<TextView>(R.id.verifyLabel)
                        view?.text = currentPlayer?.accountInfo?.emailNew
                    } else {
                        var view = findViewById<TextView>(R.id.verifyButton)
                        view?.visibility = View.GONE
                        view =
                            findViewById(R.id.verifyLabel)
                        view?.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * Intent extra keys shared with the editor activities, which read them when started or write
     * them into their result.
     */
    companion object {
        const val EXTRA_ACTIVITY_REFRESH = "EXTRA_ACTIVITY_REFRESH"
        const val EXTRA_EMAIL = "EXTRA_EMAIL"
        const val EXTRA_FIRSTNAME = "EXTRA_FIRSTNAME"
        const val EXTRA_LASTNAME = "EXTRA_LASTNAME"
        const val EXTRA_LOGIN = "EXTRA_LOGIN"
    }
}
