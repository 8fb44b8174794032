/*
 * Exposes StickerKeyboard under this package without changing its behavior.
 */
package meez.app.stickers;

import meez.sticker.StickerKeyboard;

public class Keyboard extends StickerKeyboard {
}
