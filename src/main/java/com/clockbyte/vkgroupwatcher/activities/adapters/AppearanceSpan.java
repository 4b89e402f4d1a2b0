/*
 * Character span that applies a chosen text color, background color, size, bold, italic and
 * underline to the TextPaint when text is drawn. A color, background or size equal to NONE leaves
 * the paint's current value in place.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

@SuppressWarnings( "ConstantConditions" )
public class AppearanceSpan extends CharacterStyle
{
	public static final int NONE = -1;
	final int color;
	final int bgColor;
	final int textSize;
	final boolean boldText;
	final boolean italicText;
	final boolean underlineText;

	public AppearanceSpan( int color, int bgColor, int textSize, boolean boldText, boolean italicText, boolean underlineText )
	{

		this.color = color;
		this.bgColor = bgColor;
		this.textSize = textSize;
		this.boldText = boldText;
		this.italicText = italicText;
		this.underlineText = underlineText;
	}

	@Override
    public void updateDrawState( TextPaint tp )
	{
		if ( color != NONE )
		{
                tp.setColor( color );
		}
		if ( bgColor != NONE )
		{
			tp.bgColor = bgColor;
		}
        // Bold, underline and italic skew are always written, so a false flag clears any such
        // style set on the paint by an earlier span.
        tp.setFakeBoldText( boldText );
		if ( textSize != NONE )
		{
            tp.setTextSize( textSize );
		}
        tp.setUnderlineText( underlineText );
        // italics are emulated by skewing the glyphs
        tp.setTextSkewX( italicText ? -0.25F : 0.0F );
	}
}
