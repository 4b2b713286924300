/*
 * Cuts avatar face strips from the app assets into one bitmap per face, and loads four male and
 * four female bot images from drawable resources. All of this happens once, when the lazily
 * created singleton is first built. Medium faces always come from the 31-pixel strip; small faces
 * come from the 20-pixel strip on ldpi and mdpi screens and from the 31-pixel strip otherwise.
 * getAvatar serves stock faces from these arrays and sends other numbers to a download, and
 * setAvatar puts the result into an ImageView.
 */
package com.syvavex.base.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.widget.ImageView
import com.syvavex.base.BaseApplication
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.tournament.AvatarsLoader
import java.util.Locale

class Avatar {
    /**
     * Slot i holds stock face i+1; face 31 has no slot.
     */
    private val avatarsSmall = arrayOfNulls<Bitmap>(30)
    private val avatarsMedium = arrayOfNulls<Bitmap>(30)

    private val avatarsBotMan = arrayOfNulls<Bitmap>(4)
    private val avatarsBotWoman = arrayOfNulls<Bitmap>(4)


    /**
     * Set only after every bitmap has loaded; a failure throws before this point, so a built
     * instance always has it true.
     */
    private var initialized = false

    companion object {
        @get:JvmName("instanceValue")
        val instance: Avatar by lazy { Avatar() }

        @JvmStatic
        fun getInstance() = instance
    }

    init {
        if (!initialized) {
            try {

                // MEDIUM AVATARS
                val myBitmap = BitmapFactory.decodeStream(BaseApplication.instance.assets.open("faces_x30.png"))
                for (i in 0..29)
                {
                    // Face i is a 31-pixel-wide column that starts at x = 31*i, so face 30 (i=29)
                    // starts at x=899 and the strip must be at least 930 pixels wide.
                    avatarsMedium[i] = getIcon(myBitmap, 31 * i, 31)
                }

                //SMALL AVATARS

                val res = BaseApplication.instance.resources
                val metrics = res.displayMetrics
                val dpi = metrics.densityDpi
                // DENSITY_DEFAULT is mdpi (160), so both ldpi and mdpi screens take the 20-pixel
                // strip.
                if (dpi <= DisplayMetrics.DENSITY_DEFAULT) {
                    // LOW RESOLUTION(ldpi, mdpi): 20*20

                    val myBitmap = BitmapFactory.decodeStream(BaseApplication.instance.assets.open("faces_x20.png"))
                    for (i in 0..29)
                    {
                        avatarsSmall[i] = getIcon(myBitmap, 20 * i, 20)
                    }
                }
                else
                {
                    // HIGHER RESOLUTION(hdpi, xhdpi, xxhdpi): 31*31

                    val myBitmap =
                        BitmapFactory.decodeStream(BaseApplication.instance.assets.open("faces_x30.png"))
                    for (i in 0..29) {
                        avatarsSmall[i] = getIcon(myBitmap, 31 * i, 31)
                        // Replaces the 160 density set by getIcon, so these 31-pixel faces are
                        // scaled as high-density images when drawn.
                        avatarsSmall[i]?.density = DisplayMetrics.DENSITY_HIGH
                    }

                }

                // BOTS AVATARS
                for (i in 0..3) {
                    // For i=0 this looks up the drawable named man1_small.
                    val man = BaseApplication.instance.resources.getIdentifier(
                        String.format(Locale.ENGLISH, "man%1\$d_small", i + 1),
                        "drawable",
                        BaseApplication.instance.packageName)

                    val woman = BaseApplication.instance.resources.getIdentifier(
                        String.format(Locale.ENGLISH, "wom%1\$d_small", i + 1),
                        "drawable",
                        BaseApplication.instance.packageName)

                    avatarsBotMan[i] = BitmapFactory.decodeResource(BaseApplication.instance.resources, man)
                    avatarsBotWoman[i] = BitmapFactory.decodeResource(BaseApplication.instance.resources, woman)

                }
            }
            catch (e: Exception) {
                // Any failure while opening or decoding reaches the caller as this exception on
                // first access to the singleton.
                throw RuntimeException("Cannot init avatars")
            }
            initialized = true
        }
    }

    private fun getIcon(bmp: Bitmap, startOffsetX: Int, width: Int): Bitmap {
        val smallBitmap: Bitmap
        // Holds one face column, width by the full strip height, with a row stride equal to width.
        val pixels = IntArray(width * bmp.height)
        bmp.getPixels(pixels, 0, width, startOffsetX, 0, width, bmp.height)
        smallBitmap = Bitmap.createBitmap(width, bmp.height, Bitmap.Config.ARGB_8888)
        smallBitmap.density = 160
        smallBitmap.setPixels(pixels, 0, width, 0, 0, width, bmp.height)
        return smallBitmap
    }

    suspend fun getAvatar(size: Player.AvatarSize, num: Int): Bitmap? {

        // Numbers outside 1..31 load the current user's image through AvatarsLoader instead of a
        // stock slot.
        if (num < 1 || num > 31){
            return AvatarsLoader.instance.downloadImage(

                    HTTPClient.instance.currentUserInfo?.uid,
                "6")

            }



        if (!initialized)
            throw NullPointerException("Please invoke Avatar.initAvatars()")

        // stock faces 1..30 sit in slots 0..29; 31 has no stock face
        return if (size == Player.AvatarSize.SMALL) avatarsSmall.getOrNull(num - 1) else avatarsMedium.getOrNull(num - 1)
    }

    suspend fun setAvatar(size: Player.AvatarSize, view: ImageView?, num: Int) {
        // With a null view the safe call skips the argument, so no lookup or download happens.
        view?.setImageBitmap(getAvatar(size, num))
    }

    fun getBotAvatar(avatarId: Int): Bitmap? {
        // 100..103 map to male slots 0..3, for example 102 gives slot 2; 200..203 do the same for
        // female slots, and any other id gives null.
        if (avatarId in 100..103)
            return avatarsBotMan[avatarId % 100]

        if (avatarId in 200..203)
            return avatarsBotWoman[avatarId % 200]

        return null
    }

}
