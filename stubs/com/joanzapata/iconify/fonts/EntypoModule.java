// Stand-in for Iconify's Entypo module (not served): its font file is a copy of DejaVu Sans Mono,
// whose plain glyphs stand for the Entypo icons (see EntypoIcons).
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class EntypoModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-entypo.ttf";
    }

    @Override
    public Icon[] characters() {
        return EntypoIcons.values();
    }
}
