package com.alnolix.lar.bc.controller.helper

/**
 * The steps of one card: GCR (START_GET_CARD -> GOT_CARD, or EXPIRED until resume), GOC
 * (START_GO_ON_CHIP -> WENT_ON_CHIP) and FNC (FINISH -> SUCCESS), each of which can end in ERROR;
 * ABORT ends any of them. A call out of turn changes nothing and returns false; every outcome that
 * the listener acts on (GOT_CARD, WENT_ON_CHIP, SUCCESS, ERROR, ABORT) is told to it.
 */
class CardStateMachine(private val listener: CardStateMachineListener) {

    interface CardStateMachineListener {
        fun on(from: CardStatus?, to: CardStatus?)
    }

    enum class CardStatus {
        IDLE, START_GET_CARD, EXPIRED, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH, SUCCESS, ERROR, ABORT
    }

    enum class CardType { CHIP, CLESS, MAG }

    enum class TransType { OFFLINE, ONLINE }

    var state = CardStatus.IDLE
        private set
    var cardType: CardType? = null
        private set
    /** The code of the last error. */
    var error = 0
        private set
    private var transType: TransType? = null
    /** The step that success ended. */
    private var succeededFrom: CardStatus? = null

    /** Refused while a GCR, GOC or FNC is running. */
    fun clear(): Boolean {
        if (state in RUNNING) return false
        cardType = null
        transType = null
        error = 0
        return state == CardStatus.IDLE || move(CardStatus.IDLE)
    }

    fun startGetCard() = state == CardStatus.IDLE && move(CardStatus.START_GET_CARD)

    /** The tables are out of date: the read waits for resume. */
    fun expired() = state == CardStatus.START_GET_CARD && move(CardStatus.EXPIRED)

    fun resume() = state == CardStatus.EXPIRED && move(CardStatus.START_GET_CARD)

    fun isGettingCard() = state == CardStatus.START_GET_CARD

    fun gotCard(type: CardType): Boolean {
        if (state != CardStatus.START_GET_CARD) return false
        cardType = type
        return move(CardStatus.GOT_CARD)
    }

    /** After a read; also after a contactless read that the reader already ended in success. */
    fun startGoOnChip() = (state == CardStatus.GOT_CARD || clessSucceeded(CardStatus.GOT_CARD)) &&
            move(CardStatus.START_GO_ON_CHIP)

    fun wentOnChip(type: TransType): Boolean {
        if (state != CardStatus.START_GO_ON_CHIP) return false
        transType = type
        return move(CardStatus.WENT_ON_CHIP)
    }

    /**
     * After a GOC that went online; for a contactless card also after its GOC ended in success
     * (the card finished offline, FNC reports at once).
     */
    fun finish() = (state == CardStatus.WENT_ON_CHIP && transType == TransType.ONLINE ||
            clessSucceeded(CardStatus.WENT_ON_CHIP)) && move(CardStatus.FINISH)

    fun success(): Boolean {
        if (state != CardStatus.GOT_CARD && state != CardStatus.WENT_ON_CHIP && state != CardStatus.FINISH) return false
        succeededFrom = state
        return move(CardStatus.SUCCESS)
    }

    /** Ends the card's current step with the code; the first error stands. */
    fun error(code: Int): Boolean {
        if (state in ENDED) return false
        error = code
        return move(CardStatus.ERROR)
    }

    fun abort() = state != CardStatus.ABORT && move(CardStatus.ABORT)

    private fun clessSucceeded(step: CardStatus) =
        state == CardStatus.SUCCESS && cardType == CardType.CLESS && succeededFrom == step

    private fun move(to: CardStatus): Boolean {
        val from = state
        state = to
        if (to in TOLD) {
            listener.on(from, to)
        }
        return true
    }

    private companion object {
        val RUNNING = setOf(CardStatus.START_GET_CARD, CardStatus.START_GO_ON_CHIP, CardStatus.FINISH)
        val ENDED = setOf(CardStatus.IDLE, CardStatus.SUCCESS, CardStatus.ERROR, CardStatus.ABORT)
        val TOLD = setOf(CardStatus.GOT_CARD, CardStatus.WENT_ON_CHIP, CardStatus.SUCCESS, CardStatus.ERROR,
            CardStatus.ABORT)
    }
}
