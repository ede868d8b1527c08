package com.brilavel.noobs

class BasicSkin {

    /**
     * The character model of a skin; armWidth is the arms' width in texture pixels.
     */
    enum class Model(val armWidth: Int) {
        CLASSIC(4),
        ALEX(3)
    }
}
