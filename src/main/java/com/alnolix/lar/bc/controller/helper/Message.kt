/*
 * Maps each ProgressMessage to an integer layout id through one when expression. Related prompts
 * share an id, and any message not listed falls back to 1. The object keeps no state, and
 * @JvmStatic lets Java call getId without going through the instance.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.rua.ProgressMessage

import kotlin.jvm.JvmStatic

/**
 * Message ID to key map
 */
object Message
{
	/**
	 * Map Message ID to Layout ID
	 *
	 * @param message the progress message
	 * @return the ID of layout
	 */

	@JvmStatic
	fun getId(message: ProgressMessage): Int
	{
		var ret: Int
		when (message)
		{
			// Both card-insertion prompts share a single layout.
			ProgressMessage.PleaseInsertCard, ProgressMessage.InsertOrSwipeCard -> ret = 2
			ProgressMessage.ApplicationSelectionCompleted, ProgressMessage.ApplicationSelectionStarted -> ret = 4
			ProgressMessage.UnknownAID -> ret = 6
			ProgressMessage.RetrytPinEntryPrompt -> ret = 7
			ProgressMessage.LasttPinEntryPrompt -> ret = 8
			ProgressMessage.CardBlocked -> ret = 11
			ProgressMessage.PinEntrySuccessful -> ret = 10
			// All eight remove-card variants, whether the read succeeded, failed or was cancelled,
			// lead to layout 12.
			ProgressMessage.CardReadOkRemoveCard, ProgressMessage.PleaseRemoveCard, ProgressMessage.NotAcceptedRemoveCard, ProgressMessage.CompleteRemoveCard, ProgressMessage.CardErrorRemoveCard, ProgressMessage.CancelledRemoveCard, ProgressMessage.RemoveCard, ProgressMessage.TransactionVoidRemoveCard -> ret =
				12
			ProgressMessage.PinEntryInProgress, ProgressMessage.FirstPinEntryPrompt -> ret = 15
			ProgressMessage.PinEntryFailed -> ret = 17
			// Both contactless failure messages lead to the same layout 19.
			ProgressMessage.ErrorReadingContactlessCard, ProgressMessage.ContactlessInterfaceFailedTryContact -> ret = 19
			else -> ret = 1
		}
		return ret
	}
}
