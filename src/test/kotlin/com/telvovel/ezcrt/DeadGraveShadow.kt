package com.telvovel.ezcrt

import android.view.KeyCharacterMap
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyCharacterMap

/** Host part: a hardware keyboard layout whose grave key is a dead key (a combining grave accent). */
@Implements(KeyCharacterMap::class)
class DeadGraveShadow : ShadowKeyCharacterMap() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "nativeGetCharacter")
        fun deadGrave(ptr: Long, keyCode: Int, metaState: Int): Char =
            if (keyCode == KeyEvent.KEYCODE_GRAVE) '\u0300' else '\u0000'
    }
}
