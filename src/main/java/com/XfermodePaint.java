/*
 * Paint subclass whose constructors can install a PorterDuffXfermode for a blend mode, alongside
 * the usual flags.
 */
package com;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.annotation.NonNull;

public class XfermodePaint extends Paint {
    public XfermodePaint() {
    }

    public XfermodePaint(int flags) {
        super(flags);
    }

    public XfermodePaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public XfermodePaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    /**
     * The empty override drops locales passed here, so the paint keeps its current text locales.
     */
    @Override
    public void setTextLocales(@NonNull LocaleList locales) {
    }
}
