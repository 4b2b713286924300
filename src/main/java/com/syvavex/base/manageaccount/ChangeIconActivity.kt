/*
 * Lets the user pick an avatar from 29 built-in images or a picture from the device gallery, then
 * either hands the choice back to the caller or sends it to the server. onCreate reads the
 * starting avatar and the first_select_icon flag from the intent. initControls binds 30 image
 * views and adds click handlers that keep currentIcon and the border highlight in step. The submit
 * button branches on that flag: with it set, the bitmap and index go back as the activity result.
 * Otherwise a built-in choice goes through changeIconInteractor and a gallery picture through
 * uploadImageInteractor, both sharing one progress dialog field.
 */
package com.syvavex.base.manageaccount

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChangeIconInteractor
import com.syvavex.base.data.network.interactors.UploadImageInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.extensions.getByteArray
import com.syvavex.base.model.Avatar
import com.syvavex.base.model.Player
import com.syvavex.base.tournament.AvatarsLoader
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeIconActivity : BaseActivity() {
    /**
     * Index 0 holds the custom-picture view and indexes 1 to 29 hold the built-in avatars, so an
     * avatar index doubles as an array index.
     */
    internal val icons = arrayOfNulls<ImageView>(avatarCount)

    /**
     * Set by the gallery result or, on the first-select path, by the chosen built-in image; it is
     * the payload for both uploadTask and the returned result.
     */
    private var customIconBitmap: Bitmap? = null

    /**
     * Shared by async and uploadTask; each dismisses the previous dialog before showing a new one,
     * so only one is referenced at a time.
     */
    private var pd: ProgressDialog? = null
    private val IMAGE_UPLOAD = 1
    /**
     * Selected avatar: -1 or 0 means the custom picture, 1 to 29 a built-in image.
     */
    private var currentIcon = 0
    /**
     * When true, submit returns the choice to the caller instead of calling the server.
     */
    private var firstSelectIcon = false

    private val job = SupervisorJob()
    private var coroutineScope = CoroutineScope(Dispatchers.Default + job)

    private val api = NetworkClient.getInstance().api
    private val changeIconInteractor = ChangeIconInteractor(api)
    private val uploadImageInteractor = UploadImageInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_icon_layout)
        // A missing extra falls back to 0, which selects the custom picture.
        currentIcon = this.intent?.extras?.getInt("avatar_id") ?: 0
        firstSelectIcon = this.intent?.extras?.getBoolean("first_select_icon") ?: false
        initControls()
        setOnClickListener()
    }

    private fun initControls() {
        icons[0] = findViewById(R.id.customIcon)
        icons[1] = findViewById(R.id.imageView1)
        icons[2] = findViewById(R.id.imageView2)
        icons[3] = findViewById(R.id.imageView3)
        icons[4] = findViewById(R.id.imageView4)
        icons[5] = findViewById(R.id.imageView5)
        icons[6] = findViewById(R.id.imageView6)
        icons[7] = findViewById(R.id.imageView7)
        icons[8] = findViewById(R.id.imageView8)
        icons[9] = findViewById(R.id.imageView9)
        icons[10] = findViewById(R.id.imageView10)
        icons[11] = findViewById(R.id.imageView11)
        icons[12] = findViewById(R.id.imageView12)
        icons[13] = findViewById(R.id.imageView13)
        icons[14] = findViewById(R.id.imageView14)
        icons[15] = findViewById(R.id.imageView15)
        icons[16] = findViewById(R.id.imageView16)
        icons[17] = findViewById(R.id.imageView17)
        icons[18] = findViewById(R.id.imageView18)
        icons[19] = findViewById(R.id.imageView19)
        icons[20] = findViewById(R.id.imageView20)
        icons[21] = findViewById(R.id.imageView21)
        icons[22] = findViewById(R.id.imageView22)
        icons[23] = findViewById(R.id.imageView23)
        icons[24] = findViewById(R.id.imageView24)
        icons[25] = findViewById(R.id.imageView25)
        icons[26] = findViewById(R.id.imageView26)
        icons[27] = findViewById(R.id.imageView27)
        icons[28] = findViewById(R.id.imageView28)
        icons[29] = findViewById(R.id.imageView29)

        // 0 and -1 both stand for the custom picture
        if (currentIcon == -1 || currentIcon == 0) {
            if (customIconBitmap == null) {
                val uid = HTTPClient.getInstance().currentUserInfo?.uid
                AvatarsLoader.getInstance().downloadImageToTheView(uid, findViewById(R.id.customIcon))
            } else {
                (findViewById(R.id.customIcon) as ImageView?)?.setImageBitmap(customIconBitmap)
            }
            (findViewById(R.id.customIcon) as ImageView?)?.setBackgroundDrawable(resources
                .getDrawable(R.drawable.border))
        }

        for (i in 0 until avatarCount) {
            if (i > 0) {
                // Each built-in avatar from index 1 up is loaded from a coroutine that switches to
                // the main thread before setting the view, because views must be touched on the
                // main thread.
                coroutineScope.launch {
                    withContext(Dispatchers.Main) {
                        Avatar.getInstance().setAvatar(Player.AvatarSize.MEDIUM, icons[i], i)
                    }
                }
            }

            // When currentIcon is 0 this borders icons[0] again, which is the custom view already
            // handled above.
            if (i == currentIcon) {
                icons[i]?.setBackgroundDrawable(resources.getDrawable(R.drawable.border))
            }

            // Clears borders on views 1 to 29 and the custom view, then borders the tapped one.
            // Tapping built-in view 7 sets currentIcon to 7; tapping the custom view, whose index
            // 0 the loop skips, sets -1 through the second check.
            val onClick: (View) -> Unit = { view ->
                for (j in 1 until avatarCount) {
                    icons[j]?.setBackgroundDrawable(null)
                    if (view == icons[j]) {
                        currentIcon = j
                    }
                    if (view == findViewById<ImageView>(R.id.customIcon)) {
                        currentIcon = -1
                    }
                }
                (findViewById(R.id.customIcon) as ImageView?)?.setBackgroundDrawable(null)
                view.setBackgroundDrawable(resources.getDrawable(R.drawable.border))
            }
            icons[i]?.setOnClickListener(onClick)
        }
    }

    private fun async() {
        dismissDialog()
        pd = SafeProgressDialog.show(this, resources.getString(R.string.loading), resources.getString(R.string.wait))

        // The server numbers faces from one, so for example built-in index 5 is sent as id "6".
        val answerType = (currentIcon + 1).toString()
        val changeLogin = ChangeLoginRequest(`do` = "change_face", id = answerType)

        changeIconInteractor.changeIcon(changeLogin) { response, error ->
            if (error == null) {
                dismissDialog()
                if (response != null) {

                    // A missing or non-zero code is treated as failure and shows the server's
                    // descr text; only code 0 finishes the screen.
                    if (response.code == null || response.code != 0) {
                        MessageBox.show(this@ChangeIconActivity, R.string.error, response.descr)
                    } else {
                        startManageAccountActivity()
                    }

                } else {
                    MessageBox.show(this@ChangeIconActivity, R.string.error, R.string.try_again)
                }
            } else {
                dismissDialog()
                MessageBox.show(this@ChangeIconActivity, R.string.error, R.string.try_again)
            }
        }

    }

    private fun dismissDialog() {
        pd?.dismiss()
    }

    private fun uploadTask() {
        dismissDialog()
        pd = ProgressDialog.show(this, resources.getString(R.string.loading), resources.getString(R.string.wait))

        // The callback closes the dialog first, so it is gone on both success and error.
        uploadImageInteractor.uploadImage("change_face", "avafile", customIconBitmap) { _, error ->
            dismissDialog()
            if (error == null) {
                // Clearing the bitmap after a successful upload means a later submit does not
                // reuse it.
                customIconBitmap = null
                dismissDialog()
                startManageAccountActivity()
            } else {
                MessageBox.show(this@ChangeIconActivity, R.string.error, R.string.try_again)
            }
        }
    }

    private fun startManageAccountActivity() {
        val activityIntent = Intent(this@ChangeIconActivity, ManageAccountActivity::class.java)
        // The caller receives RESULT_OK plus EXTRA_ACTIVITY_REFRESH so it can reload the account
        // data.
        activityIntent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(Activity.RESULT_OK, activityIntent)
        finish()
    }

    private fun setOnClickListener() {
        (findViewById(R.id.submitButton) as Button).setOnClickListener {
            if (firstSelectIcon) {
                if (currentIcon != -1 && currentIcon != 0) {
                    // A built-in choice is turned into a bitmap from the image view's drawable so
                    // the caller gets image data on both branches.
                    customIconBitmap = (icons[currentIcon]?.drawable as BitmapDrawable).bitmap
                    setResultForNewLoginNameActivity(customIconBitmap, currentIcon)
                } else {
                    setResultForNewLoginNameActivity(customIconBitmap, currentIcon)
                }
            } else {
                // Built-in choices only need the index sent to the server; the custom picture
                // needs the bitmap uploaded.
                if (currentIcon != -1 && currentIcon != 0) {
                    async()
                } else {
                    uploadTask()
                }
            }
        }

        (findViewById(R.id.choosePictureButton) as Button).setOnClickListener {

            // Picking a gallery image is offered only after email confirmation; otherwise a dialog
            // explains this and its positive button hands off to
            // ChangeIconNeedsRegistrationListener.
            if (!HTTPClient.getInstance().isEmailConfirmed) {
                val builder = AlertDialog.Builder(this@ChangeIconActivity)
                builder.setTitle(R.string.change_icon_needs_reg_title)
                builder.setMessage(R.string.change_icon_needs_reg_message)
                builder.setPositiveButton(R.string.change_icon_needs_reg_positive, ChangeIconNeedsRegistrationListener(this@ChangeIconActivity))
                builder.setNegativeButton(R.string.change_icon_needs_reg_negative, null)
                builder.create().show()
            } else {
                val photoPicker = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(photoPicker, IMAGE_UPLOAD)
            }
        }
    }

    private fun setResultForNewLoginNameActivity(avatar: Bitmap?, currentIcon: Int) {
        // If building the result throws, the stack trace is printed and the activity still
        // finishes, but without this result set.
        try {
            val returnIntent = Intent(this@ChangeIconActivity, ChangeLoginActivity::class.java)
            returnIntent.putExtra("avatar", avatar.getByteArray(0))
            returnIntent.putExtra("currentIcon", currentIcon)
            setResult(Activity.RESULT_OK, returnIntent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        when (requestCode) {
            // Only IMAGE_UPLOAD results with a non-null intent are handled; anything else is
            // ignored.
            IMAGE_UPLOAD -> if (imageReturnedIntent != null) {
                val selectedImage = Uri.parse(imageReturnedIntent.dataString)
                val contentResolver = getContentResolver()
                try {
                    val imageStream = contentResolver.openInputStream(selectedImage)
                    val options = BitmapFactory.Options()
                    // An inSampleSize of 8 decodes the image at one eighth of its width and
                    // height, which keeps memory use low before scaling.
                    options.inSampleSize = 8
                    val bitmap = BitmapFactory.decodeStream(imageStream, null, options)
                    customIconBitmap = bitmap
                    if (bitmap == null) {
                        // A stream that cannot be decoded takes the same path as a missing file,
                        // so the user sees this message. customIconBitmap has already been set to
                        // null at this point.
                        throw FileNotFoundException("File not found or has wrong extension!")
                    }
                    customIconBitmap = Bitmap.createScaledBitmap(bitmap, 31, 31, false)
                    (findViewById(R.id.customIcon) as ImageView?)?.setImageBitmap(customIconBitmap)

                    (findViewById(R.id.customIcon) as ImageView?)?.setBackgroundDrawable(resources.getDrawable(R.drawable.border))

                    // The gallery image becomes the selection, so every built-in border is cleared
                    // and currentIcon becomes -1, which makes submit upload it.
                    for (i in 1 until avatarCount) {
                        icons[i]?.setBackgroundDrawable(null)
                    }
                    currentIcon = -1
                } catch (e: FileNotFoundException) {
                    MessageBox.show(this, R.string.error, e.message)
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open progress dialog so it does not outlive the activity.
        dismissDialog()
    }

    override fun isAuthorizationRequires(): Boolean {
        // Reports to BaseActivity that this screen needs authorization.
        return true
    }

    companion object {

        /**
         * Size of icons: one custom slot plus 29 built-in avatars, which matches the 30 views
         * bound in initControls.
         */
        private const val avatarCount = 30

        private const val PNG = 0
        private const val JPEG = 1

        private const val iconWidth = 31
    }
}
