/*
 * Drives the change-login screen: it checks whether a name is free, saves a new login, sets the
 * player's face and tells its view what to show. Each kind of request has its own interactor, all
 * built on the one NetworkClient api. Results come back in callbacks that call the view.
 */
package com.syvavex.base.authorization.presenters

import android.graphics.Bitmap
import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.checkName.CheckNameResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChangeIconInteractor
import com.syvavex.base.data.network.interactors.ChangeLoginInteractor
import com.syvavex.base.data.network.interactors.CheckNameInteractor
import com.syvavex.base.data.network.interactors.UploadImageInteractor
import com.syvavex.base.httpserver.HTTPClient

class ChangeLoginNamePresenter(private val view: ChangeLoginNameViewIface) {

    private val api = NetworkClient.getInstance().api
    private val changeLoginInteractor = ChangeLoginInteractor(api)
    private val checkNameInteractor = CheckNameInteractor(api)
    private val changeIconInteractor = ChangeIconInteractor(api)
    private val uploadImageInteractor = UploadImageInteractor(api)

    /**
     * Saves the new login, then the icon (a stock face, else the social avatar); a temporary login
     * (no initial login given) logs in again, a rename returns to the caller.
     */
    fun submitButtonClick(standardAvatarId: Int, login: String, socAvatar: Bitmap?, extraInitialLogin: String?) {
        // Spaces around the name are dropped before it is sent, saved or set as the user.
        val newLogin = login.trim()
        view.showWaitingDialog()
        changeLoginInteractor.changeLogin(ChangeLoginRequest(newLogin = newLogin, `do` = "change_login")) { response, error ->
            view.dismissWaitingDialog()
            // Any error, missing answer or missing code counts as 99, which the view shows as a
            // try-again message.
            val code = if (error != null) 99 else response?.code ?: 99
            if (code != 0) {
                view.showMessageBox(code)
                return@changeLogin
            }
            // Set before the face step, so the uploaded image is sent with the new login.
            HTTPClient.instance.user = newLogin
            view.saveLogin(newLogin)
            // 0 and -1 mean no stock face was picked. Faces are numbered from 1 on the server, so
            // picker id 2 is sent as "3". The face answers are neither awaited nor checked.
            if (standardAvatarId != 0 && standardAvatarId != -1) {
                changeIconInteractor.changeIcon(ChangeLoginRequest(`do` = "change_face", id = (standardAvatarId + 1).toString())) { _, _ -> }
            } else if (socAvatar != null) {
                uploadImageInteractor.uploadImage("change_face", "avafile", socAvatar) { _, _ -> }
            }
            if (extraInitialLogin == null) {
                view.showProgressBar()
                view.launchLoginTask()
            } else {
                view.setActivityResult()
            }
        }
    }

    /**
     * Asks whether login is free; the answer (null on failure) comes back with the caller's hash.
     */
    fun requestActionCheckName(login: String, hash: Int, callback: (CheckNameResponse?, Int) -> Unit) {
        // The hash comes back unchanged with the answer, so the caller can pair each answer with
        // its request. The error is dropped.
        checkNameInteractor.checkAvailableName(CheckNameRequest("is_name_available", login)) { response, _ ->
            callback(response, hash)
        }
    }
}
