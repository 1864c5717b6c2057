/*
 * Steps CardStateMachine through the GCR, GOC and FNC flow and checks which calls it accepts or
 * refuses. Each call returns whether it was accepted. The listener records (from, to) pairs in
 * changes, and only outcomes such as START_GET_CARD to GOT_CARD, SUCCESS and ABORT appear there.
 * Start calls, expired, resume and clear never do.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.controller.helper.CardStateMachine.CardStatus.*
import com.alnolix.lar.bc.controller.helper.CardStateMachine.CardType
import com.alnolix.lar.bc.controller.helper.CardStateMachine.TransType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CardStateMachineTest {
    private val changes = mutableListOf<Pair<CardStateMachine.CardStatus?, CardStateMachine.CardStatus?>>()
    private val state = CardStateMachine(object : CardStateMachine.CardStateMachineListener {
        override fun on(from: CardStateMachine.CardStatus?, to: CardStateMachine.CardStatus?) {
            changes += from to to
        }
    })

    @Test
    fun `a chip card goes online through GCR, GOC and FNC, each outcome told`() {
        // clear is accepted on a fresh machine before the first startGetCard.
        assertTrue(state.clear() && state.startGetCard() && state.isGettingCard())
        assertTrue(state.gotCard(CardType.CHIP))
        assertTrue(state.startGoOnChip() && state.wentOnChip(TransType.ONLINE))
        assertTrue(state.finish() && state.success())
        assertEquals(listOf(START_GET_CARD to GOT_CARD, START_GO_ON_CHIP to WENT_ON_CHIP, FINISH to SUCCESS), changes)
        assertEquals(CardType.CHIP, state.cardType)
    }

    @Test
    fun `calls out of turn are refused and change nothing`() {
        // Because || stops at the first true, the assertion passes only if every one of these
        // calls is refused.
        assertFalse(state.gotCard(CardType.CHIP) || state.startGoOnChip() || state.finish() || state.success() ||
            state.resume() || state.expired() || state.error(40))
        state.startGetCard()
        // Once a read has started, neither clear nor a second start is accepted.
        assertFalse(state.clear() || state.startGetCard())
        state.gotCard(CardType.CHIP)
        state.startGoOnChip()
        state.wentOnChip(TransType.OFFLINE)
        assertFalse(state.finish()) // an offline GOC has no FNC
        state.success()
        // After SUCCESS an error is refused, so the stored error stays 0.
        assertFalse(state.error(40) || state.startGoOnChip())
        assertEquals(SUCCESS, state.state)
        assertEquals(0, state.error)
        // The three changes are got card, went on chip and success, and refused calls add none.
        assertEquals(3, changes.size)
    }

    @Test
    fun `an expired read waits for resume`() {
        state.startGetCard()
        assertTrue(state.expired())
        // An expired read is no longer getting a card, and it refuses gotCard until resume.
        assertFalse(state.isGettingCard() || state.gotCard(CardType.MAG))
        assertTrue(state.resume() && state.gotCard(CardType.MAG))
        assertEquals(listOf(START_GET_CARD to GOT_CARD), changes)
    }

    @Test
    fun `a contactless card the reader ended still takes GOC and one FNC`() {
        state.startGetCard()
        state.gotCard(CardType.CLESS)
        state.success()
        // A contactless card that reached SUCCESS at read time still accepts one GOC and then one
        // FNC. After that, both are refused.
        assertTrue(state.startGoOnChip() && state.wentOnChip(TransType.OFFLINE) && state.success())
        assertTrue(state.finish() && state.success())
        assertFalse(state.finish() || state.startGoOnChip())
    }

    @Test
    fun `the first error stands until abort and clear`() {
        state.startGetCard()
        // The first error, 70, is kept and a later one is refused.
        assertTrue(state.error(70))
        assertFalse(state.error(40))
        assertEquals(listOf(START_GET_CARD to ERROR), changes)
        assertEquals(70, state.error)
        assertTrue(state.abort())
        // After abort, a second abort and any error are refused until clear, which resets error to
        // 0 and cardType to null.
        assertFalse(state.abort() || state.error(13))
        assertTrue(state.clear())
        assertEquals(listOf(START_GET_CARD to ERROR, ERROR to ABORT), changes)
        assertEquals(0, state.error)
        assertEquals(null, state.cardType)
    }
}
