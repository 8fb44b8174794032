package meez.qa.stickers;

import meez.sticker.StickerKeyboard;

/**
 * Empty Keyboard definition for QA.
 */
public class Keyboard extends StickerKeyboard {
}
