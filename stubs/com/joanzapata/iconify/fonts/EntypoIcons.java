// Stand-in for Iconify's Entypo icons (not served): the icons the app uses, each a plain glyph of
// the module's font (DejaVu Sans Mono): text document '≡', crop '✂', counter-clockwise '↺'.
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum EntypoIcons implements Icon {
    entypo_text_document('\u2261'),
    entypo_crop('\u2702'),
    entypo_ccw('\u21ba');

    private final char character;

    EntypoIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
