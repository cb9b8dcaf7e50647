/**
 * Told when a key-driven dialogue panel opens and closes.
 */
interface DialogueHandler {
    /**
     * Game's answer sets frozen, which takes play input away from the player.
     */
    void onDialogueOpen();

    void onDialogueClose();
}
