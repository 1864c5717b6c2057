package com.alnolix.lar.bc.rua

/** Commands sent to the card reader; each answer names its command. */
enum class Command {
    ClearAIDsList,
    ClearPublicKeys,
    ConfigureAmountDOLData,
    ConfigureContactlessOnlineDOLData,
    ConfigureContactlessResponseDOLData,
    ConfigureContactlessTransaction,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    ConfigureUserInterfaceOptions,
    EMVCompleteTransaction,
    EMVFinalApplicationSelection,
    EMVStartTransaction,
    EMVTransactionData,
    EMVTransactionStop,
    GetFirmwareChecksumInfo,
    LoadWorkingKey,
    RawCommand,
    ReadCapabilities,
    ReadVersion,
    SelectE2EKey,
    SubmitAIDsWithTLVDataList,
    SubmitContactlessAIDsList,
    SubmitPublicKey
}

/** Prompts the reader reports while it works. */
enum class ProgressMessage {
    ApplicationSelectionCompleted,
    ApplicationSelectionStarted,
    CancelledRemoveCard,
    CardBlocked,
    CardErrorRemoveCard,
    CardInserted,
    CardReadOkRemoveCard,
    CompleteRemoveCard,
    ContactlessInterfaceFailedTryContact,
    ErrorReadingContactlessCard,
    FirstPinEntryPrompt,
    InsertOrSwipeCard,
    LasttPinEntryPrompt,
    NotAcceptedRemoveCard,
    PinEntryFailed,
    PinEntryInProgress,
    PinEntrySuccessful,
    PleaseInsertCard,
    PleaseRemoveCard,
    RemoveCard,
    RetrytPinEntryPrompt,
    TransactionVoidRemoveCard,
    UnknownAID
}

/** Outcome of a reader command. */
enum class ResponseCode {
    Error,
    Success
}

/** Which data object list a transaction answer carries. */
enum class ResponseType {
    CONTACTLESS_AMOUNT_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL,
    CONTACT_AMOUNT_DOL,
    CONTACT_ONLINE_DOL,
    CONTACT_RESPONSE_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA
}

/** How the card was presented to the reader. */
enum class CardType {
    ContactEMV,
    ContactlessEMV,
    MagneticStripe
}

/** Failure reasons of a reader answer whose ResponseCode is Error. */
enum class ErrorCode {
    AIDNotInListOfMutuallySupportedAIDs,
    ApplicationBlocked,
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued,
    CardBlocked,
    CardInterfaceGeneralError,
    CardNotPresentOrNotFullyInserted,
    CardReaderBusy,
    CardReaderGeneralError,
    CommandCancelledUponReceiptOfACancelWaitCommand,
    ContactlessApplicationError,
    ContactlessNotPermitted,
    InstructionNotSupportedByThisReader,
    MandatoryEMVTLVDataMissing,
    NoMutuallySupportedAIDs,
    NonEMVCardOrCardError,
    P2PEncryptionError,
    PIN_ENTRY_ABORTED,
    TRACK_READ_ERROR,
    TimeoutExpired,
    UnknownError
}

/** Reader models. */
enum class DeviceType {
    RP750x,
    MOBY8500,
    MOBY6500,
    RP350x,
    G4x
}
