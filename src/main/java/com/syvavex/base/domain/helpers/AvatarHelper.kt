package com.syvavex.base.domain.helpers

import android.graphics.Bitmap

import com.syvavex.base.model.Avatar
import com.syvavex.base.model.Player
import com.syvavex.base.model.Player.AvatarSize
import com.zenberel.utils.Log

import kotlin.math.roundToInt

/**
 * Класс для получения и установки аватарки игрока
 */
class AvatarHelper(private val player: Player) {

    /**
     * Используется для получения аватарки нужного размера
     * @param size размер аватара, запрашиваемый. Определить, какие размеры аватара уже скачаны.
     * @return возвращает аватар нужного размера, или null, если аватар такого размера не был скачан ни разу и не может быть получен
     */
    suspend fun getAvatar(size: AvatarSize): Bitmap? {
        // Bot players skip the per-size cache and always get their avatar by id from the shared
        // Avatar instance.
        if (player.isBotPlayer) {
            return Avatar.getInstance().getBotAvatar(player.avatar)
        }
        val playerAvatar = player.avatar
        // Ids from 1 to 31 are served by Avatar; any other id, including the 0 that setAvatar
        // writes, means a downloaded bitmap held in avatarBitmaps.
        if ((1 > playerAvatar) || (31 < playerAvatar)) {
            if (player.avatarBitmaps[size.value] != null) {
                return player.avatarBitmaps[size.value]
            }
            // With no exact size cached, the first cached size in enum order is used, rescaled to
            // the one asked for.
            for (i in AvatarSize.values().indices) {
                val avatar = AvatarSize.values()[i]
                if (player.avatarBitmaps[avatar.value] != null) {
                    // Масштаб для перевода аватара между размерами SMALL и MEDIUM
                    var scale = 1f
                    // A MEDIUM source is shrunk to 0.75 for SMALL, e.g. 64x64 becomes 48x48; a
                    // SMALL source is enlarged 1.5 times for MEDIUM, e.g. 48x48 becomes 72x72. Any
                    // other pair keeps scale 1, which gives a same-size copy.
                    if (size == AvatarSize.SMALL && avatar == AvatarSize.MEDIUM) {
                        scale = 0.75f
                    } else if (size == AvatarSize.MEDIUM && avatar == AvatarSize.SMALL) {
                        scale = 1.5f
                    }
                    val bitmap = player.avatarBitmaps[avatar.value]
                    // The inner return exits getAvatar with the first cached bitmap found, so
                    // later sizes are never examined.
                    return bitmap?.let {
                        val h: Int = (it.height * scale).roundToInt()
                        val w: Int = (it.width * scale).roundToInt()
                        return Bitmap.createScaledBitmap(it, w, h, true)
                    }
                }
            }
            // No size has been downloaded yet.
            return null
        } else {

            return Avatar.getInstance().getAvatar(size, player.avatar)
        }
    }

    /**
     * Используется для установки аватарки нужного размера
     * @param size размер аватара, устанавливаемый
     * @param avatarBitmap присланная аватарка
     */
    fun setAvatar(size: AvatarSize, avatarBitmap: Bitmap) {
        if (Log.LOG_ENABLED) Log.d("Recieved avatar of size " + size + "(" + avatarBitmap.width + "x" + avatarBitmap.height + ") for player " + player.name)
        // Resetting the id to 0 moves getAvatar onto the downloaded-bitmap path.
        player.avatar = 0
        player.avatarBitmaps[size.value] = avatarBitmap
        if (player.avatarListeners != null) {
            for (listener in player.avatarListeners!!) {
                listener.onNewAvatarDownloaded()
            }
        }
    }

    /**
     * Используется для установки стандартных аватарок
     */
    fun setStandartAvatar(avatarId: Int) {
        // Only the id changes; bitmaps already cached stay in avatarBitmaps but are not read while
        // the id is from 1 to 31.
        player.avatar = avatarId
        if (player.avatarListeners != null) {
            for (listener in player.avatarListeners!!) {
                listener.onNewAvatarDownloaded()
            }
        }
    }
}
