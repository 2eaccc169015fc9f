package com.telvovel.ezcrt.core.term

/** Non-text keys that [KeyEncoder] turns into xterm sequences. F1..F12 stay consecutive and in order. */
enum class TermKey {
    ENTER, TAB, BACKSPACE, ESC,
    UP, DOWN, RIGHT, LEFT,
    HOME, END, PAGE_UP, PAGE_DOWN, INSERT, DELETE,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
}
