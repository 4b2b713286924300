/*
 * What ChangeLoginNamePresenter needs from its screen: waiting and progress display, saving the
 * login, error messages and how the flow ends.
 */
package com.syvavex.base.authorization.presenters

interface ChangeLoginNameViewIface {
    fun showWaitingDialog()
    fun dismissWaitingDialog()
    fun saveLogin(userName: String)
    fun showProgressBar()
    fun launchLoginTask()

    /**
     * 4 once per 7 days, 5 restrictions, 6 not available, 7 in use; others: try again.
     */
    fun showMessageBox(code: Int)
    fun setActivityResult()
}
