/*
 * A TextView that picks one of three Klavika font files from the app's assets, based on a custom
 * "klavika" XML attribute, and applies it at construction. All three constructors route through
 * init; the code-only constructor passes null and so always gets medium.
 */
package com.obrorix.realtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class KlavikaTextView extends TextView {

    public KlavikaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public KlavikaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KlavikaTextView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Uses KlavikaMedium unless the klavika attribute is "bold" or "regular". Any other
     * value, or no attributes at all, keeps medium.
     */
    private void init(AttributeSet attrs) {
        String fontName = "KlavikaMedium.ttf";
        if (attrs != null) {
            // Reads this view's styleable attribute set; the TypedArray is recycled once the value
            // has been read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KlavikaTextView);
            String klavikaVariant = a.getString(R.styleable.KlavikaTextView_klavika);
            if (klavikaVariant != null) {
                if ("bold".equals(klavikaVariant)) {
                    fontName = "KlavikaBold.ttf";
                } else if ("regular".equals(klavikaVariant)) {
                    fontName = "KlavikaRegular.ttf";
                }
            }
            a.recycle();
        }
        // Font files live under the assets "fonts" folder, and each construction loads the file
        // afresh.
        Typeface klavikaTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
        setTypeface(klavikaTypeface);
    }

}
